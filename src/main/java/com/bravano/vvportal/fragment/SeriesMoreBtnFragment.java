/*
 * Shows the books of a channel's first source as a vertical list under the channel title.
 * newInstance stores tag, channel and isCourse as arguments, and onCreate reads them back into
 * fields. onCreateView then binds the views with ButterKnife and builds the title bar, the touch
 * layer and the list from those fields. Back presses go to the host through listener.
 */
package com.bravano.vvportal.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.callback.MicroLibActivityCallback;
import com.bravano.vvportal.customview.commontitlebar.SuperTitleBar;
import com.bravano.vvportal.customview.commontitlebar.TitleClickListener;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.entity.BookSource;
import com.bravano.vvportal.entity.CateRequest;
import com.bravano.vvportal.multimedia.video.TouchHelperView;
import com.bravano.vvportal.recyclerview.adapter.more.SeriesMoreAdapter;

public class SeriesMoreBtnFragment extends BaseFragment {
    private BaseActivity2 activity;
    /**
     * The class name plus the tag argument, for example SeriesMoreBtnFragment7 for tag 7; set in
     * onCreate.
     */
    private String fragmentTag;
    private CateRequest channel;
    @BindView(R.id.rv_special_more)
    RecyclerView rv;
    @BindView(R.id.stb_special_more)
    SuperTitleBar stb;
    @BindView(R.id.touch_layer_special_more)
    TouchHelperView mTouchLayer;
    private Unbinder unbinder;
    private SeriesMoreAdapter adapter;
    /**
     * The host activity cast to MicroLibActivityCallback; the title bar's back button calls its
     * onBack.
     */
    private MicroLibActivityCallback listener;
    private boolean isCourse;

    private void readArguments(Bundle savedInstanceState) {
    }

    /**
     * tag becomes part of fragmentTag. channel and isCourse are read back from the arguments in
     * onCreate(Bundle).
     */
    public static SeriesMoreBtnFragment newInstance(long tag, CateRequest channel, boolean isCourse) {
        SeriesMoreBtnFragment fragment = new SeriesMoreBtnFragment();

        Bundle bundle = new Bundle();
        bundle.putLong(KEY_TAG, tag);
        bundle.putSerializable(KEY_CHANNEL, channel);
        bundle.putBoolean(KEY_IS_COURSE, isCourse);
        fragment.setArguments(bundle);

        return fragment;
    }

    private void setupList() {
        bindTitleBar();
        bindTouchCallback();

        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        // Only the first source is shown; with no sources, or a first source that is null or has
        // no books, the list gets no adapter and stays empty.
        if (channel.sources != null && !channel.sources.isEmpty()) {
            BookSource bookSource = channel.sources.get(0);
            if (bookSource != null && bookSource.books != null && !bookSource.books.isEmpty()) {
                adapter = new SeriesMoreAdapter(activity, true, isCourse, channel, bookSource.books);
                rv.setAdapter(adapter);
            }
        }
    }

    private static final String KEY_TAG = "KEY_TAG";
    private static final String KEY_CHANNEL = "KEY_CHANNEL";
    private static final String KEY_IS_COURSE = "KEY_IS_COURSE";

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_special_more, container, false);
        unbinder = ButterKnife.bind(this, v);

        // setupList reads channel, which onCreate(Bundle) sets from the arguments, and the views bound
        // just above.
        setupList();

        v.setOnTouchListener((view, motionEvent) -> consumeTouch(view, motionEvent));

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments(savedInstanceState);

        Bundle bundle = getArguments();
        // The arguments are expected to come from newInstance; getLong gives 0 when the tag is
        // missing.
        fragmentTag = getClass().getSimpleName() + bundle.getLong(KEY_TAG);
        channel = (CateRequest) bundle.getSerializable(KEY_CHANNEL);
        // false when the argument is missing.
        isCourse = bundle.getBoolean(KEY_IS_COURSE, false);
    }

    @Override
    protected void onAttachContext(Context context) {
        // The host must be both a BaseActivity2 and a MicroLibActivityCallback, or one of these
        // casts throws ClassCastException.
        activity = (BaseActivity2) getActivity();
        listener = (MicroLibActivityCallback) getActivity();
    }

    // Swallows every touch so it does not reach the views underneath this fragment.
    private static boolean consumeTouch(View v, MotionEvent event) {
        return true;
    }

    private void bindTitleBar() {
        stb.setTitle(channel.title);
        stb.setTitleClickListener(new TitleClickListener() {
            @Override
            public void onBackClick() {
                listener.onBack();
            }
        });
    }

    private void bindTouchCallback() {
        mTouchLayer.setCallback(new TouchHelperView.Callback() {
            // The pager is locked only when the host is a BookStoreActivity; other hosts ignore
            // touches here. (The store built here is an android.app activity, no BaseActivity2,
            // so the check is made on the object.)
            @Override
            public void onTouchStart() {
                if ((Object) activity instanceof BookStoreActivity) {
                    ((BookStoreActivity) (Object) activity).lockPager();
                }
            }

            @Override
            public void onTouchEnd() {
                if ((Object) activity instanceof BookStoreActivity) {
                    ((BookStoreActivity) (Object) activity).unlockPager();
                }
            }
        });
    }

    @Override
    public void onDetach() {
        // After detach the instanceof checks in the touch callbacks see null and leave the pager
        // alone.
        activity = null;
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Sets rv, stb and mTouchLayer back to null; a second unbind would throw.
        unbinder.unbind();
    }
}
