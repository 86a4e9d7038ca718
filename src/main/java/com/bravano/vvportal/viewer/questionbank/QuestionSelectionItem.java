/*
 * A text view for one answer option that keeps its own selected flag and shows it through a
 * background drawable, chosen by the length of the option text. bind sets the option, the flag and
 * the text. A click toggles the flag and posts SelectionItemClickEvent with the item, leaving the
 * fragment to clear the other items for single-choice types. The colours are filled when
 * ButterKnife.bind runs in onFinishInflate, so bind must come after inflation.
 */
package com.bravano.vvportal.viewer.questionbank;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import butterknife.BindColor;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bravano.vvportal.R;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.util.ClickUtils;
import com.bravano.vvportal.viewer.questionbank.data.bean.QuestionAnswerInfo;
import com.bravano.vvportal.viewer.questionbank.data.bean.QuestionOption;
import com.bravano.vvportal.viewer.questionbank.event.SelectionItemClickEvent;

import org.greenrobot.eventbus.EventBus;

public class QuestionSelectionItem extends AppCompatTextView {

    /**
     * The colour fields are filled by the binding in onFinishInflate.
     */
    @BindColor(R.color.question_item_select)
    int COLOR_SELECT;

    @BindColor(R.color.question_item_def)
    int COLOR_DEF;

    public QuestionOption answer;
    private QuestionAnswerInfo question;
    /**
     * Read and written by QuestionPaperFragment, which then calls updateBackground to redraw.
     */
    public boolean selected;

    public QuestionSelectionItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyMaxWidth(context);
    }

    private void applyMaxWidth(Context context) {
        Resources r = getResources();
        int margin = r.getDimensionPixelSize(R.dimen.question_item_margin_l);

        int metricsW = ScreenUtil.getScreenWidth();

        // Leaves room for four margins: a 1080 px screen with a 16 px margin gives a maximum width
        // of 1016 px.
        setMaxWidth(metricsW - margin * 4);
    }

    public void updateBackground() {
        // single-character options use the single style, longer ones the multi style
        int len = getText().toString().length();
        // Text such as "A" uses the single drawables, and "AB" or longer uses the multi ones;
        // empty text also counts as single.
        if (len <= 1) {
            setBackground(getResources().getDrawable(selected ? R.mipmap.ic_answer_single_select : R.mipmap.ic_answer_single_def));
        } else {
            setBackground(getResources().getDrawable(selected ? R.mipmap.ic_answer_multi_select : R.mipmap.ic_answer_multi_def));
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }

    public void bind(QuestionAnswerInfo qui, QuestionOption answer, boolean selected) {
        this.answer = answer;
        question = qui;
        this.selected = selected;
        // The default colour is used whether or not the item is selected; only the background
        // marks selection.
        setTextColor(COLOR_DEF);
        setText(this.answer.content);
        updateBackground();
    }

    /**
     * With no id, the handler is attached to this view itself.
     */
    @OnClick
    public void onQuestionItemClick(QuestionSelectionItem qsi) {
        // Rapid repeat clicks are dropped before the flag is toggled.
        if (ClickUtils.isFastClick()) return;

        selected = !selected;
        updateBackground();
        EventBus.getDefault().post(new SelectionItemClickEvent(this));
    }
}
