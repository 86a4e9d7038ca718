/*
 * Inflates a channel title bar into itself and shows a title, a subtitle and a more button in
 * whichever combination setTitles is given. Each show helper sets the bar, the more views and both
 * text views together, so one setTitles call fully replaces the previous display. Clicks on the
 * more button go to an optional listener.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.util.TextViewUtils;

public class ChannelTitleBar extends RelativeLayout implements View.OnClickListener {
    private RelativeLayout titleBody;
    private View titleLayout;

    private TextView titleView, subtitleView, moreText;
    private View moreButton;

    private ChannelMoreClickListener moreClickListener;

    public ChannelTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        final View conView = inflate(context, R.layout.layout_channel_name_title_bar, this);

        bindViews(conView);
        setupListeners();
    }

    /**
     * Each id must exist in the inflated layout, or the field stays null and fails on first use.
     */
    private void bindViews(View view) {
        titleBody = view.findViewById(R.id.rl_channel_title_body);
        titleLayout = view.findViewById(R.id.bl_channel_title);
        moreButton = view.findViewById(R.id.btn_channel_title_more);
        moreText = view.findViewById(R.id.tv_channel_title_more);
        titleView = view.findViewById(R.id.tv_channel_title);
        subtitleView = view.findViewById(R.id.tv_channel_subtitle);
    }

    private void setupListeners() {
        moreButton.setOnClickListener(this);
    }

    /**
     * GONE lets the parent reclaim the bar's space entirely, and the more views are hidden with
     * it.
     */
    private void hideBar() {
        titleBody.setVisibility(GONE);
        titleLayout.setVisibility(GONE);
        hideMore();
    }

    /**
     * The more text and its button are always toggled together.
     */
    public void showMore() {
        moreText.setVisibility(VISIBLE);
        moreButton.setVisibility(VISIBLE);
    }

    public void hideMore() {
        moreText.setVisibility(GONE);
        moreButton.setVisibility(GONE);
    }

    private void showBar() {
        titleBody.setVisibility(VISIBLE);
        titleLayout.setVisibility(VISIBLE);
    }

    private void showTitleOnly(boolean showMore) {
        showBar();
        if (showMore) showMore();
        else hideMore();
        titleView.setVisibility(VISIBLE);
        subtitleView.setVisibility(GONE);
    }

    private void showTitleAndSubtitle(boolean showMore) {
        showBar();
        if (showMore) showMore();
        else hideMore();
        titleView.setVisibility(VISIBLE);
        subtitleView.setVisibility(VISIBLE);
    }

    private void showSubtitleOnly(boolean showMore) {
        showBar();
        if (showMore) showMore();
        else hideMore();
        titleView.setVisibility(GONE);
        subtitleView.setVisibility(VISIBLE);
    }

    /**
     * With no subtitle, a title shows alone. Both empty with showMore keeps the bar, with a
     * cleared title, so the more button stays reachable, while both empty without it hides the
     * bar. A subtitle shows with or without the title. TextUtils.isEmpty treats null and the empty
     * string alike. In the subtitle-only case the old title text stays in its hidden view.
     */
    public void setTitles(String title, String subTitle, boolean showMore) {
        if (TextUtils.isEmpty(subTitle)) {
            if (!TextUtils.isEmpty(title)) {
                //栏目标题
                showTitleOnly(showMore);
                TextViewUtils.setText(titleView, title);
            } else {
                // 标题都为空
                if (showMore) {
                    showTitleOnly(true);
                    TextViewUtils.setText(titleView, null);
                } else {
                    hideBar();
                }
            }
        } else {
            //栏目子标题
            if (TextUtils.isEmpty(title)) {
                showSubtitleOnly(showMore);
            } else {
                showTitleAndSubtitle(showMore);
                TextViewUtils.setText(titleView, title);
            }
            TextViewUtils.setText(subtitleView, subTitle);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks before a listener is set are ignored.
        if (moreClickListener != null) {
            moreClickListener.onChannelMoreClick();
        }
    }

    public interface ChannelMoreClickListener {
        void onChannelMoreClick();
    }

    public void setChannelTitleMoreClickListener(ChannelMoreClickListener moreClickListener) {
        this.moreClickListener = moreClickListener;
    }
}
