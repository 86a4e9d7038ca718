/*
 * Draws a fixed-size volume box and changes the system music-stream volume while a drag lasts.
 * startChange records the touch's y and the current volume. changeAudio maps the vertical distance
 * from that point to volume steps and sets the volume, and endChange stops further changes. onDraw
 * reads the volume from AudioManager on every draw, so the box shows what the system holds.
 */
package com.bravano.vvportal.viewer.pdfviewer.mediacontroll.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioManager;
import android.widget.FrameLayout;

/**
 * The volume box shown during a long press while audio plays: 200 x 200 px, the music volume as a
 * bar and a percentage. Dragging up raises the volume, dragging down lowers it; a drag over the
 * screen's full height spans the whole range.
 */
public class CustomAudioInfoView extends FrameLayout {

    /**
     * Pixels, not dp, so the box's physical size varies with screen density.
     */
    private static final int SIZE = 200;

    private final AudioManager audioManager;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private float startY;
    private int startVolume;
    private boolean changing;

    public CustomAudioInfoView(Context context) {
        super(context);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        setLayoutParams(new LayoutParams(SIZE, SIZE));
        // FrameLayout skips onDraw by default; this turns drawing back on.
        setWillNotDraw(false);

        backgroundPaint.setColor(Color.argb(190, 30, 30, 30));
        barBackPaint.setColor(Color.argb(255, 90, 90, 90));
        barPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(36);
    }

    public void startChange(float x, float y) {
        startY = y;
        startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        changing = true;
        invalidate();
    }

    public void changeAudio(float x, float y) {
        // Moves before startChange or after endChange are ignored.
        if (!changing) return;
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        if (max <= 0 || screenHeight <= 0) return;

        // Example: with max 15 on a 2000 px tall screen, a drag 400 px up gives round(400 / 2000 *
        // 15) = 3 steps above the start volume, and the result is clamped to 0..max.
        int delta = Math.round((startY - y) / screenHeight * max);
        int volume = Math.max(0, Math.min(max, startVolume + delta));
        // Measured from the start volume each time rather than from the last step, so dragging
        // back lowers it again. Flag 0 shows no system volume UI.
        if (volume != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
        invalidate();
    }

    public void endChange() {
        changing = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, 20, 20, backgroundPaint);

        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // A zero maximum gives an empty bar and 0%.
        float ratio = max > 0 ? (float) volume / max : 0;

        float barLeft = w * 0.2f;
        float barRight = w * 0.8f;
        float barTop = h * 0.62f;
        float barBottom = h * 0.72f;
        canvas.drawRect(barLeft, barTop, barRight, barBottom, barBackPaint);
        canvas.drawRect(barLeft, barTop, barLeft + (barRight - barLeft) * ratio, barBottom, barPaint);
        canvas.drawText(Math.round(ratio * 100) + "%", w / 2f, h * 0.45f, textPaint);
    }
}
