/*
 * Draws a check mark as two connected stroked lines: from the middle of the left edge, down to the
 * bottom at one third of the width, then up to the top-right corner. onSizeChanged records the
 * view size and onDraw rebuilds the path from it on every draw. setPaintColor changes the stroke
 * colour and asks for a redraw.
 */
package com.bravano.vvportal.microlib.cate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.bravano.vvportal.device.ScreenUtil;

public class CheckMarkView extends View {
    private Paint paint;
    private Path path;
    private int width, height;
    private float strokeWidth, halfStroke;

    public CheckMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        // The stroke is 2dp converted to pixels for the current screen, so the mark keeps the same
        // visual thickness at any density.
        strokeWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 2, ScreenUtil.getDisplayMetrics());
        // Each end point is pulled in by half the stroke width so the round caps stay inside the
        // view; a point on the edge itself would have half of its cap clipped.
        halfStroke = strokeWidth / 2;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);

        path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The path is reused across frames, so it must be cleared first; without reset each draw
        // would add another copy of the segments.
        path.reset();
        // Worked example for a 30x30 view with a 4px stroke (halfStroke 2): the points are (2,15),
        // then (10,28), then (28,2); height / 2 and width / 3 are integer divisions.
        path.moveTo(halfStroke, height / 2);
        path.lineTo(width / 3, height - halfStroke);
        path.lineTo(width - halfStroke, halfStroke);

        canvas.drawPath(path, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The size is stored for onDraw, which runs after a layout pass; before any size change
        // both values are 0 and the path collapses to a point.
        width = w;
        height = h;
    }

    public void setPaintColor(int color) {
        paint.setColor(color);
        invalidate();
    }
}
