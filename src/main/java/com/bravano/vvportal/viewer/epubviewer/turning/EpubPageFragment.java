/*
 * Shows one pager position of an ePub reader: a single page image in portrait, or a left/right
 * pair in landscape. Each page gets a chapter-title header, a mapped page-number footer and a
 * bookmark icon, and the final readable page in trial mode gets a login or buy overlay.
 * onCreateView reads the position argument and derives the page numbers from the shared
 * ViewerEpubState singleton. It then binds the views, sizes them from the state's page geometry
 * and registers with the activity's observer manager, so the activity can later push colour,
 * page-number and bookmark changes. Page bitmaps are decoded off the UI thread by an AsyncTask on
 * the application's executor, and onDestroyView unregisters the observer and cancels any pending
 * load.
 */
package com.bravano.vvportal.viewer.epubviewer.turning;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.epubviewer.entity.EpubMenu;
import com.bravano.vvportal.viewer.epubviewer.entity.EpubPageData;
import com.bravano.vvportal.viewer.epubviewer.parserepub.EpubParserManager;
import com.bravano.vvportal.viewer.epubviewer.util.EpubUtil;
import com.bravano.vvportal.viewer.epubviewer.variables.ViewerEpubState;
import com.bravano.vvportal.viewer.pdfviewer.util.CommonUtil;

/**
 * ePub阅读器页面Fragment
 *
 */
public class EpubPageFragment extends Fragment implements View.OnClickListener, EpubActivity.EpubPageObserver {
    /**
     * Set by the cast in onAttach, so the host must be an EpubActivity or the cast throws
     * ClassCastException.
     */
    private EpubActivity mActivity;
    private ViewerEpubState epubState;

    // 根据阅读器Position计算的页码
    private int leftNo;
    /**
     * Always leftNo + 1, even in portrait where only the left page is drawn and this value goes
     * unused.
     */
    private int rightNo;

    private ImageView ivPageLeft;
    private ImageView ivPageRight;

    private TextView tvPageHeaderLeft;
    private TextView tvPageFooterLeft;
    private TextView tvPageHeaderRight;
    private TextView tvPageFooterRight;

    private ImageView icLeftBookmark;
    private ImageView icRightBookmark;

    private RelativeLayout rlPage;
    private RelativeLayout rlTrialView;
    private TextView tvTrialTitle;
    private TextView tvTrialMessage;
    private Button btnTrialConfirm;

    /**
     * At most one load is tracked: setHDPageImage cancels the previous task before starting
     * another, and onPostExecute drops the reference once done.
     */
    private LoadEpubPageBitmapTask loadEpubPageTask;

    // 总页数
    private int totalPage;
    // Fragment对应的ePubPosition
    private int epubPagePosition;

    /**
     * The position travels in the argument bundle, so a fragment the pager recreates from saved
     * state still knows which spread it shows.
     */
    public static EpubPageFragment newInstance(int position) {
        EpubPageFragment frag = new EpubPageFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (EpubActivity) activity;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Observers are keyed by position, so this removes only this fragment's entry;
        // clearPageImage then cancels an unfinished load so its result is not applied to a
        // destroyed view.
        mActivity.epubPageObserverManager.unregisterObserver(epubPagePosition);
        clearPageImage();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters below: epubState must be set before getPositionPrm reads isLand and
        // isOddLeft, and views must be found before setViews touches them.
        View v = inflater.inflate(R.layout.viewer_fragment_epub_page, container, false);

        // 取得单例变量
        epubState = ViewerEpubState.getInstance();
        // 取得参数
        getPositionPrm();
        // 取得View
        getViews(v);
        // 设置View
        setViews();

        return v;
    }


    /**
     * 取得参数
     */
    private void getPositionPrm() {
        // 需要显示的左页和右页页码
        Bundle args = getArguments();
        if (args != null) {
            // Missing arguments fall back to position 0, the first spread.
            epubPagePosition = args.getInt("position");
        } else {
            epubPagePosition = 0;
        }

        // Only the first element of the returned array is used; the right page is always derived
        // as the next number.
        int[] pageNoArray = EpubUtil.getLeftRightPageNoByEpubPosition(epubState.isLand, epubState.isOddLeft, epubPagePosition);
        leftNo = pageNoArray[0];
        rightNo = leftNo + 1;
        // 取得总页数
        totalPage = EpubParserManager.getInstance().getTotalPageInSectionInfoList();
    }

    /**
     * 取得View
     */
    private void getViews(View v) {
        // page
        rlPage = (RelativeLayout) v.findViewById(R.id.rl_page_image);
        ivPageLeft = (ImageView) v.findViewById(R.id.iv_page_image_left);
        ivPageRight = (ImageView) v.findViewById(R.id.iv_page_image_right);
        tvPageHeaderLeft = (TextView) v.findViewById(R.id.tv_page_header_left);
        tvPageFooterLeft = (TextView) v.findViewById(R.id.tv_page_footer_left);
        tvPageHeaderRight = (TextView) v.findViewById(R.id.tv_page_header_right);
        tvPageFooterRight = (TextView) v.findViewById(R.id.tv_page_footer_right);
        icLeftBookmark = (ImageView) v.findViewById(R.id.ic_left_bookmark);
        icRightBookmark = (ImageView) v.findViewById(R.id.ic_right_bookmark);

        // shidu
        rlTrialView = (RelativeLayout) v.findViewById(R.id.rl_trial_view);
        tvTrialTitle = (TextView) v.findViewById(R.id.tv_trial_view_title);
        tvTrialMessage = (TextView) v.findViewById(R.id.tv_trial_view_message);
        btnTrialConfirm = (Button) v.findViewById(R.id.btn_trial_view_confirm);
    }

    /**
     * 设置View初始值
     */
    private void setViews() {
        // 设置背景色
        setPageColor();
        // 设置两个Image的layout param
        setPageLayoutParams();
        // 按钮监听
        btnTrialConfirm.setOnClickListener(this);
        // 注册页面数字显示回调函数
        mActivity.epubPageObserverManager.registerObserver(epubPagePosition, this);
        // 刷新Trial页面显示
        refreshTrialViewDisplay();
        // 设置高清页显示
        setHDPageImage();
        // 设定头部标题
        setTitleText();
        // 底部页数
        pageNumShow();
    }

    private void setTitleText() {
        if (epubState.isLand) {
            setTitleByPageNo(tvPageHeaderLeft, leftNo);
            setTitleByPageNo(tvPageHeaderRight, rightNo);
        } else {
            setTitleByPageNo(tvPageHeaderLeft, leftNo);
        }
    }

    private void setTitleByPageNo(TextView textView, int pageNo) {
        // Numbers outside 1..totalPage clear the header; for example leftNo equal to totalPage
        // gives rightNo totalPage + 1, so that right header is blank.
        if (pageNo > 0 && pageNo <= totalPage) {
            EpubPageData epubPageData = EpubParserManager.getInstance().pageNoToPageData(pageNo);
            // 根据sectionNo取得当前章节的标题
            String menuText = "";
            int menuCount = epubState.epubMenuArray.size();
            // Linear scan in which the first menu entry whose section matches the page's section
            // wins; with no match the header is set to an empty string.
            for (int i = 0; i < menuCount; i++) {
                EpubMenu epubMenu = epubState.epubMenuArray.get(i);
                if (epubMenu.menuSection == epubPageData.sectionNo) {
                    menuText = epubMenu.menuValue;
                    break;
                }
            }

            textView.setText(menuText);
        } else {
            textView.setText("");
        }
    }

    /**
     * 设置页数显示
     */
    private void pageNumShow() {
        // Until the activity reports the total as calculated, the footers stay as inflated;
        // onPageNumShow runs this again later.
        if (mActivity.isTotalCalculated()) {
            if (epubState.isLand) {
                setPageNoText(tvPageFooterLeft, leftNo);
                setPageNoText(tvPageFooterRight, rightNo);
            } else {
                setPageNoText(tvPageFooterLeft, leftNo);
            }
        }
    }

    /**
     * Converts the reader page number into the separate "map" numbering and shows it as, for
     * example, "12/240". Only the mapped result is range-checked, so a value outside
     * 1..mapTotalPage gives an empty footer.
     */
    private void setPageNoText(TextView textView, int pageNo) {
        EpubPageData epubPageData = EpubParserManager.getInstance().pageNoToPageData(pageNo);
        int mapPageNo = EpubParserManager.getInstance().pageDataToMapPageNo(epubPageData);
        int mapTotalPage = EpubParserManager.getInstance().getTotalPageInMap();

        if (mapPageNo > 0 && mapPageNo <= mapTotalPage) {
            textView.setText(String.format("%d/%d", mapPageNo, mapTotalPage));
        } else {
            textView.setText("");
        }
    }

    /**
     * 设置View的背景色
     */
    private void setPageColor() {
        if (epubState.isLand) {
            // pageColor must be a string Color.parseColor accepts, otherwise it throws
            // IllegalArgumentException.
            ivPageRight.setBackgroundColor(Color.parseColor(epubState.pageColor));
        }
        ivPageLeft.setBackgroundColor(Color.parseColor(epubState.pageColor));
        rlTrialView.setBackgroundColor(Color.parseColor(epubState.pageColor));
    }

    /**
     * 设置页面View的Layout Param
     */
    protected void setPageLayoutParams() {
        // 总体Layout
        RelativeLayout.LayoutParams rlParam = (RelativeLayout.LayoutParams) rlPage.getLayoutParams();
        rlParam.leftMargin = epubState.epubPageX;
        rlParam.topMargin = epubState.epubPageY;
        rlParam.width = epubState.epubPageWidth;
        rlParam.height = epubState.epubPageHeight;
        rlPage.setLayoutParams(rlParam);

        if (epubState.isLand) {
            // 左页Layout
            RelativeLayout.LayoutParams ivParamLeft = (RelativeLayout.LayoutParams) ivPageLeft.getLayoutParams();
            // Integer half of the spread: an epubPageWidth of 1600 gives 800 per page, and the
            // right image then starts at x = 800.
            int onePageWidth = epubState.epubPageWidth / 2;
            ivParamLeft.leftMargin = 0;
            ivParamLeft.topMargin = 0;
            ivParamLeft.width = onePageWidth;
            ivParamLeft.height = epubState.epubPageHeight;
            ivPageLeft.setLayoutParams(ivParamLeft);

            // 右页Layout
            if (ivPageRight != null) {
                RelativeLayout.LayoutParams ivParamRight = (RelativeLayout.LayoutParams) ivPageRight.getLayoutParams();
                ivParamRight.leftMargin = onePageWidth;
                ivParamRight.topMargin = 0;
                ivParamRight.width = onePageWidth;
                ivParamRight.height = epubState.epubPageHeight;
                ivPageRight.setLayoutParams(ivParamRight);
            }

            // 书签
            icLeftBookmark.setTranslationX(getResources().getDimension(R.dimen.epub_page_book_mark_left_right));
            // 书签
            if (icRightBookmark != null) {
                icRightBookmark.setTranslationX(epubState.epubPageWidth - getResources().getDimension(R.dimen.epub_page_book_mark_left_right));
            }

            // 页数
            RelativeLayout.LayoutParams lpFooterLeft = (RelativeLayout.LayoutParams) tvPageFooterLeft.getLayoutParams();
            // Centres each footer under its page: with onePageWidth 800 and a footer width of 100,
            // the left margin is 350 and the right one is 350 + 800 = 1150.
            lpFooterLeft.leftMargin = (onePageWidth - (int) getResources().getDimension(R.dimen.epub_page_border_page_no_width)) / 2;
            tvPageFooterLeft.setLayoutParams(lpFooterLeft);

            RelativeLayout.LayoutParams lpFooterRight = (RelativeLayout.LayoutParams) tvPageFooterRight.getLayoutParams();
            lpFooterRight.leftMargin = (onePageWidth - (int) getResources().getDimension(R.dimen.epub_page_border_page_no_width)) / 2 + onePageWidth;
            tvPageFooterRight.setLayoutParams(lpFooterRight);
        } else {
            // 左页Layout
            RelativeLayout.LayoutParams ivParamLeft = (RelativeLayout.LayoutParams) ivPageLeft.getLayoutParams();
            ivParamLeft.leftMargin = 0;
            ivParamLeft.topMargin = 0;
            ivParamLeft.width = epubState.epubPageWidth;
            ivParamLeft.height = epubState.epubPageHeight;
            ivPageLeft.setLayoutParams(ivParamLeft);

            // 书签
            icLeftBookmark.setTranslationX(epubState.epubPageWidth - 40);
        }
    }

    /**
     * 设置Trail页面的Layout Param
     */
    private void setTrialViewLayoutParams() {
        RelativeLayout.LayoutParams rlParam = (RelativeLayout.LayoutParams) rlTrialView.getLayoutParams();
        if (epubState.isLand) {
            int lastPageNo = EpubParserManager.getInstance().getLastPageNo();
            // The overlay covers the left half only when the last readable page is the left page
            // of this spread; otherwise it covers the right half.
            if (lastPageNo > 0 && lastPageNo == leftNo) {
                // 最后页为左页时，显示在左页
                rlParam.leftMargin = 0;
                rlParam.topMargin = 0;
                rlParam.width = epubState.epubPageWidth / 2;
                rlParam.height = epubState.epubPageHeight;
            } else {
                rlParam.leftMargin = epubState.epubPageWidth / 2;
                rlParam.topMargin = 0;
                rlParam.width = epubState.epubPageWidth / 2;
                rlParam.height = epubState.epubPageHeight;
            }
        } else {
            rlParam.leftMargin = 0;
            rlParam.topMargin = 0;
            rlParam.width = epubState.epubPageWidth;
            rlParam.height = epubState.epubPageHeight;
        }

        rlTrialView.setLayoutParams(rlParam);
    }


    /**
     * 刷新Trail页面显示
     */
    private void refreshTrialViewDisplay() {
        // The overlay appears only in trial mode on the spread holding the last readable page. A
        // charge of 2 sets login text and 3 sets buy text; any other value still shows the overlay
        // with whatever text and button the layout had.
        if (epubState.shidu && checkIsTrialPage()) {
            setTrialViewLayoutParams();

            if (epubState.book.charge == 2) {
                // 登录
                tvTrialMessage.setText(getResources().getString(R.string.viewer_trial_view_login_message));
                btnTrialConfirm.setText(getResources().getString(R.string.viewer_trial_view_login_button));
                btnTrialConfirm.setBackgroundColor(getResources().getColor(R.color.viewer_trial_view_login_button_background));
            } else if (epubState.book.charge == 3) {
                // 购买
                tvTrialMessage.setText(getResources().getString(R.string.viewer_trial_view_buy_message));
                btnTrialConfirm.setText(getResources().getString(R.string.viewer_trial_view_buy_button));
                btnTrialConfirm.setBackgroundColor(getResources().getColor(R.color.viewer_trial_view_buy_button_background));
            }

            rlTrialView.setVisibility(View.VISIBLE);
        } else {
            rlTrialView.setVisibility(View.GONE);
        }
    }

    /**
     * 判断当前页是否为试读页面
     *
     * @return 判断结果
     */
    private boolean checkIsTrialPage() {
        boolean isTrialPageNo = false;

        // A lastPageNo of 0 or less means there is no trial cut-off. In landscape either half of
        // the spread can match; in portrait only leftNo can.
        int lastPageNo = EpubParserManager.getInstance().getLastPageNo();
        if (lastPageNo > 0) {
            if (epubState.isLand) {
                if (lastPageNo == leftNo || lastPageNo == leftNo + 1) {
                    isTrialPageNo = true;
                }
            } else {
                if (lastPageNo == leftNo) {
                    isTrialPageNo = true;
                }
            }
        }

        return isTrialPageNo;
    }

    /**
     * 判断当前Fragment是否为显示的Fragment
     *
     * @return 判断结果
     */
    private boolean checkIsVisiblePage() {
        boolean isVisiblePageNo = false;

        // The pager keeps neighbouring fragments alive off screen, so this comparison lets only
        // the fragment at the activity's current position react to the button.
        if (mActivity.getCurrentPosition() == epubPagePosition) {
            isVisiblePageNo = true;
        }

        return isVisiblePageNo;
    }

    /**
     * Trial View按钮的点击监听
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_trial_view_confirm:
                // Trial page, visibility, trial mode and charge are all re-checked at click time,
                // so a stale overlay on an off-screen or changed page sends nothing.
                if (checkIsTrialPage() && checkIsVisiblePage()) {
                    if (epubState.shidu && epubState.book.charge == 2) {
                        // 登录
                        loginBtnClick();
                    } else if (epubState.shidu && epubState.book.charge == 3) {
                        // 购买
                        buyBtnClick();
                    }
                }
                break;
        }
    }

    /**
     * 发送登录的Broadcast
     */
    private void loginBtnClick() {
        // The action string must match the receiver's filter exactly, because the request leaves
        // this class only as a local broadcast.
        Intent i = new Intent("com.bravano.vvportal.viewer.user.login.click");
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * 发送购买的Broadcast
     */
    private void buyBtnClick() {
        Intent i = new Intent("com.bravano.vvportal.viewer.user.buy.click");
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * 设置高清页
     */
    public void setHDPageImage() {
        // cancel(true) may interrupt the worker, and a cancelled task gets onCancelled instead of
        // onPostExecute, so an older load never overwrites a newer one.
        if (loadEpubPageTask != null) {
            loadEpubPageTask.cancel(true);
            loadEpubPageTask = null;
        }

        loadEpubPageTask = new LoadEpubPageBitmapTask();
        // Runs on the application's shared executor instead of AsyncTask's default serial one, so
        // pages can load in parallel.
        loadEpubPageTask.executeOnExecutor(MyApplication.instance.executorService);
    }

    /**
     * 加载高清页图片，并显示在界面上
     */
    class LoadEpubPageBitmapTask extends AsyncTask<Void, Void, Bitmap[]> {

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onCancelled(Bitmap[] bitmaps) {
            super.onCancelled(bitmaps);
        }

        @Override
        protected Bitmap[] doInBackground(Void... params) {
            // A task cancelled before it starts skips decoding entirely; a null result is also
            // ignored by onPostExecute.
            if (isCancelled()) {
                return null;
            }

            return loadHDPage();
        }

        /**
         * 加载高清页图片数据
         */
        private Bitmap[] loadHDPage() {
            // Both bitmaps start null, so portrait mode and out-of-range page numbers return null
            // slots, which setBitmap turns into cleared views.
            Bitmap leftBitmap = null;
            Bitmap rightBitmap = null;

            EpubParserManager parserManager = EpubParserManager.getInstance();
            if (epubState.isLand) {
                if (leftNo > 0 && leftNo <= totalPage) {
                    leftBitmap = parserManager.getEpubPageImageByPageNo(leftNo);
                }
                if (rightNo > 0 && rightNo <= totalPage) {
                    rightBitmap = parserManager.getEpubPageImageByPageNo(rightNo);
                }
            } else {
                if (leftNo > 0 && leftNo <= totalPage) {
                    leftBitmap = parserManager.getEpubPageImageByPageNo(leftNo);
                }
            }

            return new Bitmap[]{leftBitmap, rightBitmap};
        }

        @Override
        protected void onPostExecute(Bitmap[] resultBitmapArray) {
            super.onPostExecute(resultBitmapArray);

            // Dropping the reference means a later clearPageImage or setHDPageImage will not try
            // to cancel this finished task.
            loadEpubPageTask = null;

            if (!isCancelled() && resultBitmapArray != null) {
                if (epubState.isLand) {
                    if (resultBitmapArray.length == 2) {
                        setBitmap(ivPageLeft, resultBitmapArray[0]);
                        setBitmap(ivPageRight, resultBitmapArray[1]);
                    }
                } else {
                    setBitmap(ivPageLeft, resultBitmapArray[0]);
                }
            }
        }

        /**
         * A null bitmap clears the view so that no stale page image stays visible; a null view is
         * skipped.
         */
        private void setBitmap(ImageView iv, Bitmap bmp) {
            if (iv != null) {
                if (bmp != null) {
                    // FIT_XY stretches the bitmap to the exact page box set in
                    // setPageLayoutParams, ignoring its aspect ratio.
                    iv.setScaleType(ImageView.ScaleType.FIT_XY);
                    iv.setImageBitmap(bmp);
                } else {
                    CommonUtil.clearImageView(iv);
                }
            }
        }
    }

    /**
     * 清空高清页
     */
    public void clearPageImage() {
        // Only unfinished tasks are cancelled, because cancelling a finished task has no effect.
        if (loadEpubPageTask != null && loadEpubPageTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadEpubPageTask.cancel(true);
            loadEpubPageTask = null;
        }

        CommonUtil.clearImageView(ivPageLeft);
    }

    /**
     * 设置页面统一的背景色
     */
    @Override
    public void onPageColorChange() {
        setPageColor();
    }

    /**
     * 底部页数
     */
    @Override
    public void onPageNumShow() {
        pageNumShow();
    }

    /**
     * Trial confirm按钮的判定
     *
     * @param pointX X坐标
     * @param pointY Y坐标
     * @return 判定结果
     */
    @Override
    public boolean checkClickConfirmButton(float pointX, float pointY) {
        // getLocationOnScreen gives screen coordinates, so pointX and pointY must be screen
        // coordinates too. Bounds are strict: a button at (500, 900) sized 200x80 accepts x in
        // (500, 700) and y in (900, 980), excluding the edges.
        boolean isInRect = false;

        int[] location = new int[2];
        btnTrialConfirm.getLocationOnScreen(location);
        float btnX = location[0];
        float btnY = location[1];
        float btnW = btnTrialConfirm.getWidth();
        float btnH = btnTrialConfirm.getHeight();

        if ((pointX > btnX && pointX < btnX + btnW) && (pointY > btnY && pointY < btnY + btnH)) {
            isInRect = true;
        }

        return isInRect;
    }

    /**
     * 切换书签的显示
     *
     * @param pageNo 页码
     * @param show   是否显示
     */
    @Override
    public void onChangePageBookmarkVisible(int pageNo, boolean show) {
        // Only in landscape, when pageNo is this spread's right page, does the right icon change;
        // every other pageNo toggles the left icon. INVISIBLE keeps the icon's layout space.
        if (epubState.isLand && leftNo + 1 == pageNo) {
            if (icRightBookmark != null) {
                if (show) {
                    icRightBookmark.setVisibility(View.VISIBLE);
                } else {
                    icRightBookmark.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            if (show) {
                icLeftBookmark.setVisibility(View.VISIBLE);
            } else {
                icLeftBookmark.setVisibility(View.INVISIBLE);
            }
        }
    }
}
