/*
 * Runs the reader's top and bottom toolbars, the switch button that toggles them, a sliding
 * audio-download banner, and the login and buy buttons shown while previewing. getViews must run
 * before setListeners, and viewerBaseState must be set before setListeners or initToolBarVisible,
 * because both read it. Delayed hiding goes through mHandler messages, which HandlerCallback
 * handles. onDestroyView clears those messages and unregisters the local broadcast receiver. Login
 * and payment broadcasts reach UserLoginAndBuyBookReceiver; a login reloads the book on a
 * background executor, then refreshes the views or opens the pay screen.
 */
package com.bravano.vvportal.viewer.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.viewer.activity.ViewerBaseActivity;
import com.bravano.vvportal.viewer.variables.ViewerBaseState;
import com.bravano.vvportal.worker.network.RequestWorker;

public class ViewerToolBarBaseFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
    /**
     * Written to the saved state and read back by initVolleyTag, so a recreated fragment keeps the
     * same tag value.
     */
    public String VOLLEY_TAG;

    protected ImageView btnSwitchTool, btnQuit, btnLogin, btnBuy, btnFooterMenu, btnBookMark,
            btnShare;
    protected ImageButton btnSearch;

    protected RelativeLayout rlHeaderBar, rlFooterBar;
    protected TextView mPageNumberView, mBookNameView;

    protected ViewerBaseState viewerBaseState;

    protected ViewerBaseActivity mActivity;
    protected FragmentManager fragmentManager;

    private UserLoginAndBuyBookReceiver loginAndBuyReceiver;

    protected Handler mHandler;
    /**
     * Message codes that HandlerCallback maps to hideAudioLoadInfo and hideSwitchButton.
     */
    protected final int ACTION_AUDIO_INFO_DELAY_HIDDEN_MESSAGE = 1;
    protected final int ACTION_SWITCH_BUTTON_DELAY_HIDDEN = 2;

    /**
     * The audio banner stays up 3000 ms after its last show, and each slide takes 500 ms.
     */
    private final long AUDIO_INFO_DELAY_TIME = 3000;
    private final long AUDIO_INFO_ANIMATION_TIME = 500;
    protected final long TOOL_BAR_ANIMATION_TIME = 200;
    /**
     * The switch button disappears 5000 ms after the toolbars are hidden, unless they have been
     * reopened by then.
     */
    private final long SWITCH_BUTTON_HIDDEN_DELAY_TIME = 5000;

    /**
     * May be null; every call site checks it first.
     */
    protected BookToolBarBaseListener toolBarBaseListener;
    protected RelativeLayout rlAudioDownloadInfo;

    public interface BookToolBarBaseListener {
        void onRefreshViewPager();

        void onRefreshCurrentPage();

        void onSwitchBookMark();

        void onQuitBookButtonClick();
    }

    /**
     * Returning false also passes the message on to the Handler's own handleMessage.
     */
    class HandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_AUDIO_INFO_DELAY_HIDDEN_MESSAGE:
                    hideAudioLoadInfo();
                    break;
                case ACTION_SWITCH_BUTTON_DELAY_HIDDEN:
                    hideSwitchButton();
                    break;
            }
            return false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one initVolleyTag reads back.
        outState.putString("key_frag_volley_tag", VOLLEY_TAG);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a ViewerBaseActivity, or this cast throws ClassCastException.
        mActivity = (ViewerBaseActivity) activity;
        fragmentManager = mActivity.fragmentManager;
        // Built with the thread that runs onAttach, so delayed hide messages run on that thread
        // too.
        mHandler = new Handler(new HandlerCallback());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BroadcastTool.unregisterLocalReceiver(loginAndBuyReceiver);
        // A null token removes every pending message, so no delayed hide touches views after they
        // are torn down.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Each lookup returns null if the inflated layout lacks that id; setListeners then fails on
     * the first null.
     */
    protected void getViews(View v) {
        btnSwitchTool = (ImageView) v.findViewById(R.id.btn_switch_tool);
        btnSearch = (ImageButton) v.findViewById(R.id.btn_search);
        btnQuit = (ImageView) v.findViewById(R.id.btn_quit);
        btnLogin = (ImageView) v.findViewById(R.id.btn_login);
        btnBuy = (ImageView) v.findViewById(R.id.btn_buy);
        rlHeaderBar = (RelativeLayout) v.findViewById(R.id.rl_header_bar);
        rlFooterBar = (RelativeLayout) v.findViewById(R.id.rl_footer_bar);
        btnFooterMenu = (ImageView) v.findViewById(R.id.btn_footer_menu);
        btnBookMark = (ImageView) v.findViewById(R.id.btn_book_mark);
        btnShare = (ImageView) v.findViewById(R.id.btn_share);
        rlAudioDownloadInfo = (RelativeLayout) v.findViewById(R.id.rl_audio_download_info);
        mPageNumberView = (TextView) v.findViewById(R.id.pageNumber);
        mBookNameView = (TextView) v.findViewById(R.id.bookName);
    }

    protected void setListeners() {
        // onTouch returns true, so taps on the bars are consumed and do not reach the page
        // underneath.
        rlFooterBar.setOnTouchListener(this);
        rlHeaderBar.setOnTouchListener(this);

        btnQuit.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        btnSwitchTool.setOnClickListener(this);
        btnFooterMenu.setOnClickListener(this);
        btnBookMark.setOnClickListener(this);

        // 这些应用类型下分享按钮隐藏 其他显示
        if (MyApplication.instance.appInfo.appType == 1
                || MyApplication.instance.appInfo.appType == 2
                || MyApplication.instance.appInfo.appType == 4) {
            btnShare.setVisibility(View.INVISIBLE);
        } else {
            btnShare.setOnClickListener(this);
        }

        // The login button is usable only when viewerBaseState.shidu is true and the book's charge
        // equals 2, and the buy button only when charge equals 3. Otherwise they are made
        // INVISIBLE and get no listener.
        if (!viewerBaseState.shidu || viewerBaseState.book.charge != 2) {
            btnLogin.setVisibility(View.INVISIBLE);
        } else {
            btnLogin.setOnClickListener(this);
        }

        if (!viewerBaseState.shidu || viewerBaseState.book.charge != 3) {
            btnBuy.setVisibility(View.INVISIBLE);
        } else {
            btnBuy.setOnClickListener(this);
        }
    }

    protected void initVolleyTag(Bundle savedInstanceState) {
        // A fresh fragment builds its tag from the current time; a recreated one reuses the saved
        // tag.
        if (savedInstanceState == null) {
            VOLLEY_TAG = "tag_viewer_act" + System.currentTimeMillis();
        } else {
            VOLLEY_TAG = savedInstanceState.getString("key_frag_volley_tag");
        }
    }

    protected void initLoginAndBuyReceiver() {
        loginAndBuyReceiver = new UserLoginAndBuyBookReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_viewer_book_pay_success");
        filter.addAction("action_viewer_login_success");
        // A login in the viewer's own login dialog is told to every screen under this name.
        filter.addAction("action_login_success");
        filter.addAction("com.bravano.vvportal.viewer.user.login.click");
        filter.addAction("com.bravano.vvportal.viewer.user.buy.click");
        // Each action added above is handled in UserLoginAndBuyBookReceiver.onReceive.
        BroadcastTool.registerLocalReceiver(loginAndBuyReceiver, filter);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        return true;
    }

    /**
     * Routes by view id. The quit and bookmark buttons go to the listener, and the others go to
     * methods a class may override. Unknown ids are ignored.
     */
    protected void checkButtonClick(View v) {
        switch (v.getId()) {
            case R.id.btn_footer_menu:
                showMenuFragment();
                break;
            case R.id.btn_switch_tool:
                handleBtnSwitchToolClick();
                break;
            case R.id.btn_quit:
                if (toolBarBaseListener != null) {
                    toolBarBaseListener.onQuitBookButtonClick();
                }
                break;
            case R.id.btn_login:
                userLogin();
                break;
            case R.id.btn_buy:
                buyBook();
                break;
            case R.id.btn_share:
                handleBtnShareClick();
                break;
            case R.id.btn_search:
                showSearchFragment();
                break;
            case R.id.btn_book_mark:
                if (toolBarBaseListener != null) {
                    toolBarBaseListener.onSwitchBookMark();
                }
                break;
            default:
                break;
        }
    }


    public void switchAudioInfoVisible(boolean isShow) {
        if (isShow) {
            showAudioLoadInfo();
        } else {
            hideAudioLoadInfo();
        }
    }

    private void showAudioLoadInfo() {
        // Dropping the pending hide restarts the timer. A show at 0 ms and another at 2000 ms
        // hides the banner at 5000 ms, not 3000 ms.
        mHandler.removeMessages(ACTION_AUDIO_INFO_DELAY_HIDDEN_MESSAGE);
        rlAudioDownloadInfo.setVisibility(View.VISIBLE);
        // Slides down from one banner height above its place. If the banner has not been laid out,
        // getHeight is 0 and there is no visible slide.
        setTranslateAnimation(rlAudioDownloadInfo, -rlAudioDownloadInfo.getHeight(), 0, AUDIO_INFO_ANIMATION_TIME,
                false);
        mHandler.sendEmptyMessageDelayed(ACTION_AUDIO_INFO_DELAY_HIDDEN_MESSAGE, AUDIO_INFO_DELAY_TIME);
    }

    private void hideAudioLoadInfo() {
        // Only a visible banner is slid up; the animation ends by setting it GONE.
        if (rlAudioDownloadInfo.getVisibility() == View.VISIBLE) {
            setTranslateAnimation(rlAudioDownloadInfo, 0, -rlAudioDownloadInfo.getHeight(),
                    AUDIO_INFO_ANIMATION_TIME, true);
        }
    }

    public void showSwitchBtnAndDelayHidden() {
        // Like the audio banner, repeated calls push the hide back to 5000 ms after the latest
        // call.
        mHandler.removeMessages(ACTION_SWITCH_BUTTON_DELAY_HIDDEN);
        btnSwitchTool.setVisibility(View.VISIBLE);
        mHandler.sendEmptyMessageDelayed(ACTION_SWITCH_BUTTON_DELAY_HIDDEN, SWITCH_BUTTON_HIDDEN_DELAY_TIME);
    }

    /**
     * Sets bar visibility and the switch icon straight from state without animating, so it fits
     * the first layout of the view.
     */
    protected void initToolBarVisible() {
        if (viewerBaseState.toolBarVisible) {
            hideKeyboard();
            rlHeaderBar.setVisibility(View.VISIBLE);
            rlFooterBar.setVisibility(View.VISIBLE);
            btnSwitchTool.setImageResource(R.mipmap.viewer_btn_bottom_control_bar_close);
        } else {
            rlHeaderBar.setVisibility(View.INVISIBLE);
            rlFooterBar.setVisibility(View.INVISIBLE);
            btnSwitchTool.setImageResource(R.mipmap.viewer_btn_bottom_control_bar_open);
        }
    }

    private void hideKeyboard() {
        UITool.hideInput(mActivity);
    }

    protected void hideSwitchButton() {
        // Rechecks the state when the timer fires, so reopening the bars within the 5 s keeps the
        // button shown.
        if (!viewerBaseState.toolBarVisible) {
            btnSwitchTool.setVisibility(View.INVISIBLE);
        }
    }

    public void handleBtnSwitchToolClick() {
        if (!viewerBaseState.toolBarVisible) {
            showToolBar();
        } else {
            hideToolBar();
            // Closing the bars also marks the search bar as closed in the shared state.
            viewerBaseState.searchBarVisible = false;
        }
    }

    protected void showToolBar() {
        rlHeaderBar.setVisibility(View.VISIBLE);
        rlFooterBar.setVisibility(View.VISIBLE);

        // The header comes in from above and the footer from below, each moving its own height.
        setTranslateAnimation(rlHeaderBar, -rlHeaderBar.getHeight(), 0, TOOL_BAR_ANIMATION_TIME, false);

        setTranslateAnimation(rlFooterBar, rlFooterBar.getHeight(), 0, TOOL_BAR_ANIMATION_TIME, false);

        // The state flips at once, before the 200 ms animation ends, so a quick second click
        // already takes the hide branch.
        viewerBaseState.toolBarVisible = true;
        btnSwitchTool.setImageResource(R.mipmap.viewer_btn_bottom_control_bar_close);
    }

    protected void hideToolBar() {
        // animEndGoneView is true, so the bars stay drawn during the slide and become GONE only
        // when it ends.
        setTranslateAnimation(rlHeaderBar, 0, -rlHeaderBar.getHeight(), TOOL_BAR_ANIMATION_TIME, true);

        setTranslateAnimation(rlFooterBar, 0, rlFooterBar.getHeight(), TOOL_BAR_ANIMATION_TIME, true);

        hideKeyboard();
        // After the bars close, the switch button stays reachable for five seconds.
        showSwitchBtnAndDelayHidden();

        viewerBaseState.toolBarVisible = false;
        btnSwitchTool.setImageResource(R.mipmap.viewer_btn_bottom_control_bar_open);
    }

    /**
     * A TranslateAnimation moves only the drawing, not the layout position. With animEndGoneView
     * set, the view is made GONE when the animation ends.
     */
    protected void setTranslateAnimation(final View view, float fromY, float toY, long duration,
                                         final boolean animEndGoneView) {
        Animation anim = new TranslateAnimation(0, 0, fromY, toY);
        anim.setDuration(duration);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (animEndGoneView) {
                    view.setVisibility(View.GONE);
                }
            }
        });
        view.startAnimation(anim);
    }

    /**
     * The hooks below are empty here and do something only where a class overrides them.
     */
    protected void showMenuFragment() {

    }

    protected void showSearchFragment() {

    }

    protected void handleBtnShareClick() {

    }

    protected void refreshViewAfterLoginAndBuy() {

    }

    protected void getUserBookmarks() {

    }

    protected void userLogin() {
        // Opens the host's login dialog and sets an app-wide flag marking the login as coming from
        // the viewer.
        mActivity.showLoginDialog();
        MyApplication.instance.viewerLoginClickFlag = true;
    }

    class UserLoginAndBuyBookReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both login-success actions lead to the same reload; pay success is checked against
            // the item id carried in the intent.
            switch (action) {
                case "com.bravano.vvportal.viewer.user.login.click":
                    userLogin();
                    break;
                case "com.bravano.vvportal.viewer.user.buy.click":
                    buyBook();
                    break;
                case "action_login_success":
                case "action_viewer_login_success":
                    userLoginSuccess();
                    break;
                case "action_viewer_book_pay_success":
                    userPaySuccess(intent);
                    break;
            }
        }
    }

    protected void userLoginSuccess() {
        // Runs on the application's shared executor rather than AsyncTask's default serial one.
        new LoginBizTask().executeOnExecutor(MyApplication.instance.executorService);
    }

    protected void buyBook() {
        if (RequestWorker.networkIsAvailable()) {
            // Defaults of -1 and null are passed as they stand when app type 4 has no series.
            int itemId = -1, itemType = -1, bookType = -1, cId = -1;
            String name = null, cIdenti = null, itemIdenti = null, cover = null;
            // App type 4 sells the series as item type 2 and leaves bookType at -1. Any other type
            // sells the current book as item type 1, with its type as bookType.
            if (MyApplication.instance.appInfo.appType == 4) {
                if (viewerBaseState.series != null) {
                    itemId = viewerBaseState.series.id;
                    itemType = 2;
                    name = viewerBaseState.series.name;
                    cIdenti = viewerBaseState.series.companyIdentifier;
                    itemIdenti = viewerBaseState.series.identifier;
                    cId = viewerBaseState.series.companyId;
                    cover = viewerBaseState.series.cover;
                }
            } else {
                itemId = viewerBaseState.bookId;
                itemType = 1;
                name = viewerBaseState.book.name;
                cIdenti = viewerBaseState.book.companyIdentifier;
                itemIdenti = viewerBaseState.book.identifier;
                cId = viewerBaseState.book.companyId;
                cover = viewerBaseState.book.cover;
                bookType = viewerBaseState.book.type;
            }
            // Offline, no pay screen opens and the flags stay unchanged; only the network error
            // toast is shown.
            mActivity.showPayFragment(itemId, itemType, bookType, name, cIdenti, itemIdenti, cId, cover);
            MyApplication.instance.viewerPayClickFlag = true;
            MyApplication.instance.viewerLoginClickFlag = true;
        } else {
            mActivity.networkErrorToast();
        }
    }

    class LoginBizTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // 重新获取单本信息 刷新本地信息
                Book book = BookStoreAndSetDAO.getInstance().getMyBookForViewer(viewerBaseState.bookId);
                viewerBaseState.book = book;
                // isBuy is true only when the reloaded book's payed field equals 2.
                viewerBaseState.isBuy = book.payed == 2;

                // 加载此书籍的书签
                getUserBookmarks();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Runs on the main thread after the reload.
            DatabaseWorker.viewerCollBook(viewerBaseState.bookId);

            // Charge 2 refreshes at once. Charge 3 refreshes if bought, or else switches to the
            // buy button and opens the pay screen. Any other charge does nothing.
            if (viewerBaseState.book.charge == 2) {
                refreshViewAfterLoginAndBuy();
            } else if (viewerBaseState.book.charge == 3) {
                if (viewerBaseState.isBuy) {
                    refreshViewAfterLoginAndBuy();
                } else {
                    refreshViewToBuyStatus();
                    buyBook();
                }
            }
        }
    }

    protected void userPaySuccess(Intent intent) {
        // The id defaults to -1 if the extra is missing. It counts as a match for the current book
        // id, or for the series id under app type 4.
        int id = intent.getIntExtra("key_detail_item_id", -1);
        if (id == viewerBaseState.bookId
                || (MyApplication.instance.appInfo.appType == 4 && viewerBaseState.series != null
                && id == viewerBaseState.series.id)) {
            handlePaySuccess();
        }
    }

    private void handlePaySuccess() {
        refreshViewAfterLoginAndBuy();
    }

    protected void refreshViewToBuyStatus() {
        // Swaps the login button for the buy button and asks the listener, if set, to redraw the
        // current page.
        btnLogin.setVisibility(View.INVISIBLE);
        btnBuy.setVisibility(View.VISIBLE);
        if (toolBarBaseListener != null) {
            toolBarBaseListener.onRefreshCurrentPage();
        }
    }
}
