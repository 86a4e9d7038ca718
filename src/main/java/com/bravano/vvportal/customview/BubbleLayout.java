/*
 * Paints a FrameLayout background shaped as a rounded rectangle with a small triangular arrow on
 * one side, filled by a paint with a shadow layer. Styled attributes set the colors, shadow,
 * corner radius, arrow side and arrow offset. The padding on the arrow's side also serves as the
 * arrow size, and the rectangle sits inside all four paddings. onSizeChanged computes the
 * rectangle and the arrow's base point, and onDraw rebuilds the shared path from them on each
 * frame.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import com.bravano.vvportal.AppAttrs;

public class BubbleLayout extends FrameLayout {
    /**
     * Arrow side codes; the integers supplied through the direction attribute must use these
     * values, and BOTTOM is the fallback.
     */
    private static final int LEFT = 1;
    private static final int TOP = 2;
    private static final int RIGHT = 3;
    private static final int BOTTOM = 4;

    // 圆角
    private int cornerRadius;

    // 箭头方向
    private int arrowDirection;

    // 箭头位置偏移量
    private int triangleOffset;

    // 画笔
    private Paint paint;

    // 背景
    private Path path;
    /**
     * Area inside the four paddings, recomputed on every size change.
     */
    private RectF rect;

    // 箭头的点
    private Point arrowPoint;

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs);
    }

    /**
     * Attributes are read by index in the BubbleLayout styleable: 0 background color, 1 direction,
     * 2 offset, 3 corner radius, 4 shadow color, 5 shadow width.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        // 取出自定义的属性值
        TypedArray ta = context.obtainStyledAttributes(attrs, AppAttrs.Styleable.BubbleLayout);
        // 背景颜色
        int backgroundColor = ta.getColor(0, Color.WHITE);
        // 阴影颜色
        int shadowColor = ta.getColor(4, Color.parseColor("#999999"));
        // 阴影大小
        int shadowWidth = ta.getDimensionPixelSize(5, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 4, getResources().getDisplayMetrics()));
        // 圆角
        cornerRadius = ta.getDimensionPixelSize(3, 0);
        // 箭头位置
        arrowDirection = ta.getInt(1, BOTTOM); // 默认箭头在底部
        // 三角形相对于中点的偏移量
        triangleOffset = ta.getDimensionPixelOffset(2, 0);

        // recycle must follow the last read, since the TypedArray must not be used afterwards.
        ta.recycle();

        // 初始化画笔
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(backgroundColor);
        //参数含义，阴影大小，X方向阴影距离，Y方向阴影距离，阴影颜色
        paint.setShadowLayer(shadowWidth, 0, 0, shadowColor);

        // 初始化背景
        path = new Path();
        rect = new RectF();

        // 初始化箭头位置
        arrowPoint = new Point();

        // 使用软件层绘制
        setWillNotDraw(false);
        // setWillNotDraw(false) above lets this FrameLayout's onDraw run at all, and the software
        // layer lets the paint's shadow layer render under the path.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * The rectangle and triangle go into one path filled by one drawPath, so the shadow outlines
     * both together. The triangle's base lies on the rect's left edge from y minus size/2 to y
     * plus size/2, and its tip sticks out by size/2; a 20 px left padding gives a 20 px base and a
     * 10 px tip. A zero padding draws nothing at all, not even the rectangle.
     */
    private void drawLeftArrow(Canvas canvas) {
        // 左侧箭头
        int arrowSize = getPaddingLeft();
        if (arrowSize == 0) return;

        // 画背景
        path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CCW);

        // 画箭头
        path.moveTo(arrowPoint.x, arrowPoint.y - arrowSize / 2);
        path.lineTo(arrowPoint.x - arrowSize / 2, arrowPoint.y);
        path.lineTo(arrowPoint.x, arrowPoint.y + arrowSize / 2);
        path.close();

        canvas.drawPath(path, paint);
    }

    /**
     * Same construction on the top edge, with the tip pointing up by half the top padding.
     */
    private void drawTopArrow(Canvas canvas) {
        // 顶部箭头
        int arrowSize = getPaddingTop();
        if (arrowSize == 0) return;

        // 画背景
        path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CCW);

        // 画箭头
        path.moveTo(arrowPoint.x + arrowSize / 2, arrowPoint.y);
        path.lineTo(arrowPoint.x, arrowPoint.y - arrowSize / 2);
        path.lineTo(arrowPoint.x - arrowSize / 2, arrowPoint.y);
        path.close();

        canvas.drawPath(path, paint);
    }

    /**
     * Same construction on the right edge, with the tip pointing right.
     */
    private void drawRightArrow(Canvas canvas) {
        // 右侧箭头
        int arrowSize = getPaddingRight();
        if (arrowSize == 0) return;

        // 画背景
        path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CCW);

        // 画箭头
        path.moveTo(arrowPoint.x, arrowPoint.y - arrowSize / 2);
        path.lineTo(arrowPoint.x + arrowSize / 2, arrowPoint.y);
        path.lineTo(arrowPoint.x, arrowPoint.y + arrowSize / 2);
        path.close();

        canvas.drawPath(path, paint);
    }

    /**
     * Same construction on the bottom edge, with the tip pointing down.
     */
    private void drawBottomArrow(Canvas canvas) {
        // 底部箭头
        int arrowSize = getPaddingBottom();
        if (arrowSize == 0) return;

        // 画背景
        path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CCW);

        // 画箭头
        path.moveTo(arrowPoint.x + arrowSize / 2, arrowPoint.y);
        path.lineTo(arrowPoint.x, arrowPoint.y + arrowSize / 2);
        path.lineTo(arrowPoint.x - arrowSize / 2, arrowPoint.y);
        path.close();

        canvas.drawPath(path, paint);
    }

    /**
     * Only the side drawn changes here; arrowPoint keeps the point from the last onSizeChanged
     * until the next size change.
     */
    public void showTopArrow() {
        arrowDirection = TOP;
        invalidate();
    }

    public void showBottomArrow() {
        arrowDirection = BOTTOM;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The draw helpers append to the shared path, so it is cleared every frame or shapes would
        // pile up; nothing is drawn until onSizeChanged has produced a positive arrow point.
        path.reset();

        // 画圆角矩形和小箭头
        if (arrowPoint.x > 0 && arrowPoint.y > 0)
            switch (arrowDirection) {
                case LEFT:
                    drawLeftArrow(canvas);
                    break;

                case RIGHT:
                    drawRightArrow(canvas);
                    break;

                case TOP:
                    drawTopArrow(canvas);
                    break;

                case BOTTOM:
                    drawBottomArrow(canvas);
                    break;
            }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // 矩形区域
        rect.left = getPaddingLeft();
        rect.top = getPaddingTop();
        rect.right = w - getPaddingRight();
        rect.bottom = h - getPaddingBottom();

        // 箭头的点位置
        switch (arrowDirection) {
            case LEFT:
                arrowPoint.x = getPaddingLeft();
                arrowPoint.y = h / 2;
                break;

            case RIGHT:
                arrowPoint.x = w - getPaddingRight();
                arrowPoint.y = h / 2;
                break;

            case TOP:
                arrowPoint.x = w / 2;
                arrowPoint.y = getPaddingTop();
                break;

            case BOTTOM:
                arrowPoint.x = w / 2;
                arrowPoint.y = h - getPaddingBottom();
                break;
        }

        // 箭头位置增加偏移量
        if (triangleOffset != 0) applyTriangleOffset();
    }

    @Override
    public void setBackgroundColor(int color) {
        // Recolors the bubble paint instead of setting a view background.
        paint.setColor(color);
        invalidate();
    }

    /**
     * The offset is added to the current arrow point, so repeated calls accumulate until
     * onSizeChanged recenters the point and applies the stored offset once.
     */
    public void setTriangleOffset(int offset) {
        triangleOffset = offset;
        applyTriangleOffset();
        invalidate();
    }

    /**
     * Positive offsets move side arrows down and top or bottom arrows to the right.
     */
    private void applyTriangleOffset() {
        switch (arrowDirection) {
            case BubbleLayout.LEFT:
            case BubbleLayout.RIGHT:
                arrowPoint.y += triangleOffset;
                break;

            case BubbleLayout.TOP:
            case BubbleLayout.BOTTOM:
                arrowPoint.x += triangleOffset;
                break;
        }
    }
}
