/*
 * Lists category book items with BaseQuickAdapter: each item gets one inflated row, and its name
 * is written into that row's text view.
 */
package com.bravano.vvportal.microlib;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.bravano.vvportal.R;
import com.bravano.vvportal.microlib.model.BookItem;

import java.util.List;

public class MicroLibCateItemAdapter extends BaseQuickAdapter<BookItem, BaseViewHolder> {

    public MicroLibCateItemAdapter(List<BookItem> bookItemList) {
        super(R.layout.holder_micro_lib_cate_item, bookItemList);
    }

    @Override
    protected void convert(BaseViewHolder helper, BookItem item) {
        // Runs on every bind, recycled rows included, so the text is always replaced.
        helper.setText(R.id.tv_micro_lib_cate_item, item.name);
    }
}
