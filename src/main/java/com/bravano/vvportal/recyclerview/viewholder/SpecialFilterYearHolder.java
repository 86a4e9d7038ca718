/*
 * Shows a year heading in the filter list by formatting the filter's groupNo into a string
 * resource. It has no click handling and keeps no reference to the filter.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.SpecialFilter;
import com.bravano.vvportal.util.TextViewUtils;

public class SpecialFilterYearHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.tv_special_filter_year)
    TextView tv;

    public SpecialFilterYearHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    /**
     * Only filter.groupNo (the year) is read; the month and selection fields have no effect here.
     */
    public void bind(SpecialFilter filter) {
        TextViewUtils.setText(tv, R.string.s0003, filter.groupNo);
    }
}
