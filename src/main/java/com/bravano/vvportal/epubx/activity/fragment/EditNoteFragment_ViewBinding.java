/*
 * Connects EditNoteFragment to its layout. It stores the two text views in the fragment's fields
 * and attaches listeners that call noteCancel, noteFinish and backgroudClick. The three listener
 * views are kept in fields so unbind can detach the listeners and drop the references.
 */
package com.bravano.vvportal.epubx.activity.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;

public class EditNoteFragment_ViewBinding implements Unbinder {
    private EditNoteFragment target;

    private View noteCancelView;
    private View noteFinishView;
    private View backgroundView;

    public EditNoteFragment_ViewBinding(final EditNoteFragment target, View source) {
        this.target = target;

        target.mAutoNote = Utils.findRequiredViewAsType(source, R.id.tv_viewer_auto_note_show, "field 'mAutoNote'", TextView.class);
        target.mUserNote = Utils.findRequiredViewAsType(source, R.id.et_note_edit, "field 'mUserNote'", EditText.class);
        View view;
        view = Utils.findRequiredView(source, R.id.tv_viewer_note_edit_cancel, "method 'noteCancel'");
        noteCancelView = view;
        // ButterKnife's debouncing listener ignores further clicks until it re-enables itself on
        // the main thread, so a quick double tap calls the method once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.noteCancel();
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_viewer_note_edit_finish, "method 'noteFinish'");
        noteFinishView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.noteFinish();
            }
        });
        view = Utils.findRequiredView(source, R.id.bg_viewer_note_edit, "method 'backgroudClick'");
        backgroundView = view;
        // The fragment method's return value is passed straight back, so its true marks each long
        // press as handled.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return target.backgroudClick();
            }
        });
    }

    @Override
    public void unbind() {
        EditNoteFragment target = this.target;
        // A second unbind throws, because the target was cleared the first time.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mAutoNote = null;
        target.mUserNote = null;

        noteCancelView.setOnClickListener(null);
        noteCancelView = null;
        noteFinishView.setOnClickListener(null);
        noteFinishView = null;
        backgroundView.setOnLongClickListener(null);
        backgroundView = null;
    }
}
