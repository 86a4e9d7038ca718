/*
 * Shows the note editor for one annotation, with the auto note text in a TextView and the user's
 * note in an EditText. All note data arrives in the arguments Bundle and is copied into public
 * fields in onCreateView, which also locks the activity to landscape or portrait; onDestroy resets
 * the orientation. The finish and cancel buttons post FinishNoteEvent and CancelEditNoteEvent on
 * the default EventBus, and EPubXPageFragment acts on them for the matching chapter.
 */
package com.bravano.vvportal.epubx.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;
import butterknife.Unbinder;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.epubx.event.CancelEditNoteEvent;
import com.bravano.vvportal.epubx.event.FinishNoteEvent;
import com.bravano.vvportal.util.ClickUtils;

import org.greenrobot.eventbus.EventBus;

public class EditNoteFragment extends BaseFragment {

    @BindView(R.id.et_note_edit)
    public EditText mUserNote;
    @BindView(R.id.tv_viewer_auto_note_show)
    public TextView mAutoNote;

    private Unbinder unbinder;
    /**
     * These fields are filled from the arguments in onCreateView and sent back unchanged in the
     * events, so they identify the note to its page.
     */
    public int chapterNum;
    public int noteId;
    public String altTag;
    public int endPos;
    public int startPos;
    public String color;
    public String autoNote;
    public String userNote;
    public boolean isTrueDel;
    public boolean isLand;

    /**
     * 创建批注编辑页面
     * @param isTrueDel 是否删除 true为是
     * @param isLand 横竖屏
     */
    public static EditNoteFragment newInstance(int chapterNum, int noteId, String altTag, int startPos, int endPos, String color, String autoNote, String userNote, boolean isTrueDel, boolean isLand) {
        // These keys must match the ones read in onCreateView and the ones
        // written in onSaveInstanceState.
        Bundle b = new Bundle();
        b.putInt("NOTE_CHAPTER_NUM", chapterNum);
        b.putInt("NOTE_ID", noteId);
        b.putString("NOTE_ALT_TAG", altTag);
        b.putInt("NOTE_START_POS", startPos);
        b.putInt("NOTE_END_POS", endPos);
        b.putString("NOTE_COLOR", color);
        b.putString("AUTO_NOTE_TEXT", autoNote);
        b.putString("USER_NOTE_TEXT", userNote);
        b.putBoolean("IS_TRUE_DEL", isTrueDel);
        b.putBoolean("IS_LAND", isLand);

        EditNoteFragment f = new EditNoteFragment();
        f.setArguments(b);
        return f;
    }

    @Override
    protected void onContextAttached(Context context) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("NOTE_CHAPTER_NUM", chapterNum);
        outState.putInt("NOTE_ID", noteId);
        outState.putString("NOTE_ALT_TAG", altTag);
        outState.putInt("NOTE_START_POS", startPos);
        outState.putInt("NOTE_END_POS", endPos);
        outState.putString("NOTE_COLOR", color);
        outState.putString("AUTO_NOTE_TEXT", autoNote);
        outState.putString("USER_NOTE_TEXT", userNote);
        outState.putBoolean("IS_TRUE_DEL", isTrueDel);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_note_edit, container, false);
        unbinder = ButterKnife.bind(this, rootView);

        // Only newInstance sets these arguments, so the fragment must be created through it or
        // given a Bundle with the same keys.
        Bundle b = getArguments();

        chapterNum = b.getInt("NOTE_CHAPTER_NUM");
        noteId = b.getInt("NOTE_ID");
        altTag = b.getString("NOTE_ALT_TAG");
        startPos = b.getInt("NOTE_START_POS");
        endPos = b.getInt("NOTE_END_POS");
        color = b.getString("NOTE_COLOR");
        String auNote = b.getString("AUTO_NOTE_TEXT");
        String uNote = b.getString("USER_NOTE_TEXT");
        isTrueDel = b.getBoolean("IS_TRUE_DEL");
        isLand = b.getBoolean("IS_LAND");

        // The orientation lock lasts until onDestroy calls resetOrientation.
        if (isLand) {
            ClickUtils.setLandscape(getActivity());
        } else {
            ClickUtils.setPortrait(getActivity());
        }

        // Every whitespace run is removed before display, so "a b\n c" becomes "abc". A null or
        // empty note leaves autoNote at its earlier value, which is null on a new instance.
        if (null != auNote && !auNote.isEmpty()) {
            autoNote = auNote.replaceAll("\\s*", "");
            mAutoNote.setText(autoNote);
        }

        // The userNote field is not set here; it only takes the edited text in noteFinish.
        if (null != uNote && !uNote.isEmpty()) {
            mUserNote.setText(uNote);
        }

        // 5 dp is converted to pixels by the screen density, so at density 2.0 the elevation is 10
        // px.
        float distance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        ViewCompat.setElevation(mAutoNote, distance);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle outState) {
        super.onActivityCreated(outState);
    }

    @Override
    public void onDestroyView() {
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This undoes the landscape or portrait lock set in onCreateView.
        ClickUtils.resetOrientation(getActivity());
    }

    /**
     * 编辑完成
     */
    @OnClick(R.id.tv_viewer_note_edit_finish)
    public void noteFinish() {
        // The text is read only when finish is tapped, so the event carries what is in the box at
        // that moment.
        userNote = String.valueOf(mUserNote.getText());
        EventBus.getDefault().post(new FinishNoteEvent(chapterNum, noteId, altTag, startPos, endPos, color, autoNote, userNote, false));
    }

    /**
     * 取消编辑
     */
    @OnClick(R.id.tv_viewer_note_edit_cancel)
    public void noteCancel() {
        // isTrueDel decides whether the page fragment removes the note when it receives this
        // event.
        EventBus.getDefault().post(new CancelEditNoteEvent(chapterNum, altTag, isTrueDel));
    }

    /**
     * 消费背景的长按事件，不做处理
     */
    @OnLongClick(R.id.bg_viewer_note_edit)
    public boolean backgroudClick() {
        //doNothing
        return true;
    }
}
