/*
 * Draws a rounded, bordered, translucent box over a link area of a page. show places it at once;
 * showAnimated moves and resizes it from its current layout params to the new target over 500 ms,
 * with each animator frame going through onAnimationUpdate. Targets come from page coordinates
 * scaled by a zoom factor and shifted by the page focus point. The cancelled flag set by
 * cancelAnimation makes the next showAnimated jump without animating. The parent must give this
 * view MarginLayoutParams, since every layout step casts to that type.
 */
package com.bravano.vvportal.viewer.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.device.DeviceInfo;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.LinkStyle;
import com.bravano.vvportal.viewer.pdf.page.PageInfo;

public class LinkHighlightView extends View implements ValueAnimator.AnimatorUpdateListener {

    private PageInfo pageInfo;
    private ValueAnimator animator;

    /**
     * Set by cancelAnimation and consumed once by showAnimated, or cleared by show.
     */
    private boolean cancelled;
    // 坐标
    public float posX;
    public float posY;
    // 宽高
    public int width;
    public int height;
    /**
     * Read by both layout and onAnimationUpdate, so it must be set in layout before the animator
     * starts.
     */
    private float scale;

    /**
     * Snapshot of the layout params when an animated layout starts; they are the start point of
     * the interpolation.
     */
    private int initialLeft;
    private int initialTop;
    private int initialWidth;
    private int initialHeight;

    public LinkHighlightView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        resetScale();
    }

    private void layout(float x, float y, int w, int h, boolean anim)
    {
        // Without page info nothing is shown or moved.
        if (pageInfo == null) return;

        display();

        // Tablet mode with a fixed-scale page ignores the page zoom.
        if (DeviceInfo.isTabletMode() && pageInfo.fixedScale)
            scale = 1f;
        else
            scale = pageInfo.zoomScale;

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();

        posX = x;
        posY = y;
        width = w;
        height = h;

        if (anim) {
            // Must be captured before startAnimation, because the first frame already overwrites
            // the layout params.
            initialLeft = lp.leftMargin;
            initialTop = lp.topMargin;
            initialWidth = lp.width;
            initialHeight = lp.height;

            startAnimation();
        }
        else {
            // Both axes follow pos*scale - focus*(scale-1); e.g. posY=200, focusY=100, scale=2
            // gives top 400-100=300.
            float translateX = pageInfo.focusX * (scale - 1);
            float translateY = pageInfo.focusY;

            int ll = (int)((posX * scale) - translateX);
            int tt = (int)((posY * scale) - translateY * (scale - 1));
            // The int cast truncates, so fractional pixels are dropped.
            int w1 = (int)(width * scale);
            int h1 = (int)(height * scale);

            lp.width = w1;
            lp.height = h1;
            lp.setMargins(ll, tt, 0, 0);
            requestLayout();
            invalidate(ll, tt, ll + w1, tt + h1);
        }
    }

    private void applyStyle(LinkStyle highlightStyle) {
        applyStyleToView(highlightStyle, this);
    }

    /**
     *
     * @param style 页的超链样式样式
     * @param view view
     */
    private void applyStyleToView(LinkStyle style, View view) {
        if (style != null && view != null) {
            // Only show mode 1 restyles the view; other modes keep the old background, though
            // layout still makes it visible.
            if (style.getShowMode() == 1) {
                view.setVisibility(View.VISIBLE);

                String strBorderColor = style.getBorderColor();
                // Colors arrive as hex without a leading '#'; Color.parseColor throws
                // IllegalArgumentException if the text is not a valid color.
                int borderColor = Color.parseColor("#" + strBorderColor);
                int borderRed = Color.red(borderColor);
                int borderGreen = Color.green(borderColor);
                int borderBlue = Color.blue(borderColor);
                // Alpha is a percentage mapped to 0..255; e.g. 50 gives 127.5, truncated to 127.
                int borderColorWithAlpha = Color.argb((int) (((float) style.getBorderAlpha() / 100.0f) * 255.0f),
                        borderRed, borderGreen, borderBlue);

                String strColor = style.getFillColor();
                int color = Color.parseColor("#" + strColor);
                int red = Color.red(color);
                int green = Color.green(color);
                int blue = Color.blue(color);
                int colorWithAlpha =
                        Color.argb((int) (((float) style.getFillAlpha() / 100.0f) * 255.0f), red, green, blue);

                DisplayMetrics displayMetrics = DeviceInfo.getDisplayMetrics();
                // A 3 dp stroke and 5 dp corner radius are converted to pixels for the current
                // screen.
                int lineWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                        displayMetrics);
                int radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                        displayMetrics);
                // An existing background is reused and restyled; the cast needs it to be a
                // GradientDrawable.
                GradientDrawable gd = (GradientDrawable) getBackground();
                if (gd == null) {
                    gd = new GradientDrawable();
                }
                gd.setColor(colorWithAlpha); // Changes this drawbale to use a single color instead of a gradient
                gd.setCornerRadius(radius);
                gd.setStroke(lineWidth, borderColorWithAlpha);
                view.setBackground(gd);
            }
        }
    }

    private void resetScale()
    {
        scale = 1.0f;
    }

    private void startAnimation()
    {
        // The animator is built once and reused; this view receives its frame updates.
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(500);
            animator.addUpdateListener(this);
        }

        // Cancelling restarts from fraction 0, so a new target begins from the current snapshot.
        if (animator.isStarted())
            animator.cancel();

        animator.start();
    }

    public void hide()
    {
        setVisibility(View.GONE);
    }

    public void show(float x, float y, int w, int h, LinkStyle highlightStyle, PageInfo pageInfo)
    {
        this.pageInfo = pageInfo;
        cancelled = false;
        applyStyle(highlightStyle);
        layout(x, y, w, h, false);
    }

    public void display()
    {
        setVisibility(View.VISIBLE);
    }

    public void showAnimated(float x, float y, int w, int h, LinkStyle highlightStyle, PageInfo pageInfo)
    {
        this.pageInfo = pageInfo;
        boolean anim = true;

        // After a cancel, the next call places the box directly and later calls animate again.
        if (cancelled) {
            cancelled = false;
            anim = false;
        }

        applyStyle(highlightStyle);
        layout(x, y, w, h, anim);
    }

    public void cancelAnimation()
    {
        cancelled = true;
        if (animator != null && animator.isStarted())
            animator.cancel();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation)
    {
        // The target is recomputed each frame, so changes to scale or focus during the animation
        // shift the end point.
        float translateX = pageInfo.focusX * (scale - 1);
        float translateY = pageInfo.focusY;

        // Here the fields hold the start values and the same-named locals below hold the target;
        // e.g. width 100 to 200 at fraction 0.25 gives 125.
        int initialLeftScaled = initialLeft;
        int initialTopScaled = initialTop;
        int initialWidthScaled = initialWidth;
        int initialHeightScaled = initialHeight;

        int initialLeft = (int)(posX * scale - translateX);
        int initialTop = (int)(posY * scale - translateY * (scale - 1));
        int initialWidth = (int)(width * scale);
        int initialHeight = (int)(height * scale);

        float fractionAnim = (float) animation.getAnimatedValue();
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
        lp.width = (int) (initialWidthScaled + (initialWidth - initialWidthScaled) * fractionAnim);
        lp.height = (int) (initialHeightScaled + (initialHeight - initialHeightScaled) * fractionAnim);
        lp.setMargins((int)(initialLeftScaled + (initialLeft - initialLeftScaled) * fractionAnim),
                    (int)(initialTopScaled + (initialTop - initialTopScaled) * fractionAnim),
                    0, 0);
        requestLayout();
    }
}
