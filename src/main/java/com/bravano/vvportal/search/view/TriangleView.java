/*
 * Draws a filled triangle that fills the view's bounds and points up, down, left or right. The
 * color and the direction code (0 to 3) are read once from styled attributes at construction.
 * onSizeChanged records the size, and onDraw rebuilds the shared path from that size on every
 * draw. Any other direction code leaves the path empty, so nothing is drawn.
 */
package com.bravano.vvportal.search.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.bravano.vvportal.AppAttrs;
import com.bravano.vvportal.R;

public class TriangleView extends View {
    private final Paint paint;
    private final Path path;

    private int color;
    private int direction;

    private int viewWidth, viewHeight;

    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);

        paint = new Paint();
        path = new Path();
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, AppAttrs.Styleable.TriangleView);
        // Index 0 is the color and index 1 is the direction, in the order of
        // AppAttrs.Styleable.TriangleView; without attributes the view is drawn with the search
        // background color, pointing up.
        color = ta.getColor(0, context.getResources().getColor(R.color.search_content_background));
        direction = ta.getInt(1, 0);
        ta.recycle();
    }

    /**
     * draw triangle with pointed to up(direction is 0) or down(direction is 1) or left(direction is 2) or right(direction is 3)
     */
    private void drawUpTriangle() {
        // Integer division puts the apex at the horizontal middle, e.g. width 11 gives x 5, with
        // the base along the bottom edge.
        path.moveTo(viewWidth / 2, 0);
        path.lineTo(viewWidth, viewHeight);
        path.lineTo(0, viewHeight);
    }

    private void drawDownTriangle() {
        path.moveTo(0, 0);
        path.lineTo(viewWidth, 0);
        path.lineTo(viewWidth / 2, viewHeight);
    }

    private void drawLeftTriangle() {
        path.moveTo(0, viewHeight / 2);
        path.lineTo(viewWidth, 0);
        path.lineTo(viewWidth, viewHeight);
    }

    private void drawRightTriangle() {
        path.moveTo(0, 0);
        path.lineTo(viewWidth, viewHeight/2);
        path.lineTo(0, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        // The path object is reused across draws, so without this reset each frame would add
        // another triangle to the old ones.
        path.reset();

        if (direction == 0) {
            drawUpTriangle();
        } else if (direction == 1) {
            drawDownTriangle();
        } else if (direction == 2) {
            drawLeftTriangle();
        } else if (direction == 3) {
            drawRightTriangle();
        }

        // Closing adds the third edge back to the first point, so each draw method only places
        // three points.
        path.close();

        canvas.drawPath(path, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Until the first size change both sizes are 0 and the triangle has no area.
        viewWidth = w;
        viewHeight = h;
    }
}
