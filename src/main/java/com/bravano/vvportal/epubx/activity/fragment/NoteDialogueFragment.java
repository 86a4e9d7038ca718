/*
 * A dialog shown for one existing note that offers to jump to it or delete it. The note's chapter
 * number, tag and list position come in the arguments Bundle and are read in onCreateView. The
 * buttons post JumpNoteEvent or DeleteNoteEvent on the default EventBus, and a click on the
 * background is bound to an empty handler.
 */
package com.bravano.vvportal.epubx.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.epubx.event.DeleteNoteEvent;
import com.bravano.vvportal.epubx.event.JumpNoteEvent;
import com.bravano.vvportal.util.StatusBarUtil;

import org.greenrobot.eventbus.EventBus;

public class NoteDialogueFragment extends BaseDialogFragment {

    @BindView(R.id.note_title)
    public TextView mNoteTitle;
    @BindView(R.id.note_cancel)
    public TextView mNoteCancel;

    private Unbinder unbinder;
    public int chapterNum;
    public int itemPosition;
    public String noteAltTag;

    /**
     * 创建批注对话框
     */
    public static NoteDialogueFragment newInstance(int chapterNum, String noteAltTag, int itemPosition) {
        // These keys must match the ones read in onCreateView.
        Bundle b = new Bundle();
        b.putInt("NOTE_CHAPTER_NUM", chapterNum);
        b.putString("NOTE_ALT_TAG", noteAltTag);
        b.putInt("NOTE_ITEM_POSITION", itemPosition);

        NoteDialogueFragment f = new NoteDialogueFragment();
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
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The dialog's status bar is styled before the content is inflated.
        StatusBarUtil.applyStatusBar(getDialog(), true);
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_note_dialogue_box, container, false);
        unbinder = ButterKnife.bind(this, rootView);

        Bundle b = getArguments();
        // The click handlers below send these values, so they hold data only after onCreateView
        // has run.
        chapterNum = b.getInt("NOTE_CHAPTER_NUM");
        noteAltTag = b.getString("NOTE_ALT_TAG");
        itemPosition = b.getInt("NOTE_ITEM_POSITION");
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
    }

    /**
     * 点击背景，不做处理
     */
    @OnClick(R.id.note_dialog_background)
    public void clickNoteDialogBackground() {
        //doNothing
    }

    /**
     * 跳转到批注
     */
    @OnClick(R.id.note_edit)
    public void clickNoteJump() {
        // Unlike delete, jumping leaves the dialog open; whatever handles JumpNoteEvent decides
        // what happens next.
        EventBus.getDefault().post(new JumpNoteEvent(chapterNum, noteAltTag));
    }

    /**
     * 点击笔记删除
     */
    @OnClick(R.id.note_delete)
    public void clickNoteDelete() {
        // EPubXPageFragment handles this event and removes the note only in the fragment whose
        // chapter matches chapterNum. The dialog then closes.
        EventBus.getDefault().post(new DeleteNoteEvent(chapterNum, noteAltTag, itemPosition));
        dismiss();
    }
}
