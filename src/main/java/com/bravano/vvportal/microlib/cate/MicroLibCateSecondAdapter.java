/*
 * Binds second-level categories to rows that show the category name. The row at the selected
 * position is painted in the colour passed in, and every other row in a fixed resource colour. The
 * selection is stored here but only takes effect once the caller redraws the rows.
 */
package com.bravano.vvportal.microlib.cate;

import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.microlib.model.CateItem;
import com.bravano.vvportal.util.TextViewUtils;

import java.util.List;

public class MicroLibCateSecondAdapter extends BaseQuickAdapter {

    private final List<CateItem> cates;

    /**
     * Compared with each row's adapter position during binding; setSelectedPosition does not
     * redraw, so the caller must notify the adapter afterwards.
     */
    private int selectedPosition;

    int selectedColor, normalColor;

    public MicroLibCateSecondAdapter(List<CateItem> cates, int selectedPosition, int color) {
        super(R.layout.holder_cate_second, cates);
        this.cates = cates;

        this.selectedColor = color;
        this.normalColor = MyApplication.instance.getResources().getColor(R.color.c_f3f4f5);
        this.selectedPosition = selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    protected void bindItem(BaseViewHolder helper, CateItem item) {
        // Worked example: with selectedPosition 2, the row at position 2 gets selectedColor and
        // rows 0, 1 and 3 get normalColor.
        boolean isSelected = (helper.getAdapterPosition() == selectedPosition);

        TextView view = helper.getView(R.id.tv_cate_second);

        int bg = (isSelected) ? selectedColor : normalColor;
        helper.setBackgroundColor(R.id.root_cate_second, bg);

        // The background is set even for a null item, but the text is only written when an item
        // exists.
        if (item != null) {
            TextViewUtils.setText(view, item.name);
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        bindItem(helper, (CateItem) item);
    }
}
