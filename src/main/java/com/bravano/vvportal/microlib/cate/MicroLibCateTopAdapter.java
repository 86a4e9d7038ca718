/*
 * Lists top-level categories as rows with a name and a check mark, and highlights the one row
 * whose adapter position equals the index given at construction. The caller supplies the highlight
 * colour and the normal colour comes from the application resources. Nothing here changes
 * selectedPosition, so the highlight stays fixed for the adapter's lifetime.
 */
package com.bravano.vvportal.microlib.cate;

import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.microlib.model.MicroLibCate;
import com.bravano.vvportal.util.TextViewUtils;

import java.util.List;

public class MicroLibCateTopAdapter extends BaseQuickAdapter {
    private final List<MicroLibCate> items;
    private int selectedPosition;
    int selectedColor;
    int normalColor;

    public MicroLibCateTopAdapter(List<MicroLibCate> items, int selectedPosition, int color) {
        super(R.layout.holder_cate_top, items);
        this.items = items;
        this.selectedPosition = selectedPosition;
        this.selectedColor = color;
        normalColor = MyApplication.instance.getResources().getColor(R.color.c_1d1d1d);
    }

    /**
     * Both branches set size, colour and visibility because rows are recycled. With
     * selectedPosition 2, row 2 gets 16sp text in selectedColor and a visible mark, and every
     * other row gets 15sp in normalColor.
     */
    protected void bindItem(BaseViewHolder holder, MicroLibCate item) {
        boolean hasSelected = holder.getAdapterPosition() == selectedPosition;

        TextView tv = holder.getView(R.id.tv_cate_top);
        CheckMarkView checkMarkView = holder.getView(R.id.ic_cate_top);
        checkMarkView.setPaintColor(selectedColor);

        if (hasSelected) {
            tv.setTextSize(16);
            tv.setTextColor(selectedColor);
            checkMarkView.setVisibility(View.VISIBLE);
        } else {
            tv.setTextSize(15);
            tv.setTextColor(normalColor);
            // INVISIBLE rather than GONE keeps the mark's space in the layout.
            checkMarkView.setVisibility(View.INVISIBLE);
        }

        if (item != null)
            TextViewUtils.setText(tv, item.name);
    }


    @Override
    protected void convert(BaseViewHolder holder, Object obj) {
        MicroLibCate item = (MicroLibCate) obj;
        bindItem(holder, item);
    }
}
