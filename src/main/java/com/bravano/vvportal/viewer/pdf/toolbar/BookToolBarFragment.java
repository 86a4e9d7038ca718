/*
 * Runs the book viewer's toolbar: on top of the base turning toolbar it adds two music buttons, a
 * spinning background-music button, a question-check toggle, and menu, search and share actions.
 * onCreateView binds the views, reads the viewer flags and the shared BookState from the host
 * BookActivity, then runs setupView, which restores the rotation, places the buttons and wires the
 * listeners. Between onStart and onStop the fragment is on the EventBus, where pager scroll events
 * and question-check visibility events update the question-check button. Clicks that the toolbar
 * does not handle are passed on to the activity's turning listener.
 */
package com.bravano.vvportal.viewer.pdf.toolbar;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bravano.vvportal.R;
import com.bravano.vvportal.pdf.BookActivity;
import com.bravano.vvportal.search.view.ViewerSearchFragment;
import com.bravano.vvportal.share.dialog.ShareDialogHelper;
import com.bravano.vvportal.util.ClickUtils;
import com.bravano.vvportal.util.TextViewUtils;
import com.bravano.vvportal.viewer.base.ViewerConfig;
import com.bravano.vvportal.viewer.base.ViewerTurningCallbacks;
import com.bravano.vvportal.viewer.pdf.QuestionCheckHelper;
import com.bravano.vvportal.viewer.pdf.event.PagerScrollStateEvent;
import com.bravano.vvportal.viewer.pdf.event.QuestionCheckVisibilityEvent;
import com.bravano.vvportal.viewer.pdf.menu.ViewerMenuFragment;
import com.bravano.vvportal.viewer.pdf.state.BookState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BookToolBarFragment extends ViewerTurningCallbacks {
    /**
     * Assigned and cleared by BookToolBarFragment_ViewBinding, which sets the field directly, so
     * it must stay accessible to that class.
     */
    @BindView(R.id.btn_toolbar_question_check)
    public ImageButton btnQuestionCheck;

    private Unbinder unbinder;
    private BookState bookState;
    /**
     * Rotation in degrees that the background-music button starts from; it is restored from the
     * saved instance state and is 0 on a fresh start.
     */
    private float bgmRotation;
    /**
     * Distance in pixels that the background-music button moves down while the toolbar is hidden.
     */
    private float toolBarHeight;
    /**
     * When true, the link-music button can be shown whenever the image-music button is hidden; see
     * setMusicVisible.
     */
    private boolean isLinkMusicEnabled;
    private boolean isNewViewerEnabled;
    private boolean isFirstPageSingle;

    public ImageButton imageMusicButton;
    public ImageButton linkMusicButton;
    public ImageButton bgmButton;
    /**
     * Rotates the background-music button endlessly; it is cancelled in onDestroyView.
     */
    public ObjectAnimator bgmAnimator;

    public BookToolBarFragment() {
    }

    public static BookToolBarFragment newInstance() {
        return new BookToolBarFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewer_fragment_tool_bar, container, false);
        // Kept so that onDestroyView can release the binding.
        unbinder = ButterKnife.bind(this, view);

        // The host must be a BookActivity; any other host fails at this cast.
        isNewViewerEnabled = ((BookActivity) activity).isNewViewerEnabled;
        isFirstPageSingle = ((BookActivity) activity).isFirstPageSingle;

        bookState = ((BookActivity) activity).bookState;
        // The base class reads the same BookState through viewerBookState, so the toolbar-hidden
        // flag and the page values are shared rather than copied.
        this.viewerBookState = bookState;

        // initViews has to run first, because setupView uses bgmButton and the base views that it
        // looks up.
        initViews(view);
        setupView(savedInstanceState);

        return view;
    }

    private void setupView(Bundle savedInstanceState) {
        // Runs first so that bgmRotation and toolBarHeight are set before the button is rotated
        // and offset.
        restoreState(savedInstanceState);
        bgmButton.setRotation(bgmRotation);
        restoreToolBarState(savedInstanceState);
        initToolBarVisibility();
        applyToolBarOffset();
        initPageButtons();
        setupListeners();
        TextViewUtils.bindBookId(titleText, bookState.bookId);
        updatePageText();
    }

    private void restoreState(Bundle savedInstanceState) {
        // getDimension returns the size already converted to pixels, as a float.
        toolBarHeight = getResources().getDimension(R.dimen.viewer_header_bar_height);
        if (savedInstanceState != null) {
            // Same key that onSaveInstanceState writes; it falls back to 0 if the key is missing.
            bgmRotation = savedInstanceState.getFloat("key_anim_rotation", 0f);
        } else {
            bgmRotation = 0f;
        }
    }

    private void applyToolBarOffset() {
        // Places the button at once, without animation, so a recreated view matches the state. For
        // example, with a 56 px bar that is hidden, the button sits 56 px lower.
        float toolBarTranslation = viewerBookState.isToolBarHidden ? toolBarHeight : 0f;
        bgmButton.setTranslationY(toolBarTranslation);
    }

    private void setTurningListener(ViewerTurningCallbacks.ViewerTurningListener turningListener) {
        this.turningListener = turningListener;
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();
        imageMusicButton.setOnClickListener(this);
        linkMusicButton.setOnClickListener(this);
        bgmButton.setOnClickListener(this);
        // The activity must also implement ViewerTurningListener; onClick sends the clicks it does
        // not handle to this listener.
        setTurningListener((ViewerTurningCallbacks.ViewerTurningListener) activity);
    }

    public void updateQuestionCheck(int page, boolean visible, boolean selected) {
        // Updates for any page other than the current one are ignored.
        if (page == bookState.currentPage) {
            if (visible) {
                btnQuestionCheck.setVisibility(View.VISIBLE);
                btnQuestionCheck.setSelected(selected);
                // Clicking is turned back on here because onPDFPagerScrollStateChange turns it off
                // while the pager scrolls.
                btnQuestionCheck.setClickable(true);
            } else {
                // GONE takes the button out of the layout and leaves its selected state as it was.
                btnQuestionCheck.setVisibility(View.GONE);
            }
        }
    }

    public void setMenuSelected(boolean enable) {
        searchButton.setSelected(enable);
    }

    @Override
    protected void onToolBarHide() {
        super.onToolBarHide();
        // Uses the same distance as applyToolBarOffset, so the animated position and the restored
        // position match; the reverse animation in onToolBarShow returns it to 0.
        ObjectAnimator.ofFloat(bgmButton, "translationY", toolBarHeight).setDuration(200).start();
    }

    @Override
    protected void onToolBarShow() {
        super.onToolBarShow();
        ObjectAnimator.ofFloat(bgmButton, "translationY", 0f).setDuration(200).start();
    }

    public void resetMenuSelected() {
        menuButton.setSelected(false);
    }

    @Override
    protected void showViewerMenu() {
        FragmentManager fm = activity.getSupportFragmentManager();
        ViewerMenuFragment frag;
        // Looks the menu fragment up by tag, so a new one is created only when none is registered.
        frag = (ViewerMenuFragment) fm.findFragmentByTag("tag_frag_viewer_menu");
        if (frag == null) {
            frag = ViewerMenuFragment.newInstance();
        }
        frag.show(fm, "tag_frag_viewer_menu");
        // The menu button stays selected until resetMenuSelected is called.
        menuButton.setSelected(true);
    }

    @Override
    protected boolean isPageMenuAvailable() {
        return !ViewerConfig.hidePageMenu;
    }

    public void hideSearchButtons() {
        leftPageButton.setVisibility(View.GONE);
        rightPageButton.setVisibility(View.GONE);
    }

    @Override
    protected void showSearch() {
        // The shared state is marked as searching before the search fragment is shown.
        bookState.isSearchOpen = true;

        FragmentManager fm = activity.getSupportFragmentManager();
        ViewerSearchFragment frag = (ViewerSearchFragment) fm.findFragmentByTag("tag_frag_viewer_search");

        FragmentTransaction ft = fm.beginTransaction();
        if (frag == null) {
            frag = ViewerSearchFragment.newInstance();
            // The fragment is added to the rl_tool_bar container only the first time; later calls
            // just show the existing instance.
            ft.add(R.id.rl_tool_bar, frag, "tag_frag_viewer_search");
        }
        ft.show(frag).commit();
    }

    @Override
    public void hideSearch() {
        ViewerSearchFragment frag = (ViewerSearchFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("tag_frag_viewer_search");
        // Does nothing if search has never been opened.
        if (frag != null) frag.hideSearch();
    }

    @Override
    protected void share() {
        ShareDialogHelper.show(
                activity.getSupportFragmentManager(), bookState.bookId, bookState.currentPage, bookState.bookType
        );
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void initViews(View v) {
        super.initViews(v);
        imageMusicButton = v.findViewById(R.id.btn_page_image_music);
        linkMusicButton = v.findViewById(R.id.btn_page_link_music);
        bgmButton = v.findViewById(R.id.btn_page_bgm);
        bgmButton.setRotation(bgmRotation);
        // The animation starts at bgmRotation and ends at 360; updateBgmAnimation resets this
        // range from the current angle before each start.
        bgmAnimator = ObjectAnimator.ofFloat(bgmButton, "rotation", bgmRotation, 360f);
        // One full turn takes 12 s. The linear interpolator keeps the speed constant across
        // repeats, so there is no easing at each 360° boundary.
        bgmAnimator.setDuration(12000);
        bgmAnimator.setRepeatCount(ValueAnimator.INFINITE);
        bgmAnimator.setInterpolator(new LinearInterpolator());
    }

    // In two-page mode the indicator shows the visible page range
    public void updatePageText() {
        // The range format is used only when the new viewer is on and the activity's
        // isFirstPageSingle is false; otherwise the text is "current/count", such as "5/10".
        if (isNewViewerEnabled && !isFirstPageSingle) {
            int firstPage = bookState.currentPage;
            int secondPage = bookState.secondPage;
            if (!bookState.isFirstPageSingle) {

                // A second page beyond the count means the last spread has only one page. For
                // example, current 9, second 10 and count 9 give "9/9"; current 3, second 4 and
                // count 10 give "3-4/10".
                if (secondPage > bookState.pageCount) {
                    pageIndicatorText.setText(String.format("%d/%d", firstPage, bookState.pageCount));
                } else {
                    pageIndicatorText.setText(String.format("%d-%d/%d", firstPage, secondPage, bookState.pageCount));
                }
            } else {

                // When the book state opens on a single first page and firstPage is 0, only the
                // second page is shown. For example, second 1 and count 10 give "1/10".
                if (firstPage == 0) {
                    pageIndicatorText.setText(String.format("%d/%d", secondPage, bookState.pageCount));
                } else {
                    if (secondPage > bookState.pageCount) {
                        pageIndicatorText.setText(String.format("%d/%d", firstPage, bookState.pageCount));
                    } else {
                        pageIndicatorText.setText(String.format("%d-%d/%d", firstPage, secondPage, bookState.pageCount));
                    }
                }
            }
        } else {
            pageIndicatorText.setText(String.format("%d/%d", bookState.currentPage, bookState.pageCount));
        }
    }

    public void setMediaState(int state) {
        // Runs on every state change, so the spin follows the current pause flag and button
        // visibility.
        updateBgmAnimation();
        // 0 and 3 hide image music and deselect link music, 2 selects link music, and 1 shows
        // image music. Any other value changes only the animation.
        switch (state) {
            case 0:
            case 3:
                setMusicVisible(false);
                linkMusicButton.setSelected(false);
                break;
            case 2:
                setMusicVisible(false);
                linkMusicButton.setSelected(true);
                break;
            case 1:
                setMusicVisible(true);
                linkMusicButton.setSelected(false);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // bgmButton is null if onCreateView has not run yet.
        if (bgmButton != null)
            outState.putFloat("key_anim_rotation", bgmButton.getRotation());
    }

    @Override
    public void onDestroyView() {
        // Cancelled before the views are released, so the endless animator stops driving a
        // discarded button.
        bgmAnimator.cancel();
        unbinder.unbind();
        super.onDestroyView();
    }

    public void setBgmVisible(boolean visible) {
        // INVISIBLE keeps the button's layout space. updateBgmAnimation spins the button only
        // while it is VISIBLE, so hiding it stops the spin at the next setMediaState.
        bgmButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setLinkMusicEnabled(boolean enabled) {
        isLinkMusicEnabled = enabled;
    }

    /**
     * The two music buttons are never both visible: showing image music hides link music, and link
     * music appears only while isLinkMusicEnabled is true.
     */
    public void setMusicVisible(boolean visible) {
        if (visible) {
            imageMusicButton.setVisibility(View.VISIBLE);
            linkMusicButton.setVisibility(View.INVISIBLE);
        } else {
            imageMusicButton.setVisibility(View.INVISIBLE);
            if (isLinkMusicEnabled) {
                linkMusicButton.setVisibility(View.VISIBLE);
            } else {
                linkMusicButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void updateBgmAnimation() {
        // Cancelling leaves the button at whatever angle it had reached.
        if (!bookState.isMediaPaused && bgmButton.getVisibility() == View.VISIBLE) {
            // The isStarted check stops a running animation from being restarted, which would make
            // the button jump.
            if (!bgmAnimator.isStarted()) {
                float rotation = bgmButton.getRotation();
                // The range is reset from the current angle. For example, at 90° the animation
                // runs from 90 to 450, so spinning resumes where it stopped instead of snapping
                // back.
                bgmAnimator.setFloatValues(rotation, rotation + 360f);
                bgmAnimator.start();
            }
        } else {
            bgmAnimator.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        // The base onClick runs for every click; only the handling after the fast-click check is
        // throttled.
        super.onClick(v);
        if (ClickUtils.isFastClick()) return;
        boolean isClicked = handleToolBarClick(v);
        // Clicks that handleToolBarClick does not claim go to the activity listener that
        // setupListeners set.
        if (!isClicked)
            turningListener.onMediaControlButtonClicked(v);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPDFPagerScrollStateChange(PagerScrollStateEvent event) {
        // The question-check button ignores clicks while the pager scrolls and accepts them again
        // once scrolling stops.
        if (event.scrolling) {
            btnQuestionCheck.setClickable(false);
        } else {
            btnQuestionCheck.setClickable(true);
        }
    }

    @OnClick({R.id.btn_toolbar_question_check})
    public void onQuestionCheckClick(ImageButton btn) {
        // Flips the selected state and passes the new value, together with both page-mode flags
        // and the book state, to QuestionCheckHelper.
        if (btn.isSelected()) {
            btn.setSelected(false);
            QuestionCheckHelper.updateQuestionCheck(isNewViewerEnabled, isFirstPageSingle, bookState, false);
        } else {
            btn.setSelected(true);
            QuestionCheckHelper.updateQuestionCheck(isNewViewerEnabled, isFirstPageSingle, bookState, true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setBtnQuestionCheckVisibility(QuestionCheckVisibilityEvent event) {
        updateQuestionCheck(event.page, event.visible, event.selected);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are delivered only between onStart and onStop. ThreadMode.MAIN runs both
        // subscribers on the main thread, so they can change views directly.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
