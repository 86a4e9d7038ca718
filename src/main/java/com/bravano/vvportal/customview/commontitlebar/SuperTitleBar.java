/*
 * Builds a configurable title bar from an inflated layout that holds return, menu, scan, search,
 * share, message, switch and second-channel buttons, a title, and a search hint box. The
 * constructor reads the XML attributes into show flags, the title and the return icon. It then
 * binds the child views and runs initState, which applies visibility, icons, the title and an
 * optional themed background, and registers this view as the click handler. Clicks are routed by
 * view id to the TitleClickListener. The public setters change buttons later, some driven by
 * MyApplication settings switches and AppConfig theme checks.
 */
package com.bravano.vvportal.customview.commontitlebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bravano.vvportal.AppAttrs;
import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.config.AppConfig;
import com.bravano.vvportal.course.ColumnUtils;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.util.TextViewUtils;

public class SuperTitleBar extends RelativeLayout implements View.OnClickListener {
    public ImageView btnShare;

    private ImageView btnBookSetMenu, btnSearch, btnScan, btnSwitch,
            btnReturn, msgIcon, btnSecondChannel;
    private RelativeLayout msgButton;
    private TextView titleText;
    private View msgRedDot;
    private boolean showReturn, showMenu, showTitle, showShare, showSecondChannel;
    private boolean showMsg, showSwitch, showSearch, showScan, immersive;
    private final float iconSizePx;

    private TitleClickListener titleClickListener;

    private int returnIconRes;
    private ConstraintLayout searchHintLayout;
    private TextView searchHintText;
    private String title;

    /**
     * The call order matters: readAttributes must run before initState, which reads the flags it
     * sets, and findViews must run before initState, which dereferences the bound views.
     */
    public SuperTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);

        // Converts 24 dp to pixels with the metrics from ScreenUtil; at a density of 3.0 this
        // gives 72 px.
        iconSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, ScreenUtil.getDisplayMetrics());

        findViews(context);
        initState();
    }

    /**
     * Inflates with this as the root, so the children attach directly to this RelativeLayout.
     * initState calls methods on most of these fields, so each id must exist in the layout.
     */
    private void findViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.layout_super_title_bar, this);

        btnReturn = v.findViewById(R.id.btn_super_title_return);

        btnBookSetMenu = v.findViewById(R.id.btn_super_title_book_set_menu);
        btnScan = v.findViewById(R.id.btn_super_title_scan);
        btnSearch = v.findViewById(R.id.btn_super_title_search);
        btnShare = v.findViewById(R.id.btn_super_title_share);

        msgButton = v.findViewById(R.id.btn_super_title_msg);
        msgIcon = v.findViewById(R.id.iv_super_title_msg);
        msgRedDot = v.findViewById(R.id.iv_title_msg_red_dot);

        btnSwitch = v.findViewById(R.id.btn_super_title_switch);
        btnSecondChannel = v.findViewById(R.id.btn_super_title_second_channel);

        titleText = v.findViewById(R.id.tv_common_title);

        searchHintLayout = v.findViewById(R.id.cl_stb_search_hint);
        searchHintText = v.findViewById(R.id.tv_stb_search_hint);

    }

    /**
     * Each flag defaults to false when its attribute is absent, so a bar declared with no
     * attributes shows none of these views. The title is null when unset, and the return icon
     * falls back to btn_return_dark. recycle must come after the last read.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, AppAttrs.Styleable.SuperTitleBar);

        // indices into the SuperTitleBar styleable
        showReturn = a.getBoolean(5, false);
        showMenu = a.getBoolean(2, false);
        showTitle = a.getBoolean(12, false);

        showScan = a.getBoolean(6, false);
        showSearch = a.getBoolean(7, false);
        showShare = a.getBoolean(9, false);
        showMsg = a.getBoolean(3, false);
        showSwitch = a.getBoolean(11, false);
        showSecondChannel = a.getBoolean(8, false);

        immersive = a.getBoolean(0, false);

        title = a.getString(10);

        returnIconRes = a.getResourceId(4, R.mipmap.btn_return_dark);

        a.recycle();
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden views take no layout space.
     */
    private void setViewVisible(View v, boolean visible) {
        v.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Visibility comes only from the XML flags here. searchHintLayout keeps its inflated
     * visibility until setSearchHint changes it. Icons are chosen after visibility is set, and the
     * theme background is applied only for immersive bars.
     */
    private void initState() {
        setViewVisible(btnReturn, showReturn);

        setViewVisible(btnBookSetMenu, showMenu);
        setViewVisible(btnScan, showScan);
        setViewVisible(btnSearch, showSearch);
        setViewVisible(msgButton, showMsg);

        setViewVisible(btnSwitch, showSwitch);

        setViewVisible(titleText, showTitle);

        setViewVisible(btnShare, showShare);

        setViewVisible(btnSecondChannel, showSecondChannel);

        updateReturnIcon();
        updateMsgIcon();
        updateScanIcon();

        TextViewUtils.setText(titleText, title);

        if (immersive) {
            ColumnUtils.applyThemeBackground(this);
        }

        btnReturn.setOnClickListener(this);
        btnBookSetMenu.setOnClickListener(this);
        btnScan.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        btnSwitch.setOnClickListener(this);
        msgButton.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        searchHintLayout.setOnClickListener(this);
        btnSecondChannel.setOnClickListener(this);
    }

    /**
     * Picks the light icon when either the title theme or the colour theme is dark. When
     * MyApplication.instance is null, it falls back to the dark icon.
     */
    private void updateMsgIcon() {
        if (MyApplication.instance != null && (AppConfig.isDarkTitleTheme() || AppConfig.isDarkColorTheme())) {
            msgIcon.setImageResource(R.mipmap.btn_title_msg_light);
        } else {
            msgIcon.setImageResource(R.mipmap.btn_title_msg_dark);
        }
    }

    /**
     * Uses the same theme test as updateMsgIcon, without the instance check.
     */
    private void updateScanIcon() {
        if (AppConfig.isDarkTitleTheme() || AppConfig.isDarkColorTheme()) {
            btnScan.setImageResource(R.mipmap.btn_scan_light);
        } else {
            btnScan.setImageResource(R.mipmap.btn_scan_dark);
        }
    }

    private void updateReturnIcon() {
        btnReturn.setImageResource(returnIconRes);
    }

    /**
     * Shows the view only when is_message_button_sw equals 1; any other value hides it. A null
     * view is skipped.
     */
    private void setBtnMsgVisibility(View view) {
        if (view != null) {
            if (MyApplication.instance.setting.is_message_button_sw == 1) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    private void setBtnScanVisibility(View view) {
        if (view != null) {
            if (MyApplication.instance.setting.is_scan_button_sw == 1) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Re-applies scan and message visibility from the current settings. This overrides whatever
     * the XML flags set in initState.
     */
    public void refreshRightButtons() {
        setBtnScanVisibility(btnScan);
        setBtnMsgVisibility(msgButton);
    }

    /**
     * A searchBoxType of 1 shows only the icon button. Any other value, for example 0 or 2, shows
     * only the hint box with the description. Both views lead to onSearchClick.
     */
    public void setSearchHint(int searchBoxType, String description) {
        if (searchBoxType == 1) {
            searchHintLayout.setVisibility(GONE);
            btnSearch.setVisibility(VISIBLE);
        } else {
            btnSearch.setVisibility(GONE);
            searchHintLayout.setVisibility(VISIBLE);

            TextViewUtils.setText(searchHintText, description);
        }
    }

    /**
     * Pass dark as true for a dark background, which selects the light icon. The share button is
     * made visible in both branches.
     */
    public void setShareIcon(boolean dark) {
        if (dark) {
            btnShare.setImageResource(R.mipmap.btn_share_light);
        } else {
            btnShare.setImageResource(R.mipmap.btn_share_dark);
        }

        btnShare.setVisibility(VISIBLE);
    }

    public void setShareVisible(boolean visible) {
        btnShare.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * The bar goes transparent whenever useTheme is false or barAlpha is nonzero. The theme
     * background is used only for the pair (true, 0); for example, (true, 128) gives a transparent
     * bar.
     */
    public void applyBackground(boolean useTheme, int barAlpha) {
        if (!useTheme || barAlpha != 0) {
            setBackgroundColor(getResources().getColor(R.color.transparent));
        } else {
            ColumnUtils.applyThemeBackground(this);
        }
    }

    /**
     * When displaySwitch is false, the button is hidden whatever the other arguments are.
     * Otherwise switchMode 0 shows it, and with needSetIcon, bookSwitchState 0 picks the cover
     * icon and any other value picks the content icon. The icon is still set when switchMode hides
     * the button.
     */
    public void setSwitchState(boolean displaySwitch, int switchMode, int bookSwitchState, boolean needSetIcon) {
        if (displaySwitch) {
            if (switchMode == 0) {
                this.btnSwitch.setVisibility(VISIBLE);
            } else {
                this.btnSwitch.setVisibility(GONE);
            }

            if (needSetIcon) {
                if (bookSwitchState == 0) {
                    this.btnSwitch.setImageResource(R.mipmap.btn_book_package_switch_cover);
                } else {
                    this.btnSwitch.setImageResource(R.mipmap.btn_book_package_switch_content);
                }
            }
        } else {
            this.btnSwitch.setVisibility(GONE);
        }
    }

    /**
     * INVISIBLE keeps the space of both views, so neighbouring views do not shift as they would
     * with GONE.
     */
    public void hideScanAndMsg() {
        btnScan.setVisibility(INVISIBLE);
        msgButton.setVisibility(INVISIBLE);
    }

    public void setSwitchCover() {
        btnSwitch.setImageResource(R.mipmap.btn_book_package_switch_cover);
    }

    public void setSwitchContent() {
        btnSwitch.setImageResource(R.mipmap.btn_book_package_switch_content);
    }

    /**
     * Overwrites the return icon taken from returnIconRes and the theme-based scan icon. No method
     * here restores them.
     */
    public void setLightIcons() {
        btnReturn.setImageResource(R.mipmap.btn_return_cube_light);
        btnScan.setImageResource(R.mipmap.btn_scan_light);
    }

    @Override
    public void onClick(View v) {
        // With no listener set, every click is ignored. The search button and the search hint box
        // both call onSearchClick.
        if (titleClickListener != null) {
            int id = v.getId();
            switch (id) {
                case R.id.btn_super_title_return:
                    titleClickListener.onBackClick();
                    break;

                case R.id.btn_super_title_switch:
                    titleClickListener.onSwitchClick();
                    break;

                case R.id.btn_super_title_share:
                    titleClickListener.onShareClick();
                    break;

                case R.id.btn_super_title_scan:
                    titleClickListener.onScanClick();
                    break;

                case R.id.btn_super_title_msg:
                    titleClickListener.onMsgClick();
                    break;

                case R.id.btn_super_title_book_set_menu:
                    titleClickListener.onBookSetMenuClick();
                    break;

                case R.id.btn_super_title_search:
                    titleClickListener.onSearchClick();
                    break;

                case R.id.cl_stb_search_hint:
                    titleClickListener.onSearchClick();
                    break;
                case R.id.btn_super_title_second_channel:
                    titleClickListener.onSecondChannelClick();
                    break;
            }
        }
    }

    public void setBtnMenuImgRes(int param) {
        btnBookSetMenu.setImageResource(param);
    }

    /**
     * Takes a View visibility constant such as VISIBLE or GONE directly.
     */
    public void setBtnMenuVisible(int visible) {
        btnBookSetMenu.setVisibility(visible);
    }

    public void setBtnSearchClickable(boolean clickable) {
        btnSearch.setClickable(clickable);
    }

    /**
     * A value of 1 shows the button; any other value hides it.
     */
    public void setBtnSecondChannel(int showSecondChannel) {
        if (showSecondChannel == 1) {
            btnSecondChannel.setVisibility(VISIBLE);
        } else {
            btnSecondChannel.setVisibility(GONE);
        }
    }

    public void setRedDotVisible(int visible) {
        msgRedDot.setVisibility(visible);
    }

    /**
     * The red dot shows only when the message switch equals 1 and the count is nonzero. Because
     * the test is != 0, a negative count also shows the dot.
     */
    public void setTVMsgCount(int unReadCount) {
        if (MyApplication.instance.setting.is_message_button_sw == 1 && unReadCount != 0) {
            setRedDotVisible(VISIBLE);
        } else {
            setRedDotVisible(GONE);
        }
    }

    public void setTitle(String title) {
        TextViewUtils.setText(titleText, title);
    }

    /**
     * The param is a colour int passed to setBackgroundColor, not a resource id.
     */
    public void setTitleBg(int param) {
        setBackgroundColor(param);
    }

    public void setTitleClickListener(TitleClickListener titleClickListener) {
        this.titleClickListener = titleClickListener;
    }

    /**
     * The param is a colour int, not a resource id.
     */
    public void setTitleTextColor(int param) {
        titleText.setTextColor(param);
    }
}
