/*
 * Shows the note popup menu at a position given in the fragment arguments and reports taps on its
 * background through EventBus. onCreate reads the "top" and "left" floats before onCreateView
 * runs. After ButterKnife binds the views, onCreateView applies those floats as the background's
 * top and left margins. Dismissal is left to whoever subscribes to NoteMenuHideEvent, and
 * onDestroyView releases the binding made in onCreateView.
 */
package com.bravano.vvportal.epubx.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import org.greenrobot.eventbus.EventBus;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.epubx.event.NoteMenuHideEvent;

public class NotePopupMenuFragment extends BaseFragment {

    @BindView(R.id.tv_viewer_note_popup_menu_copy)
    public TextView tvCopy;

    @BindView(R.id.tv_viewer_note_popup_menu_line)
    public TextView tvLine;

    @BindView(R.id.tv_viewer_note_popup_menu_note)
    public TextView tvNote;

    @BindView(R.id.bg_note_popup_menu)
    public ConstraintLayout bgNotePopupMenu;

    /**
     * Pixel offsets from the arguments; both stay 0 when no arguments were set, and
     * Bundle.getFloat also yields 0 for a missing key.
     */
    private float topMargin;
    private float leftMargin;

    @Override
    protected void onAttachContext(Context context) {
    }

    private Unbinder unbinder;

    @OnClick(R.id.bg_note_popup_menu)
    public void clickHideNotePopupMenu() {
        // Only posts to the default bus; the fragment does not remove itself.
        EventBus.getDefault().post(new NoteMenuHideEvent(true));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewer_epub_note_popup_menu, container, false);
        unbinder = ButterKnife.bind(this, view);
        ((RelativeLayout.LayoutParams) bgNotePopupMenu.getLayoutParams()).setMargins((int) leftMargin, (int) topMargin, 0, 0);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            topMargin = arguments.getFloat("top");
            leftMargin = arguments.getFloat("left");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onDestroyView() {
        // unbinder is set only in onCreateView, so this relies on the view having been created.
        unbinder.unbind();
        super.onDestroyView();
    }
}
