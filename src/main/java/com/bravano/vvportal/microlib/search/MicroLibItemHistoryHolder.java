/*
 * Holds one book row of the history list and chooses one of two layouts for its description on
 * each bind. The constructor turns the dp sizes into pixels once per holder. Because rows are
 * recycled, bind starts from a clone of the row's current constraints, and each branch resets what
 * the other branch set. A click posts CateBookSelectEvent with the last bound item.
 */
package com.bravano.vvportal.microlib.search;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bravano.vvportal.R;
import org.greenrobot.eventbus.EventBus;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.microlib.model.BookItem;
import com.bravano.vvportal.microlib.event.CateBookSelectEvent;
import com.bravano.vvportal.util.TextViewUtils;

public class MicroLibItemHistoryHolder extends RecyclerView.ViewHolder {

    private final View itemView;
    private final int normalHeight;
    private final int compactHeight;
    private final int compactMargin;
    private final int normalMargin;
    /**
     * The screen width minus 39dp; only the inline layout uses it.
     */
    private final int maxTitleWidth;
    private BookItem item;

    @BindView(R.id.tv_micro_lib_item_history_title)
    TextView tvTitle;

    @BindView(R.id.tv_micro_lib_item_history_desc)
    TextView tvDesc;

    @BindView(R.id.cl_micro_lib_item_history)
    ConstraintLayout group;

    public MicroLibItemHistoryHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        ButterKnife.bind(this, itemView);
        DisplayMetrics dm = ScreenUtil.getDisplayMetrics();
        // For example, 60dp at density 2 gives 120 pixels; the int cast truncates any fraction.
        normalHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0f, dm);
        compactHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 41.0f, dm);
        compactMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0f, dm);
        normalMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0f, dm);
        float rightMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 39.0f, dm);
        maxTitleWidth = (int) (ScreenUtil.getScreenWidth() - rightMargin);
        itemView.setOnClickListener(v -> onItemClick(v));
    }

    private void onItemClick(View v) {
        EventBus.getDefault().post(new CateBookSelectEvent(item));
    }

    public void bind(BookItem item) {
        this.item = item;
        TextViewUtils.setText(tvTitle, item.title);
        // The extra-info layout needs a visible style and a non-empty values list. Its text,
        // though, comes from extraInfo.text.
        if (item.descStyle != null && item.descStyle.isVisible() && item.extraInfo != null && item.extraInfo.values != null && !item.extraInfo.values.isEmpty()) {
            // 约束边：3 上，4 下，6 起始，7 结束；0 为父布局
            androidx.constraintlayout.widget.ConstraintSet set = new androidx.constraintlayout.widget.ConstraintSet();
            set.clone(group);
            int titleId = tvTitle.getId();
            int descId = tvDesc.getId();
            if (item.descStyle.isInline()) {
                // Inline puts the description in a 41dp row, right of the title, aligned to its
                // top and bottom with a 12dp gap, and caps the title's width so both fit.
                itemView.getLayoutParams().height = compactHeight;
                tvDesc.setTextSize(12);
                set.connect(descId, 3, titleId, 3);
                set.connect(descId, 4, titleId, 4);
                set.connect(descId, 6, titleId, 7, compactMargin);
                // Resets the top margin that the below-title layout may have left on a recycled
                // row.
                set.setMargin(descId, 3, 0);
                tvTitle.setMaxWidth(maxTitleWidth);
            }
            else {
                tvDesc.setTextSize(13);
                placeDescBelowTitle(set);
            }
            set.applyTo(group);
            TextViewUtils.setText(tvDesc, item.extraInfo.text.toString());
        }
        else {
            androidx.constraintlayout.widget.ConstraintSet set = new androidx.constraintlayout.widget.ConstraintSet();
            set.clone(group);
            placeDescBelowTitle(set);
            set.applyTo(group);
            tvDesc.setTextSize(13);
            TextViewUtils.setText(tvDesc, item.description);
        }
    }

    /** The taller row: the description below the title, which takes its full width. */
    private void placeDescBelowTitle(androidx.constraintlayout.widget.ConstraintSet set) {
        int titleId = tvTitle.getId();
        int descId = tvDesc.getId();
        itemView.getLayoutParams().height = normalHeight;
        // Overwrites any inline top connection and adds a 3dp gap under the title.
        set.connect(descId, 3, titleId, 4, normalMargin);
        set.connect(descId, 6, 0, 6);
        // Drops the bottom link left by the inline layout.
        set.clear(descId, 4);
        // Removes the start gap left by the inline layout.
        set.setMargin(descId, 6, 0);
        // Lifts the width cap set by the inline layout.
        tvTitle.setMaxWidth(Integer.MAX_VALUE);
    }
}
