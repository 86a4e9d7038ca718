/*
 * Binds the question-check button of BookToolBarFragment. The constructor finds the view, stores
 * it in the fragment's field and attaches a debouncing click listener that calls
 * onQuestionCheckClick with the view cast to ImageButton. unbind clears the field and the
 * listener; calling it a second time throws.
 */
package com.bravano.vvportal.viewer.pdf.toolbar;

import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;

public class BookToolBarFragment_ViewBinding implements Unbinder {
    private BookToolBarFragment target;
    private View viewQuestionCheck;

    public BookToolBarFragment_ViewBinding(final BookToolBarFragment target, View source) {
        super();
        this.target = target;
        // Throws if the layout has no view with this id; the message names both the field and the
        // method that need it.
        View view = Utils.findRequiredView(source, R.id.btn_toolbar_question_check, "field 'btnQuestionCheck' and method 'onQuestionCheckClick'");
        target.btnQuestionCheck = Utils.findRequiredViewAsType(view, R.id.btn_toolbar_question_check, "field 'btnQuestionCheck'", ImageButton.class);
        this.viewQuestionCheck = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onQuestionCheckClick(Utils.castParam(p0, "doClick", 0, "onQuestionCheckClick", 0, ImageButton.class));
            }
        });
    }

    @Override
    public void unbind() {
        BookToolBarFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;
        target.btnQuestionCheck = null;
        // Removing the listener drops its reference to the fragment.
        this.viewQuestionCheck.setOnClickListener(null);
        this.viewQuestionCheck = null;
    }
}
