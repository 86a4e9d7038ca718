/*
 * Connects BannerCourseItemHolder to its layout. The constructor looks up each view by id, stores
 * it in the holder's fields and routes clicks on the card root to onItemCourseClick; unbind
 * reverses all of this. findRequiredView and findRequiredViewAsType throw when an id is absent or
 * holds the wrong view type, so the layout must contain every view listed here.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.R;

public class BannerCourseItemHolder_ViewBinding implements Unbinder {
    private BannerCourseItemHolder target;

    /**
     * Kept so that unbind can detach the click listener set below.
     */
    private View rootItemCourse;

    public BannerCourseItemHolder_ViewBinding(final BannerCourseItemHolder target, View source) {
        this.target = target;

        View view;
        target.ivCover = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.iv_item_course, "field 'ivCover'", NetworkImageView.class);
        target.tvName = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tv_item_course_name, "field 'tvName'", TextView.class);
        target.tvAuthor = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tv_item_course_author, "field 'tvAuthor'", TextView.class);
        target.tvCurPrice = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tv_item_course_cur_price, "field 'tvCurPrice'", TextView.class);
        target.tvOriPrice = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tv_item_course_ori_price, "field 'tvOriPrice'", TextView.class);
        view = butterknife.internal.Utils.findRequiredView(source, R.id.root_item_course, "method 'onItemCourseClick'");
        rootItemCourse = view;
        // The debouncing listener ignores a click that follows too closely on the previous one, so
        // a double tap does not post two events.
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onItemCourseClick();
            }
        });
    }

    @Override
    public void unbind() {
        BannerCourseItemHolder target = this.target;
        // A null target means unbind already ran; target is cleared on the next line, so any later
        // call lands here and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ivCover = null;
        target.tvName = null;
        target.tvAuthor = null;
        target.tvCurPrice = null;
        target.tvOriPrice = null;

        rootItemCourse.setOnClickListener(null);
        rootItemCourse = null;
    }
}
