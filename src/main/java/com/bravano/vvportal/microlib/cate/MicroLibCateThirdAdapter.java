/*
 * Binds each category entry of the supplied list into a row inflated from holder_cate_third,
 * showing the entry's name in tv_cate_third.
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

public class MicroLibCateThirdAdapter extends BaseQuickAdapter {
    private final List<CateItem> items;

    int selectedColor;
    int normalColor;

    public MicroLibCateThirdAdapter(List items) {
        super(R.layout.holder_cate_third, items);
        this.items = items;
        selectedColor = MyApplication.instance.getResources().getColor(R.color.c_f3A810);
        normalColor = MyApplication.instance.getResources().getColor(R.color.c_f3f4f5);
    }

    /**
     * Writes only the name; a null entry leaves the row's text as it was.
     */
    protected void bindItem(BaseViewHolder holder, CateItem item) {
        TextView tv = holder.getView(R.id.tv_cate_third);

        if (item != null)
            TextViewUtils.setText(tv, item.name);
    }


    /**
     * The adapter holds untyped data, so each element is cast to CateItem here; an element of
     * another type throws ClassCastException.
     */
    @Override
    protected void convert(BaseViewHolder holder, Object obj) {
        CateItem item = (CateItem) obj;
        bindItem(holder, item);
    }
}
