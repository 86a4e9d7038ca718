/*
 * Wires NoteDialogueFragment's views to its fields and click handlers when its layout is bound,
 * and undoes that wiring on unbind. The constructor looks up the jump and delete text views and
 * stores them in mNoteTitle and mNoteCancel. It routes taps on those two views and on the dialog
 * background to clickNoteJump, clickNoteDelete and clickNoteDialogBackground. The three views are
 * kept in fields so unbind can detach their listeners, and unbind may run only once per instance.
 */
package com.bravano.vvportal.epubx.activity.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;

public class NoteDialogueFragment_ViewBinding implements Unbinder {
    /**
     * Set once by the constructor and nulled by unbind; a null value marks the binding as already
     * cleared.
     */
    private NoteDialogueFragment target;

    private View noteJumpView;
    private View noteDeleteView;
    private View backgroundView;

    public NoteDialogueFragment_ViewBinding(final NoteDialogueFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws when the id is absent from source, quoting this description;
        // castView then fails if the view is not a TextView.
        view = butterknife.internal.Utils.findRequiredView(source, R.id.tv_viewer_note_jump, "field 'mNoteTitle' and method 'clickNoteJump'");
        target.mNoteTitle = butterknife.internal.Utils.castView(view, R.id.tv_viewer_note_jump, "field 'mNoteTitle'", TextView.class);
        noteJumpView = view;
        // The anonymous listener captures target, so the view keeps the fragment reachable until
        // unbind removes the listener.
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View p) {
                target.clickNoteJump();
            }
        });
        view = butterknife.internal.Utils.findRequiredView(source, R.id.tv_viewer_note_delete, "field 'mNoteCancel' and method 'clickNoteDelete'");
        target.mNoteCancel = butterknife.internal.Utils.castView(view, R.id.tv_viewer_note_delete, "field 'mNoteCancel'", TextView.class);
        noteDeleteView = view;
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View p) {
                target.clickNoteDelete();
            }
        });
        view = butterknife.internal.Utils.findRequiredView(source, R.id.viewer_note_dialogue_box_background, "method 'clickNoteDialogBackground'");
        backgroundView = view;
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View p) {
                target.clickNoteDialogBackground();
            }
        });
    }

    @Override
    public void unbind() {
        NoteDialogueFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Cleared before the rest so that a second unbind call hits the exception above.
        this.target = null;

        target.mNoteTitle = null;
        target.mNoteCancel = null;

        noteJumpView.setOnClickListener(null);
        noteJumpView = null;
        noteDeleteView.setOnClickListener(null);
        noteDeleteView = null;
        backgroundView.setOnClickListener(null);
        backgroundView = null;
    }
}
