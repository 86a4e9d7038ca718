/*
 * Binds lesson rows for lesson selection. Each bind sets the lesson's paid flag from the book's
 * paidLessonIds, shows its name and type icon, and picks a flag icon and background for paid,
 * selected or default state. The two colours are read once in the constructor from the
 * application's resources.
 */
package com.bravano.vvportal.goods;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.multimedia.model.Lesson;

import java.util.List;

public class LessonSelectAdapter extends BaseQuickAdapter<Lesson, BaseViewHolder> {

    private final int orangeTransColor;
    private final int whiteColor;
    /**
     * Despite its name this holds the Book, and it is used only for paidLessonIds.
     */
    private final Book activity;

    public LessonSelectAdapter(int layoutResId, List<Lesson> data, Book book) {
        super(layoutResId, data);
        activity = book;
        orangeTransColor = MyApplication.instance.getResources().getColor(R.color.orange_trans);
        whiteColor = MyApplication.instance.getResources().getColor(R.color.white);
    }

    @Override
    protected void convert(BaseViewHolder helper, Lesson item) {
        bindLessonItem(helper, item);
    }

    protected void bindLessonItem(BaseViewHolder holder, Lesson item) {
        // Ids are compared as strings, so paidLessonIds must hold each lesson id in decimal text
        // form, e.g. 42 as "42".
        item.paid = activity.paidLessonIds.contains(String.valueOf(item.id));

        holder.setText(R.id.tv_lesson_select_item, item.name);

        if (item.isArticle()) {
            holder.setImageResource(R.id.iv_lesson_select_item, R.mipmap.ic_special_article_light);
        } else if (item.isAudio()) {
            holder.setImageResource(R.id.iv_lesson_select_item, R.mipmap.ic_course_menu_audio);
        } else if (item.isVideo()) {
            holder.setImageResource(R.id.iv_lesson_select_item, R.mipmap.ic_course_menu_video);
        }

        // Starting from white on every bind keeps a recycled row from keeping an earlier row's
        // orange highlight.
        int itemBgColor = whiteColor;

        // Paid wins over selected: a paid lesson that is also selected shows the paid flag on a
        // white background.
        if (item.paid) {
            holder.setImageResource(R.id.iv_lesson_select_item_flag, R.mipmap.ic_part_pay);
        } else if (item.selected) {
            holder.setImageResource(R.id.iv_lesson_select_item_flag, R.mipmap.ic_part_pay_select);
            itemBgColor = orangeTransColor;
        } else {
            holder.setImageResource(R.id.iv_lesson_select_item_flag, R.mipmap.ic_part_pay_def);
        }

        holder.setBackgroundColor(R.id.root_holder_lesson_select, itemBgColor);
    }
}
