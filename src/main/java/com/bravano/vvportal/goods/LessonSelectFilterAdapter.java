/*
 * Binds the lesson-range filter chips. Each chip shows "start~end" and is styled by its selected
 * flag, so start 1 and end 20 show "1~20".
 */
package com.bravano.vvportal.goods;

import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.goods.model.FilterRange;

import java.util.List;

public class LessonSelectFilterAdapter extends BaseQuickAdapter<FilterRange, BaseViewHolder> {

    public LessonSelectFilterAdapter(int layoutResId, List<FilterRange> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, FilterRange item) {
        bindFilterItem(helper, item);
    }

    protected void bindFilterItem(BaseViewHolder holder, FilterRange item) {
        holder.setText(R.id.tv_special_filter_month, item.start + "~" + item.end);

        TextView filterItem = holder.getView(R.id.tv_special_filter_month);

        // Both branches set the text colour and the background, so a recycled chip never keeps the
        // other state's style.
        if (item.selected) {
            // Colours and drawables are fetched from the application's resources on every bind,
            // not cached in the adapter.
            filterItem.setTextColor(MyApplication.instance.getResources().getColor(R.color.white));
            filterItem.setBackground(MyApplication.instance.getResources().getDrawable(R.drawable.bg_corner_special_detail_filter_selected));
        } else {
            filterItem.setTextColor(MyApplication.instance.getResources().getColor(R.color.c_8a8a8a));
            filterItem.setBackground(MyApplication.instance.getResources().getDrawable(R.drawable.bg_corner_special_detail_filter));
        }
    }
}
