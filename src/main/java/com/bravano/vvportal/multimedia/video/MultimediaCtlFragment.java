/*
 * Drives a small player bar showing the current lesson's title, a book or author line, a cover
 * image and current/total times, all read from a MultimediaService. The host context is cast to
 * MultimediaCallback in onContextAttached, supplies the first service, and receives close, expand,
 * open and toast requests. Service events reach playbackListener on any thread and are posted to
 * the UI thread. Both the posting method and the posted action check isUnavailable or isClosed.
 * The service reference and listener registration change with the view lifecycle and with EventBus
 * bind and unbind events. Bar visibility and swipe-menu state survive recreation through the
 * saved-instance bundle.
 */
package com.bravano.vvportal.multimedia.video;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.fragment.dialog.AlertDialogFragment;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.image.ImageLoader;
import com.bravano.vvportal.image.ImageLoader2;
import com.bravano.vvportal.multimedia.event.MediaCtlShowEvent;
import com.bravano.vvportal.multimedia.event.MediaServiceBoundEvent;
import com.bravano.vvportal.multimedia.event.MediaServiceUnboundEvent;
import com.bravano.vvportal.multimedia.event.MediaPanelRefreshEvent;
import com.bravano.vvportal.multimedia.subtitle.MediaPlayItem;
import com.bravano.vvportal.multimedia.playback.MultimediaService;
import com.bravano.vvportal.multimedia.playback.PlaybackCallback;
import com.bravano.vvportal.multimedia.model.Lesson;
import com.bravano.vvportal.multimedia.model.Album;
import com.bravano.vvportal.multimedia.subtitle.MediaItem;
import com.bravano.vvportal.multimedia.DurationFormatter;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.util.TextViewUtils;
import com.bravano.vvportal.util.ClickUtils;
import com.bravano.vvportal.server.request.ShareHelper;
import com.bravano.vvportal.logic.course.ProgressUtil;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MultimediaCtlFragment extends BaseFragment {
    /**
     * Argument key for the tag passed to newInstance. The two keys below store ctlShown and
     * panelState in onSaveInstanceState.
     */
    private static final String KEY_TAG = "KEY_TAG";
    private static final String KEY_M_SHOW = "KEY_M_SHOW";
    private static final String KEY_M_STATE = "KEY_M_STATE";

    /**
     * A controller whose tag equals this value filters service bind and unbind events by tag; see
     * onServiceConnected and onServiceDisconnected.
     */
    private static final String MEDIA_CTL_TAG_BROWSER_ACTIVITY = "MEDIA_CTL_TAG.BROWSER_ACTIVITY";
    /**
     * Used both as the dialog's id and as its fragment-manager tag in showVideoError.
     */
    private static final String DIALOG_VIDEO_ERROR = "ALERT_VIDEO_ERROR";
    /**
     * COLLAPSE maps to a closed swipe menu and EXPAND to an open one in updatePanelState.
     */
    private static final int PANEL_STATE_COLLAPSE = 0;
    private static final int PANEL_STATE_EXPAND = 1;
    /**
     * Set true at the end of onCreateView. EventBus handlers touch the bound views only once it is
     * set.
     */
    private boolean viewCreated;
    /**
     * True while the bar sits at translationY 0, false after collapse pushes it down by
     * mGroupHeight. It starts true on a fresh create.
     */
    private boolean ctlShown;
    /**
     * Kept in step with the swipe menu by updatePlayButton and clickPlayBtn, so saved state and
     * updatePanelState reopen the menu as last shown.
     */
    private int panelState;
    /**
     * Set by the close and bar taps and by a service unbind. Cleared on resume and on a service bind.
     */
    private boolean detached;

    /**
     * May be null at any time. It is set on attach and bind events and cleared on detach, unbind
     * and onDestroyView, so every use checks it first.
     */
    private MultimediaService mediaService;
    /**
     * Read from the arguments in onCreate and compared with the browser tag when a bind event
     * arrives.
     */
    private String tag;

    private Unbinder unbinder;

    /**
     * Implemented by the host context. onContextAttached casts the context to this type, so a host
     * without it fails with ClassCastException at attach.
     */
    public interface MultimediaCallback {
        void onCloseRequested();

        void showToast(int resId);

        void onExpandRequested();

        boolean isRestricted();

        void openLesson(Book book, ArrayList<Lesson> list, Lesson item);

        void onMediaEnded();

        void openBook(Book book);

        void onShareRequested();

        /**
         * Read once in onContextAttached to seed mediaService.
         */
        MultimediaService getService();
    }

    private MultimediaCallback callback;

    @BindView(R.id.multimedia_progress_current)
    public TextView mTVCurTime;
    @BindView(R.id.multimedia_progress_total)
    public TextView mTVTotalTime;

    @BindView(R.id.multimedia_cover)
    public ImageView mIVCover;
    @BindView(R.id.multimedia_name)
    public TextView mTVTitle;
    @BindView(R.id.multimedia_author)
    public TextView mTVAuthor;

    @BindView(R.id.multimedia_play)
    public ImageView mBtnPlay;
    @BindView(R.id.multimedia_close)
    public View mBtnClose;
    @BindView(R.id.media_group)
    public View mGroup;
    @BindView(R.id.multimedia_swipe_surface)
    public View mSwipeSurface;
    @BindView(R.id.multimedia_swipe_bottom)
    public View mSwipeBottom;

    @BindView(R.id.swipe_layout)
    public SwipeMenuLayout mSwipeLayout;
    @BindView(R.id.rl_play)
    public View mRLPlay;

    @BindDimen(R.dimen.media_ctl_height)
    public int mGroupHeight;

    @BindDimen(R.dimen.multimedia_bar_height)
    public int ivCoverSize;

    /**
     * Most hooks are empty. The ones that act forward to a fragment method that checks
     * availability and then posts its work to the UI thread.
     */
    private PlaybackCallback playbackListener = new PlaybackCallback() {
        @Override
        public void onPlayProgress(int width) {

        }

        @Override
        public void onMediaPlaying(Lesson playingLesson) {
            MultimediaCtlFragment.this.onMediaPlaying(playingLesson);
        }

        @Override
        public void onTimeChanged(int currentPosition) {

        }

        @Override
        public void onBuffering(int percent) {

        }

        @Override
        public void onMediaRefresh(Lesson playingLesson) {
            openMediaOnUi(playingLesson);
        }

        @Override
        public void onSeekPosition(Integer seekPos) {

        }

        @Override
        public void onProgressChanged(int progress) {
            MultimediaCtlFragment.this.onProgressChanged(progress);
        }

        @Override
        public void onSeekProgress(int toPosition) {

        }

        @Override
        public void onItemChanged(MediaItem playlist, Lesson playingLesson) {

        }

        @Override
        public void onPlayTick(int position) {

        }

        @Override
        public void onSeekRange(int duration, int time) {

        }

        @Override
        public void onIdleProgress(int progress) {

        }

        @Override
        public void onDurationChanged(int duration) {

        }

        @Override
        public void onPlayItemChanged(MediaPlayItem item) {

        }

        @Override
        public void onStateChanged() {
            updatePlayState();
        }

        @Override
        public void onPaused() {
            updatePlayState();
        }

        @Override
        public void onResumed() {
            updatePlayState();
        }

        @Override
        public void onControlsDisabled() {
            MultimediaCtlFragment.this.onControlsDisabled();
        }

        @Override
        public void onEmpty1() {

        }

        @Override
        public void onIdle() {

        }

        @Override
        public void onEmpty3() {

        }

        @Override
        public void onEmpty2() {

        }

        @Override
        public void onMediaSwitched(Lesson _media) {
            MultimediaCtlFragment.this.onMediaSwitched(_media);
        }

        @Override
        public void onEmpty4() {

        }

        @Override
        public void onControlsEnabled() {
            MultimediaCtlFragment.this.onControlsEnabled();
        }

        @Override
        public void onEmpty5() {

        }

        @Override
        public void onPlaybackCompleted() {
            onPlayerCompleted();
        }

        @Override
        public void onSeeked(int currentPosition) {

        }

        @Override
        public void onEmpty6() {

        }

        @Override
        public void onEmpty7() {

        }

        @Override
        public void onPlayFailed() {
            MultimediaCtlFragment.this.onPlayFailed();
        }

        @Override
        public void onServiceError(boolean isError) {
            MultimediaCtlFragment.this.onServiceError(isError);
        }

        @Override
        public void onClosed() {
            onPlayerClose();
        }

        @Override
        public void onEmpty8() {

        }

        @Override
        public void onPlayerPrepared() {
            MultimediaCtlFragment.this.onPlayerPrepared();
        }

        @Override
        public void onLoadFailed() {
            MultimediaCtlFragment.this.onLoadFailed();
        }

        // Both report false to the service for this bar.
        @Override
        public boolean isLooping() {
            return false;
        }

        @Override
        public boolean canSkip() {
            return false;
        }
    };

    // True once the controller was closed or the bound service has been released.
    private boolean isUnavailable() {
        // A null service alone does not make the controller unavailable; only a present service
        // that is finishing does.
        return isClosed()
                || (mediaService != null && mediaService.isFinishing());
    }

    /**
     * Used alone by the completion and error paths, so those still run while the service is
     * finishing but not after a close.
     */
    private boolean isClosed() {
        return detached;
    }

    private void onLoadFailed() {
        if (isUnavailable()) return;

        // The posted action checks again because detached can change between posting and running.
        requireActivity().runOnUiThread(() -> showLoadFailedToast());
    }

    private void showLoadFailedToast() {
        if (isUnavailable()) return;

        callback.showToast(R.string.sts_17009);
    }

    private void onPlayFailed() {
        if (isUnavailable()) return;

        requireActivity().runOnUiThread(() -> showPlayFailedToast());
    }

    private void showPlayFailedToast() {
        if (isUnavailable()) return;

        callback.showToast(R.string.sts_17004);
    }

    /**
     * The tag decides which bind and unbind events this instance accepts.
     */
    public static MultimediaCtlFragment newInstance(String tag) {
        Bundle args = new Bundle();
        args.putString(KEY_TAG, tag);
        MultimediaCtlFragment f = new MultimediaCtlFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views must be bound before initViews and registerCallbacks, because both read the bound
        // fields and refreshUi updates them.
        View view = inflater.inflate(R.layout.fragment_multimedia_ctl, container, false);
        unbinder = ButterKnife.bind(this, view);
        initViews();
        bindClick(mSwipeLayout);
        registerCallbacks();

        // Registered after the views exist, so main-thread bind events that check viewCreated find
        // them bound.
        EventBus.getDefault().register(this);

        viewCreated = true;
        return view;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {

        // Swiping is off, so the menu opens and closes only through code.
        mSwipeLayout.setSwipeEnable(false);

        // Applies the restored or default ctlShown, animating from the current translation to the
        // shown or hidden position.
        if (ctlShown) {
            expand();
        } else {
            collapse();
        }

        updatePanelState();

        // Consume touches so they do not reach the views below the bar.
        mGroup.setOnTouchListener((v, event) -> true);
    }

    /**
     * The listener forwards to onViewClicked, whose body is empty, so a tap on the swipe layout
     * triggers nothing here.
     */
    private void bindClick(View view) {
        view.setOnClickListener(v -> onViewClicked(v));
    }

    /**
     * Mirrors panelState onto the swipe menu. It is called from initViews, onResume and
     * MediaPanelRefreshEvent.
     */
    public void updatePanelState() {
        if (panelState == PANEL_STATE_COLLAPSE) {
            mSwipeLayout.closeMenu();
        } else {
            mSwipeLayout.openMenu();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            tag = args.getString(KEY_TAG);
        }

        // Without saved state the bar starts shown with the menu closed.
        if (savedInstanceState != null) {
            ctlShown = savedInstanceState.getBoolean(KEY_M_SHOW);
            panelState = savedInstanceState.getInt(KEY_M_STATE);
        } else {
            ctlShown = true;
            panelState = PANEL_STATE_COLLAPSE;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void setService(MultimediaService service) {
        this.mediaService = service;
    }

    /**
     * In trial mode, the total time comes from the service and the title prefers lessons over the
     * book. With a last lesson A and a different playing lesson B, A's name is shown. If they are
     * equal, or there is no last lesson, B's name is shown. If nothing is playing, the book's name
     * is shown. Outside trial mode, a null lesson leaves both views untouched; otherwise its name
     * and stored duration are shown.
     */
    private void updateTitle(Book b, Lesson lesson) {
        if (MultimediaService.isTrialMode()) {
            if (b == null) {
                return;
            }
            if (mediaService != null) {
                int duration = mediaService.getDuration();
                DurationFormatter.setTime(mTVTotalTime, duration);
            }

            Lesson playingLesson = MultimediaService.getPlayingLesson();
            Lesson prevSessionLesson = MultimediaService.getLastLesson();
            if (prevSessionLesson == null) {
                if (playingLesson != null) {
                    TextViewUtils.setText(mTVTitle, playingLesson.name);
                    return;
                }
            } else {
                if (playingLesson != null) {
                    if (!prevSessionLesson.equals(playingLesson)) {
                        TextViewUtils.setText(mTVTitle, prevSessionLesson.name);
                    } else {
                        TextViewUtils.setText(mTVTitle, playingLesson.name);
                    }

                    return;
                }
            }

            TextViewUtils.setText(mTVTitle, b.name);

        } else {
            if (lesson == null) {
                return;
            }

            TextViewUtils.setText(mTVTitle, lesson.name);
            DurationFormatter.setTime(mTVTotalTime, lesson.duration);
        }
    }

    /**
     * Outside trial mode, the line shows "— author" from the book and the cover from
     * album.coverPath. A null album returns before loadCover, leaving the old image. In trial
     * mode, the book name is shown instead. When the last session's book differs from b, that
     * book's name and cover are used. A null b returns early there, leaving text and cover as they
     * were.
     */
    private void updateAuthor(Book b, Album album) {
        Book prevSessionBook = MultimediaService.getLastBook();
        boolean isTrialMode = MultimediaService.isTrialMode();
        String imageUrl;

        if (!isTrialMode) {
            if (b != null) {
                if (TextUtils.isEmpty(b.author)) {
                    TextViewUtils.setText(mTVAuthor, (String) null);
                } else {
                    TextViewUtils.setText(mTVAuthor, "— " + b.author);
                }
            }
            if (album == null) {
                return;
            }
            imageUrl = ImageLoader2.getFullUrl(album.coverPath);
        } else {
            if (prevSessionBook != null) {
                if (b == null) {
                    return;
                }
                if (prevSessionBook.equals(b)) {
                    if (!TextUtils.isEmpty(b.name)) {
                        TextViewUtils.setText(mTVAuthor, "— " + b.name);
                    } else {
                        TextViewUtils.setText(mTVAuthor, (String) null);
                    }

                    imageUrl = ImageTool.getBookCoverUrl(b.type, b.companyIdentifier, b.identifier, b.cover, 1);
                } else {
                    if (!TextUtils.isEmpty(prevSessionBook.name)) {
                        TextViewUtils.setText(mTVAuthor, "— " + prevSessionBook.name);
                    } else {
                        TextViewUtils.setText(mTVAuthor, (String) null);
                    }

                    imageUrl = ImageTool.getBookCoverUrl(prevSessionBook.type, prevSessionBook.companyIdentifier, prevSessionBook.identifier, prevSessionBook.cover, 1);
                }
            } else {
                if (b == null) {
                    return;
                }
                if (!TextUtils.isEmpty(b.name)) {
                    TextViewUtils.setText(mTVAuthor, "— " + b.name);
                } else {
                    TextViewUtils.setText(mTVAuthor, (String) null);
                }

                imageUrl = ImageTool.getBookCoverUrl(b.type, b.companyIdentifier, b.identifier, b.cover, 1);
            }
        }

        loadCover(imageUrl);
    }

    /**
     * An empty URL shows the default image. Otherwise the cache key is the URL's MD5 plus a fixed
     * suffix, so the same URL always maps to the same entry. The image is requested square at
     * ivCoverSize.
     */
    private void loadCover(String coverUrl) {

        if (TextUtils.isEmpty(coverUrl)) {
            showDefaultCover();
        } else {
            String key = VVPMD5.md5(coverUrl) + ".media.ctl";
            ImageLoader.load(coverUrl, key, ivCoverSize, ivCoverSize, new ImageLoader.ImageLoadCallback() {

                @Override
                public void onLoadStart() {

                }

                @Override
                public void onLoadCached(Bitmap bitmap) {

                }

                @Override
                public void onLoadFailed() {
                    // The load finishes later, so the controller may have closed meanwhile.
                    if (isUnavailable()) return;

                    showDefaultCover();
                }

                @Override
                public void onLoaded(Bitmap bitmap) {
                    if (isUnavailable()) return;

                    showCover(bitmap);
                }
            });
        }
    }

    private void showDefaultCover() {
        if (isUnavailable()) return;

        // The view field can be null once the views are unbound.
        if (mIVCover != null)
            mIVCover.setImageResource(R.mipmap.bg_def_multimedia);
    }

    private void showCover(Bitmap bitmap) {
        if (isUnavailable()) return;

        if (mIVCover != null) {
            mIVCover.setImageBitmap(bitmap);
        }
    }

    /**
     * Public and also called directly by refreshUi, registerCallbacks and the event handlers, not
     * only by the service.
     */
    public void onControlsEnabled() {
        if (isUnavailable()) return;

        requireActivity().runOnUiThread(() -> enableControlsUi());
    }

    private void enableControlsUi() {
        if (isUnavailable()) return;

        // Only the play button and the swipe surface change clickability; the close button and bar
        // stay as they are.
        mBtnPlay.setClickable(true);
        mSwipeSurface.setClickable(true);
    }

    public void onControlsDisabled() {
        if (isUnavailable()) return;

        requireActivity().runOnUiThread(() -> disableControlsUi());
    }

    private void disableControlsUi() {
        if (isUnavailable()) return;

        mBtnPlay.setClickable(false);
        mSwipeSurface.setClickable(false);

    }

    /**
     * Time and title fields update at once. The play button and menu update 300 ms later, posted
     * on mSwipeLayout, and then controls are enabled.
     */
    public void refreshUi() {
        if (isUnavailable()) return;

        updateProgressInfo();
        mSwipeLayout.postDelayed(() -> updatePlayState(), 300L);
        onControlsEnabled();
    }

    /**
     * The book and album come from static MultimediaService state, while the lesson and progress
     * come from the bound instance.
     */
    private void updateProgressInfo() {
        if (isUnavailable()) return;

        if (mediaService != null) {
            Book b = MultimediaService.getBook();
            Lesson lesson = mediaService.getCurrentLesson();
            Album album = MultimediaService.getCourse();
            int progress = mediaService.getProgress();
            DurationFormatter.setTime(mTVCurTime, progress);

            updateTitle(b, lesson);
            updateAuthor(b, album);
        }
    }

    /**
     * Returns a seek-bar value from DurationFormatter.toProgress, using the service progress and
     * seek-bar max. The service duration is used, falling back to the lesson's stored duration
     * only when the service reports 0 and a lesson exists. Returns 0 when unavailable, when there
     * is no service, or when not in trial mode and no lesson is current.
     */
    public int getProgressValue() {
        if (isUnavailable()) return 0;
        int seekBarMax = 0;
        Lesson playingLesson = getCurrentMedia();
        if (MultimediaService.isTrialMode() || playingLesson != null) {
            if (mediaService != null) {
                int duration = mediaService.getDuration();
                if (duration == 0 && playingLesson != null) {
                    duration = playingLesson.duration;
                }
                seekBarMax = DurationFormatter.toProgress(mediaService.getProgress(), duration, mediaService.getSeekBarMax());
            }
        }
        return seekBarMax;
    }

    public Lesson getCurrentMedia() {
        if (isUnavailable()) return null;

        return mediaService != null ? mediaService.getCurrentLesson() : null;
    }

    private void onPlayerClose() {
        if (isUnavailable()) return;

        requireActivity().runOnUiThread(() -> handleClose());
    }

    /**
     * Unlike clickCloseBtn, this path does not set detached. A restricted host blocks it before
     * playback is reset.
     */
    private void handleClose() {
        if (isUnavailable()) return;

        if (callback.isRestricted()) return;

        stopPlayback();

        ShareHelper.dismissDialogs(requireActivity().getSupportFragmentManager());

        callback.onCloseRequested();
    }

    private void onProgressChanged(int progress) {
        if (isUnavailable()) return;

        // Each progress report from the service is shown as the current time.
        requireActivity().runOnUiThread(() -> updateCurTime(progress));
    }

    private void updateCurTime(int progress) {
        if (isUnavailable()) return;

        updateCurrentTime(progress);
    }

    private void updatePlayState() {
        if (isUnavailable()) return;

        requireActivity().runOnUiThread(() -> updatePlayButton());
    }

    /**
     * Playing shows the pause icon and closes the menu. Paused shows the play icon and opens the
     * menu. panelState is updated to match.
     */
    private void updatePlayButton() {
        if (isUnavailable()) return;

        if (mediaService != null) {
            if (mediaService.isPlayerPlaying()) {
                mBtnPlay.setImageResource(R.mipmap.btn_multimedia_ctl_pause);
                mSwipeLayout.closeMenu();
                panelState = PANEL_STATE_COLLAPSE;
            } else {
                mBtnPlay.setImageResource(R.mipmap.btn_multimedia_ctl_play);
                mSwipeLayout.openMenu();
                panelState = PANEL_STATE_EXPAND;
            }
        }
    }

    private void onMediaSwitched(Lesson newLesson) {
        if (isUnavailable()) return;

        requireActivity().runOnUiThread(() -> refreshMediaInfo(newLesson));
    }

    /**
     * Reached from onMediaRefresh. The lesson decides between opening the book and opening the
     * lesson list.
     */
    private void openMediaOnUi(Lesson lesson) {
        if (isUnavailable()) return;

        requireActivity().runOnUiThread(() -> showMediaRoute(lesson));
    }

    /**
     * Runs unless closed, even while the service is finishing. In that case the refreshUi calls
     * inside skip their updates, but onMediaEnded still reaches the host.
     */
    private void onPlayerCompleted() {
        if (isClosed()) return;

        requireActivity().runOnUiThread(() -> onPlaybackNext());
    }

    private void onPlaybackNext() {
        if (isClosed()) return;

        refreshUi();
        callback.onMediaEnded();
    }

    private void refreshMediaInfo(Lesson lesson) {
        if (isUnavailable()) return;

        updateTotalTime(lesson);
        updateProgressInfo();
    }

    private void onMediaPlaying(Lesson playingLesson) {
        if (isUnavailable()) return;

        requireActivity().runOnUiThread(() -> resetTimeDisplay(playingLesson));
    }

    /**
     * Refreshes the play button, then the title, author and times only when in trial mode or a
     * lesson is current.
     */
    private void refreshProgressUi() {
        if (isUnavailable()) return;

        updatePlayState();

        Lesson lesson = getCurrentMedia();
        if (MultimediaService.isTrialMode() || lesson != null) {
            updateProgressInfo();
            // The label shows the position read from the service.
            updateCurTime(getCurrentPosition());
        }
    }

    /**
     * Same check pattern as completion, so errors surface even while the service is finishing.
     */
    private void onServiceError(boolean isauth) {
        if (isClosed()) return;

        requireActivity().runOnUiThread(() -> showVideoError(isauth));
    }

    private void showVideoError(boolean isAuth) {
        if (isClosed()) return;

        updatePlayState();
        // The dialog is shown only for the flagged case and only before state is saved, since
        // showing a DialogFragment after onSaveInstanceState throws IllegalStateException.
        if (isAuth && !isStateSaved()) {
            AlertDialogFragment.newInstance(DIALOG_VIDEO_ERROR, null, getString(R.string.sts_20002), getString(R.string.sts_14028), null, true, true).show(requireActivity().getSupportFragmentManager(), DIALOG_VIDEO_ERROR);
        }
    }

    private void onPlayerPrepared() {
        if (isUnavailable()) return;

        requireActivity().runOnUiThread(() -> refreshProgressUi());
    }

    private void resetTimeDisplay(Lesson lesson) {
        if (isUnavailable()) return;

        updateTotalTime(lesson);
    }

    /**
     * Resets the current-time label to a fixed string. The total comes from the current lesson's
     * stored duration, or from the service duration when there is no lesson. Without either, the
     * total label is left unchanged.
     */
    private void updateTotalTime(Lesson lesson) {
        if (isUnavailable()) return;

        mTVCurTime.setText(R.string.sts_20001);
        Lesson playingLesson = getCurrentMedia();
        if (playingLesson != null) {
            DurationFormatter.setTime(mTVTotalTime, playingLesson.duration);
        } else {
            if (mediaService == null) {
                return;
            }
            DurationFormatter.setTime(mTVTotalTime, mediaService.getDuration());
        }
    }

    private void showMediaRoute(Lesson lesson) {
        playMediaOrShowList(lesson);
    }

    /**
     * A restricted host, a missing service or a missing book leaves playback running. Otherwise
     * playback is reset and share dialogs are dismissed before the host is told. A whole-book
     * config or a null lesson opens the book; otherwise the album's lessons open at the given
     * lesson. No album means nothing opens after the reset.
     */
    private void playMediaOrShowList(Lesson lesson) {
        if (isUnavailable()) return;

        if (callback.isRestricted()) {
            return;
        }

        if (mediaService != null) {
            Book book = MultimediaService.getBook();
            if (book == null) {
                return;
            }

            stopPlayback();

            ShareHelper.dismissDialogs(requireActivity().getSupportFragmentManager());

            if ((book.mediaConfig != null && book.mediaConfig.isWholeBook()) || lesson == null) {
                callback.openBook(book);
            } else {
                Album album = MultimediaService.getCourse();
                if (album != null) {
                    callback.openLesson(book, (ArrayList<Lesson>) album.lessons, lesson);
                }
            }
        }
    }

    private void stopPlayback() {
        if (isUnavailable()) return;

        if (mediaService != null)
            mediaService.resetPlayback();
    }

    @OnClick(R.id.multimedia_close)
    public void clickCloseBtn() {
        if (ClickUtils.isFastClick()) return;

        // Until cleared on resume or on a service bind, every pending or later listener
        // callback returns early. It is set before the host is told, so a callback already posted
        // to the UI thread sees it.
        detached = true;
        callback.onCloseRequested();
    }

    /**
     * Marks the controller closed before the host expands, so listener callbacks stop updating
     * this bar.
     */
    @OnClick(R.id.media_group)
    public void clickCtlBar() {
        if (ClickUtils.isFastClick()) return;

        detached = true;
        callback.onExpandRequested();
    }

    /**
     * Reads the play state after toggling. A paused player opens the menu and a playing one closes
     * it, matching updatePlayButton. The icon itself changes only in updatePlayButton.
     */
    @OnClick({R.id.multimedia_play})
    public void clickPlayBtn() {
        if (ClickUtils.isFastClick()) return;

        if (mediaService != null) {
            mediaService.togglePlayPause();

            if (!mediaService.isPlayerPlaying()) {
                mSwipeLayout.openMenu();
                panelState = PANEL_STATE_EXPAND;
            } else {
                mSwipeLayout.closeMenu();
                panelState = PANEL_STATE_COLLAPSE;
            }
        }
    }

    private static void onViewClicked(View view) {
    }

    /**
     * Animates from the current translation to mGroupHeight, so a repeat call does not jump the
     * bar. expand mirrors this toward 0.
     */
    public void collapse() {
        ObjectAnimator.ofFloat(mGroup, "translationY", mGroup.getTranslationY(), mGroupHeight).start();
        ctlShown = false;
    }

    /** The host hides the bar (it slides away); showCtl brings it back. */
    public void hideCtl() {
        if (mGroup != null) collapse();
    }

    public void showCtl() {
        if (mGroup != null) expand();
    }

    public void expand() {
        ObjectAnimator.ofFloat(mGroup, "translationY", mGroup.getTranslationY(), 0).start();
        ctlShown = true;
    }

    /**
     * Drops the service after removing the listener, so later callbacks see a null service.
     */
    private void unregisterCallbacks() {
        if (mediaService != null) {
            mediaService.removeListener(getPlaybackListener());
        }
        setService(null);
    }

    /**
     * A null service skips the listener; it is added later in onServiceConnected once views exist.
     */
    private void registerCallbacks() {
        if (mediaService != null) {
            mediaService.addListener(getPlaybackListener());
        }
        refreshUi();
        onControlsEnabled();
    }

    public PlaybackCallback getPlaybackListener() {
        return playbackListener;
    }

    /**
     * The host's service is taken as the initial mediaService before any bind event.
     */
    @Override
    protected void onContextAttached(Context context) {
        callback = (MultimediaCallback) context;
        setService(callback.getService());
    }

    /**
     * Clears the host reference; actions posted to the UI thread that reach callback after this
     * would find it null.
     */
    @Override
    public void onDetach() {
        callback = null;
        setService(null);

        super.onDetach();
    }

    public void updateCurrentTime(int millis) {
        if (isUnavailable()) return;

        DurationFormatter.setTime(mTVCurTime, millis);
    }

    /**
     * Converts a seek-bar value to a position through ProgressUtil.toPosition, using the service
     * seek-bar max and duration. The seek is skipped when the duration is 0. Returns the service
     * progress afterwards, or 0 without a service or when unavailable.
     */
    public int seekTo(int seekPos) {
        if (mediaService != null) {
            if (isUnavailable()) return 0;

            Lesson lesson = getCurrentMedia();
            if (MultimediaService.isTrialMode() || lesson != null) {
                int duration = mediaService.getDuration();
                if (duration != 0) {
                    int desPos = ProgressUtil.toPosition(seekPos, mediaService.getSeekBarMax(), duration);
                    mediaService.seekTo(desPos);
                }
            }
        }
        return getCurrentPosition();
    }

    private int getCurrentPosition() {
        if (isUnavailable()) return 0;

        return mediaService != null ? mediaService.getProgress() : 0;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_M_SHOW, ctlShown);
        outState.putInt(KEY_M_STATE, panelState);
    }

    /**
     * Views are unbound first, then the listener is removed and the service dropped, then EventBus
     * is unregistered.
     */
    @Override
    public void onDestroyView() {
        unbinder.unbind();
        unregisterCallbacks();
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * Ignored until the view has been created.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBookChange(MediaCtlShowEvent event) {
        if (viewCreated) {
            refreshUi();
            onControlsEnabled();
        }
    }

    // The browser activity's controller only reacts to events carrying its own tag.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServiceConnected(MediaServiceBoundEvent event) {
        // A controller without the browser tag accepts every bind event. Clearing detached and
        // storing the service happen even before views exist; the listener is added here only once
        // they do.
        if (!tag.equals(MEDIA_CTL_TAG_BROWSER_ACTIVITY) || event.tag.equals(tag)) {
            detached = false;
            setService(event.service);
            if (viewCreated) {
                refreshUi();
                onControlsEnabled();
                event.service.addListener(getPlaybackListener());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServiceDisconnected(MediaServiceUnboundEvent event) {
        // Tests the event's tag, not this controller's. An event tagged otherwise is handled by
        // every controller, while one tagged with the browser tag is handled only by the
        // controller carrying that tag. Without a current service nothing changes.
        if (!event.tag.equals(MEDIA_CTL_TAG_BROWSER_ACTIVITY) || event.tag.equals(tag)) {
            if (mediaService != null) {
                detached = true;
                mediaService.removeListener(getPlaybackListener());
                setService(null);
            }
        }
    }

    /**
     * Reapplies panelState to the swipe menu on request.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshView(MediaPanelRefreshEvent event) {
        updatePanelState();
    }

    @Override
    public void onResume() {
        // Reapplies the stored panelState after clearing detached, so a controller closed before
        // pausing updates again.
        super.onResume();
        detached = false;
        updatePanelState();
    }
}
