/*
 * Connects SpecialColumnListHolder to its layout. It resolves the grey update colour from the
 * view's context, finds the split view, more button, title and nested list by id, and sends clicks
 * on the more button to ontClickMore. unbind clears the view fields, detaches that listener and
 * throws if it is called twice.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.bravano.vvportal.R;

public class SpecialColumnListHolder_ViewBinding implements Unbinder {
    private SpecialColumnListHolder target;

    private View tvSpecialListMore;

    public SpecialColumnListHolder_ViewBinding(final SpecialColumnListHolder target, View source) {
        this.target = target;

        View view;
        Context context = source.getContext();
        // The colour is read once here through ContextCompat, so it comes from the resources of
        // the context the item view was inflated with.
        target.updColor = androidx.core.content.ContextCompat.getColor(context, R.color.c_8a8a8a);
        target.splitView = butterknife.internal.Utils.findRequiredView(source, R.id.inside_split_special_column, "field 'splitView'");
        // One view serves as both the btnMoreLesson field and the click source, so a single lookup
        // feeds both.
        view = butterknife.internal.Utils.findRequiredView(source, R.id.tv_special_list_more, "field 'btnMoreLesson' and method 'ontClickMore'");
        target.btnMoreLesson = view;
        tvSpecialListMore = view;
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.ontClickMore();
            }
        });
        target.tvTitle = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tv_special_list_title, "field 'tvTitle'", TextView.class);
        target.rv = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.rv_special_list, "field 'rv'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        SpecialColumnListHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.splitView = null;
        target.btnMoreLesson = null;
        target.tvTitle = null;
        target.rv = null;

        // updColor is a plain int and is left as it is; only view references and the listener are
        // dropped.
        tvSpecialListMore.setOnClickListener(null);
        tvSpecialListMore = null;
    }
}
