/*
 * Turns touch gestures on a book page into one scale-and-translate matrix, keeps it within the
 * minimum and maximum zoom, and reports the result through ZoomImageCallback so the host layout
 * can zoom or scroll. A gesture starts with touchDown or startZoom, which check that the touch
 * lands on the page and snapshot the matrix; zooming and dragging then change the working matrix;
 * endZoom and touchUp clamp it and either snap back to the unzoomed position or pull the page
 * inside the screen. Dragging far enough past the left or right edge in touchUp asks the callback
 * to turn the page. All size checks read bookState (page size, screen size, zoomScale), which this
 * view keeps in step with its matrix.
 */
package com.bravano.vvportal.viewer.pdfviewer.turning;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravano.vvportal.viewer.pdfviewer.util.CommonUtil;
import com.bravano.vvportal.viewer.pdfviewer.util.PdfUtil;
import com.bravano.vvportal.viewer.pdfviewer.variables.ViewerBookState;

/**
 * Works on two matrices: mMatrix is the live transform and mSavedMatrix is the snapshot that pinch
 * and double-tap scaling start from, so a scale factor always applies to the pose at the last
 * snapshot rather than piling up per event.
 */
@SuppressWarnings("WeakerAccess")
public class ZoomImageView extends ImageView {

    /**
     * Passed to PdfUtil together with the book state to decide whether a turn is possible and
     * which left page comes next.
     */
    private boolean isLand;

    // 缩放超出限值时，缩小的移动大小
    final float SCROLL_OVER_TRANSFERS_REDUCTION = 2;
    // 超出屏幕宽度的该比例时翻页
    final float SCROLL_OVER_SIZE_FOR_TURN_PAGE = (float) 0.1;
    // -------------------------------------------------------------
    // 动作类型
    // 无效动作
    final int ACTION_TYPE_INVALID = 0;
    // 拖动
    final int ACTION_TYPE_DRAG = 1;
    // 捏合放大
    final int ACTION_TYPE_PINCH_ZOOM = 2;

    // -------------------------------------------------------------
    private ZoomImageCallback zoomImageCallback;
    // 缩放变换矩阵
    Matrix mMatrix;
    // 缩放记录矩阵
    Matrix mSavedMatrix;
    // -------------------------------------------------------------
    // 最小缩放比
    float mMinScale;
    // 最大缩放比
    float mMaxScale;
    // 当前动作类型
    private int actionType;
    // 是否有效
    private boolean isValidAction;
    // 捏合中点 x
    private float zoomMiddlePointX;
    // 捏合中点 y
    private float zoomMiddlePointY;
    /**
     * Shared with the host; its zoomScale must match the scale of mMatrix, because every bounds,
     * overscroll and hit check uses zoomScale rather than reading the matrix.
     */
    private ViewerBookState bookState;

    /**
     * Each constructor only creates the two matrices; init must run before any gesture method,
     * since they all dereference bookState and the callback.
     */
    public ZoomImageView(Context context) {
        super(context);
        mMatrix = new Matrix();
        mSavedMatrix = new Matrix();
    }

    // ------------------------------------------------------------------
    // 初始化
    // ------------------------------------------------------------------
    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMatrix = new Matrix();
        mSavedMatrix = new Matrix();
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMatrix = new Matrix();
        mSavedMatrix = new Matrix();
    }

    public void init(ZoomImageCallback callback, ViewerBookState state, boolean isLand) {
        zoomImageCallback = callback;
        bookState = state;
        this.isLand = isLand;
        this.setScaleType(ImageView.ScaleType.MATRIX);
        mMinScale = 1.0f;
        mMaxScale = 4.0f;

        // Starts at scale 1 about the origin and then moves to the page's resting offset, the same
        // pose moveDefaultSizePosition later restores.
        mMatrix.setScale(1.0f, 1.0f, 0.0f, 0.0f);
        mMatrix.postTranslate(bookState.pageX, bookState.pageY);
        // Snapshot of the start pose, so a scale applied before any touchDown still starts from
        // the page at rest.
        mSavedMatrix.set(mMatrix);
    }

    // ------------------------------------------------------------------
    // 动作开始
    // ------------------------------------------------------------------

    // ----------------------------------------------------------
    // 触摸动作开始
    // ----------------------------------------------------------
    public void touchDown(float x, float y) {
        // During a zoomed page turn the earlier isValidAction is left as it was, and the later
        // gesture steps return early on the same flag.
        if (bookState.isZoomTurning) return;

        // Reset so that touchUp and endZoom only act on the gesture type set by this touch
        // sequence.
        actionType = ACTION_TYPE_INVALID;

        // 案点无效
        if (!checkPointInPageRect(x, y)) {
            isValidAction = false;
            return;
        }

        // 触摸按下操作，只做记录用
        isValidAction = true;
        // Snapshot taken at finger-down; pinch scaling in zooming restarts from this pose on every
        // call.
        mSavedMatrix.set(mMatrix);
    }

    // ----------------------------------------------------------
    // 缩放开始
    // ----------------------------------------------------------
    public void startZoom(float x, float y) {
        // Unlike touchDown this does not check isZoomTurning; a pinch starting off the page marks
        // the whole action invalid.
        if (!checkPointInPageRect(x, y)) {
            isValidAction = false;
            return;
        }

        isValidAction = true;
        zoomMiddlePointX = x;
        zoomMiddlePointY = y;
        // Also stored in bookState so the host knows the pivot of the current zoom.
        bookState.zoomPivotX = x;
        bookState.zoomPivotY = y;
    }

    // ------------------------------------------------------------------
    // 动作进行中
    // ------------------------------------------------------------------

    // ----------------------------------------------------------
    // 缩放中
    // ----------------------------------------------------------
    public void zooming(float scale, float x, float y) {
        if (bookState.isZoomTurning) return;
        // The scale argument is the total factor since the pinch began, not a per-event step: the
        // matrix is rebuilt from the snapshot each time, e.g. snapshot scale 2 and scale 1.5 gives
        // 3. The x and y arguments are not used; the pivot recorded in startZoom is used instead.
        if (!isValidAction) return;

        // 当前动作类型
        actionType = ACTION_TYPE_PINCH_ZOOM;

        // 从记录矩阵开始缩放
        mMatrix.set(mSavedMatrix);
        // 放大
        mMatrix.postScale(scale, scale, zoomMiddlePointX, zoomMiddlePointY);

        // layout对象移动
        bookState.zoomScale = CommonUtil.getScaleX(mMatrix);
        // The callback gets the negated translation, i.e. how far the layout is scrolled into the
        // zoomed page.
        zoomImageCallback.zoomLayout(bookState.zoomScale, -CommonUtil.getTransX(mMatrix), -CommonUtil.getTransY(mMatrix));
    }

    // ------------------------------------------------------------------
    // 动作结束
    // ------------------------------------------------------------------

    // ----------------------------------------------------------
    // 缩放结束
    // ----------------------------------------------------------
    public void endZoom() {
        if (bookState.isZoomTurning) return;
        // Only finishes a pinch; a drag or an invalid touch leaves the matrix for touchUp to
        // handle.
        if (!isValidAction || (actionType != ACTION_TYPE_PINCH_ZOOM)) return;

        // 缩放超出范围缩小一点
        adjustPostScaleIfExceedLimit(zoomMiddlePointX, zoomMiddlePointY);

        // At or below the minimum scale the page returns to its resting offset and the host leaves
        // zoom mode; otherwise the page is pulled back inside the screen.
        if (isMinScale()) {
            // 是原尺寸 移动到原位置
            moveDefaultSizePosition();
            // layout对象移动
            zoomImageCallback.zoomLayout(bookState.zoomScale, -CommonUtil.getTransX(mMatrix), -CommonUtil.getTransY(mMatrix));
            // 放大切换为非放大
            zoomImageCallback.switchZoomToNormal();
        } else {
            // 原尺寸以上 移动到范围内
            keepInsideDisplay(mMatrix);
            // layout对象移动
            zoomImageCallback.zoomLayout(bookState.zoomScale, -CommonUtil.getTransX(mMatrix), -CommonUtil.getTransY(mMatrix));
        }

        // 监控
        actionLogPinchZoom(bookState.zoomScale, -CommonUtil.getTransX(mMatrix), -CommonUtil.getTransY(mMatrix), zoomMiddlePointX, zoomMiddlePointY);
    }

    // ----------------------------------------------------------
    // 触摸某个点到某个缩放比例
    // ----------------------------------------------------------
    public void zoomToScaleByPoint(float scale, float x, float y) {
        // Runs a whole pinch in one call: the factor is applied to the snapshot from the last
        // touchDown, then clamped and settled the same way endZoom does, but without logging.
        if (bookState.isZoomTurning) return;

        // 设置放大中心
        startZoom(x, y);
        // 移动设置缩放
        zooming(scale, x, y);
        // 缩放超出范围缩小一点
        adjustPostScaleIfExceedLimit(x, y);

        if (isMinScale()) {
            // 是原尺寸 移动到原位置
            moveDefaultSizePosition();
            // layout对象移动
            zoomImageCallback.zoomLayout(bookState.zoomScale, -CommonUtil.getTransX(mMatrix), -CommonUtil.getTransY(mMatrix));
            // 放大切换为非放大
            zoomImageCallback.switchZoomToNormal();
        } else {
            // 原尺寸以上 移动到范围内
            keepInsideDisplay(mMatrix);
            // layout对象移动
            zoomImageCallback.zoomLayout(bookState.zoomScale, -CommonUtil.getTransX(mMatrix), -CommonUtil.getTransY(mMatrix));
        }
    }

    // ----------------------------------------------------------
    // 单指拖动
    // ----------------------------------------------------------
    public void dragging(float disX, float disY) {
        // The sign is flipped before translating, and the translation adds onto the live matrix,
        // so each call passes only the movement since the last call.
        if (bookState.isZoomTurning) return;
        if (!isValidAction) return;

        // 动作类型
        actionType = ACTION_TYPE_DRAG;

        // At the minimum scale the page follows the finger with no limits; touchUp then snaps it
        // back.
        float distanceX = -disX;
        float distanceY = -disY;

        float tranX = distanceX;
        float tranY = distanceY;

        // An axis is frozen when the snapshot shows the scaled page narrower than the screen and
        // fully on it.
        if (!isMinScale()) {
            // 尺寸在最小尺寸以上才可以拖动

            if ((CommonUtil.getTransX(mSavedMatrix) >= 0) && (CommonUtil.getTransX(mSavedMatrix) + (bookState.pageW * bookState.zoomScale) < bookState.screenWidth)) {
                // 左右不可移动
                tranX = 0;
            }
            // Past the allowed range the movement is halved to give a rubber-band feel, e.g. a 20
            // px move shifts the page 10 px.
            if (isScrollOverX()) {
                // 移动到X左右边界 缩小移动距离
                tranX = getMoveDistanceWhileScrollOver(distanceX);
            }
            if ((CommonUtil.getTransY(mSavedMatrix) >= 0) && (CommonUtil.getTransY(mSavedMatrix) + (bookState.pageH * bookState.zoomScale) < bookState.screenHeight)) {
                // 上下不可移动
                tranY = 0;
            }
            if (isScrollOverY()) {
                // 移动到Y上下边界 缩小移动距离
                tranY = getMoveDistanceWhileScrollOver(distanceY);
            }
        }

        mMatrix.postTranslate(tranX, tranY);
        // layout对象移动
        zoomImageCallback.scrollLayout(-CommonUtil.getTransX(mMatrix), -CommonUtil.getTransY(mMatrix));
    }

    /**
     * Returns true once a zoomed drag is pulled more than the turn threshold past a side edge,
     * whether or not a turn was actually possible; otherwise false, including for non-drag
     * gestures.
     */
    public boolean touchUp() {
        if (bookState.isZoomTurning) return false;
        if (!isValidAction || (actionType != ACTION_TYPE_DRAG)) return false;

        if (isMinScale()) {
            // 是原尺寸 移动到原位置
            moveDefaultSizePosition();
            // layout对象移动
            zoomImageCallback.scrollLayout(-CommonUtil.getTransX(mMatrix), -CommonUtil.getTransY(mMatrix));
            // At the minimum scale a drag never turns the page; it only snaps back.
            actionLogDrag(bookState.zoomScale, -CommonUtil.getTransX(mMatrix), -CommonUtil.getTransY(mMatrix));
            return false;
        } else {
            // 原尺寸以上 移动到范围内
            float overX = getScrollOverX();
            // Both the overscroll and the scroll range are read before clamping; keepInsideDisplay
            // would bring the overscroll to zero.
            float shiftX = getScrollableAreaWidth();

            keepInsideDisplay(mMatrix);

            // layout对象移动
            zoomImageCallback.scrollLayout(-CommonUtil.getTransX(mMatrix), -CommonUtil.getTransY(mMatrix));
            actionLogDrag(bookState.zoomScale, -CommonUtil.getTransX(mMatrix), -CommonUtil.getTransY(mMatrix));

            // 超出一定范围时 上一页
            if (bookState.screenWidth * SCROLL_OVER_SIZE_FOR_TURN_PAGE < overX) {
                // 真正向前翻页
                boolean couldTurn = PdfUtil.checkTurnPage(false, isLand, bookState.haveCover, bookState.pageCounts, bookState.leftPageNo);
                if (couldTurn) {
                    int willLeftPageNo = PdfUtil.getWillLeftPageNo(false, isLand, bookState.leftPageNo);

                    // 宽度差
                    mMatrix.postTranslate(shiftX, 0);
                    // Stored so the new page can open at the same zoom offset.
                    bookState.zoomTranslationX = -CommonUtil.getTransX(mMatrix);
                    bookState.zoomTranslationY = -CommonUtil.getTransY(mMatrix);

                    // 前一页开始移动
                    zoomImageCallback.turnPageToPrevious(willLeftPageNo, (int) (-shiftX + bookState.screenWidth), (int) (-shiftX));
                }
                return true;
            } else if (overX < -(bookState.screenWidth * SCROLL_OVER_SIZE_FOR_TURN_PAGE)) {
                // 真正向后翻页
                boolean couldTurn = PdfUtil.checkTurnPage(true, isLand, bookState.haveCover, bookState.pageCounts, bookState.leftPageNo);
                if (couldTurn) {
                    int willLeftPageNo = PdfUtil.getWillLeftPageNo(true, isLand, bookState.leftPageNo);

                    // 宽度差
                    mMatrix.postTranslate(-shiftX, 0);
                    bookState.zoomTranslationX = -CommonUtil.getTransX(mMatrix);
                    bookState.zoomTranslationY = -CommonUtil.getTransY(mMatrix);

                    // 下一页开始移动
                    zoomImageCallback.turnPageToNext(willLeftPageNo, (int) -bookState.screenWidth, 0);
                }
                return true;
            }
        }
        return false;
    }

    // ----------------------------------------------------------
    // 双击
    // ----------------------------------------------------------
    public void doubleTap(float x, float y) {
        // 无效点
        if (!checkPointInPageRect(x, y)) return;

        // Only taps on the page count; the point check runs before the turn check, so it reads the
        // matrix even mid-turn.
        if (bookState.isZoomTurning) return;

        // 设置缩放中心点
        bookState.zoomPivotX = x;
        bookState.zoomPivotY = y;

        // 下一个缩放值
        float zoomValue = getNextZoomScale();
        // Converts the target scale into a factor on the current one, e.g. going from 2 to 3 gives
        // 1.5. It is applied to the snapshot from the last touchDown and, unlike a pinch, is not
        // clamped to the limits.
        float postZoomValue = zoomValue / bookState.zoomScale;

        mMatrix.set(mSavedMatrix);
        mMatrix.postScale(postZoomValue, postZoomValue, x, y);
        bookState.zoomScale = CommonUtil.getScaleX(mMatrix);

        // Logging happens only when the tap zooms in; a tap that goes back to the minimum is not
        // logged.
        if (isMinScale()) {
            // 是原尺寸 移动到原位置
            moveDefaultSizePosition();
            // layout对象移动
            zoomImageCallback.zoomLayout(bookState.zoomScale, -CommonUtil.getTransX(mMatrix), -CommonUtil.getTransY(mMatrix));
            // 放大切换为非放大
            zoomImageCallback.switchZoomToNormal();
        } else {
            // 原尺寸以上 移动到范围内
            keepInsideDisplay(mMatrix);
            // layout对象移动
            zoomImageCallback.zoomLayout(bookState.zoomScale, -CommonUtil.getTransX(mMatrix), -CommonUtil.getTransY(mMatrix));

            // 监控
            actionLogDoubleTapZoom(bookState.zoomScale, -CommonUtil.getTransX(mMatrix), -CommonUtil.getTransY(mMatrix), x, y);
        }
    }

    /**
     * Cancels the current translation and adds the resting offset, so translation becomes exactly
     * (pageX, pageY) while the scale stays as it is; the new pose is then saved as the snapshot.
     */
    private void moveDefaultSizePosition() {
        mMatrix.postTranslate(-CommonUtil.getTransX(mMatrix) + bookState.pageX, -CommonUtil.getTransY(mMatrix) + bookState.pageY);
        mSavedMatrix.set(mMatrix);
    }

    // ------------------------------------------------------------------
    // 非触摸事件操作
    // ------------------------------------------------------------------
    // 下一个缩放值，超出所有缩放值时回到最小缩放比
    public float getNextZoomScale() {
        // Returns the first entry above the current scale, so with values in ascending order taps
        // step up through them; once none is larger, e.g. at 4 with values {2, 3, 4}, it falls
        // back to mMinScale.
        float[] zoomValues = bookState.zoomValues;
        int length = zoomValues.length;
        for (int i = 0; i < length; i++) {
            float zoom = zoomValues[i];
            if (bookState.zoomScale < zoom) return zoom;
        }
        return mMinScale;
    }

    // 触摸点是否在页面矩形内
    private boolean checkPointInPageRect(float x, float y) {
        // On each axis where the scaled page is larger than the screen, any coordinate counts as
        // inside; otherwise it must lie between the page's scaled edges, e.g. a 400 px page at
        // scale 1 and tranX 100 accepts x from 100 to 500.
        boolean checkX = false;
        boolean checkY = false;

        if (checkImageLargerThanDisplayWidth()) {
            checkX = true;
        } else if ((x >= CommonUtil.getTransX(mMatrix)) && (x <= CommonUtil.getTransX(mMatrix) + bookState.pageW * bookState.zoomScale))
            checkX = true;

        if (checkImageLargerThanDisplayHeight()) {
            checkY = true;
        } else if ((y >= CommonUtil.getTransY(mMatrix)) && (y <= CommonUtil.getTransY(mMatrix) + bookState.pageH * bookState.zoomScale))
            checkY = true;

        return checkX && checkY;
    }

    /**
     * Pulls an out-of-range scale back to the nearest limit about the given pivot, e.g. scale 5
     * gets a factor 4/5 = 0.8 and ends at 4; zoomScale is refreshed from the matrix in every case.
     * Returns whether a correction was made.
     */
    private boolean adjustPostScaleIfExceedLimit(float srcX, float srcY) {
        boolean isExceedLimit = false;
        // 确保上下限
        float scale = CommonUtil.getScaleX(mMatrix);
        float postZoomValue;
        if (scale < mMinScale) {
            isExceedLimit = true;
            postZoomValue = mMinScale / scale;
            mMatrix.postScale(postZoomValue, postZoomValue, srcX, srcY);
        } else if (scale > mMaxScale) {
            isExceedLimit = true;
            postZoomValue = mMaxScale / scale;
            mMatrix.postScale(postZoomValue, postZoomValue, srcX, srcY);
        }
        bookState.zoomScale = CommonUtil.getScaleX(mMatrix);
        return isExceedLimit;
    }

    /**
     * The bounds come from bookState.zoomScale, not from the matrix argument, so zoomScale must
     * already match that matrix.
     */
    public void keepInsideDisplay(Matrix matrix) {
        // 第一步，调整偏移
        // X偏移大于0 或 <最大移动 需要调整回来
        float shift = getScrollableAreaWidth();
        float tranX = CommonUtil.getTransX(matrix);

        if (checkImageLargerThanDisplayWidth()) {

            if (0 < tranX) {
                matrix.postTranslate(-tranX, 0);
            }
            // Both tests use the tranX read before any move; the ranges do not overlap, so at most
            // one of them fires.
            if (tranX < shift) {
                matrix.postTranslate(shift - tranX, 0);
            }
        } else {

            if (tranX < 0) {
                matrix.postTranslate(-tranX, 0);
            }
            if (shift < tranX) {
                matrix.postTranslate(shift - tranX, 0);
            }
        }

        // Y偏移大于0 或 <最大移动 需要调整回来
        shift = getScrollableAreaHeight();
        // The variable is reused for the Y translation; the same two ranges apply with page and
        // screen heights.
        tranX = CommonUtil.getTransY(matrix);

        if (checkImageLargerThanDisplayHeight()) {
            if (0 < tranX) {
                matrix.postTranslate(0, -tranX);
            }
            if (tranX < shift) {
                matrix.postTranslate(0, shift - tranX);
            }
        } else {
            if (tranX < 0) {
                matrix.postTranslate(0, -tranX);
            }
            if (shift < tranX) {
                matrix.postTranslate(0, shift - tranX);
            }
        }
    }

    // 超出范围，调整系数
    private float getMoveDistanceWhileScrollOver(float moveDist) {
        // Fixed divisor 2, so movement past the edge is halved.
        return moveDist / SCROLL_OVER_TRANSFERS_REDUCTION;
    }

    // X是否超出范围
    private boolean isScrollOverX() {
        // True when tranX lies outside the range that keepInsideDisplay would allow.
        float shift = getScrollableAreaWidth();
        float tranX = CommonUtil.getTransX(mMatrix);

        if (checkImageLargerThanDisplayWidth()) {
            return (tranX > 0 || tranX < shift);
        } else {
            return (tranX < 0 || tranX > shift);
        }
    }

    // X超出范围
    private float getScrollOverX() {
        // Gives how far the page lies outside its allowed range: positive when pulled right of the
        // left limit, negative when pulled left of the right limit, zero inside. E.g. range [-520,
        // 0] and tranX -600 gives -80.
        float shift = getScrollableAreaWidth();
        float tranX = CommonUtil.getTransX(mMatrix);

        if (checkImageLargerThanDisplayWidth()) {
            if (tranX > 0) return tranX;
            if (tranX < shift) return tranX - shift;
        } else {
            if (tranX < 0) return tranX;
            if (tranX > shift) return tranX - shift;
        }
        return 0;
    }

    // Y是否超出范围
    private boolean isScrollOverY() {
        // Same test as isScrollOverX, done with the page and screen heights.
        float shift = getScrollableAreaHeight();
        float tranY = CommonUtil.getTransY(mMatrix);

        if (checkImageLargerThanDisplayHeight()) {
            return (tranY > 0 || tranY < shift);
        } else {
            return (tranY < 0 || tranY > shift);
        }
    }

    // Y超出范围
    private float getScrollOverY() {
        // Vertical version of getScrollOverX; not called from the turn logic, which only turns on
        // horizontal overscroll.
        float shift = getScrollableAreaHeight();
        float tranY = CommonUtil.getTransY(mMatrix);

        if (checkImageLargerThanDisplayHeight()) {
            if (tranY > 0) return tranY;
            if (tranY < shift) return tranY - shift;
        } else {
            if (tranY < 0) return tranY;
            if (tranY > shift) return tranY - shift;
        }
        return 0;
    }

    /**
     * Screen width minus scaled page width: negative when the page is wider and can scroll,
     * positive spare space when it is narrower.
     */
    private float getScrollableAreaWidth() {
        float scaledWidth = bookState.pageW * bookState.zoomScale;
        float blank = bookState.screenWidth - scaledWidth;
        return blank;
    }

    /**
     * Screen height minus scaled page height, with the same sign meaning as the width version.
     */
    private float getScrollableAreaHeight() {
        float scaledHeight = bookState.pageH * bookState.zoomScale;
        float blank = bookState.screenHeight - scaledHeight;
        return blank;
    }

    // 显示宽 < 像素宽
    private boolean checkImageLargerThanDisplayWidth() {
        return ((bookState.pageW * bookState.zoomScale) > bookState.screenWidth);
    }

    // 显示高 < 像素高
    private boolean checkImageLargerThanDisplayHeight() {
        return ((bookState.pageH * bookState.zoomScale) > bookState.screenHeight);
    }

    /**
     * Uses <= so a scale pushed just below the minimum also counts as unzoomed.
     */
    private boolean isMinScale() {
        return bookState.zoomScale <= mMinScale;
    }

    /**
     * Describes the visible part of the scaled page as {fullWidth, fullHeight, zX, zY, aX, aY, aW,
     * aH}: the scaled size, where the visible part starts on screen, where it starts inside the
     * scaled page, and its width and height.
     */
    public int[] calculateRect() {

        // 已经拖动X坐标
        int transX = CommonUtil.getTransX(mMatrix);
        // 已经拖动Y坐标
        int transY = CommonUtil.getTransY(mMatrix);

        // 最大移动限制
        float scrollableAreaWidth = getScrollableAreaWidth();
        float scrollableAreaHeight = getScrollableAreaHeight();

        // 放大后大小
        float fullWidth = bookState.pageW * bookState.zoomScale;
        float fullHeight = bookState.pageH * bookState.zoomScale;

        // ---------------------------------------
        // 计算参数
        // ---------------------------------------
        // 放大后X起点
        int zX = Math.max(transX, 0);
        // 放大后Y起点
        int zY = Math.max(transY, 0);
        // 在原图X起点
        int aX = Math.max(-transX, 0);
        // 在原图Y起点
        int aY = Math.max(-transY, 0);

        // 显示宽高
        int aW, aH;

        // Inside the clamped range the visible width is the screen minus zX, e.g. 1600 px page,
        // 1080 px screen, transX -300: aW 1080. Past the right limit the rest of the page after aX
        // is used instead.
        if (checkImageLargerThanDisplayWidth()) {
            if (transX < scrollableAreaWidth) {
                aW = (int) (fullWidth - aX);
            } else {
                aW = (int) (bookState.screenWidth - zX);
            }
        } else {
            // For a narrower page, e.g. 800 px page, 1080 px screen, transX 100: -100 < 280, so aW
            // is the full 800.
            if (-transX < scrollableAreaWidth) {
                aW = (int) (fullWidth - aX);
            } else {
                aW = (int) (bookState.screenWidth - zX);
            }
        }

        // Heights are worked out the same way as widths, from transY and the page and screen
        // heights.
        if (checkImageLargerThanDisplayHeight()) {
            if (transY < scrollableAreaHeight) {
                aH = (int) (fullHeight - aY);
            } else {
                aH = (int) (bookState.screenHeight - zY);
            }
        } else {
            if (-transY < scrollableAreaHeight) {
                aH = (int) (fullHeight - aY);

            } else {
                aH = (int) (bookState.screenHeight - zY);
            }
        }

        return new int[]{(int) fullWidth, (int) fullHeight, zX, zY, aX, aY, aW, aH};
    }

    public void showRectZoomImage(int x, int y, int w, int h, Bitmap ob) {
        // The cast needs this view to sit in a RelativeLayout, otherwise a ClassCastException is
        // thrown.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.getLayoutParams();
        lp.leftMargin = x;
        lp.topMargin = y;
        lp.width = w;
        lp.height = h;
        this.setLayoutParams(lp);
        // The layout still changes with a null bitmap, but visibility and the current image stay
        // as they were.
        if (ob != null) {
            setImageBitmap(ob);
            setVisibility(VISIBLE);
        }
    }

    public void clearRectZoomImage() {
        // Hidden first, then CommonUtil releases the image.
        setVisibility(INVISIBLE);
        CommonUtil.clearImageView(this);
    }

    // ----------------------------------------------------------
    // 用户操作监控
    // ----------------------------------------------------------

    // 捏合的监控
    private void actionLogPinchZoom(float _scale, float _x, float _y, float sx, float sy) {
    }

    // 双击的监控
    private void actionLogDoubleTapZoom(float _scale, float _x, float _y, float sx, float sy) {
    }

    // 拖动的监控
    private void actionLogDrag(float _scale, float _x, float _y) {
    }

    // 通过坐标点,反求元坐标
    private PointF pointTransformToNormalPage(float sx, float sy, float scale,
                                              float translateX, float translateY) {
        // Outside zoom mode the point is only shifted by the page's resting offset. In zoom mode
        // the translation is added and the sum divided by the scale, e.g. translateX 300, sx 100
        // and scale 2 give x 200.
        PointF p = new PointF(sx - bookState.pageX, sy
                - bookState.pageY);

        if (bookState.isZoomState) {
            p.x = (translateX + sx) / scale;
            p.y = (translateY + sy) / scale;
        }
        return p;
    }

    /**
     * zoomLayout and scrollLayout get negated matrix translations, i.e. layout scroll offsets. The
     * turn methods get the new left page number and the horizontal start and end positions of the
     * turn.
     */
    public interface ZoomImageCallback {
        void zoomLayout(float scale, float x, float y);

        void scrollLayout(float x, float y);

        void switchZoomToNormal();

        void turnPageToPrevious(int turnPageNo, int startX, int endX);

        void turnPageToNext(int turnPageNo, int startX, int endX);
    }

}
