/*
 * Wires QuestionSelectionItem to itself: a debouncing click listener on the item calls
 * onQuestionItemClick with the clicked view, and the two option colours are resolved from
 * resources into the item's fields. unbind removes only the click listener.
 */
package com.bravano.vvportal.viewer.questionbank;

import android.content.Context;
import android.view.View;

import androidx.core.content.ContextCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;

public class QuestionSelectionItem_ViewBinding implements Unbinder {
    private QuestionSelectionItem target;

    private View viewSource;

    public QuestionSelectionItem_ViewBinding(QuestionSelectionItem target, View source) {
        this.target = target;

        // The source is kept so that unbind can detach its listener.
        viewSource = source;
        source.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // castParam casts the clicked view to QuestionSelectionItem and throws if it has
                // another type.
                target.onQuestionItemClick(Utils.castParam(v, "doClick", 0, "onQuestionItemClick", 0, QuestionSelectionItem.class));
            }
        });

        Context context = source.getContext();
        // The colours are resolved against the view's own context, so theme-dependent colours
        // follow that context.
        target.COLOR_SELECT = ContextCompat.getColor(context, R.color.question_item_select);
        target.COLOR_DEF = ContextCompat.getColor(context, R.color.question_item_def);
    }

    @Override
    public void unbind() {
        // A second unbind throws; the colour fields keep their values.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;

        viewSource.setOnClickListener(null);
        viewSource = null;
    }
}
