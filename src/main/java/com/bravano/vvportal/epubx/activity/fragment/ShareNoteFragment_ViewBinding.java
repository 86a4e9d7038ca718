/*
 * Connects ShareNoteFragment's two share views and its cancel view to shareNoteInFriend,
 * shareNoteInLife and cancelShare, and disconnects them on unbind. No fragment fields are bound,
 * so the constructor only looks up the three views, keeps them in fields and sets debouncing click
 * listeners. unbind removes those listeners and may run only once.
 */
package com.bravano.vvportal.epubx.activity.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;

public class ShareNoteFragment_ViewBinding implements Unbinder {
    private ShareNoteFragment target;

    /**
     * Kept so unbind can clear the listeners, which hold target.
     */
    private View friendView;
    private View lifeView;
    private View cancelView;

    public ShareNoteFragment_ViewBinding(final ShareNoteFragment target, View source) {
        this.target = target;

        View view;
        // Throws if the layout lacks this id.
        view = butterknife.internal.Utils.findRequiredView(source, R.id.iv_viewer_note_share_weixin_friend, "method 'shareNoteInFriend'");
        friendView = view;
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View p) {
                target.shareNoteInFriend();
            }
        });
        view = butterknife.internal.Utils.findRequiredView(source, R.id.iv_viewer_note_share_weixin_life, "method 'shareNoteInLife'");
        lifeView = view;
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View p) {
                target.shareNoteInLife();
            }
        });
        view = butterknife.internal.Utils.findRequiredView(source, R.id.tv_note_share_cancel, "method 'cancelShare'");
        cancelView = view;
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View p) {
                target.cancelShare();
            }
        });
    }

    @Override
    public void unbind() {
        // A second call throws, since target is nulled right after this check.
        if (this.target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        friendView.setOnClickListener(null);
        friendView = null;
        lifeView.setOnClickListener(null);
        lifeView = null;
        cancelView.setOnClickListener(null);
        cancelView = null;
    }
}
