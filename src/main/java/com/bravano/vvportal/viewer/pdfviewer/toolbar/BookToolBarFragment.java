/*
 * The book viewer's toolbar, built on a base toolbar fragment: view state lives in the
 * ViewerBookState singleton taken in onAttach, which is also given to the base as viewerBaseState.
 * onCreateView inflates the layout, runs the base setup steps, restores the footer "more" bar from
 * the saved flag and hands the three audio buttons to the hosting activity. Each show or hide of
 * the more bar goes through ViewerAnimationTool and then updates moreBarVisible, so the flag
 * follows the view. The menu and search panels are found by tag and reused. After login or
 * purchase, trial mode is lifted and the pager and search range are refreshed.
 */
package com.bravano.vvportal.viewer.pdfviewer.toolbar;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.fragment.ViewerToolBarBaseFragment;
import com.bravano.vvportal.viewer.pdfviewer.menu.ViewerMenuFragment;
import com.bravano.vvportal.search.view.ViewerSearchFragment;
import com.bravano.vvportal.viewer.pdfviewer.variables.ViewerBookState;
import com.bravano.vvportal.worker.uiworker.DialogFragmentWorker;

public class BookToolBarFragment extends ViewerToolBarBaseFragment {


    /**
     * Callbacks the host activity must implement; setListeners casts mActivity to this type, so
     * any other host fails with a ClassCastException.
     */
    public interface BookToolBarListener extends BookToolBarBaseListener {
        void onAudioControlButtonCallback(ImageButton btnPageImageMusic, ImageButton btnPageLinkMusic, ImageButton btnPageBgm);

        void onRefreshCurrentPage();

        void onRefreshViewPager();
    }

    /**
     * Both tags are used with findFragmentByTag, so reopening the menu or search shows the
     * existing instance instead of adding a second one.
     */
    public final static String TAG_FRAG_VIEWER_MENU = "tag_frag_viewer_menu";
    public final static String TAG_FRAG_VIEWER_SEARCH = "tag_frag_viewer_search";

    /**
     * The same object as viewerBaseState; initMoreBar reads moreBarVisible from it, so the bar
     * state carries over when the view is rebuilt.
     */
    private ViewerBookState bookState;

    /**
     * Copied from BookActivity when the view is created; it picks two-page numbering in
     * setNavigatorPageNum.
     */
    private boolean isLand;

    public static BookToolBarFragment newInstance() {
        return new BookToolBarFragment();
    }

    //页面按钮
    public ImageButton btnPageImageMusic, btnPageLinkMusic, btnPageBgm;
    //底部设置按钮
    protected ImageView btnFooterMore;
    //底部设置按钮bar
    private RelativeLayout rlFooterMore;


    @Override

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Must happen before onCreateView, which reads bookState.book.name and the visibility
        // flags.
        bookState = ViewerBookState.getInstance();
        viewerBaseState = bookState;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.viewer_fragment_tool_bar, container, false);

        // The host must be a BookActivity, or this cast throws.
        isLand = ((BookActivity) mActivity).isLand;

        //初始化组件
        getViews(v);

        initVolleyTag(savedInstanceState);

        //注册登录购买之后的broadcast
        initLoginAndBuyReceiver();
        //初始化上下两个toolBar的显隐状态
        initToolBarVisible();
        //显示测试导航按钮
        showSwitchBtnAndDelayHidden();
        //初始化点击事件
        setListeners();
        // 初始化更多显示
        initMoreBar();
        //设置题目
        mBookNameView.setText(bookState.book.name);

        // setListeners has already set the listener by this point; the null check only guards the
        // callback.
        if (toolBarBaseListener != null)
            ((BookToolBarListener) toolBarBaseListener).onAudioControlButtonCallback(btnPageImageMusic, btnPageLinkMusic, btnPageBgm);

        return v;
    }

    @Override
    protected void getViews(View v) {
        super.getViews(v);

        btnPageImageMusic = (ImageButton) v.findViewById(R.id.btn_page_image_music);
        btnPageLinkMusic = (ImageButton) v.findViewById(R.id.btn_page_link_music);
        btnPageBgm = (ImageButton) v.findViewById(R.id.btn_page_bgm);

        btnFooterMore = (ImageView) v.findViewById(R.id.btn_footer_more);
        rlFooterMore = (RelativeLayout) v.findViewById(R.id.rl_footer_more_bar);
    }


    protected void setListeners() {
        super.setListeners();


        btnFooterMore.setOnClickListener(this);

        // Registers the host as the listener; the base class calls it through toolBarBaseListener.
        setToolBarBaseListener((BookToolBarListener) mActivity);
    }

    private void setToolBarBaseListener(BookToolBarListener listener) {
        toolBarBaseListener = listener;
    }

    //切换显隐
    @Override
    public void handleBtnSwitchToolClick() {
        super.handleBtnSwitchToolClick();
        // After the base toggles the toolbar, showing it again clears only the flag, so the next
        // tap on the more button opens the bar.
        if (bookState.toolBarVisible) {
            bookState.moreBarVisible = false;
        }
    }

    // 隐藏分页按钮和顶部按钮（不含测验按钮）
    @Override
    protected void hideToolBar() {
        // hideMoreBar animates only if the bar is still visible, so hiding an already hidden bar
        // just resets its icon.
        super.hideToolBar();
        // 隐藏更多按钮
        hideMoreBar(true);
    }

    // 初始化更多显示
    private void initMoreBar() {
        // No animation on first setup, so the saved state simply appears on the new view.
        if (bookState.moreBarVisible) {
            showMoreBar(false);
        } else {
            hideMoreBar(false);
        }
    }

    /**
     * Toggle for the more button: the flag decides which direction to animate.
     */
    private void showHideMoreBar() {
        if (bookState.moreBarVisible) {
            hideMoreBar(true);
        } else {
            showMoreBar(true);
        }
    }

    //显示更多bar
    private void showMoreBar(boolean withAnim) {
        ViewerAnimationTool.showMoreBar(rlFooterMore, withAnim, btnFooterMore, btnFooterMenu);

        bookState.moreBarVisible = true;
    }

    //隐藏更多bar
    private void hideMoreBar(boolean withAnim) {
        ViewerAnimationTool.hideMoreBar(rlFooterMore, withAnim, btnFooterMore);

        bookState.moreBarVisible = false;
    }

    //设置页码
    public void setNavigatorPageNum() {

        // Landscape pages come in pairs. For example, with a cover and pageCounts 20: left 0 and
        // right 1 shows "1/20"; left 20 and right 21 shows "20/20"; left 4 and right 5 shows
        // "4-5/20". Portrait shows only leftPageNo.
        if (isLand) {
            int leftPageNo = bookState.leftPageNo;
            int rightPageNo = bookState.rightPageNo;

            if (bookState.haveCover) {

                //第一次加载的页面是封面，leftPageNo = 0
                if (leftPageNo == 0)
                    mPageNumberView.setText(String.format("%d/%d", rightPageNo, bookState.pageCounts));
                else if (rightPageNo > bookState.pageCounts)   //跨组加载页面时，加载的页面数量除2，可能会有剩余，导致出现多余页面，把多余的那页显示成单页。
                    mPageNumberView.setText(String.format("%d/%d", leftPageNo, bookState.pageCounts));
                else
                    mPageNumberView.setText(String.format("%d-%d/%d", leftPageNo, rightPageNo, bookState.pageCounts));

            } else {

                //这里没有封面，不需要处理第一页。
                if (rightPageNo > bookState.pageCounts)   //跨组加载页面时，加载的页面数量除2，可能会有剩余，导致出现多余页面，把多余的那页显示成单页。
                    mPageNumberView.setText(String.format("%d/%d", leftPageNo, bookState.pageCounts));
                else
                    mPageNumberView.setText(String.format("%d-%d/%d", leftPageNo, rightPageNo, bookState.pageCounts));

            }

        } else {
            mPageNumberView.setText(String.format("%d/%d", bookState.leftPageNo, bookState.pageCounts));

        }
    }

    /**
     * The caller decides whether the page is bookmarked; this only swaps the icon.
     */
    public void setBtnBookMarkImage(boolean isBookMarked) {
        //设置书签图标
        if (isBookMarked) {
            btnBookMark.setImageResource(R.mipmap.viewer_btn_footer_bookmark_selected);
        } else {
            btnBookMark.setImageResource(R.mipmap.viewer_btn_footer_bookmark);
        }
    }

    @Override
    protected void showMenuFragment() {
        // The dialog is shown under the same tag whether it was found or newly created. The menu
        // icon stays highlighted until onMenuHide resets it.
        ViewerMenuFragment fragment = (ViewerMenuFragment) fragmentManager.findFragmentByTag(TAG_FRAG_VIEWER_MENU);

        if (fragment != null) {
            fragment.show(fragmentManager, TAG_FRAG_VIEWER_MENU);
        } else {
            fragment = ViewerMenuFragment.newInstance();
            fragment.show(fragmentManager, TAG_FRAG_VIEWER_MENU);
        }

        btnFooterMenu.setImageResource(R.mipmap.viewer_btn_footer_menu_selected);
        hideMoreBar(true);
    }


    /**
     * 菜单被关闭
     */
    public void onMenuHide() {
        btnFooterMenu.setImageResource(R.mipmap.viewer_btn_footer_menu);
    }

    protected void showSearchFragment() {

        // Set before the transaction, so the shared state marks search as open even if the commit
        // runs later.
        bookState.searchBarVisible = true;

        ViewerSearchFragment fragment = (ViewerSearchFragment) fragmentManager.findFragmentByTag(TAG_FRAG_VIEWER_SEARCH);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // An existing fragment is only shown. A new one is added into rl_tool_bar under the tag,
        // so the next lookup finds it.
        if (fragment != null) {
            fragmentTransaction.show(fragment).commit();
        } else {
            fragment = ViewerSearchFragment.newInstance();
            fragmentTransaction.add(R.id.rl_tool_bar, fragment, TAG_FRAG_VIEWER_SEARCH);
            fragmentTransaction.show(fragment).commit();
        }

        hideMoreBar(true);
    }

    protected void handleBtnShareClick() {

        // The last argument asks for the cover size for the device: 2 on a pad, 1 otherwise.
        String url = ImageTool.getBookCoverUrl(bookState.book.type, bookState.book.companyIdentifier, bookState.book.identifier, bookState.book.cover, MyApplication.instance.isPad ? 2 : 1);
        DialogFragmentWorker.showShareDialog(url, bookState.book.intro, bookState.book.name, fragmentManager, bookState.bookId, bookState.book.companyId, bookState.leftPageNo, bookState.serialNo);
    }

    @Override
    protected void refreshViewAfterLoginAndBuy() {
        //登录购买后 需要取消试读模式
        bookState.shidu = false;
        // Lifting trial mode restores the full page count from the PDF total.
        bookState.pageCounts = bookState.pdfTotalPages;

        if (MyApplication.instance.member != null) {
            bookState.userId = MyApplication.instance.member.id;
        }
        // Only a charge of 3 marks the book as bought here. Other charge values leave isBuy as it
        // was.
        if (bookState.book.charge == 3) {
            bookState.isBuy = true;
        }
        btnLogin.setVisibility(View.INVISIBLE);
        btnBuy.setVisibility(View.INVISIBLE);

        // The download range is recomputed with the userId that was just set.
        DownloadManager.getInstance().refreshDownloadRange(bookState.bookId, bookState.book.type, bookState.userId, bookState.isOffLineRead);

        if (toolBarBaseListener != null)
            toolBarBaseListener.onRefreshViewPager();

        // Search is refreshed only if it was created before.
        ViewerSearchFragment fragment = (ViewerSearchFragment) fragmentManager.findFragmentByTag(TAG_FRAG_VIEWER_SEARCH);
        if (fragment != null)
            fragment.refreshSearchEndPage();
    }

    @Override
    protected void getUserBookmarks() {
        try {
            // Bookmarks load only for a logged-in member. On an exception the trace is printed and
            // the old list is kept.
            if (MyApplication.instance.member != null)
                bookState.bookmarks = ViewerDAO.getInstance().getMemberBookmarksByBookId(viewerBaseState.bookId, MyApplication.instance.member.id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // super.onClick has already run, so the debounce skips only checkButtonClick and the
        // more-bar toggle.
        if (UITool.quickClick()) return;

        checkButtonClick(v);

        switch (v.getId()) {
            //更多按钮
            case R.id.btn_footer_more:
                showHideMoreBar();
                break;
            default:
                break;
        }
    }

}
