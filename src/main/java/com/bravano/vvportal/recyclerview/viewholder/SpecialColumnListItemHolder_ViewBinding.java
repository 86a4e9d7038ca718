/*
 * Connects SpecialColumnListItemHolder to its row layout. The icon and text views are found by id
 * and stored in the holder, and clicks on a separate button view go to onItemClick. unbind nulls
 * both fields, removes the listener and throws on a second call.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.bravano.vvportal.R;

public class SpecialColumnListItemHolder_ViewBinding implements Unbinder {
    private SpecialColumnListItemHolder target;

    /**
     * The clickable view is not a holder field; it is kept here only so that unbind can remove its
     * listener.
     */
    private View btnItemSpecialListItem;

    public SpecialColumnListItemHolder_ViewBinding(final SpecialColumnListItemHolder target, View source) {
        this.target = target;

        View view;
        target.iv = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.iv_special_list_item, "field 'iv'", ImageView.class);
        target.tv = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tv_special_list_item, "field 'tv'", TextView.class);
        view = butterknife.internal.Utils.findRequiredView(source, R.id.btn_item_special_list_item, "method 'onItemClick'");
        btnItemSpecialListItem = view;
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onItemClick();
            }
        });
    }

    @Override
    public void unbind() {
        SpecialColumnListItemHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.iv = null;
        target.tv = null;

        btnItemSpecialListItem.setOnClickListener(null);
        btnItemSpecialListItem = null;
    }
}
