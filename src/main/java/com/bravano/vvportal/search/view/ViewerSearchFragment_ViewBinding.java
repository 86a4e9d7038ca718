/*
 * Connects ViewerSearchFragment's bound fields and click methods to views in its inflated layout,
 * and undoes the connection in unbind. The constructor finds each required view by id, checks its
 * type where the field is narrower than View, and attaches debounced click listeners that forward
 * to the fragment's handler methods. The four clickable views are also kept in this object so
 * unbind can remove their listeners after clearing the fragment's fields. The fragment calls
 * unbind from onDestroyView.
 */
package com.bravano.vvportal.search.view;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;

public class ViewerSearchFragment_ViewBinding implements Unbinder {
    private ViewerSearchFragment target;

    /**
     * Only views with a click handler are kept here; triangleView, et and rv need no cleanup
     * beyond clearing the fragment's fields.
     */
    private View backgroundView;
    private View groupContentView;
    private View btnCancelView;
    private View btnDeleteView;

    public ViewerSearchFragment_ViewBinding(final ViewerSearchFragment target, View source) {
        this.target = target;

        View view;
        target.triangleView = Utils.findRequiredView(source, R.id.viewer_search_triangle, "field 'triangleView'");
        // The description string names both the field and the method, so a failed lookup reports
        // everything that depends on this id.
        view = Utils.findRequiredView(source, R.id.background_viewer_search, "field 'background' and method 'onBackgroundClick'");
        target.background = view;
        backgroundView = view;
        // DebouncingOnClickListener filters rapid repeat clicks before calling doClick, which adds
        // to the quickClick check inside each handler.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBackgroundClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.group_viewer_search_content, "field 'groupContent' and method 'onContentBackgroundClick'");
        // castView fails if the view found for this id is not a RelativeLayout, which
        // applyLayoutMode relies on when it casts the layout params.
        target.groupContent = Utils.castView(view, R.id.group_viewer_search_content, "field 'groupContent'", RelativeLayout.class);
        groupContentView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onContentBackgroundClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_viewer_search_cancel, "field 'btnCancel' and method 'onCancelClick'");
        target.btnCancel = Utils.castView(view, R.id.btn_viewer_search_cancel, "field 'btnCancel'", TextView.class);
        btnCancelView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onCancelClick();
            }
        });
        target.et = Utils.findRequiredViewAsType(source, R.id.et_viewer_search, "field 'et'", EditText.class);
        view = Utils.findRequiredView(source, R.id.btn_viewer_search_delete, "field 'btnDelete' and method 'onDeleteClick'");
        target.btnDelete = Utils.castView(view, R.id.btn_viewer_search_delete, "field 'btnDelete'", ImageView.class);
        btnDeleteView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onDeleteClick();
            }
        });
        target.rv = Utils.findRequiredViewAsType(source, R.id.rv_viewer_search, "field 'rv'", RecyclerView.class);

        // The color is resolved once, through the context of the inflated view, and is not reset
        // by unbind because it is a plain int.
        target.highlightColor = ContextCompat.getColor(source.getContext(), R.color.search_list_highlight);
    }

    @Override
    public void unbind() {
        ViewerSearchFragment target = this.target;
        // A second unbind throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.triangleView = null;
        target.background = null;
        target.groupContent = null;
        target.btnCancel = null;
        target.et = null;
        target.btnDelete = null;
        target.rv = null;

        // Removing the listeners stops the views from calling into a fragment whose view fields
        // are now null.
        backgroundView.setOnClickListener(null);
        backgroundView = null;
        groupContentView.setOnClickListener(null);
        groupContentView = null;
        btnCancelView.setOnClickListener(null);
        btnCancelView = null;
        btnDeleteView.setOnClickListener(null);
        btnDeleteView = null;
    }
}
