/*
 * Attaches a debounced click listener from the search button to
 * ChannelSearchSearchHolder.onSearchClick and removes it on unbind. No view fields are set on the
 * holder, since it binds only this method.
 */
package com.bravano.vvportal.microlib.page;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;

public class ChannelSearchSearchHolder_ViewBinding implements Unbinder {
    private ChannelSearchSearchHolder target;

    private View searchView;

    public ChannelSearchSearchHolder_ViewBinding(final ChannelSearchSearchHolder target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.btn_micro_lib_search_search, "method 'onSearchClick'");
        searchView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSearchClick();
            }
        });
    }

    /**
     * A second unbind throws; clearing the listener stops later clicks from reaching the holder.
     */
    @Override
    public void unbind() {
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;

        searchView.setOnClickListener(null);
        searchView = null;
    }
}
