/*
 * Shows up, comment and share buttons with counts for one news item, driven by that item's flags
 * and counters. updateButtonsVisibility shows or hides each button from the enabled flags, hides
 * the whole view when none is enabled, and otherwise fills in the counts. Up and share clicks are
 * passed to a NewsExpandListener along with this view. onUpClicked and shareNews change the item's
 * counters in place, refresh the matching label and log the action.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravano.vvportal.AppAttrs;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.NewsItem;
import com.bravano.vvportal.logger.NewsActionLogger;
import com.bravano.vvportal.util.TextViewUtils;

public class NewsExpand extends RelativeLayout implements View.OnClickListener {
    private TextView upCountText, commentCountText, shareCountText;
    private View upButton, commentButton, shareButton;
    private ImageView upIcon;
    /**
     * Read from the first NewsExpand attribute, default true; when false, removeCenterVertical
     * drops the buttons' vertical centering.
     */
    private boolean showButtons;

    private NewsExpandListener listener;

    /**
     * Attributes are read before inflating, and the button fields must be bound before setViews
     * attaches click listeners to them.
     */
    public NewsExpand(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs);

        initViews(context);

        setViews(context);
    }

    private void initViews(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_include_news_expand, this);

        upIcon = view.findViewById(R.id.iv_news_up);
        upCountText = view.findViewById(R.id.tv_news_up);
        commentCountText = view.findViewById(R.id.tv_news_comment);
        shareCountText = view.findViewById(R.id.tv_news_share);
        upButton = view.findViewById(R.id.btn_news_up);
        commentButton = view.findViewById(R.id.btn_news_comment);
        shareButton = view.findViewById(R.id.btn_news_share);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, AppAttrs.Styleable.NewsExpand);

        showButtons = ta.getBoolean(0, true);

        ta.recycle();
    }

    private void setViews(Context context) {
        commentButton.setOnClickListener(this);
        upButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
    }

    public void removeCenterVertical() {
        if (!showButtons) {
            ((LayoutParams) upButton.getLayoutParams()).removeRule(RelativeLayout.CENTER_VERTICAL);
            ((LayoutParams) commentButton.getLayoutParams()).removeRule(RelativeLayout.CENTER_VERTICAL);
            ((LayoutParams) shareButton.getLayoutParams()).removeRule(RelativeLayout.CENTER_VERTICAL);
        }
    }

    /**
     * Zero or below reads 0, below 1000 the number itself, then thousands as k and ten-thousands
     * as w, truncated by integer division: 1500 gives 1k, 5600 gives 5k, 12500 gives 1w, 34999
     * gives 3w.
     */
    public void setCountText(int count, TextView textView) {
        TextViewUtils.setText(textView, count <= 0 ? "0" :
                (count < 1000 ? String.valueOf(count) :
                        (count < 2000 ? "1k" :
                                (count < 10000 ? (count / 1000) + "k" :
                                        (count < 20000 ? "1w" : (count / 10000) + "w")))));
    }

    /**
     * The item is marked as upped first, so the icon turns selected and the button stops taking
     * clicks; the incremented count is the value shown and logged.
     */
    public void onUpClicked(NewsItem newsItem) {
        newsItem.isUp = true;
        setIbUpAndBtnUpClick(newsItem);
        newsItem.upCount++;
        setCountText(newsItem.upCount, upCountText);

        NewsActionLogger.logUp(newsItem.newsId, newsItem.channelId, newsItem.upCount);
    }

    /**
     * The share count is raised locally and logged with its new value, then the item's title and
     * the app's share address go to the apps that can send text.
     */
    public void shareNews(NewsItem newsItem) {
        newsItem.shareCount++;
        setCountText(newsItem.shareCount, shareCountText);

        NewsActionLogger.logShare(newsItem.newsId, newsItem.channelId, newsItem.shareCount);

        // A null title leaves just the share address; otherwise the title and a space precede it,
        // and the title also heads the chooser.
        String text = (newsItem.title == null ? "" : newsItem.title + " ") + MyApplication.instance.appInfo.shareUrl;
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        getContext().startActivity(Intent.createChooser(send, newsItem.title));
    }

    public void onNewsItemUnchanged(NewsItem newsItem) {
    }

    /**
     * sum counts hidden buttons, and a flag counts as enabled only when it equals 1. Only when all
     * three are hidden does the view go GONE and return false, letting the caller know there is
     * nothing to show.
     */
    public boolean updateButtonsVisibility(NewsItem newsItem) {
        byte sum = 0;
        if (newsItem.upEnabled == 1) {
            upButton.setVisibility(VISIBLE);
            setIbUpAndBtnUpClick(newsItem);
        } else {
            upButton.setVisibility(GONE);
            sum++;
        }
        if (newsItem.commentEnabled == 1) {
            commentButton.setVisibility(VISIBLE);
        } else {
            commentButton.setVisibility(GONE);
            sum++;
        }
        if (newsItem.shareEnabled == 1) {
            shareButton.setVisibility(VISIBLE);
        } else {
            shareButton.setVisibility(GONE);
            sum++;
        }

        //三个都为gone,则隐藏后面的tv和btn
        if (sum == 3) {
            setVisibility(GONE);
            return false;
        } else {
            setVisibility(VISIBLE);
            setTVNewsExpand(newsItem);
        }
        removeCenterVertical();
        return true;
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by view id; up and share clicks hand this view to the listener.
        switch (v.getId()) {
            case R.id.btn_news_comment:
                if (listener != null) {

                }
                break;

            case R.id.btn_news_share:
                if (listener != null) {
                    listener.onShareClick(this);
                }
                break;

            case R.id.btn_news_up:
                if (listener != null) {
                    listener.onUpClick(this);
                }
                break;
        }
    }

    /**
     * An upped item shows the selected icon and makes the button non-clickable; the else branch
     * restores both so a recycled view does not keep an earlier item's state.
     */
    public void setIbUpAndBtnUpClick(NewsItem newsItem) {
        if (newsItem.isUp) {
            upIcon.setSelected(true);
            upButton.setClickable(false);
        } else {
            upIcon.setSelected(false);
            upButton.setClickable(true);
        }
    }

    public void setNewsExpandListener(NewsExpandListener listener) {
        this.listener = listener;
    }

    public interface NewsExpandListener {
        void onUpClick(NewsExpand newsExpand);
        void onShareClick(NewsExpand newsExpand);
    }

    /**
     * The up count uses the shortened form from setCountText and the comment count the plain
     * number.
     */
    public void setTVNewsExpand(NewsItem newsItem) {
        setCountText(newsItem.upCount, upCountText);
        setCountText(newsItem.shareCount, shareCountText);
        TextViewUtils.setText(commentCountText, String.valueOf(newsItem.commentCount));
        TextViewUtils.setText(shareCountText, String.valueOf(newsItem.shareCount));
    }
}
