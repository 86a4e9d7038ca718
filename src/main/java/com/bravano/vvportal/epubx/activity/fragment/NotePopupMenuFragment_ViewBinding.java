/*
 * Binds NotePopupMenuFragment's three menu text views and its background layout, and sends taps on
 * the background to clickHideNotePopupMenu. The constructor fills the fragment's public fields
 * from source. unbind clears those fields, detaches the background listener and refuses a second
 * call by checking target.
 */
package com.bravano.vvportal.epubx.activity.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;

public class NotePopupMenuFragment_ViewBinding implements Unbinder {
    private NotePopupMenuFragment target;

    /**
     * Held only so unbind can remove the click listener, which captures target.
     */
    private View backgroundView;

    public NotePopupMenuFragment_ViewBinding(final NotePopupMenuFragment target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing from source or the view has another type, so a
        // layout without all four views fails at bind time.
        target.tvCopy = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tv_viewer_note_popup_menu_copy, "field 'tvCopy'", TextView.class);
        target.tvLine = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tv_viewer_note_popup_menu_line, "field 'tvLine'", TextView.class);
        target.tvNote = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tv_viewer_note_popup_menu_note, "field 'tvNote'", TextView.class);

        View view;
        view = butterknife.internal.Utils.findRequiredView(source, R.id.bg_note_popup_menu, "field 'bgNotePopupMenu' and method 'clickHideNotePopupMenu'");
        target.bgNotePopupMenu = butterknife.internal.Utils.castView(view, R.id.bg_note_popup_menu, "field 'bgNotePopupMenu'",
                ConstraintLayout.class);
        backgroundView = view;
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View p) {
                target.clickHideNotePopupMenu();
            }
        });
    }

    @Override
    public void unbind() {
        NotePopupMenuFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Nulling target first makes any later unbind call throw.
        this.target = null;

        target.tvCopy = null;
        target.tvLine = null;
        target.tvNote = null;
        target.bgNotePopupMenu = null;

        backgroundView.setOnClickListener(null);
        backgroundView = null;
    }
}
