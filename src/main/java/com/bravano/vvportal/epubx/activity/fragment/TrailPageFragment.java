/*
 * Shows a trial-view panel that slides in from the right, offers one confirm button, and asks to
 * be removed when dragged to the right. newInstance packs an EPubXState into the arguments.
 * onCreate unpacks it and builds the gesture detector. onCreateView binds the views, picks the
 * message and button by bookInfo.trialType, and wires the click and touch handlers. The click
 * handler calls into the activity captured in onActivityCreated. dismiss removes whichever
 * fragment is registered under the tag FRAG_TRAIL_PAGE.
 */
package com.bravano.vvportal.epubx.activity.fragment;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BaseActivity3;
import com.bravano.vvportal.epubx.activity.state.EPubXState;

public class TrailPageFragment extends BaseFragment {

    @BindView(R.id.tv_trial_view_message)
    public TextView mTrialMessage;

    @BindView(R.id.btn_trial_view_confirm)
    public Button mTrialConfirm;

    public EPubXState epubState;

    private BaseActivity3 host;

    private GestureDetector gestureDetector;

    /**
     * The state travels in the arguments Bundle under "epubState", which onCreate reads back, so
     * EPubXState has to stay Serializable.
     */
    public static TrailPageFragment newInstance(EPubXState state) {
        Bundle args = new Bundle();
        args.putSerializable("epubState", state);
        TrailPageFragment trailPageFragment = new TrailPageFragment();
        trailPageFragment.setArguments(args);
        return trailPageFragment;
    }

    private Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.viewer_layout_trial_view, container, false);

        // Moves the new view from 500 pixels right of its place to its final position over 300 ms.
        // The animation starts before the views are bound and runs alongside the rest of the
        // setup.
        ObjectAnimator animator = ObjectAnimator.ofFloat(v, "translationX", 500, 0);
        animator.setDuration(300);
        animator.start();

        v.setVisibility(View.VISIBLE);

        unbinder = ButterKnife.bind(this, v);

        // Only trialType 2 and 3 change the text and colour; any other value keeps what the layout
        // defines. Both branches read epubState, which onCreate has filled from the arguments.
        if (epubState.bookInfo.trialType == 2) {
            mTrialMessage.setText(getResources().getString(R.string.sts_12008));
            mTrialConfirm.setText(getResources().getString(R.string.sts_12006));
            mTrialConfirm.setBackgroundColor(getResources().getColor(R.color.viewer_trial_view_login_button_background));
        } else if (epubState.bookInfo.trialType == 3) {
            mTrialMessage.setText(getResources().getString(R.string.sts_13014));
            mTrialConfirm.setText(getResources().getString(R.string.sts_13011));
            mTrialConfirm.setBackgroundColor(getResources().getColor(R.color.viewer_trial_view_buy_button_background));
        }

        mTrialConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login path needs both loginRequired and trialType 2. Every other case goes
                // to onTrialConfirm. host is set in onActivityCreated and cleared in onDetach.
                if (epubState.loginRequired && epubState.bookInfo.trialType == 2) {
                    host.showLogin(true);
                } else {
                    host.onTrialConfirm(epubState);
                }
            }
        });

        // All touches go to the detector built in onCreate, so that method must run before the
        // first touch.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        return v;
    }

    /**
     * The cast assumes the fragment under this tag is a TrailPageFragment. Null comes back when
     * nothing is registered under the tag, so a fragment added without it is never found.
     */
    public TrailPageFragment findInStack(FragmentManager fm) {
        return (TrailPageFragment) fm.findFragmentByTag("FRAG_TRAIL_PAGE");
    }

    /**
     * Removes the tagged fragment rather than this instance directly. requireActivity throws
     * IllegalStateException when the fragment is not attached, and nothing is committed when the
     * lookup returns null.
     */
    public void dismiss() {
        FragmentManager fm = requireActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        TrailPageFragment trailPageFragment = findInStack(fm);
        if (trailPageFragment != null) {
            ft.remove(trailPageFragment).commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            epubState = (EPubXState) args.getSerializable("epubState");
        }

        // getActivity supplies the detector's context, so this needs the fragment attached, as it
        // is during onCreate.
        gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                return super.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                super.onScroll(e1, e2, distanceX, distanceY);

                // e1 is the down event and e2 the current one, so a negative difference means the
                // finger moved right. Example: down at x=200 and now at x=350 gives 200-350=-150,
                // which is below -100, so dismiss runs.
                if (e1.getX() - e2.getX() < -100) {
                    dismiss();
                }

                // Returning true reports every scroll as handled, whether or not it reached the
                // dismiss threshold.
                return true;
            }
        });
    }

    /**
     * Left empty on purpose: host is picked up in onActivityCreated.
     */
    @Override
    protected void onContextAttached(Context context) {
    }

    @Override
    public void onDetach() {
        host = null;
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast throws ClassCastException unless the activity is a BaseActivity3.
        host = (BaseActivity3) getActivity();
    }

    @Override
    public void onDestroyView() {
        // The unbinder comes from onCreateView. A second unbind throws
        // IllegalStateException.
        unbinder.unbind();
        super.onDestroyView();
    }

}
