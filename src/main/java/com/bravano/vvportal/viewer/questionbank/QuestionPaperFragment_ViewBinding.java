/*
 * Connects QuestionPaperFragment to its inflated layout. It looks up the flow layout, the two
 * panels, the text field and the two buttons by id. It wires the commit button, the quit button
 * and the root view to onCommit, onQuitClick and onRootClick through debouncing click listeners.
 * The clicked views are kept in fields so that unbind can remove those listeners as well as clear
 * the fragment's view fields.
 */
package com.bravano.vvportal.viewer.questionbank;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.FlowLayout;

public class QuestionPaperFragment_ViewBinding implements Unbinder {
    /**
     * Set in the constructor and cleared on unbind; a null value marks the bindings as already
     * cleared.
     */
    private QuestionPaperFragment target;

    /**
     * Kept only so that unbind can detach the click listeners.
     */
    private View commitView;
    private View quitView;
    private View rootView;

    public QuestionPaperFragment_ViewBinding(QuestionPaperFragment target, View source) {
        this.target = target;

        target.mFlowLayout = Utils.findRequiredViewAsType(source, R.id.flow_layout_question_paper, "field 'mFlowLayout'", FlowLayout.class);
        // The panels are looked up as plain views, so no type check is made.
        target.rlSelection = Utils.findRequiredView(source, R.id.rl_question_paper_selection, "field 'rlSelection'");
        target.rlBlank = Utils.findRequiredView(source, R.id.rl_question_paper_blank, "field 'rlBlank'");
        target.et = Utils.findRequiredViewAsType(source, R.id.et_question_paper, "field 'et'", EditText.class);

        View view;
        // Each button is stored both on the fragment and here, and its clicks are routed to the
        // matching fragment method.
        view = Utils.findRequiredView(source, R.id.btn_blank_commit_question_pager, "field 'btnCommit' and method 'onCommit'");
        target.btnCommit = view;
        commitView = view;
        // The debouncing listener ignores repeat clicks until the current one has been handled, on
        // top of the fragment's own isFastClick check.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onCommit();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_quit_question_paper, "field 'btnQuit' and method 'onQuitClick'");
        target.btnQuit = view;
        quitView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onQuitClick();
            }
        });
        // The root view has no fragment field, only the click handler.
        view = Utils.findRequiredView(source, R.id.root_fragment_question_paper, "method 'onRootClick'");
        rootView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onRootClick();
            }
        });
    }

    @Override
    public void unbind() {
        QuestionPaperFragment target = this.target;
        // Calling unbind twice throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mFlowLayout = null;
        target.rlSelection = null;
        target.rlBlank = null;
        target.et = null;
        target.btnCommit = null;
        target.btnQuit = null;

        // Listeners are removed so the views no longer call back into the fragment.
        commitView.setOnClickListener(null);
        commitView = null;
        quitView.setOnClickListener(null);
        quitView = null;
        rootView.setOnClickListener(null);
        rootView = null;
    }
}
