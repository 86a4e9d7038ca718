/*
 * A fragment that shows one question for answering: a text field for type 4 questions and a flow
 * of selectable option views for every other type. The question and page number arrive in the
 * arguments bundle written by newInstance and read in onCreate. Opening and closing are announced
 * through EventBus, and every close path only posts CloseQuestionPaperEvent. The answer is
 * collected from the views, posted and persisted on a background executor in onDestroyView. Option
 * clicks come back from the item views as events, and single-answer types close the paper after
 * the first click.
 */
package com.bravano.vvportal.viewer.questionbank;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.BasePresenter;
import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.customview.FlowLayout;
import com.bravano.vvportal.util.ClickUtils;
import com.bravano.vvportal.viewer.pdf.PageSaver;
import com.bravano.vvportal.viewer.questionbank.data.bean.MemberAnswerItem;
import com.bravano.vvportal.viewer.questionbank.data.bean.QuestionAnswerInfo;
import com.bravano.vvportal.viewer.questionbank.data.bean.QuestionOption;
import com.bravano.vvportal.viewer.questionbank.event.CloseQuestionPaperEvent;
import com.bravano.vvportal.viewer.questionbank.event.QuestionAnswerEvent;
import com.bravano.vvportal.viewer.questionbank.event.QuestionPaperShowEvent;
import com.bravano.vvportal.viewer.questionbank.event.SelectionItemClickEvent;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QuestionPaperFragment extends BaseFragment implements QuestionPaperContract.View {

    private Unbinder unbinder;

    /**
     * Holds the option views in option order so PageSaver can read their selected state on submit.
     */
    private ArrayList<QuestionSelectionItem> selectionItems = new ArrayList<>();
    private QuestionAnswerInfo question;
    /**
     * Set to -1 when the arguments carry no page number.
     */
    private int pageNo;
    private Activity activity;

    @BindView(R.id.flow_layout_question_paper)
    FlowLayout mFlowLayout;
    @BindView(R.id.rl_question_paper_selection)
    View rlSelection;
    @BindView(R.id.rl_question_paper_blank)
    View rlBlank;
    @BindView(R.id.et_question_paper)
    EditText et;
    @BindView(R.id.btn_blank_commit_question_pager)
    View btnCommit;
    @BindView(R.id.btn_quit_question_paper)
    View btnQuit;

    public static QuestionPaperFragment newInstance(QuestionAnswerInfo qui, int pageNo) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("KEY_QUESTION_OBJ", qui);
        bundle.putInt("KEY_PAGE_NO", pageNo);

        QuestionPaperFragment f = new QuestionPaperFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_question_paper, container, false);
        unbinder = ButterKnife.bind(this, rootView);

        // Type 4 is the free-text blank; every other type is a choice among options.
        if (question.type == 4) {
            rlBlank.setVisibility(View.VISIBLE);
            rlSelection.setVisibility(View.GONE);

            et.requestFocus();
            // The keyboard is requested 500 ms after the field takes focus, not at once.
            et.postDelayed(this::showKeyboard, 500);

            //show the saved one
            if (!question.memberAnswer.items.isEmpty()) {
                // Only the first saved item is restored into the text field.
                MemberAnswerItem saved = question.memberAnswer.items.get(0);
                et.setText(saved.content);
                et.setSelection(saved.content.length());
            }
        } else {
            rlBlank.setVisibility(View.GONE);
            rlSelection.setVisibility(View.VISIBLE);
            addSelectionItems(inflater);
        }

        // Announces that the paper for this question is showing; onDestroyView posts the matching
        // false event.
        EventBus.getDefault().post(new QuestionPaperShowEvent(question.questionId, true, pageNo));
        return rootView;
    }

    private void showKeyboard() {
        // Uses the application's input method service and does nothing if that service is
        // unavailable.
        InputMethodManager imm = (InputMethodManager) MyApplication.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
    }

    private void addSelectionItems(LayoutInflater inflater) {
        int len = question.options.size();
        for (int i = 0; i < len; i++) {
            QuestionOption s = question.options.get(i);

            // an option is selected when the member's saved answers contain it
            boolean match = false;
            for(MemberAnswerItem b:question.memberAnswer.items){
                // Both sequence and content must agree, content ignoring case, so saved (2, "b")
                // matches option (2, "B") but not (3, "b").
                if (b.sequence == s.sequence && b.content.equalsIgnoreCase(s.content)) {
                    match = true;
                    break;
                }
            }

            // Inflating with the flow layout as parent but not attached gives the item that
            // layout's params; addView then attaches it.
            QuestionSelectionItem item = (QuestionSelectionItem) inflater.inflate(R.layout.view_question_selection_item, mFlowLayout, false);
            item.bind(question, s, match);
            mFlowLayout.addView(item);

            // keep the views to get their status when all done
            selectionItems.add(item);
        }
    }

    private void submitAnswer() {
        // The saved items are cleared first, so the new answer replaces the old one instead of
        // adding to it.
        question.memberAnswer.items.clear();
        if (question.type == 4) {
            saveBlankAnswer();
        } else {
            saveSelectionAnswer();
        }

        // Listeners get the updated question before the write to storage has finished.
        EventBus.getDefault().post(new QuestionAnswerEvent(question, pageNo));

        saveInBackground(question);
    }

    private void saveSelectionAnswer() {
        PageSaver.setSelectionAnswer(question, selectionItems);
    }

    private void saveBlankAnswer() {
        String content = et.getText().toString();
        if (content.isEmpty()) content = "";
        PageSaver.setBlankAnswer(question, content);
    }

    private void saveInBackground(QuestionAnswerInfo mQuestion) {
        // The task captures only the question, not the fragment.
        MyApplication.instance.executorService.execute(() -> persistAnswer(mQuestion));
    }

    private static void persistAnswer(QuestionAnswerInfo question) {
        // Storage errors are printed and dropped, so a failed save never reaches the caller.
        try {
            PageSaver.saveAnswer(question);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void postFinishEvent() {
        EventBus.getDefault().post(new CloseQuestionPaperEvent());
    }

    @Override
    public void onDestroyView() {
        // The answer is read from et and selectionItems, so submitAnswer must run before unbind
        // clears the bound views.
        submitAnswer();
        EventBus.getDefault().post(new QuestionPaperShowEvent(question.questionId, false, pageNo));

        ClickUtils.hideSoftInput(getActivity());
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart can run several times in one lifetime, so registration is checked first; the
        // matching unregister is in onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onEventReceived(BasePresenter event) {
        // Only QuestionPaperContract.Presenter events are expected here; any other event fails the
        // cast.
        handleEvent((QuestionPaperContract.Presenter) event);
    }

    public void handleEvent(QuestionPaperContract.Presenter rei) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created through newInstance so that question is set before
        // onCreateView reads it.
        Bundle b = getArguments();
        if (b != null) {
            question = (QuestionAnswerInfo) b.getSerializable("KEY_QUESTION_OBJ");
            pageNo = b.getInt("KEY_PAGE_NO", -1);
        }
    }

    /**
     * Runs on the main thread because it changes other item views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClickQuestionItem(SelectionItemClickEvent e) {
        // for types 1 and 3 only the clicked item stays selected
        if (question.type == 1 || question.type == 3) {
            // The clicked item has already toggled itself. Other types leave every item as the
            // user set it and keep the paper open.
            for (QuestionSelectionItem i : selectionItems) {
                if (i != e.item) {
                    i.selected = false;
                    i.updateBackground();
                }
            }

            // close the question paper
            postFinishEvent();
        }
    }

    @Override
    protected void onContextAttached(Context context) {
        activity = getActivity();
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    @OnClick(R.id.btn_blank_commit_question_pager)
    public void onCommit() {
        // Commit only closes the paper; the answer is collected in onDestroyView, not here. Clicks
        // rejected by isFastClick are dropped.
        if (ClickUtils.isFastClick()) return;

        postFinishEvent();
    }

    @OnClick(R.id.btn_quit_question_paper)
    public void onQuitClick() {
        // Quitting posts the same close event as commit.
        if (ClickUtils.isFastClick()) return;

        postFinishEvent();
    }

    @OnClick(R.id.root_fragment_question_paper)
    public void onRootClick() {
        // A tap on the root also just posts the close event.
        if (ClickUtils.isFastClick()) return;

        postFinishEvent();
    }
}
