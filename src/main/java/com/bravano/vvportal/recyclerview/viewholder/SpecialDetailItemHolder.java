/*
 * Renders one lesson row of a course detail list and reports taps on it through the EventBus. bind
 * stores the course and lesson, then bindItem works out an access level and play state and sets
 * every child view: trial label, lock icon, download text, icon, title style, date and duration
 * line, and record marker. The stored course, lesson and playState are what the two click handlers
 * later post in a LessonClickEvent, so bind must run before any click is handled.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.Course;
import com.bravano.vvportal.event.LessonClickEvent;
import com.bravano.vvportal.course.ColumnUtils;
import com.bravano.vvportal.multimedia.DurationFormatter;
import com.bravano.vvportal.multimedia.model.Lesson;
import com.bravano.vvportal.util.ClickUtils;
import com.bravano.vvportal.util.TextViewUtils;

import org.greenrobot.eventbus.EventBus;

public class SpecialDetailItemHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.iv_special_detail_item)
    ImageView iv;

    @BindView(R.id.btn_special_detail_item_play)
    View btnPlay;

    @BindView(R.id.iv_special_detail_item_lock)
    ImageView ivLock;

    @BindView(R.id.tv_special_detail_item_title)
    TextView tvTitle;

    @BindView(R.id.tv_special_detail_item_trial)
    TextView tvTrial;

    @BindView(R.id.tv_special_detail_item_download)
    TextView tvDownload;

    @BindView(R.id.tv_special_detail_item_time)
    TextView tvTime;

    @BindView(R.id.tv_special_detail_item_count)
    TextView tvCount;

    @BindView(R.id.tv_special_detail_record)
    TextView tvRecord;

    /**
     * Kept from the last bind so the click handlers can post them; before the first bind, item and
     * media are null and playState is 0.
     */
    private Course item;
    private Lesson media;
    private int accessLevel, playState;

    public SpecialDetailItemHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    /**
     * The order matters: accessLevel comes from the course charge and purchase data, is then
     * forced to 0 when the lesson's id, turned into a string, is listed in paidLessonIds, and only
     * then is playState derived from it. For example, media.id 42 with "42" in paidLessonIds gives
     * accessLevel 0 whatever the charge type.
     */
    private void bindItem(Course item, Lesson media) {
        accessLevel = ColumnUtils.getAccessLevel(item.chargeType, item.purchaseInfo);
        if (item.paidLessonIds.contains(String.valueOf(media.id))) accessLevel = 0;
        playState = ColumnUtils.getPlayState(accessLevel, media, item.trialCount);

        // Holders are reused, so the download text is hidden first and shown again only through
        // updateDownloadText, which runs only for rows that are not locked. With accessLevel 1 and
        // trialCount 3, lesson 5 shows the lock and hides the trial label and download text, while
        // lesson 2 shows the trial label and download state.
        tvDownload.setVisibility(View.GONE);
        // 有试读权限
        if (accessLevel == 2 || accessLevel ==1) {
            // 该集的试看集数大于试读范围
            if (media.lessonNo > item.trialCount) {
                // none
                tvTrial.setVisibility(View.GONE);
                // lock
                showLockIcon(item);
            } else {
                // 试读
                tvTrial.setVisibility(View.VISIBLE);
                // none
                hideLock();
                // download
                updateDownloadText();
            }
        } else {
            // none
            tvTrial.setVisibility(View.GONE);
            // none
            hideLock();
            // download
            updateDownloadText();
        }

        // 当前集是文章
        if (media.isArticle()) {
            // trial
            TextViewUtils.setText(tvTrial, R.string.sts_11016);
            // image
            iv.setImageResource(R.mipmap.ic_special_article_light);
            // none
            btnPlay.setVisibility(View.GONE);
            // color
            tvTitle.setTextAppearance(MyApplication.instance, R.style.tv_special_detail_item_title);
            // title
            TextViewUtils.setText(tvTitle, media.name);
        } else {
            // trial
            TextViewUtils.setText(tvTrial, R.string.sts_13062);
            // play
            btnPlay.setVisibility(View.VISIBLE);
            // color
            if (media.isPlaying()) {
                // A playing lesson gets the play icon and the selected title style; every other
                // media lesson gets the media icon and the normal style, so a reused holder never
                // keeps a stale highlight.
                iv.setImageResource(R.mipmap.ic_special_play_light);
                tvTitle.setTextAppearance(MyApplication.instance, R.style.tv_special_detail_item_title_selected);
            } else {
                iv.setImageResource(R.mipmap.ic_special_media_light);
                tvTitle.setTextAppearance(MyApplication.instance, R.style.tv_special_detail_item_title);
            }
            // title
            TextViewUtils.setText(tvTitle, media.name);
        }

        String mPlayDate = ColumnUtils.formatDate(MyApplication.instance, media.publishTime, true);
        // 长度
        String duration = "";
        // A duration of 0 or less leaves the suffix empty, so tvTime shows only the date.
        // Otherwise the value is divided by 1000 before formatting, so 125000 is passed as 125.
        if (media.duration > 0) {
            String d = DurationFormatter.format(media.duration / 1000, MyApplication.instance);
             duration = String.format(MyApplication.instance.getString(R.string.s0012), d);
        }
        TextViewUtils.setText(tvTime, mPlayDate + duration);

        // 阅读次数
        tvCount.setVisibility(View.GONE);

        // The record marker appears only on the row whose lessonNo equals the course's
        // recordLessonNo.
        if (item.recordLessonNo == media.lessonNo) {
            tvRecord.setVisibility(View.VISIBLE);
        } else {
            tvRecord.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the media field rather than a parameter, so bind must store it first. Status 1 shows
     * progress, 3 hides the text, and any other value shows the download prompt; articles are left
     * untouched, which keeps the text hidden.
     */
    private void updateDownloadText() {
        // 当前集不是文章
        if (!media.isArticle()) {
            int mediaItemDownloadState = media.downloadStatus;

            switch (mediaItemDownloadState) {
                case 1:
                    // download count
                    showDownloadCount();
                    break;

                case 3:
                    // none
                    hideDownload();
                    break;

                default:
                    // download
                    showDownloadPrompt();
                    break;
            }
        }
    }

    /**
     * The part-purchase icon is used only when accessLevel is 2 and partPurchase is present and
     * available; in every other locked case the plain lock icon is shown.
     */
    private void showLockIcon(Course item) {
        ivLock.setVisibility(View.VISIBLE);
        if (accessLevel == 2 && item.partPurchase != null && item.partPurchase.isAvailable()) {
            ivLock.setImageResource(R.mipmap.ic_part_buy);
        } else {
            ivLock.setImageResource(R.mipmap.btn_multimedia_list_lock);
        }
    }

    private void hideLock() {
        ivLock.setVisibility(View.GONE);
    }

    private void hideDownload() {
        tvDownload.setVisibility(View.GONE);
    }

    private void showDownloadCount() {
        tvDownload.setVisibility(View.VISIBLE);
        // The lesson's downloadProgress is passed as the format argument of the progress string.
        String str = MyApplication.instance.getString(R.string.sts_13064, media.downloadProgress);
        TextViewUtils.setText(tvDownload, str);
    }

    private void showDownloadPrompt() {
        tvDownload.setVisibility(View.VISIBLE);
        TextViewUtils.setText(tvDownload, R.string.sts_13063);
    }

    /**
     * Stores the pair before rendering, because updateDownloadText and the click handlers read the
     * fields, not the arguments.
     */
    public void bind(Course item, Lesson media) {
        this.item = item;
        this.media = media;
        bindItem(item, media);
    }


    /**
     * Taps that ClickUtils reports as too fast are dropped; otherwise the event carries the
     * playState computed at the last bind.
     */
    @OnClick({R.id.root_special_detail_item})
    public void onItemClick() {
        if (ClickUtils.isFastClick()) return;
        EventBus.getDefault().post(new LessonClickEvent(playState, item, media));
    }

    @OnClick(R.id.btn_special_detail_item_play)
    public void onPlayClick() {
        if (ClickUtils.isFastClick()) return;
        LessonClickEvent event = new LessonClickEvent(playState, item, media);
        // Marks the event as coming from the play button, so subscribers can tell it apart from a
        // tap on the whole row.
        event.fromPlayButton = true;
        EventBus.getDefault().post(event);
    }

}
