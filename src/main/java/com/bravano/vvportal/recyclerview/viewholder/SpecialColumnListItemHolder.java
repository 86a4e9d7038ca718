/*
 * Shows one lesson row inside a special column's lesson list. bind stores the lesson and its
 * course, then updateView picks the icon and text according to whether the lesson is an article,
 * and works out the click type once. A later tap posts a LessonClickEvent that carries that click
 * type, the course and the lesson.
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
import com.bravano.vvportal.course.ColumnUtils;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.event.LessonClickEvent;
import com.bravano.vvportal.multimedia.model.Lesson;
import com.bravano.vvportal.util.ClickUtils;
import com.bravano.vvportal.util.TextViewUtils;

public class SpecialColumnListItemHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.iv_special_list_item)
    ImageView iv;

    @BindView(R.id.tv_special_list_item)
    TextView tv;

    private Lesson lesson;
    private Book course;
    private int iconType;
    private int clickType;

    public SpecialColumnListItemHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    /**
     * Reads the lesson field, so bind must set the lesson before it calls this method.
     */
    private void updateView(Book course) {

        iconType = ColumnUtils.getIconType(course.type, course.subType);

        // The click type depends on the icon type, the lesson and the course's click mode; it is
        // computed at bind time, not at tap time.
        clickType = ColumnUtils.getClickType(iconType, lesson, course.clickMode);

        // Articles show the lesson name with the article icon, and other lessons show their media
        // name with the media icon; both branches apply the same text style.
        if (lesson.isArticle()) {
            iv.setImageResource(R.mipmap.ic_special_article_dark);
            tv.setTextAppearance(MyApplication.instance, R.style.tv_special_list_item);
            TextViewUtils.setText(tv, lesson.name);
        } else {
            iv.setImageResource(R.mipmap.ic_special_media_dark);
            tv.setTextAppearance(MyApplication.instance, R.style.tv_special_list_item);
            TextViewUtils.setText(tv, lesson.mediaName);
        }

    }

    public void bind(Book product, Lesson lesson) {
        this.lesson = lesson;
        this.course = product;
        updateView(product);
    }

    @OnClick(R.id.btn_item_special_list_item)
    public void onItemClick() {
        // Returns without posting when ClickUtils.isFastClick reports a too-quick repeat tap.
        if (ClickUtils.isFastClick()) return;
        org.greenrobot.eventbus.EventBus.getDefault().post(new LessonClickEvent(clickType, course, lesson));
    }
}
