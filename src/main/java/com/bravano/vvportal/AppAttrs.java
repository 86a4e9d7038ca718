package com.bravano.vvportal;

/**
 * The custom views' attribute arrays for Context.obtainStyledAttributes. They are the arrays aapt
 * makes from the declare-styleable entries in res/values/attrs_found.xml, so a view's index into
 * its array is the position of the attribute in its declare-styleable.
 */
public final class AppAttrs {

    private AppAttrs() {
    }

    public static final class Styleable {

        private Styleable() {
        }

        public static final int[] SuperTitleBar = R.styleable.SuperTitleBar;

        public static final int[] PersonalButton = R.styleable.PersonalButton;

        public static final int[] TriangleView = R.styleable.TriangleView;

        public static final int[] BubbleLayout = R.styleable.BubbleLayout;

        public static final int[] NewsExpand = R.styleable.NewsExpand;

        public static final int[] PayMethodButton = R.styleable.PayMethodButton;

        public static final int[] PopupFragmentTitle = R.styleable.PopupFragmentTitle;

        public static final int[] RecItemView = R.styleable.RecItemView;

        public static final int[] StickyHeaderLayout = R.styleable.StickyHeaderLayout;
    }
}
