/*
 * Each fragment computes its left and right page numbers from its pager position, lays out the
 * page images, the trial notice and the bookmark icons from ViewerBookState, and starts a
 * LoadPageBitmapTask on the app executor. When a shown page's file is not on the device, the task
 * leaves the loading bar up and pageShown false. When the activity later selects this fragment,
 * checkPdfJump asks DownloadManager for the missing pages, and pdfJumpCompleteShowPage renders
 * again once they arrive. onAttach must run before onCreateView, which uses mActivity for the
 * orientation and the observer registration. onDestroyView undoes the registration and cancels any
 * render in progress.
 */
package com.bravano.vvportal.viewer.pdfviewer.turning;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.FileInfo;
import com.bravano.vvportal.viewer.pdfviewer.util.CommonUtil;
import com.bravano.vvportal.viewer.pdfviewer.util.PdfUtil;
import com.bravano.vvportal.viewer.pdfviewer.variables.ViewerBookState;

import java.util.ArrayList;

/**
 * One pager position of the PDF viewer: a page, or in landscape a spread of two pages, drawn at the
 * page rectangle of ViewerBookState. It registers with the activity under its left page number, so
 * the activity can tell it when it is selected, when a bookmark changes and when its page file has
 * been downloaded. The last free page of a trial book carries the login or buy notice.
 */
public class BookPageFragment extends Fragment implements View.OnClickListener, BookActivity.BookPageSelectedObserver {

    /**
     * Argument key for the pager position, so a fragment the system recreates keeps its position.
     */
    private static final String KEY_POSITION = "position";

    /**
     * Set in onAttach; the cast means only a BookActivity can host this fragment.
     */
    private BookActivity mActivity;
    private ViewerBookState bookState;
    /**
     * Copied from the activity once per view, so the layout and the page numbers stay fixed for
     * the life of that view.
     */
    private boolean isLand;

    private int position;
    /**
     * leftNo is also the key under which this fragment registers with the activity; rightNo is
     * used only in landscape.
     */
    private int leftNo;
    private int rightNo;

    private ImageView ivPageLeft;
    private ImageView ivPageRight;
    private ImageView icLeftBookmark;
    private ImageView icRightBookmark;
    private ProgressBar pbLoading;

    private RelativeLayout rlTrialView;
    private TextView tvTrialMessage;
    private Button btnTrialConfirm;

    /**
     * At most one render runs at a time: loadPageImage cancels the previous task before starting a
     * new one.
     */
    private LoadPageBitmapTask loadPageTask;
    // 页面文件是否已全部显示
    private boolean pageShown;

    public static BookPageFragment newInstance(int position) {
        BookPageFragment fragment = new BookPageFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (BookActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.viewer_fragment_book_page_pdf, container, false);

        bookState = ViewerBookState.getInstance();
        isLand = mActivity.isLand;

        Bundle args = getArguments();
        // Missing arguments fall back to position 0.
        position = args != null ? args.getInt(KEY_POSITION) : 0;
        int[] pageNoArray = PdfUtil.getLeftRightPageNoByPosition(isLand, bookState.haveCover, position);
        leftNo = pageNoArray[0];
        rightNo = pageNoArray[1];

        ivPageLeft = (ImageView) v.findViewById(R.id.iv_page_image_left_pdf);
        ivPageRight = (ImageView) v.findViewById(R.id.iv_page_image_right_pdf);
        icLeftBookmark = (ImageView) v.findViewById(R.id.ic_page_bookmark_left_pdf);
        icRightBookmark = (ImageView) v.findViewById(R.id.ic_page_bookmark_right_pdf);
        pbLoading = (ProgressBar) v.findViewById(R.id.pb_page_loading_pdf);
        rlTrialView = (RelativeLayout) v.findViewById(R.id.rl_trial_view_pdf);
        tvTrialMessage = (TextView) v.findViewById(R.id.tv_trial_view_message_pdf);
        btnTrialConfirm = (Button) v.findViewById(R.id.btn_trial_view_confirm_pdf);

        btnTrialConfirm.setOnClickListener(this);

        // Layout runs first because it hides the right bookmark icon in portrait; refreshBookmarks
        // then touches only the icons that apply.
        setPageLayoutParams();
        refreshTrialViewDisplay();
        refreshBookmarks();

        // Registers before the first load, so the activity can reach this fragment while its pages
        // are still downloading.
        mActivity.bookPageSelectedObserverManager.registerObserver(leftNo, this);

        loadPageImage();
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters under the same leftNo used at registration. clearPageImage cancels any task
        // still running, and a cancelled AsyncTask never reaches onPostExecute.
        mActivity.bookPageSelectedObserverManager.unregisterObserver(leftNo);
        clearPageImage();
    }

    /**
     * The pages sit in the page rectangle; in landscape each takes half of it.
     */
    private void setPageLayoutParams() {
        int pageX = (int) bookState.pageX;
        int pageY = (int) bookState.pageY;
        int pageW = (int) bookState.pageW;
        int pageH = (int) bookState.pageH;
        // In landscape each page gets half the rectangle; for example, pageW 1000 at pageX 0 puts
        // the left page at 0 and the right page at 500, each 500 wide.
        int onePageW = isLand ? pageW / 2 : pageW;

        setRect(ivPageLeft, pageX, pageY, onePageW, pageH);
        if (isLand) {
            setRect(ivPageRight, pageX + onePageW, pageY, onePageW, pageH);
            ivPageRight.setVisibility(View.VISIBLE);
        } else {
            ivPageRight.setVisibility(View.GONE);
            icRightBookmark.setVisibility(View.GONE);
        }

        int markSize = getResources().getDimensionPixelSize(R.dimen.viewer_page_bookmark_size_pdf);
        // Places each icon at the top-right corner of its page, inset by one and a half icon
        // sizes; for example, with onePageW 500, pageX 0 and markSize 40, the left icon starts at
        // x 440.
        setRect(icLeftBookmark, pageX + onePageW - markSize * 3 / 2, pageY, markSize, markSize);
        if (isLand) {
            setRect(icRightBookmark, pageX + pageW - markSize * 3 / 2, pageY, markSize, markSize);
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

    // ------------------------------------------------------------------
    // 试读
    // ------------------------------------------------------------------

    /**
     * The trial page is the last free page; it exists only while reading on trial.
     */
    private boolean checkIsTrialPage() {
        // The last page counted in pageCounts is the trial page, and only while shidu is set; in
        // landscape it may fall on either half of the spread.
        if (!bookState.shidu) return false;
        int trialPageNo = bookState.pageCounts;
        if (isLand) {
            return trialPageNo == leftNo || trialPageNo == rightNo;
        }
        return trialPageNo == leftNo;
    }

    private void refreshTrialViewDisplay() {
        // The notice appears only for charge 2, which shows the login message, or charge 3, which
        // shows the buy message; any other charge hides it.
        if (checkIsTrialPage() && (bookState.book.charge == 2 || bookState.book.charge == 3)) {
            int onePageW = isLand ? (int) bookState.pageW / 2 : (int) bookState.pageW;
            int x = (int) bookState.pageX;
            // In landscape the notice covers only the half that holds the last page, not the whole
            // spread.
            if (isLand && bookState.pageCounts == rightNo) {
                x += onePageW;
            }
            setRect(rlTrialView, x, (int) bookState.pageY, onePageW, (int) bookState.pageH);

            if (bookState.book.charge == 2) {
                tvTrialMessage.setText(R.string.viewer_trial_login_message_pdf);
                btnTrialConfirm.setText(R.string.viewer_trial_login_button_pdf);
                btnTrialConfirm.setBackgroundColor(getResources().getColor(R.color.viewer_trial_login_button_pdf));
            } else {
                tvTrialMessage.setText(R.string.viewer_trial_buy_message_pdf);
                btnTrialConfirm.setText(R.string.viewer_trial_buy_button_pdf);
                btnTrialConfirm.setBackgroundColor(getResources().getColor(R.color.viewer_trial_buy_button_pdf));
            }
            rlTrialView.setVisibility(View.VISIBLE);
        } else {
            rlTrialView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_trial_view_confirm_pdf) {
            sendTrialAction();
        }
    }

    /**
     * Asks the toolbar, through its login/buy receiver, to start the login or the purchase.
     */
    private void sendTrialAction() {
        // The click is ignored unless the book is still on trial and this fragment still shows the
        // trial page.
        if (!bookState.shidu || !checkIsTrialPage()) return;
        if (bookState.book.charge == 2) {
            BroadcastTool.sendLocalBroadcast(new Intent("com.bravano.vvportal.viewer.user.login.click"));
        } else if (bookState.book.charge == 3) {
            BroadcastTool.sendLocalBroadcast(new Intent("com.bravano.vvportal.viewer.user.buy.click"));
        }
    }

    // ------------------------------------------------------------------
    // 书签
    // ------------------------------------------------------------------

    private void refreshBookmarks() {
        // An icon shows only when the page is in the bookmark set and PdfUtil accepts it as a
        // content page for the current orientation, cover and trial state.
        setBookmarkVisible(leftNo, bookState.bookmarks.contains(leftNo)
                && PdfUtil.checkContentValidPage(isLand, bookState.haveCover, bookState.pageCounts, leftNo, bookState.shidu));
        if (isLand) {
            setBookmarkVisible(rightNo, bookState.bookmarks.contains(rightNo)
                    && PdfUtil.checkContentValidPage(isLand, bookState.haveCover, bookState.pageCounts, rightNo, bookState.shidu));
        }
    }

    private void setBookmarkVisible(int pageNo, boolean show) {
        ImageView icon;
        // In portrait the right-page branch is skipped, so only leftNo can match; page numbers
        // that this fragment does not show are ignored.
        if (isLand && pageNo == rightNo) {
            icon = icRightBookmark;
        } else if (pageNo == leftNo) {
            icon = icLeftBookmark;
        } else {
            return;
        }
        if (icon != null) {
            // Hidden icons keep their layout space, so showing one later does not shift anything.
            icon.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    // ------------------------------------------------------------------
    // 页面图片
    // ------------------------------------------------------------------

    private boolean isPageOfBook(int pageNo) {
        return PdfUtil.checkValidPageNo(isLand, bookState.haveCover, bookState.pageCounts, pageNo);
    }

    private void loadPageImage() {
        // cancel(true) may interrupt a render in progress, so only the newest task delivers
        // bitmaps.
        if (loadPageTask != null) {
            loadPageTask.cancel(true);
        }
        loadPageTask = new LoadPageBitmapTask();
        loadPageTask.executeOnExecutor(MyApplication.instance.executorService);
    }

    public void clearPageImage() {
        if (loadPageTask != null) {
            loadPageTask.cancel(true);
            loadPageTask = null;
        }
        CommonUtil.clearImageView(ivPageLeft);
        CommonUtil.clearImageView(ivPageRight);
    }

    /**
     * Renders the pages off the main thread. A page whose file is not on the device yet leaves the
     * loading mark shown.
     */
    class LoadPageBitmapTask extends AsyncTask<Void, Void, Bitmap[]> {
        /**
         * Sizes and book values are taken on the main thread when the task is created, so both
         * pages render at one consistent size, half the page width in landscape.
         */
        private final int pageW = isLand ? (int) bookState.pageW / 2 : (int) bookState.pageW;
        private final int pageH = (int) bookState.pageH;
        private final int bookId = bookState.bookId;
        private final String bigPdfUrl = bookState.bookBigPdfFileUrl;

        @Override
        protected void onPreExecute() {
            // The loading bar shows on every load and is hidden only once every shown page has a
            // bitmap.
            pbLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap[] doInBackground(Void... voids) {
            Bitmap left = null;
            Bitmap right = null;
            // A page number outside the book, as PdfUtil judges it, is not rendered and stays
            // null.
            if (isPageOfBook(leftNo)) {
                left = PdfUtil.getPageBitmap(bookId, bigPdfUrl, leftNo, pageW, pageH);
            }
            // Checking for cancellation between the two renders skips the second page when the
            // task has already been replaced.
            if (isCancelled()) return null;
            if (isLand && isPageOfBook(rightNo)) {
                right = PdfUtil.getPageBitmap(bookId, bigPdfUrl, rightNo, pageW, pageH);
            }
            return new Bitmap[]{left, right};
        }

        @Override
        protected void onPostExecute(Bitmap[] bitmaps) {
            loadPageTask = null;
            // bitmaps is null when the task stopped early; getView() is null when the view was
            // destroyed in the meantime.
            if (bitmaps == null || getView() == null) return;

            setBitmap(ivPageLeft, bitmaps[0]);
            if (isLand) {
                setBitmap(ivPageRight, bitmaps[1]);
            }

            // Only a page that belongs to the book and failed to render counts as missing. For
            // example, in landscape with a rendered left page and a right number outside the book,
            // pageShown becomes true and the bar is hidden.
            boolean leftMissing = isPageOfBook(leftNo) && bitmaps[0] == null;
            boolean rightMissing = isLand && isPageOfBook(rightNo) && bitmaps[1] == null;
            pageShown = !leftMissing && !rightMissing;
            pbLoading.setVisibility(pageShown ? View.GONE : View.VISIBLE);
        }

        private void setBitmap(ImageView iv, Bitmap bitmap) {
            if (bitmap != null) {
                // The bitmap was rendered at the ImageView's own size, so FIT_XY fills the page
                // rectangle exactly.
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                iv.setImageBitmap(bitmap);
            } else {
                CommonUtil.clearImageView(iv);
            }
        }
    }

    // ------------------------------------------------------------------
    // BookPageSelectedObserver
    // ------------------------------------------------------------------

    @Override
    public void onBookPageSelected(boolean isReloadPage) {
        // A reload redoes the trial notice, the bookmarks and the images; a plain selection acts
        // only when some page is still missing.
        if (isReloadPage) {
            // 登录或购买后试读状态变化
            refreshTrialViewDisplay();
            refreshBookmarks();
            loadPageImage();
        } else if (!pageShown) {
            checkPdfJump();
        }
    }

    @Override
    public void onChangePageBookmarkVisible(int pageNo, boolean isShow) {
        setBookmarkVisible(pageNo, isShow);
    }

    @Override
    public boolean checkClickConfirmButton(float x, float y) {
        // This hit test applies only while the notice is visible. It uses screen coordinates and
        // excludes the edges; for example, a 200×80 button at (100, 500) accepts x between 100 and
        // 300 and y between 500 and 580.
        if (rlTrialView.getVisibility() != View.VISIBLE) return false;

        int[] location = new int[2];
        btnTrialConfirm.getLocationOnScreen(location);
        float btnX = location[0];
        float btnY = location[1];
        return x > btnX && x < btnX + btnTrialConfirm.getWidth()
                && y > btnY && y < btnY + btnTrialConfirm.getHeight();
    }

    /**
     * The shown pages that are not on the device yet are asked of the download first, together
     * with the neighbouring ones; their arrival is broadcast as a pdf jump and handled by
     * pdfJumpCompleteShowPage.
     */
    @Override
    public void checkPdfJump() {
        ArrayList<Integer> current = new ArrayList<>();
        addMissingPage(current, leftNo);
        if (isLand) addMissingPage(current, rightNo);

        // No shown page is missing, so the files are already on the device and a plain render is
        // enough.
        if (current.isEmpty()) {
            // 页面文件已存在（例如大文件刚下载完成），直接显示
            loadPageImage();
            return;
        }

        // The neighbour pages are the next and previous spreads; for example, landscape with
        // leftNo 4 asks for 6 and 7 next and 2 and 3 before, while portrait asks for 5 and 3.
        // Pages outside the book or already on the device are left out by addMissingPage.
        int step = isLand ? 2 : 1;
        ArrayList<Integer> next = new ArrayList<>();
        ArrayList<Integer> prev = new ArrayList<>();
        for (int i = 0; i < step; i++) {
            addMissingPage(next, leftNo + step + i);
            addMissingPage(prev, leftNo - step + i);
        }

        // The loading bar stays up until the download completes and pdfJumpCompleteShowPage
        // renders the pages again.
        pbLoading.setVisibility(View.VISIBLE);
        DownloadManager.getInstance().pdfJump(bookState.bookId, 0, bookState.userId, bookState.isOffLineRead,
                current, next, prev, new ArrayList<FileInfo>());
    }

    private void addMissingPage(ArrayList<Integer> list, int pageNo) {
        // A page is requested only when it belongs to the book and its file is not yet on the
        // device.
        if (isPageOfBook(pageNo) && !PdfUtil.pageExists(bookState.bookId, bookState.bookBigPdfFileUrl, pageNo)) {
            list.add(pageNo);
        }
    }

    @Override
    public void pdfJumpCompleteShowPage() {
        // The requested files are on the device now, so a fresh render shows them and hides the
        // loading bar.
        loadPageImage();
    }
}
