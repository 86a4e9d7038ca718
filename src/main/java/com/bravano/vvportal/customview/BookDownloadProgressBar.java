/*
 * Draws a filled rounded bar from the left edge whose length shows progress as a share of max
 * across the view's width. onSizeChanged caches the width and height that onDraw reads.
 * setProgress and setProgressColor store their value and request a redraw. setMax only stores the
 * limit, so a new max shows at the next redraw.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.bravano.vvportal.R;

public class BookDownloadProgressBar extends View {
    private int progressColor;

    private int max;
    private float progress;

    private Paint paint = new Paint();
    private RectF rect;

    private int viewHeight;
    private int viewWidth;
    /**
     * Width in pixels of the stub drawn while progress is zero.
     */
    private final int defProgress = 20;

    public BookDownloadProgressBar(Context context) {
        this(context, null);
    }

    public BookDownloadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        progress = 0;
        progressColor = getResources().getColor(R.color.bs_progress_default);
        max = 100;
        rect = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Progress is read as a fraction of max. For example, progress 50 of max 100 on a 300px
        // view draws 150px.
        float p = progress / max;

        paint.setColor(progressColor);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        // Zero progress would give an empty rect, so a defProgress-wide stub is drawn and the bar
        // stays visible.
        if(progress == 0){
            rect.set(0, 0, defProgress, viewHeight);
        }
        else{
            rect.set(0, 0, viewWidth * p, viewHeight);
        }

        // Corners use a 5 px radius on both axes.
        canvas.drawRoundRect(rect, 5, 5, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewHeight = h;
        viewWidth = w;
    }

    /**
     * Only negatives are rejected; the stored progress is not re-clamped here, and no redraw is
     * requested.
     */
    public synchronized void setMax(int max) {
        if (max < 0) {
            throw new IllegalArgumentException("max not less than 0");
        }
        this.max = max;
    }

    public synchronized void setProgressColor(int color){
        progressColor = color;
        invalidate();
    }

    public synchronized void setProgress(float progress) {
        if (progress < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        }

        // Values above max are clamped, e.g. 150 with max 100 stores 100 and draws the full width.
        this.progress = progress > max ? max : progress;
        invalidate();
    }
}
