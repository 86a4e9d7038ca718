/*
 * A relative-layout cell that shows a member's answer to one question blank: the member's item
 * contents as text, a status icon and, for a wrong answer, the correct answer placed just outside
 * the cell. bindQuestion must run first. It picks the correct-answer font size, measures the
 * answer text into textMetrics and correctWidth, and chooses between placing it at the bottom end
 * (types 1, 2, 3) or above the cell (other types). setAnswer then fills the text and decides
 * whether the icon and the correct answer show, while applyScale and onSizeChanged re-apply the
 * outside margin when the cell's scale or size changes.
 */
package com.bravano.vvportal.viewer.questionbank;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bravano.vvportal.R;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.util.ClickUtils;
import com.bravano.vvportal.viewer.questionbank.data.bean.MemberAnswerItem;
import com.bravano.vvportal.viewer.questionbank.data.bean.QuestionAnswerInfo;

public class QuestionBlank extends RelativeLayout {

    /**
     * The three view fields are filled by ButterKnife.bind in onFinishInflate, so they are still
     * null while the constructor runs.
     */
    @BindView(R.id.tv_answer_blank)
    TextView tvBlank;
    @BindView(R.id.tv_answer_correct)
    TextView tvCorrect;

    @BindView(R.id.iv_answer_blank_status)
    ImageView iv;


    public QuestionBlank(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Java runs field initializers right after super(), so selected is already false here and
        // the cell starts with the default border.
        setSelectStatus(selected);
    }

    boolean selected = false;

    private int maxWidth;
    /**
     * topLimit caps how far the correct answer may be lifted above the cell; textMetrics[0] serves
     * as the correct-answer height and correctWidth as its width, and both are set in
     * bindQuestion.
     */
    private float topLimit;
    private int fontSize;
    private int[] textMetrics;
    private int correctWidth;
    /**
     * True for types 1, 2 and 3; it makes updateCorrectMargin use a right margin instead of a top
     * margin.
     */
    private boolean alignRight;

    /**
     * 2 dp in pixels; at a density of 2.0 this is 4 px.
     */
    private final float gap = 2 * ScreenUtil.getDisplayMetrics().density;

    // moves the correct answer outside the blank
    private void updateCorrectMargin(int correctHeight, int correctWidth) {
        // The margins are negative so tvCorrect is drawn past the cell edge. With correctWidth 60
        // and gap 4 the right margin is -64; with topLimit 30 and height 40 the top margin is -30,
        // so the lift never exceeds topLimit.
        if (alignRight) {
            MarginLayoutParams correctMarginLayoutParams = (MarginLayoutParams) tvCorrect.getLayoutParams();
            correctMarginLayoutParams.rightMargin = (int) (-correctWidth - gap);
        } else {
            MarginLayoutParams correctMarginLayoutParams = (MarginLayoutParams) tvCorrect.getLayoutParams();
            correctMarginLayoutParams.topMargin = (int) (-Math.min(topLimit, correctHeight));
        }
    }

    public void applyScale(float scale, float heightScaleDiff, float widthScaleDiff, int limit, int limit1) {
        // Pivoting at the icon's bottom-right corner keeps that corner fixed while the icon grows
        // or shrinks.
        iv.setPivotX(iv.getWidth());
        iv.setPivotY(iv.getHeight());
        iv.setScaleX(scale);
        iv.setScaleY(scale);

        // textMetrics is null until bindQuestion has run, so before then only the icon is scaled;
        // afterwards a height of 40 at scale 1.5 becomes 60.
        if (textMetrics != null) {
            float textHeight = (float) (textMetrics[0]) * scale;
            float textWidth = correctWidth * scale;

            ViewGroup.LayoutParams lp = tvCorrect.getLayoutParams();
            lp.height = (int) textHeight;
            // Width is set only for the bottom-end placement; the above-cell placement keeps
            // MATCH_PARENT.
            if (alignRight) tvCorrect.getLayoutParams().width = (int) textWidth;

            updateCorrectMargin(lp.height, (int) textWidth);
        }
    }

    public void bindQuestion(int blanksCount, int screenW, int screenH, float heightAvg, float widthAvg, QuestionAnswerInfo info) {
        topLimit = heightAvg;
        maxWidth = screenW;

        // The blank's text size in sp comes from blanksCount, which is also used as the auto-size
        // minimum below.
        tvBlank.setTextSize(TypedValue.COMPLEX_UNIT_SP, blanksCount);

        // Large screens get 18 sp, all others 11 sp.
        fontSize = ScreenUtil.isLargeScreen() ? QB_FONT_SIZE_MAX : QB_FONT_SIZE_MIN;
        tvCorrect.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

        textMetrics = ClickUtils.measureText(getContext(), info.correctAnswer, fontSize, screenW);
        // QB_FONT_OFF adds 10 to the measured width, so a measured 50 gives 60.
        correctWidth = ClickUtils.measureTextWidth(getContext(), info.correctAnswer, fontSize, textMetrics[0]) + QB_FONT_OFF;

        RelativeLayout.LayoutParams correctLp = (LayoutParams) tvCorrect.getLayoutParams();
        // types 1, 3 and 2 show the correct answer at the bottom end, the others above the blank
        if (info.type == 1
                || info.type == 3
                || info.type == 2) {
            alignRight = true;

            correctLp.addRule(RelativeLayout.ALIGN_PARENT_END);
            correctLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            correctLp.width = correctWidth;
            tvCorrect.setGravity(Gravity.START);
        } else {
            alignRight = false;
            correctLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            correctLp.width = LayoutParams.MATCH_PARENT;
            tvCorrect.setGravity(Gravity.CENTER);
        }

        // Uniform auto-size lets each text fit its view between the given minimum (blanksCount or
        // fontSize) and 250 sp, in 1 sp steps.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(tvBlank, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(tvCorrect, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvBlank, blanksCount, 250, 1, TypedValue.COMPLEX_UNIT_SP);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvCorrect, fontSize, 250, 1, TypedValue.COMPLEX_UNIT_SP);
    }
    private static final int QB_FONT_SIZE_MAX = 18;
    private static final int QB_FONT_SIZE_MIN = 11;
    private static final int QB_FONT_OFF = 10;

    public void setAnswer(Boolean correct, QuestionAnswerInfo info) {
        // A null flag counts as false. A type 4 question with no options is also forced to false,
        // which hides both the icon and the correct answer.
        boolean c = correct != null && correct;
        if (info.type == 4 && info.options.isEmpty()) c = false;
        updateAnswerStatus(c, info);
        setMemberAnswer(info);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binding here, after the children are inflated, fills the @BindView fields.
        ButterKnife.bind(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Re-applies the outside margin from the measured correct-answer size each time the cell
        // is resized.
        updateCorrectMargin(tvCorrect.getMeasuredHeight(), tvCorrect.getMeasuredWidth());
    }

    private void updateAnswerStatus(boolean correct, QuestionAnswerInfo info) {
        // When the flag is set, info.memberAnswer is read, and textMetrics too for a wrong answer,
        // so bindQuestion must have run first; the icon then shows correct or false according to
        // memberAnswer.correct.
        if (correct) {
            if (info.memberAnswer.correct) {
                iv.setImageResource(R.mipmap.answer_status_correct);
                tvCorrect.setVisibility(GONE);
            } else {
                ViewGroup.LayoutParams lp = tvCorrect.getLayoutParams();
                // The correct answer gets the measured height before its margin is computed, so
                // the lift above the cell uses that same height.
                lp.height = textMetrics[0];
                tvCorrect.setLayoutParams(lp);

                tvCorrect.setText(info.correctAnswer);
                updateCorrectMargin(lp.height, correctWidth);
                iv.setImageResource(R.mipmap.answer_status_false);
                tvCorrect.setVisibility(VISIBLE);
            }
            iv.setVisibility(VISIBLE);
        } else {
            iv.setVisibility(GONE);
            tvCorrect.setVisibility(GONE);
        }
    }

    private void setMemberAnswer(QuestionAnswerInfo info) {
        // Item contents are joined with commas, so items A and C give "A,C"; no items give an
        // empty string, and a null memberAnswer leaves the text as it was.
        if (info.memberAnswer != null) {
            StringBuilder tmp = new StringBuilder();
            for(MemberAnswerItem b:info.memberAnswer.items){
                tmp.append(b.content);
                tmp.append(",");
            }

            // Drops the trailing comma that the loop leaves.
            if (tmp.length() != 0) tmp.deleteCharAt(tmp.length()-1);
            setQuestionBlankContent(tmp.toString());
        }
    }

    private void setQuestionBlankContent(String content) {
        tvBlank.setText(content);
    }

    public void setSelectStatus(boolean selected) {
        this.selected = selected;
        if (selected) {
            setBackground(getResources().getDrawable(R.drawable.border_answer_blank_select));
        } else {
            setBackground(getResources().getDrawable(R.drawable.border_answer_blank_def));
        }
    }
}
