/*
 * Fills QuestionBlank's three view fields by id from the inflated source view and clears them
 * again on unbind.
 */
package com.bravano.vvportal.viewer.questionbank;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;

public class QuestionBlank_ViewBinding implements Unbinder {
    private QuestionBlank target;

    public QuestionBlank_ViewBinding(QuestionBlank target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is missing or the view has a different type.
        target.tvBlank = Utils.findRequiredViewAsType(source, R.id.tv_answer_blank, "field 'tvBlank'", TextView.class);
        target.tvCorrect = Utils.findRequiredViewAsType(source, R.id.tv_answer_correct, "field 'tvCorrect'", TextView.class);
        target.iv = Utils.findRequiredViewAsType(source, R.id.iv_answer_blank_status, "field 'iv'", ImageView.class);
    }

    @Override
    public void unbind() {
        QuestionBlank target = this.target;
        // A second unbind throws, because target is cleared by the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvBlank = null;
        target.tvCorrect = null;
        target.iv = null;
    }
}
