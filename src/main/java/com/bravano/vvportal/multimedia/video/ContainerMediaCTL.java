/*
 * Animates a bottom control panel among three integer states: 0 raises it just above the bottom
 * bar, 1 puts it at its layout position, and 2 fades it out, moves it down and makes it gone.
 * runStateAnimation reads the state field, builds an alpha plus translationY animation from the
 * current values to that target, and cancels any set still running. expand and collapse animate
 * only when the state actually changes. setState changes the field without animating, so
 * runStateAnimation must be called for it to show.
 */
package com.bravano.vvportal.multimedia.video;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import butterknife.BindDimen;
import butterknife.ButterKnife;

import com.bravano.vvportal.R;

public class ContainerMediaCTL extends FrameLayout {
    private int state, immediately;

    /**
     * The set last started, kept so the next state change can cancel it before starting its own.
     */
    private AnimatorSet mStateAnimator;

    /**
     * Pixel sizes are filled by ButterKnife.bind in onFinishInflate and are 0 before that.
     */
    @BindDimen(R.dimen.multimedia_ctl_height)
    public int mGroupHeight;

    @BindDimen(R.dimen.bottom_bar_height)
    public int mBottomHeight;

    @BindDimen(R.dimen.line_1px)
    public int mBLHeight;

    public ContainerMediaCTL(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

    }

    public void runStateAnimation() {
        AnimatorSet mAnimatorSet = new AnimatorSet();
        AnimatorListenerAdapter mAnimatorListenerAdapter;
        // When immediately is 1 the change takes 1 ms instead of 300 ms and looks like a jump.
        long duration = immediately == 1 ? 1 : 300;
        switch (state) {
            // hidden: fade out and move down by the control group's height
            case 2:
                // The hide runs in 1 ms whatever immediately holds, and its listener sets GONE on
                // both end and cancel, so the faded panel stops taking touches.
                ObjectAnimator alpha = ObjectAnimator.ofFloat(this, "alpha", getAlpha(), 0).setDuration(1);
                ObjectAnimator translationY = ObjectAnimator.ofFloat(this, "translationY", getTranslationY(), mGroupHeight).setDuration(1);
                mAnimatorSet.play(translationY).with(alpha);
                mAnimatorSet.removeAllListeners();
                mAnimatorListenerAdapter = new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setVisibility(GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        setVisibility(GONE);
                    }
                };
                break;
            // collapsed: shown, raised above the bottom bar
            case 0:
                alpha = ObjectAnimator.ofFloat(this, "alpha", getAlpha(), 1).setDuration(duration);
                // The negative offset lifts the panel above the bottom bar and its divider line.
                // For example, a 48 px bar plus a 1 px line gives -49.
                translationY = ObjectAnimator.ofFloat(this, "translationY", getTranslationY(), -mBLHeight - mBottomHeight).setDuration(duration);
                mAnimatorSet.play(translationY).with(alpha);
                mAnimatorSet.removeAllListeners();
                mAnimatorListenerAdapter = new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setVisibility(VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        setVisibility(VISIBLE);
                    }
                };
                break;
            // expanded: shown at its layout position
            case 1:
                alpha = ObjectAnimator.ofFloat(this, "alpha", getAlpha(), 1).setDuration(duration);
                translationY = ObjectAnimator.ofFloat(this, "translationY", getTranslationY(), 0).setDuration(duration);
                mAnimatorSet.play(translationY).with(alpha);
                mAnimatorSet.removeAllListeners();
                mAnimatorListenerAdapter = new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setVisibility(VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        setVisibility(VISIBLE);
                    }
                };
                break;
            // Unknown state values return before the running animation or visibility is touched.
            default:
                return;
        }
        if (mStateAnimator != null) {
            // Cancelling fires the old set's onAnimationCancel, which may set GONE. That runs
            // before the VISIBLE below, so a hide interrupted by a show does not leave the panel
            // gone.
            mStateAnimator.cancel();
        }
        mStateAnimator = mAnimatorSet;
        mAnimatorSet.addListener(mAnimatorListenerAdapter);
        // The panel is made visible at the start so the fade-in can be seen; a hide keeps it
        // visible until its listener fires.
        if (state != 2) {
            setVisibility(VISIBLE);
        }
        mAnimatorSet.start();
    }

    public int getState() {
        return state;
    }

    public int getImmediately() {
        return immediately;
    }

    public void setImmediately(int immediately) {
        this.immediately = immediately;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void expand() {
        if (state != 1) {
            state = 1;
            runStateAnimation();
            // immediately is reset after the animation starts, so a request for an immediate
            // change covers only this one change.
            immediately = 0;
        }
    }

    public void collapse() {
        if (state != 0) {
            state = 0;
            runStateAnimation();
            immediately = 0;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Fills the three @BindDimen pixel fields from resources.
        ButterKnife.bind(this);
    }
}
