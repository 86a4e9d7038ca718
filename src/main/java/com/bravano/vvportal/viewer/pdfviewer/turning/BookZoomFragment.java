/*
 * Keeps a zoomed copy of the current spread in step with the activity and the shared
 * ViewerBookState singleton. BookActivity forwards touches here, ZoomImageView turns them into a
 * matrix and calls back zoomLayout, scrollLayout, switchZoomToNormal or a turn method. Each
 * callback stores the new zoom in ViewerBookState, rescales the unzoomed page images with
 * applyLayout and tells the activity through BookZoomListener. Sharp tiles come from
 * RenderRectTask, and zoomGeneration lets a result that finishes after a newer move be dropped.
 * Page turns while zoomed run through startZoomTurn, the activity, then refreshZoomPage.
 */
package com.bravano.vvportal.viewer.pdfviewer.turning;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdfviewer.util.CommonUtil;
import com.bravano.vvportal.viewer.pdfviewer.util.PdfUtil;
import com.bravano.vvportal.viewer.pdfviewer.variables.ViewerBookState;

/**
 * The zoomed page. It lies over the pager while ViewerBookState.isZoomState is set and takes the
 * gestures the activity forwards. ZoomImageView keeps the zoom matrix; while a gesture runs the
 * page images here are only scaled and moved with it, and once the gesture ends the visible part of
 * the page is rendered again at full sharpness into the ZoomImageView.
 */
public class BookZoomFragment extends Fragment implements ZoomImageView.ZoomImageCallback {

    /**
     * Implemented by the hosting activity, which onAttach casts to it, so the activity can follow
     * every zoom change made here.
     */
    public interface BookZoomListener {
        void onSwitchZoomToNormal();

        /**
         * distanceX and distanceY carry the same negated page-corner position that zoomLayout
         * stores, not a change since the last call.
         */
        void onChangePageScale(float scale, float distanceX, float distanceY);

        void onChangePageTranslate(float distanceX, float distanceY);
    }

    /**
     * Time a zoomed page takes to slide out when the zoomed drag turns the page.
     */
    private static final long TURN_ANIMATION_TIME = 250;

    /**
     * mActivity and zoomListener are the same activity object; onAttach throws ClassCastException
     * if the host is not a BookActivity that also implements BookZoomListener.
     */
    private BookActivity mActivity;
    private BookZoomListener zoomListener;
    private ViewerBookState bookState;
    /**
     * Read once when the view is built; in landscape a spread shows two half-width pages side by
     * side.
     */
    private boolean isLand;

    private RelativeLayout rlZoomPage;
    private ImageView ivZoomLeft;
    private ImageView ivZoomRight;
    private ZoomImageView zoomImageView;

    /**
     * Starts at -1 so the first refreshZoomPage always loads page images.
     */
    private int zoomLeftPageNo = -1;
    /**
     * Only the newest task of each kind is kept; a replaced one is cancelled first.
     */
    private LoadLowPageTask lowPageTask;
    private RenderRectTask renderRectTask;
    // 每次缩放或移动后加一, 过时的清晰图片不再显示
    private int zoomGeneration;
    private Handler handler;

    public static BookZoomFragment newInstance() {
        return new BookZoomFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails at attach time if the host is not a BookActivity.
        mActivity = (BookActivity) activity;
        zoomListener = (BookZoomListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.viewer_fragment_book_zoom_pdf, container, false);
        // The same singleton instance the activity and the gesture view read, so zoom values
        // written here are seen by both.
        bookState = ViewerBookState.getInstance();
        isLand = mActivity.isLand;
        handler = new Handler();

        rlZoomPage = (RelativeLayout) v.findViewById(R.id.rl_zoom_page_pdf);
        ivZoomLeft = (ImageView) v.findViewById(R.id.iv_zoom_page_left_pdf);
        ivZoomRight = (ImageView) v.findViewById(R.id.iv_zoom_page_right_pdf);
        zoomImageView = (ZoomImageView) v.findViewById(R.id.iv_zoom_hd_pdf);

        // Must run before refreshZoomPage, because applyLayout reads the right image's leftMargin
        // set here.
        setPageLayoutParams();
        // init resets the matrix to the unzoomed page, so restoreZoomMatrix has to follow it, not
        // precede it.
        zoomImageView.init(this, bookState, isLand);
        zoomImageView.setVisibility(View.INVISIBLE);
        restoreZoomMatrix();

        refreshZoomPage(bookState.leftPageNo);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacksAndMessages(null);
        // Cancelled tasks do not reach onPostExecute, so they never touch the views released
        // below.
        cancelTasks();
        CommonUtil.clearImageView(ivZoomLeft);
        CommonUtil.clearImageView(ivZoomRight);
        zoomImageView.clearRectZoomImage();
    }

    /**
     * init leaves the page unzoomed at (pageX, pageY). When the fragment is built while the state
     * is still zoomed (the activity was recreated), the matrix takes the saved zoom again, kept
     * inside the possibly changed screen.
     */
    private void restoreZoomMatrix() {
        // A scale of 1 or less counts as unzoomed, and the else branch writes the unzoomed values
        // even if isZoomState is set.
        if (bookState.isZoomState && bookState.zoomScale > 1.0f) {
            zoomImageView.mMatrix.setScale(bookState.zoomScale, bookState.zoomScale);
            zoomImageView.mMatrix.postTranslate(-bookState.zoomTranslationX, -bookState.zoomTranslationY);
            zoomImageView.keepInsideDisplay(zoomImageView.mMatrix);
            zoomImageView.mSavedMatrix.set(zoomImageView.mMatrix);
            // keepInsideDisplay may have shifted the translation, so the stored values are read
            // back from the matrix rather than kept.
            bookState.zoomTranslationX = -CommonUtil.getTransX(zoomImageView.mMatrix);
            bookState.zoomTranslationY = -CommonUtil.getTransY(zoomImageView.mMatrix);
        } else {
            bookState.zoomScale = 1.0f;
            // Unzoomed, the page corner sits at (pageX, pageY); for example pageX 40 stores
            // zoomTranslationX as -40.
            bookState.zoomTranslationX = -bookState.pageX;
            bookState.zoomTranslationY = -bookState.pageY;
        }
    }

    private void setPageLayoutParams() {
        // In landscape pageW covers both pages; with pageW 1200 each image is 600 wide and the
        // right one starts at pageX + 600.
        int onePageW = isLand ? (int) bookState.pageW / 2 : (int) bookState.pageW;
        setRect(ivZoomLeft, (int) bookState.pageX, (int) bookState.pageY, onePageW, (int) bookState.pageH);
        if (isLand) {
            setRect(ivZoomRight, (int) bookState.pageX + onePageW, (int) bookState.pageY, onePageW, (int) bookState.pageH);
            ivZoomRight.setVisibility(View.VISIBLE);
        } else {
            ivZoomRight.setVisibility(View.GONE);
        }
    }

    private void setRect(View view, int x, int y, int w, int h) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        lp.leftMargin = x;
        lp.topMargin = y;
        lp.width = w;
        lp.height = h;
        view.setLayoutParams(lp);
    }

    /**
     * The fields are nulled so later code does not cancel or compare against a finished task.
     */
    private void cancelTasks() {
        if (lowPageTask != null) {
            lowPageTask.cancel(true);
            lowPageTask = null;
        }
        if (renderRectTask != null) {
            renderRectTask.cancel(true);
            renderRectTask = null;
        }
    }

    // ------------------------------------------------------------------
    // 手势 (BookActivity 转发)
    // ------------------------------------------------------------------

    public void touchDown(float x, float y) {
        if (zoomImageView == null) return;
        zoomImageView.touchDown(x, y);
    }

    public void dragging(float distanceX, float distanceY) {
        // Drags are ignored while unzoomed, unlike touchDown, so an unzoomed swipe is left to the
        // pager.
        if (zoomImageView == null || !bookState.isZoomState) return;
        zoomImageView.dragging(distanceX, distanceY);
    }

    public void startZoom(float x, float y) {
        if (zoomImageView == null) return;
        zoomImageView.startZoom(x, y);
    }

    public void zooming(float scale, float focusX, float focusY) {
        if (zoomImageView == null) return;
        zoomImageView.zooming(scale, focusX, focusY);
    }

    public void endZoom() {
        if (zoomImageView == null) return;
        zoomImageView.endZoom();
        // The sharp tile is rendered only once the pinch ends, since every zoom step clears it.
        renderVisibleRect();
    }

    public void doubleTap(float x, float y) {
        if (zoomImageView == null) return;
        zoomImageView.doubleTap(x, y);
        renderVisibleRect();
    }

    public void touchUp() {
        if (zoomImageView == null || !bookState.isZoomState) return;
        zoomImageView.touchUp();
        // A drag that turns the page leaves isZoomTurning set, and nothing is rendered until the
        // new page is in.
        renderVisibleRect();
    }

    /**
     * The point is taken back to where it lies on the unzoomed page, and the page there answers
     * whether its confirm button was hit.
     */
    public boolean checkInConfirmButtonRect(float x, float y) {
        // Guards the divisions below. Example: scale 2, page corner at 100 (zoomTranslationX
        // -100), pageX 40, tap x 300 gives (300 - 100) / 2 + 40 = 140.
        if (bookState.zoomScale <= 0) return false;
        float pageLeftOnScreen = -bookState.zoomTranslationX;
        float pageTopOnScreen = -bookState.zoomTranslationY;
        float normalX = (x - pageLeftOnScreen) / bookState.zoomScale + bookState.pageX;
        float normalY = (y - pageTopOnScreen) / bookState.zoomScale + bookState.pageY;
        return mActivity.bookPageSelectedObserverManager.checkClickConfirmButton(bookState.leftPageNo, normalX, normalY);
    }

    /**
     * Shows the pages of the spread starting at leftPageNo, keeping the current zoom.
     */
    public void refreshZoomPage(int leftPageNo) {
        if (rlZoomPage == null) return;
        // The low images are reloaded only when the spread changes; the same spread keeps its
        // images and current zoom.
        if (leftPageNo != zoomLeftPageNo) {
            zoomLeftPageNo = leftPageNo;
            zoomImageView.clearRectZoomImage();
            // A load for the previous spread is cancelled so its pages cannot land after the new
            // ones.
            if (lowPageTask != null) lowPageTask.cancel(true);
            lowPageTask = new LoadLowPageTask(leftPageNo);
            lowPageTask.executeOnExecutor(MyApplication.instance.executorService);
        }

        // 缩放中翻页结束，页面回到原位
        rlZoomPage.setTranslationX(0);
        // Clears the flag startZoomTurn set, which lets renderVisibleRect run again below.
        bookState.isZoomTurning = false;

        // The stored zoom is applied to the new spread, so the reader stays at the same place and
        // scale.
        applyLayout(bookState.zoomScale, bookState.zoomTranslationX, bookState.zoomTranslationY);
        if (bookState.isZoomState) {
            renderVisibleRect();
        }
    }

    public void clearDrawRectImage() {
        // Bumping the generation makes any render still running return a result that onPostExecute
        // recycles, even if cancel comes too late to stop it.
        zoomGeneration++;
        if (renderRectTask != null) {
            renderRectTask.cancel(true);
            renderRectTask = null;
        }
        if (zoomImageView != null) {
            zoomImageView.clearRectZoomImage();
        }
    }

    // ------------------------------------------------------------------
    // ZoomImageCallback
    // ------------------------------------------------------------------

    /**
     * x and y are the negated position of the page's left top corner on the screen.
     */
    @Override
    public void zoomLayout(float scale, float x, float y) {
        // Any zoom change makes the current sharp tile wrong, so it is dropped before the layout
        // moves.
        clearDrawRectImage();
        bookState.zoomTranslationX = x;
        bookState.zoomTranslationY = y;
        applyLayout(scale, x, y);
        zoomListener.onChangePageScale(scale, x, y);
    }

    @Override
    public void scrollLayout(float x, float y) {
        clearDrawRectImage();
        bookState.zoomTranslationX = x;
        bookState.zoomTranslationY = y;
        applyLayout(bookState.zoomScale, x, y);
        zoomListener.onChangePageTranslate(x, y);
    }

    @Override
    public void switchZoomToNormal() {
        clearDrawRectImage();
        // The same unzoomed values restoreZoomMatrix writes, so both paths agree on what unzoomed
        // means.
        bookState.zoomScale = 1.0f;
        bookState.zoomTranslationX = -bookState.pageX;
        bookState.zoomTranslationY = -bookState.pageY;
        applyLayout(1.0f, bookState.zoomTranslationX, bookState.zoomTranslationY);
        zoomListener.onSwitchZoomToNormal();
    }

    @Override
    public void turnPageToPrevious(int turnPageNo, int startX, int endX) {
        // startX and endX are not used; a turn to the previous page slides the spread right by one
        // screen width.
        startZoomTurn(turnPageNo, bookState.screenWidth);
    }

    @Override
    public void turnPageToNext(int turnPageNo, int startX, int endX) {
        // Turning forward slides the spread left, off the screen.
        startZoomTurn(turnPageNo, -bookState.screenWidth);
    }

    /**
     * The zoomed spread slides out of the screen; then the activity turns the pager to the new
     * spread, and refreshZoomPage brings the zoomed view back with its pages.
     */
    private void startZoomTurn(final int turnPageNo, float slideTo) {
        // Set before anything else so touchUp's renderVisibleRect, which runs right after the
        // drag, renders nothing during the slide.
        bookState.isZoomTurning = true;
        clearDrawRectImage();
        rlZoomPage.animate().translationX(slideTo).setDuration(TURN_ANIMATION_TIME).withEndAction(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached while the animation ran, and mActivity must
                // not be used then.
                if (getActivity() == null) return;
                // The direction comes from comparing turnPageNo with the current left page, not
                // from which callback started the turn.
                if (turnPageNo > bookState.leftPageNo) {
                    mActivity.turnPageToNext();
                } else {
                    mActivity.turnPageToPrevious();
                }
            }
        }).start();
    }

    /**
     * The page images scale about their own left top corner; the layer is scrolled so the page's
     * corner lands at (-x, -y). The right page of a spread also moves by its scaled distance from
     * the left page.
     */
    private void applyLayout(float scale, float x, float y) {
        // A pivot at the corner makes the image grow right and down from its margin, matching the
        // page-corner position used for scrolling.
        ivZoomLeft.setPivotX(0);
        ivZoomLeft.setPivotY(0);
        ivZoomLeft.setScaleX(scale);
        ivZoomLeft.setScaleY(scale);

        if (isLand) {
            ivZoomRight.setPivotX(0);
            ivZoomRight.setPivotY(0);
            ivZoomRight.setScaleX(scale);
            ivZoomRight.setScaleY(scale);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ivZoomRight.getLayoutParams();
            // Example: right image margin pageX + 600, scale 2, gives translation 600, so it
            // starts 1200 from pageX, just after the scaled left page.
            ivZoomRight.setTranslationX((lp.leftMargin - bookState.pageX) * (scale - 1));
        }

        // Scrolling by x + pageX moves the page corner to -x; unzoomed x is -pageX, so the scroll
        // is 0. Corner at 100 with pageX 40 gives scroll -60, shifting the page right by 60.
        rlZoomPage.scrollTo((int) (x + bookState.pageX), (int) (y + bookState.pageY));
    }

    // ------------------------------------------------------------------
    // 图片加载
    // ------------------------------------------------------------------

    private boolean isPageOfBook(int pageNo) {
        // The check depends on orientation, cover and page count, so the same number can be valid
        // in one layout and not another.
        return PdfUtil.checkValidPageNo(isLand, bookState.haveCover, bookState.pageCounts, pageNo);
    }

    /**
     * The pages at their unzoomed size, shown at once while the sharp part is rendered.
     */
    class LoadLowPageTask extends AsyncTask<Void, Void, Bitmap[]> {
        private final int leftNo;
        private final int rightNo;
        /**
         * Field initializers capture size, book id and file URL when the task is built on the UI
         * thread.
         */
        private final int pageW = isLand ? (int) bookState.pageW / 2 : (int) bookState.pageW;
        private final int pageH = (int) bookState.pageH;
        private final int bookId = bookState.bookId;
        private final String bigPdfUrl = bookState.bookBigPdfFileUrl;

        LoadLowPageTask(int leftPageNo) {
            // A left page below 1 is raised to 1 before the pair is looked up; either number of
            // the pair may still fail isPageOfBook.
            int[] pair = PdfUtil.getLeftRightPageNoByPageNo(isLand, bookState.haveCover, bookState.pageCounts,
                    Math.max(leftPageNo, 1));
            leftNo = pair[0];
            rightNo = pair[1];
        }

        @Override
        protected Bitmap[] doInBackground(Void... voids) {
            Bitmap left = isPageOfBook(leftNo) ? PdfUtil.getPageBitmap(bookId, bigPdfUrl, leftNo, pageW, pageH) : null;
            // Checked between the two renders, so a cancelled task skips the right page.
            if (isCancelled()) return null;
            Bitmap right = isLand && isPageOfBook(rightNo) ? PdfUtil.getPageBitmap(bookId, bigPdfUrl, rightNo, pageW, pageH) : null;
            return new Bitmap[]{left, right};
        }

        @Override
        protected void onPostExecute(Bitmap[] bitmaps) {
            // Only the current task clears the field, so a replaced task cannot null out its
            // successor.
            if (lowPageTask == this) lowPageTask = null;
            // getView is null once the view is destroyed, and the images must not be set then.
            if (bitmaps == null || getView() == null) return;
            setBitmap(ivZoomLeft, bitmaps[0]);
            if (isLand) setBitmap(ivZoomRight, bitmaps[1]);
        }

        private void setBitmap(ImageView iv, Bitmap bitmap) {
            if (bitmap != null) {
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                iv.setImageBitmap(bitmap);
            } else {
                // A page outside the book leaves its image empty rather than showing an older
                // page.
                CommonUtil.clearImageView(iv);
            }
        }
    }

    /**
     * Renders the part of the zoomed spread that is on screen, at the zoomed size.
     */
    private void renderVisibleRect() {
        // Nothing is rendered while unzoomed, during a zoomed turn, or before the view exists.
        if (!bookState.isZoomState || bookState.isZoomTurning || zoomImageView == null) return;
        if (renderRectTask != null) renderRectTask.cancel(true);
        // The task keeps this generation; any later move bumps zoomGeneration and makes its result
        // stale.
        zoomGeneration++;
        renderRectTask = new RenderRectTask(zoomGeneration, zoomImageView.calculateRect(), bookState.leftPageNo);
        renderRectTask.executeOnExecutor(MyApplication.instance.executorService);
    }

    class RenderRectTask extends AsyncTask<Void, Void, Bitmap> {
        private final int generation;
        // {full width, full height, screen x, screen y, page x, page y, visible width, visible height}
        private final int[] rect;
        private final int leftNo;
        private final int rightNo;
        private final int bookId = bookState.bookId;
        private final String bigPdfUrl = bookState.bookBigPdfFileUrl;

        RenderRectTask(int generation, int[] rect, int leftPageNo) {
            this.generation = generation;
            this.rect = rect;
            int[] pair = PdfUtil.getLeftRightPageNoByPageNo(isLand, bookState.haveCover, bookState.pageCounts,
                    Math.max(leftPageNo, 1));
            leftNo = pair[0];
            rightNo = pair[1];
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            int fullW = rect[0], fullH = rect[1], aX = rect[4], aY = rect[5], aW = rect[6], aH = rect[7];
            // Nothing of the page is on screen, so nothing is rendered.
            if (aW <= 0 || aH <= 0) return null;

            if (!isLand) {
                return isPageOfBook(leftNo) ? PdfUtil.renderPageRegion(bookId, bigPdfUrl, leftNo, fullW, fullH, aX, aY, aW, aH) : null;
            }

            // 横屏: 左右两页各占一半
            int halfW = fullW / 2;
            Bitmap result = Bitmap.createBitmap(aW, aH, Bitmap.Config.ARGB_8888);
            result.eraseColor(Color.TRANSPARENT);
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            boolean drawn = false;

            // Example: fullW 2400, halfW 1200, aX 1000, aW 600 gives 200 columns of the left page,
            // then the right page from its x 0 drawn at 200 for 400 columns.
            int leftVisibleW = Math.min(aW, halfW - aX);
            if (leftVisibleW > 0 && isPageOfBook(leftNo)) {
                Bitmap left = PdfUtil.renderPageRegion(bookId, bigPdfUrl, leftNo, halfW, fullH, aX, aY, leftVisibleW, aH);
                if (left != null) {
                    canvas.drawBitmap(left, 0, 0, paint);
                    left.recycle();
                    drawn = true;
                }
            }
            // Checked between the two renders so a cancelled task does not start the second one.
            if (isCancelled()) return null;

            int rightStartInRect = Math.max(0, halfW - aX);
            int rightVisibleW = aW - rightStartInRect;
            if (rightVisibleW > 0 && isPageOfBook(rightNo)) {
                int rightX = Math.max(0, aX - halfW);
                Bitmap right = PdfUtil.renderPageRegion(bookId, bigPdfUrl, rightNo, fullW - halfW, fullH, rightX, aY, rightVisibleW, aH);
                if (right != null) {
                    canvas.drawBitmap(right, rightStartInRect, 0, paint);
                    right.recycle();
                    drawn = true;
                }
            }
            // A blank result would cover the low image with nothing, so it is freed and no tile is
            // shown.
            if (!drawn) {
                result.recycle();
                return null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (renderRectTask == this) renderRectTask = null;
            if (bitmap == null || getView() == null) return;
            // The tile is dropped if the zoom moved, zoom ended or a turn began after the task was
            // started.
            if (generation != zoomGeneration || !bookState.isZoomState || bookState.isZoomTurning) {
                bitmap.recycle();
                return;
            }
            // rect[2] and rect[3] place the tile at its screen position, sized to the visible
            // part.
            zoomImageView.showRectZoomImage(rect[2], rect[3], rect[6], rect[7], bitmap);
        }
    }
}
