/*
 * Draws a two-dot indicator from an inflated layout. The constructor loads the normal and selected
 * drawables once. selectFirst and selectSecond each give one dot the selected background and the
 * other the normal one, so exactly one dot appears selected after either call.
 */
package com.bravano.vvportal.customview.multimedia;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.bravano.vvportal.R;

public class MultimediaCircleIndicator extends RelativeLayout {

    private View dotOne;
    private View dotTwo;
    private final Drawable normalDrawable;
    private final Drawable selectedDrawable;

    public MultimediaCircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = View.inflate(context, R.layout.layout_circle_indicator, this);
        Resources resources = context.getResources();

        // The same two Drawable objects are reused by every select call rather than fetched again.
        normalDrawable = resources.getDrawable(R.drawable.multimedia_indicator);
        selectedDrawable = resources.getDrawable(R.drawable.multimedia_indicator_selected);

        bindViews(view);
    }

    private void bindViews(View view) {
        dotOne = view.findViewById(R.id.indicator_multi_one);
        dotTwo = view.findViewById(R.id.indicator_multi_two);
    }

    public void selectFirst() {
        dotOne.setBackground(selectedDrawable);
        dotTwo.setBackground(normalDrawable);
    }

    public void selectSecond() {
        dotTwo.setBackground(selectedDrawable);
        dotOne.setBackground(normalDrawable);
    }
}
