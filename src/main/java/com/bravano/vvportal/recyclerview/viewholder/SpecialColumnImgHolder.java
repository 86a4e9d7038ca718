/*
 * Shows one course of a special column as an image card. bind sizes the top split view from the
 * series, loads the cover, fills the prices, title and subtitle, and shows the update time and the
 * first lesson's media name only when the course has lessons. It keeps the series and course so
 * that a tap on the card posts a SpecialColumnClickEvent for them, unless ClickUtils.isFastClick
 * reports a too-quick repeat.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.course.ColumnUtils;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.CateRequest;
import com.bravano.vvportal.event.SpecialColumnClickEvent;
import com.bravano.vvportal.image.ImageLoader2;
import com.bravano.vvportal.multimedia.model.Lesson;
import com.bravano.vvportal.util.ClickUtils;
import com.bravano.vvportal.util.TextViewUtils;

public class SpecialColumnImgHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.inside_split_special_column)
    View splitView;

    @BindView(R.id.iv_special_img)
    NetworkImageView iv;

    @BindView(R.id.tv_special_img_ori_price)
    TextView tvOriPrice;

    @BindView(R.id.tv_special_img_cur_price)
    TextView tvCurPrice;

    @BindView(R.id.tv_special_img_title)
    TextView tvTitle;

    @BindView(R.id.tv_special_img_sub_title)
    TextView tvSubTitle;

    @BindView(R.id.tv_special_img_upd_time)
    TextView tvUpdTime;

    @BindView(R.id.tv_special_img_daily)
    TextView tvDaily;

    private CateRequest series;
    private Book course;

    public SpecialColumnImgHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    public void bind(int position, CateRequest series, Book course) {
        this.series = series;
        this.course = course;

        // The height is written straight into the existing layout params, so the split takes
        // series.splitHeight pixels from this bind on.
        splitView.getLayoutParams().height = series.splitHeight;

        String coverUrl = ImageLoader2.getCoverUrl(course);
        ImageLoader2.loadImage(iv, coverUrl, course.coverType);

        ColumnUtils.setColumnPrice(course, tvOriPrice, tvCurPrice);
        TextViewUtils.setText(tvTitle, course.name);
        TextViewUtils.setText(tvSubTitle, course.subtitle);

        // The hidden texts are set INVISIBLE rather than GONE so they keep their space, and the
        // card layout does not shift between courses with and without lessons.
        if (course.lessons != null && !course.lessons.isEmpty()) {
            Lesson first = course.lessons.get(0);
            // The update time is shown only when formatting it yields non-empty text; the daily
            // line below is shown whenever a first lesson exists.
            String sdf = ColumnUtils.formatColumnText(MyApplication.instance, course.updateTime);
            if (!TextUtils.isEmpty(sdf)) {
                TextViewUtils.setText(tvUpdTime, sdf);
                tvUpdTime.setVisibility(View.VISIBLE);
            } else {
                tvUpdTime.setVisibility(View.INVISIBLE);
            }
            TextViewUtils.setText(tvDaily, ColumnUtils.formatColumnText(MyApplication.instance, first.mediaName));
            tvDaily.setVisibility(View.VISIBLE);
        } else {
            tvUpdTime.setVisibility(View.INVISIBLE);
            tvDaily.setVisibility(View.INVISIBLE);
        }

    }

    @OnClick(R.id.root_special_img)
    public void onSpecialImgClick() {
        // Returns before posting when the tap counts as too quick a repeat; this check comes on
        // top of the debouncing listener that calls this method.
        if (ClickUtils.isFastClick()) return;
        org.greenrobot.eventbus.EventBus.getDefault().post(new SpecialColumnClickEvent(series, course));
    }
}
