/*
 * Shows one course as a list card. bind puts the cover image, prices, name and author of a Book
 * into the views that ButterKnife.bind looks up in the constructor, and keeps that Book. A tap on
 * the card root then posts a CourseClickEvent for it on the default EventBus, so bind must run
 * before any tap: the click handler sends whatever Book was last bound.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.R;
import com.bravano.vvportal.course.ColumnUtils;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.event.CourseClickEvent;
import com.bravano.vvportal.image.ImageLoader2;
import com.bravano.vvportal.util.TextViewUtils;

public class BannerCourseItemHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.iv_item_course)
    NetworkImageView ivCover;

    @BindView(R.id.tv_item_course_name)
    TextView tvName;

    @BindView(R.id.tv_item_course_author)
    TextView tvAuthor;

    @BindView(R.id.tv_item_course_cur_price)
    TextView tvCurPrice;

    @BindView(R.id.tv_item_course_ori_price)
    TextView tvOriPrice;

    /**
     * Last Book passed to bind and read by the click handler, so a recycled holder reports the
     * course it currently shows.
     */
    private Book course;

    public BannerCourseItemHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    /**
     * Example of the author rule below: "abcdefg" has 7 characters, which is more than 6, so it
     * shows as "a...g"; an author of 6 characters or fewer is shown whole.
     */
    public void bind(Book course) {
        this.course = course;
        String coverUrl = ImageLoader2.getCoverUrl(course);
        ImageLoader2.loadImage(ivCover, coverUrl, -2);
        ColumnUtils.setPrice(course, tvOriPrice, tvCurPrice);
        TextViewUtils.setText(tvName, course.name);
        // Long author names are shortened to first char + "..." + last char
        if (course.author.length() > 6)
            TextViewUtils.setText(tvAuthor, course.author.charAt(0) + "..." + course.author.charAt(course.author.length() - 1));
        else TextViewUtils.setText(tvAuthor, course.author);
    }

    @OnClick(R.id.root_item_course)
    public void onItemCourseClick() {
        org.greenrobot.eventbus.EventBus.getDefault().post(new CourseClickEvent(course));
    }
}
