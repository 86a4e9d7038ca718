/*
 * Builds the EPUB reader's toolbar: a page-progress seek bar, previous/next-section buttons, a
 * page-number label, and a settings bar with brightness, font-size and page-colour controls. Every
 * control reads and writes the shared ViewerEpubState singleton, which onAttach also hands to the
 * base class as viewerBaseState. Changes are reported to the hosting reader through the
 * OnEpubToolBarListener callbacks and saved to local settings through EpubUtil. onAttach must run
 * before onCreateView, because view setup reads the orientation, brightness, page colour and
 * settings-bar visibility from that state.
 */
package com.bravano.vvportal.viewer.epubviewer.toolbar;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.epubviewer.entity.EpubMenu;
import com.bravano.vvportal.viewer.epubviewer.entity.EpubPageData;
import com.bravano.vvportal.viewer.epubviewer.menu.EpubMenuFragment;
import com.bravano.vvportal.viewer.epubviewer.parserepub.EpubParserManager;
import com.bravano.vvportal.viewer.epubviewer.util.BrightnessUtil;
import com.bravano.vvportal.viewer.epubviewer.util.EpubUtil;
import com.bravano.vvportal.viewer.epubviewer.variables.ViewerEpubState;
import com.bravano.vvportal.viewer.fragment.ViewerToolBarBaseFragment;
import com.bravano.vvportal.worker.uiworker.DialogFragmentWorker;

public class EpubToolBarFragment extends ViewerToolBarBaseFragment implements View.OnClickListener, View.OnTouchListener {
    private final float BRIGHTNESS_MAX = 255;
    public static final String TAG_FRAG_EPUB_MENU = "tag_frag_epub_menu";
    public static final String TAG_FRAG_EPUB_SEARCH = "tag_frag_epub_search";

    /**
     * Orientation is copied from the shared state once, in onCreateView. Later changes to
     * epubState.isLand do not reach setNavigatorPageNum until the view is recreated.
     */
    private boolean isLand;

    private Button btnPrevSection;
    private Button btnNextSection;
    private SeekBar progressSeekBar;
    private TextView progressTextInfo;

    private ImageView btnNightMode;
    private ImageView btnFontSetting;
    private RelativeLayout llFooterSetting;
    private SeekBar brightnessSeekBar;
    private ImageButton btnFontZoomOut;
    private ImageButton btnFontZoomIn;
    private ImageButton btnFontSystem;
    private ImageButton btnFontKai;
    private ImageButton btnFontSong;
    private ImageButton btnFontHei;
    private ImageButton btnFontColorA;
    private ImageButton btnFontColorB;
    private ImageButton btnFontColorC;
    private ImageButton btnFontColorD;
    private ImageButton btnFontColorE;
    private ImageButton btnFontColorF;

    private ViewerEpubState epubState;

    /**
     * Callbacks the hosting reader implements. Each call site casts the base-class
     * toolBarBaseListener to this type and skips the call when no listener is set.
     */
    public interface OnEpubToolBarListener extends BookToolBarBaseListener {
        void onRefreshEpubReadRange();//刷新epub当前阅读范围 书签 目录显示状态
        void onTurnToPrevSection();//返回到前一章
        void onTurnToNextSection();//返回到后一章
        void onPageColorChange();//页面背景颜色变化
        void onSpaceParamChange();//字间距行间距变化
        void onProgressBarChange(int limitPageNo);//进度条变化
    }

    public static EpubToolBarFragment newInstance() {
        return new EpubToolBarFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The same singleton instance is stored in both fields, so state changes made through
        // either field are seen by this fragment and its base class alike.
        epubState = ViewerEpubState.getInstance();
        viewerBaseState = epubState;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Order matters in the steps below: getViews must fill the view fields before setView,
        // setListeners and initSettingBar touch them.
        View v = inflater.inflate(R.layout.viewer_fragment_epub_tool_bar, container, false);

        isLand = epubState.isLand;

        getViews(v);//init views

        setView();

        initVolleyTag(savedInstanceState);

        initLoginAndBuyReceiver();

        initToolBarVisible();

        setListeners();

        initSettingBar();

        showSwitchBtnAndDelayHidden();

        // The book title shown in the base-class name view comes straight from the shared state's
        // book entity.
        mBookNameView.setText(epubState.book.name);

        return v;
    }

    @Override
    protected void getViews(View v) {
        // The base class looks up its own views first; the lookups below add only the
        // EPUB-specific controls.
        super.getViews(v);

        btnNightMode = (ImageView) v.findViewById(R.id.btn_footer_night_mode);
        btnFontSetting = (ImageView) v.findViewById(R.id.btn_footer_font_setting);

        btnPrevSection = (Button) v.findViewById(R.id.btn_prev_section);
        btnNextSection = (Button) v.findViewById(R.id.btn_next_section);
        progressSeekBar = (SeekBar) v.findViewById(R.id.progress_seek_bar);
        progressTextInfo = (TextView) v.findViewById(R.id.progress_text_info);

        llFooterSetting = (RelativeLayout) v.findViewById(R.id.ll_footer_setting_bar);
        brightnessSeekBar = (SeekBar) v.findViewById(R.id.brightness_seek_bar);
        btnFontZoomOut = (ImageButton) v.findViewById(R.id.font_zoom_out);
        btnFontZoomIn = (ImageButton) v.findViewById(R.id.font_zoom_in);
        btnFontSystem = (ImageButton) v.findViewById(R.id.font_system);
        btnFontKai = (ImageButton) v.findViewById(R.id.font_kai);
        btnFontSong = (ImageButton) v.findViewById(R.id.font_song);
        btnFontHei = (ImageButton) v.findViewById(R.id.font_hei);
        btnFontColorA = (ImageButton) v.findViewById(R.id.color_a);
        btnFontColorB = (ImageButton) v.findViewById(R.id.color_b);
        btnFontColorC = (ImageButton) v.findViewById(R.id.color_c);
        btnFontColorD = (ImageButton) v.findViewById(R.id.color_d);
        btnFontColorE = (ImageButton) v.findViewById(R.id.color_e);
        btnFontColorF = (ImageButton) v.findViewById(R.id.color_f);
    }

    private void setView() {
        // The progress bar stays hidden until showProgressSeekBar supplies a page total and a
        // position.
        progressSeekBar.setVisibility(View.INVISIBLE);//默认隐藏

        // 255 matches the BRIGHTNESS_MAX constant, so bar progress is passed unchanged as the
        // brightness value to BrightnessUtil.
        brightnessSeekBar.setMax(255);

        // Runs after setMax, so the stored brightness is not clamped against the bar's default
        // maximum.
        refreshBrightnessBar();

        setColorButtonState();
    }

    @Override
    protected void setListeners() {
        super.setListeners();

        setProgressSeekBarListener();

        setBrightnessSeekBarListener();

        btnPrevSection.setOnClickListener(this);
        btnNextSection.setOnClickListener(this);
        btnNightMode.setOnClickListener(this);
        btnFontSetting.setOnClickListener(this);


        // The settings bar receives touches through this fragment's onTouch handler.
        llFooterSetting.setOnTouchListener(this);
        btnFontZoomOut.setOnClickListener(this);
        btnFontZoomIn.setOnClickListener(this);
        btnFontSystem.setOnClickListener(this);
        btnFontKai.setOnClickListener(this);
        btnFontSong.setOnClickListener(this);
        btnFontHei.setOnClickListener(this);
        btnFontColorA.setOnClickListener(this);
        btnFontColorB.setOnClickListener(this);
        btnFontColorC.setOnClickListener(this);
        btnFontColorD.setOnClickListener(this);
        btnFontColorE.setOnClickListener(this);
        btnFontColorF.setOnClickListener(this);
    }

    private void setProgressSeekBarListener() {
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Starting to drag the page bar closes the settings bar so the chapter label is
                // not covered.
                hideSettingBar();//hide setting bar

                setProgressText();

                progressTextInfo.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                progressTextInfo.setVisibility(View.GONE);

                // The raw 0-based progress is passed to the listener; setProgressText adds 1
                // before the page lookup, and the listener receives the value without it.
                int progressValue = progressSeekBar.getProgress();
                if (toolBarBaseListener != null) {
                    ((OnEpubToolBarListener) toolBarBaseListener).onProgressBarChange(progressValue);
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Refreshes the chapter label on every change, including programmatic ones from
                // setProgressValue.
                setProgressText();
            }
        });
    }

    private void setProgressText() {
        // Until the activity reports that the total page count has been computed, the label is
        // left unchanged.
        if (!((EpubActivity) mActivity).isTotalCalculated()) return;

        int progressValue = progressSeekBar.getProgress();
        // Seek-bar progress is 0-based and page numbers start at 1, so progress 0 looks up page 1
        // and progress 9 looks up page 10.
        progressValue++;
        EpubPageData epubPageData = EpubParserManager.getInstance().mapPageNoToPageData(progressValue);
        int sectionNo = epubPageData.sectionNo;

        //鼠标滚动时 根据章节提取epub menu对应的值
        int size = epubState.epubMenuArray.size();
        // Stays empty when no menu entry matches the page's section, so the label is cleared
        // instead of keeping the previous chapter name.
        String menuText = "";
        for (int i = 0; i < size; i++) {
            EpubMenu epubMenu = epubState.epubMenuArray.get(i);

            // The first entry whose section matches wins. With entries for sections 1, 3 and 3,
            // section 3 shows the middle entry's text.
            if (epubMenu.menuSection == sectionNo) {
                menuText = epubMenu.menuValue;
                break;
            }
        }
        progressTextInfo.setText(menuText);
    }

    /**
     * Sets the maximum before the progress, so a current value above the old maximum is not
     * clamped.
     */
    public void showProgressSeekBar(int totalPageOfBook, int currentValue) {
        progressSeekBar.setMax(totalPageOfBook);
        progressSeekBar.setProgress(currentValue);
        progressSeekBar.setVisibility(View.VISIBLE);
    }

    public void hiddenProgressSeekBar() {
        progressSeekBar.setVisibility(View.INVISIBLE);
    }

    public void setProgressValue(int progress) {
        progressSeekBar.setProgress(progress);
    }

    private void setBrightnessSeekBarListener() {
        //亮度设置
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Brightness is applied, stored in shared state and saved only when the drag ends,
                // not on every intermediate change.
                int currentValue = seekBar.getProgress();

                //界面亮度
                int curValue = currentValue;
                BrightnessUtil.setScreenBrightness(mActivity.getWindow(), curValue);
                epubState.pageBrightness = curValue;

                EpubUtil.setEpubLocalBrightness(mActivity, curValue);//存储到本地设置文件
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
        });
    }

    //初始化时刷新亮度bar
    private void refreshBrightnessBar() {
        int currentBrightness = epubState.pageBrightness;
        brightnessSeekBar.setProgress(currentBrightness);
    }

    /**
     * Takes the EPUB-specific listener type, so the casts to OnEpubToolBarListener elsewhere in
     * this class succeed for listeners set through this method.
     */
    public void setToolBarBaseListener(OnEpubToolBarListener toolBarBaseListener) {
        this.toolBarBaseListener = toolBarBaseListener;
    }

    public void hiddenNavigatorPageNum() {
        mPageNumberView.setText("");
    }

    /**
     * Builds the "pages/total" label. In portrait only the left page is shown, e.g. "5/10". In
     * landscape both pages of the spread are shown, e.g. "3-4/10", and a missing side is dropped.
     */
    public void setNavigatorPageNum(int leftPageNo, int rightPageNo, int pageCounts) {
        if (isLand) {
            if (!epubState.isOddLeft) {
                // When isOddLeft is false, a spread with no left page (left 0, right 1, total 10)
                // shows only "1/10".
                if (leftPageNo <= 0) {
                    mPageNumberView.setText(String.format("%d/%d", rightPageNo, pageCounts));
                } else if (rightPageNo > pageCounts) {
                    mPageNumberView.setText(String.format("%d/%d", leftPageNo, pageCounts));
                } else {
                    mPageNumberView.setText(String.format("%d-%d/%d", leftPageNo, rightPageNo, pageCounts));
                }
            } else {
                // When isOddLeft is true, only the right side can fall past the end, so only that
                // case drops a page.
                if (rightPageNo > pageCounts) {
                    mPageNumberView.setText(String.format("%d/%d", leftPageNo, pageCounts));
                } else {
                    mPageNumberView.setText(String.format("%d-%d/%d", leftPageNo, rightPageNo, pageCounts));
                }
            }
        } else {
            mPageNumberView.setText(String.format("%d/%d", leftPageNo, pageCounts));
        }
    }

    @Override
    public void showSwitchBtnAndDelayHidden() {
        // On pads the switch button is always shown. On phones it is shown only while the settings
        // bar is hidden, matching showSettingBar, which hides it on phones.
        if (MyApplication.instance.isPad || !epubState.settingBarVisible) //当底部visible时不显示切换按钮
            super.showSwitchBtnAndDelayHidden();
    }

    @Override
    protected void showToolBar() {
        super.showToolBar();
    }

    @Override
    protected void hideToolBar() {
        super.hideToolBar();
        // Hiding the toolbar also slides the settings bar away and clears its visible flag.
        hideSettingBar();//隐藏底部bar
    }

    @Override
    protected void showMenuFragment() {
        // Reuses a menu dialog already registered under the tag, otherwise creates one. Both paths
        // show it under the same tag.
        EpubMenuFragment fragMenu = (EpubMenuFragment) fragmentManager.findFragmentByTag(
                EpubToolBarFragment.TAG_FRAG_EPUB_MENU);
        if (fragMenu != null) {
            fragMenu.show(fragmentManager, EpubToolBarFragment.TAG_FRAG_EPUB_MENU);
        } else {
            fragMenu = EpubMenuFragment.newInstance();
            fragMenu.show(fragmentManager, EpubToolBarFragment.TAG_FRAG_EPUB_MENU);
        }
        // The selected icon stays until the menu calls onMenuHide.
        btnFooterMenu.setImageResource(R.mipmap.viewer_btn_footer_menu_selected);

        hideSettingBar();
    }

    public void onMenuHide() {
        btnFooterMenu.setImageResource(R.mipmap.viewer_btn_footer_menu);
    }

    public void setBtnBookMarkImage(boolean marked) {
        if (marked) btnBookMark.setBackgroundResource(R.mipmap.viewer_epub_btn_bookmark_selected);
        else btnBookMark.setBackgroundResource(R.mipmap.viewer_epub_btn_bookmark);
    }

    @Override
    protected void showSearchFragment() {
    }

    @Override
    protected void handleBtnShareClick() {
        // The last argument asks ImageTool for cover variant 2 on pads and 1 otherwise.
        String coverUrl = ImageTool.getBookCoverUrl(epubState.book.type, epubState.book.companyIdentifier, epubState.book.identifier, epubState.book.cover, MyApplication.instance.isPad ? 2 : 1);
        DialogFragmentWorker.showShareDialog(coverUrl, epubState.book.intro,
                epubState.book.name, fragmentManager, epubState.bookId, epubState.book.companyId,
                epubState.readSection, epubState.serialNo);
    }

    @Override
    protected void refreshViewAfterLoginAndBuy() {
        //登陆或购买之后 刷新epub阅读范围
        epubState.shidu = false;
        if (MyApplication.instance.member != null) {
            epubState.userId = MyApplication.instance.member.id;
        } else {
            // With no member logged in, the user id is set to -1.
            epubState.userId = -1;
        }

        // Only a book whose charge value is 3 is marked as bought here. Other charge values leave
        // isBuy unchanged.
        if (epubState.book.charge == 3) {
            epubState.isBuy = true;
        }

        btnLogin.setVisibility(View.INVISIBLE);
        btnBuy.setVisibility(View.INVISIBLE);

        if(null != toolBarBaseListener) {
            ((OnEpubToolBarListener) toolBarBaseListener).onRefreshEpubReadRange();
        }
    }

    @Override
    protected void getUserBookmarks() {
        // Runs only when a member is logged in. Any exception from the DAO is printed, and the
        // previous bookmark list stays in place.
        try {
            //登录之后刷新bm里面的信息
            if (MyApplication.instance.member != null) {
                epubState.epubBookmarks = ViewerDAO.getInstance().getMemberEpubBookmarksByBookId(viewerBaseState.bookId, MyApplication.instance.member.id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initSettingBar() {
        // Restores the settings bar from shared state without animation, so it keeps its state
        // when the view is recreated.
        if (epubState.settingBarVisible) {
            llFooterSetting.setVisibility(View.VISIBLE);
        } else {
            llFooterSetting.setVisibility(View.INVISIBLE);
        }
    }

    private void showHideSettingBar() {
        if (epubState.settingBarVisible) {
            hideSettingBar();
        } else {
            showSettingBar();
        }
    }

    /**
     * Slides the bar up from its own height to 0 over 200 ms and marks it visible. On phones the
     * footer bar and switch button are hidden while it is open.
     */
    private void showSettingBar() {
        llFooterSetting.setVisibility(View.VISIBLE);
        setTranslateAnimation(llFooterSetting, llFooterSetting.getHeight(), 0, 200, false);
        epubState.settingBarVisible = true;
        btnFontSetting.setSelected(true);

        if (!MyApplication.instance.isPad) {
            rlFooterBar.setVisibility(View.INVISIBLE);
            btnSwitchTool.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Clears every colour button and the night button, then selects the one matching the stored
     * page colour. White matches no case, so nothing stays selected.
     */
    private void setColorButtonState() {
        btnFontColorA.setSelected(false);
        btnFontColorB.setSelected(false);
        btnFontColorC.setSelected(false);
        btnFontColorD.setSelected(false);
        btnFontColorE.setSelected(false);
        btnFontColorF.setSelected(false);
        btnNightMode.setSelected(false);

        switch (epubState.pageColor) {
            case "#f6f5f1":// a
                btnFontColorA.setSelected(true);
                break;

            case "#f1ece1":// b
                btnFontColorB.setSelected(true);
                break;

            case "#f0e2cd":// c
                btnFontColorC.setSelected(true);
                break;

            case "#c6dfc8":// d
                btnFontColorD.setSelected(true);
                break;

            case "#cadeef":// e
                btnFontColorE.setSelected(true);
                break;

            case "#a4a4a4":// f
                btnFontColorF.setSelected(true);
                break;

            case "#000000":// 夜间
                btnNightMode.setSelected(true);
                break;
        }
    }

    /**
     * Font size runs from 18 to 30. At 18 only zoom-out is disabled, at 30 only zoom-in is
     * disabled, and any other size enables both buttons.
     */
    private void setFontSizeButtonValid() {
        if (18 == epubState.fontSize) {
            btnFontZoomOut.setEnabled(false);
        } else if (30 == epubState.fontSize) {
            btnFontZoomIn.setEnabled(false);
        } else {
            btnFontZoomOut.setEnabled(true);
            btnFontZoomIn.setEnabled(true);
        }
    }

    /**
     * The slide-down animation runs only when the bar was open. The selected state and the visible
     * flag are cleared in every case.
     */
    private void hideSettingBar() {
        if (epubState.settingBarVisible) {
            setTranslateAnimation(llFooterSetting, 0, llFooterSetting.getHeight(), 200, true);
        }
        btnFontSetting.setSelected(false);
        epubState.settingBarVisible = false;
    }

    @Override
    public void onClick(View v) {
        // The base class handles its click first. Then a too-quick repeat click is dropped before
        // any EPUB-specific handling.
        super.onClick(v);
        if (UITool.quickClick()) return;

        checkButtonClick(v);

        switch (v.getId()) {
            case R.id.btn_prev_section:
                if (null != toolBarBaseListener) {
                    ((OnEpubToolBarListener) toolBarBaseListener).onTurnToPrevSection();
                }
                break;
            case R.id.btn_next_section:
                if (null != toolBarBaseListener) {
                    ((OnEpubToolBarListener) toolBarBaseListener).onTurnToNextSection();
                }
                break;
            case R.id.btn_footer_font_setting:
                showHideSettingBar();
                break;
            // Night mode and the six colour buttons share one handler, which branches on the
            // clicked view's id.
            case R.id.btn_footer_night_mode:
            case R.id.color_a:
            case R.id.color_b:
            case R.id.color_c:
            case R.id.color_d:
            case R.id.color_e:
            case R.id.color_f:
                handlePageColorChange(v);
                break;
            case R.id.font_zoom_out:
                handleFontZoomOut();
                break;
            case R.id.font_zoom_in:
                handleFontZoomIn();
                break;
        }
    }

    /**
     * Steps the font size down by 2 within 18..30. At 18 nothing changes and isValid is false. A
     * size outside the known steps, such as 25, resets to 24.
     */
    private void handleFontZoomOut() {
        boolean isValid = true;

        switch (epubState.fontSize) {
            case 30:
                epubState.fontSize = 28;
                break;
            case 28:
                epubState.fontSize = 26;
                break;
            case 26:
                epubState.fontSize = 24;
                break;
            case 24:
                epubState.fontSize = 22;
                break;
            case 22:
                epubState.fontSize = 20;
                break;
            case 20:
                epubState.fontSize = 18;
                break;
            case 18:
                isValid = false;
                break;
            default:
                epubState.fontSize = 24;
                break;
        }

        changeFontSize(isValid);
    }

    /**
     * Steps the font size up by 2. At 30 nothing changes and isValid is false. A size outside the
     * known steps also resets to 24.
     */
    private void handleFontZoomIn() {
        boolean isValid = true;

        switch (epubState.fontSize) {
            case 18:
                epubState.fontSize = 20;
                break;
            case 20:
                epubState.fontSize = 22;
                break;
            case 22:
                epubState.fontSize = 24;
                break;
            case 24:
                epubState.fontSize = 26;
                break;
            case 26:
                epubState.fontSize = 28;
                break;
            case 28:
                epubState.fontSize = 30;
                break;
            case 30:
                isValid = false;
                break;
            default:
                epubState.fontSize = 24;
                break;
        }
        changeFontSize(isValid);
    }

    /**
     * Example: from 28, zoom-in sets 30, so this shows the max-size toast, disables zoom-in,
     * notifies the listener and saves the size. A further click on 30 shows the toast again but
     * neither notifies nor saves.
     */
    private void changeFontSize(boolean isValid) {
        if (30 == epubState.fontSize) {
            //提示字号已达到最大值
            Toast.makeText(mActivity, R.string.epub_font_max_limit_info, Toast.LENGTH_SHORT).show();
        } else if (18 == epubState.fontSize) {
            //提示字号已达到最小值
            Toast.makeText(mActivity, R.string.epub_font_min_limit_info, Toast.LENGTH_SHORT).show();
        }

        setFontSizeButtonValid();

        // Saving is tied to the listener check, so the new size is not persisted when no listener
        // is set.
        if (isValid && null != toolBarBaseListener) {
            ((OnEpubToolBarListener) toolBarBaseListener).onSpaceParamChange();
            EpubUtil.setEpubLocalFontSize(mActivity, epubState.fontSize);//存储到本地设置文件
        }
    }

    private void handlePageColorChange(View v) {
        // With no listener set, colour clicks do nothing, not even a change in button selection.
        if (null != toolBarBaseListener) {
            //去除所有选择 初始化之后选中相应button
            btnFontColorA.setSelected(false);
            btnFontColorB.setSelected(false);
            btnFontColorC.setSelected(false);
            btnFontColorD.setSelected(false);
            btnFontColorE.setSelected(false);
            btnFontColorF.setSelected(false);
            btnNightMode.setSelected(false);

            // Starts from the current colour, so an id that matches no case in the switch leaves
            // the colour unchanged and triggers no update.
            String tmpPageColor = epubState.pageColor;

            if (v.getId() == R.id.btn_footer_night_mode) {
                hideSettingBar();//点击之后隐藏setting bar

                //如果当前页面为白色背景 点击切换为夜晚色
                if ("#ffffff".equals(epubState.pageColor)) {
                    tmpPageColor = "#000000";
                    epubState.pageColor = tmpPageColor;
                    epubState.fontColor = "#666666";
                    // Only the switch into night mode marks the night button selected. Switching
                    // back leaves all buttons cleared.
                    v.setSelected(true);
                } else {
                    //夜晚色点击之后恢复至白色背景
                    tmpPageColor = "#ffffff";
                    epubState.pageColor = tmpPageColor;
                    epubState.fontColor = "#333333";
                }
                ((OnEpubToolBarListener) toolBarBaseListener).onPageColorChange();
                EpubUtil.setEpubLocalPageColor(mActivity, epubState.pageColor);//存储到本地设置文件
            } else {
                // The clicked tint button is selected before the comparison, so re-clicking the
                // current tint keeps it highlighted.
                v.setSelected(true);
                switch (v.getId()) {
                    case R.id.color_a:
                        tmpPageColor = "#f6f5f1";
                        break;
                    case R.id.color_b:
                        tmpPageColor = "#f1ece1";
                        break;
                    case R.id.color_c:
                        tmpPageColor = "#f0e2cd";
                        break;
                    case R.id.color_d:
                        tmpPageColor = "#c6dfc8";
                        break;
                    case R.id.color_e:
                        tmpPageColor = "#cadeef";
                        break;
                    case R.id.color_f:
                        tmpPageColor = "#a4a4a4";
                        break;
                    default:
                        break;
                }
                //判断颜色是否发生变化
                if (!tmpPageColor.equals(epubState.pageColor)) {
                    epubState.pageColor = tmpPageColor;
                    epubState.fontColor = "#333333";
                    ((OnEpubToolBarListener) toolBarBaseListener).onPageColorChange();
                    EpubUtil.setEpubLocalPageColor(mActivity, epubState.pageColor);//存储到本地设置文件
                }
            }
        }
    }
}
