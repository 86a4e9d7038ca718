/*
 * Shows one month chip of a filter list and posts a FilterEvent for the bound filter when tapped.
 * bind sets the label and the selected or unselected colors, and it must run before a tap, because
 * the click sends the stored filter.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.SpecialFilter;
import com.bravano.vvportal.util.ClickUtils;
import com.bravano.vvportal.util.TextViewUtils;

import org.greenrobot.eventbus.EventBus;

public class SpecialFilterMonthHolder extends RecyclerView.ViewHolder {

    private SpecialFilter filter;

    @BindView(R.id.tv_special_filter_month)
    TextView tv;

    public SpecialFilterMonthHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    public void bind(SpecialFilter filter) {
        this.filter = filter;

        // Integer.MAX_VALUE 表示全部月份
        if (filter.subGroupNo == Integer.MAX_VALUE) TextViewUtils.setText(tv, R.string.s0001);
        else TextViewUtils.setText(tv, R.string.s0002, filter.subGroupNo);

        // Both branches set text color and background, so a reused holder never keeps the other
        // state's look.
        if (filter.selected) {
            tv.setTextColor(MyApplication.instance.getResources().getColor(R.color.white));
            tv.setBackground(MyApplication.instance.getResources().getDrawable(R.drawable.bg_corner_special_detail_filter_selected));
        } else {
            tv.setTextColor(MyApplication.instance.getResources().getColor(R.color.c_8a8a8a));
            tv.setBackground(MyApplication.instance.getResources().getDrawable(R.drawable.bg_corner_special_detail_filter));
        }
    }

    /**
     * Fast repeat taps are ignored; otherwise the event carries the filter from the last bind, or
     * null if bind never ran.
     */
    @OnClick(R.id.root_special_filter_month)
    public void onFilterClick() {
        if (ClickUtils.isFastClick()) return;
        EventBus.getDefault().post(new FilterEvent(filter));
    }
}
