/*
 * Offers note sharing to two destinations plus a cancel option, handing each choice to EventBus
 * subscribers. newInstance stores an automatic note and a user note in the arguments. onCreateView
 * binds the layout and then reads both strings back into autoNote and userNote. Each tap posts one
 * event: the two share events carry both strings, and cancel posts CancelShareNoteEvent(true).
 */
package com.bravano.vvportal.epubx.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import org.greenrobot.eventbus.EventBus;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.epubx.event.CancelShareNoteEvent;
import com.bravano.vvportal.epubx.event.ShareFriendEvent;
import com.bravano.vvportal.epubx.event.ShareLifeDataEvent;

public class ShareNoteFragment extends BaseFragment {

    private Unbinder unbinder;

    /**
     * Filled in onCreateView, so they stay null until the view exists; a key that was never stored
     * also gives null.
     */
    public String autoNote;
    public String userNote;

    /**
     * The keys written here must match the ones read in onCreateView.
     */
    public static ShareNoteFragment newInstance(String mNoteData, String mUserNote) {
        Bundle args = new Bundle();
        args.putString("AUTO_NOTE_VALUE", mNoteData);
        args.putString("USER_NOTE_VALUE", mUserNote);
        ShareNoteFragment fragment = new ShareNoteFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onAttachContext(Context context) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_note_share, container, false);
        unbinder = ButterKnife.bind(this, view);
        // Requires creation through newInstance; without arguments getArguments() returns null and
        // the next line throws.
        Bundle bundle = getArguments();
        autoNote = bundle.getString("AUTO_NOTE_VALUE");
        userNote = bundle.getString("USER_NOTE_VALUE");
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public void onDestroyView() {
        unbinder.unbind();
        super.onDestroyView();
    }

    /**
     * The handlers only post events; closing the fragment is up to the subscribers.
     */
    @OnClick(R.id.iv_viewer_note_share_weixin_friend)
    public void shareNoteInFriend() {
        EventBus.getDefault().post(new ShareFriendEvent(autoNote, userNote));
    }

    @OnClick(R.id.iv_viewer_note_share_weixin_life)
    public void shareNoteInLife() {
        EventBus.getDefault().post(new ShareLifeDataEvent(autoNote, userNote));
    }

    @OnClick(R.id.tv_note_share_cancel)
    public void cancelShare() {
        EventBus.getDefault().post(new CancelShareNoteEvent(true));
    }
}
