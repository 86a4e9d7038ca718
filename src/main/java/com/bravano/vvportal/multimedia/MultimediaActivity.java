/*
 * Hosts a media player screen that shows either a swipeable pager of audio and viewer pages or a
 * full video fragment, with a shared footer of play, seek, previous, next, repeat and playlist
 * controls. A PlayerController owns all playback state. This activity forwards user actions to it
 * and receives its callbacks through the PlayerCallback, PlaylistListener and ControlListener
 * methods, which mostly hop onto the UI thread with runOnUiThread before touching views or
 * fragments. Which mode is shown comes from playerController.isVideoMode(), and most video calls
 * go through getVideoFragmentIfShown, so they do nothing in audio mode. A single Handler runs the
 * delayed steps: a 300 ms playback start, a 1 s playlist open, a 3 s hint hide and a 4-minute
 * keep-screen-on timeout. onDestroy clears all of them. onCreate must bind views and have
 * playerController set before restoreState, and the service connection later hands the bound
 * service to the controller.
 */
package com.bravano.vvportal.multimedia;

import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BaseActivity3;
import com.bravano.vvportal.customview.ScrollableViewPager;
import com.bravano.vvportal.customview.multimedia.MultimediaCircleIndicator;
import com.bravano.vvportal.download.StatisticsManager;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookSource;
import com.bravano.vvportal.fragment.dialog.AlertDialogFragment;
import com.bravano.vvportal.config.AppConfig;
import com.bravano.vvportal.multimedia.playlist.ControlListener;
import com.bravano.vvportal.multimedia.playlist.PlaylistListener;
import com.bravano.vvportal.setting.SettingsUtil;
import com.bravano.vvportal.logic.course.PurchaseChecker;
import com.bravano.vvportal.multimedia.model.Album;
import com.bravano.vvportal.multimedia.model.Lesson;
import com.bravano.vvportal.multimedia.model.PlayRecord;
import com.bravano.vvportal.multimedia.event.ExitConfirmEvent;
import com.bravano.vvportal.multimedia.playback.PlayerCallback;
import com.bravano.vvportal.multimedia.playback.PlayerController;
import com.bravano.vvportal.multimedia.playlist.PlaylistFragment;
import com.bravano.vvportal.multimedia.subtitle.AudioFragment;
import com.bravano.vvportal.multimedia.subtitle.MediaItem;
import com.bravano.vvportal.multimedia.subtitle.MediaPlayItem;
import com.bravano.vvportal.multimedia.playback.MultimediaService;
import com.bravano.vvportal.multimedia.video.VideoFragment;
import com.bravano.vvportal.util.ClickUtils;
import com.bravano.vvportal.util.FragmentHelper2;
import com.bravano.vvportal.util.TextViewUtils;
import com.bravano.vvportal.server.request.ShareHelper;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class MultimediaActivity extends BaseActivity3 implements
        ViewPager.OnPageChangeListener,
        PlaylistListener,
        ControlListener,
        PlayerCallback,
        View.OnClickListener,
        SeekBar.OnSeekBarChangeListener,
        VideoFragment.VideoCallback
{
    /**
     * Set together with realZoomClickOrientation and kept across recreation; while true, the
     * rotation handlers ignore sensor changes until the device reaches the stored orientation (2
     * for portrait, 1 for landscape), then clear the flag and lock to that orientation.
     */
    public boolean realZoomClickFlag;
    public int realZoomClickOrientation;

    // 0 = portrait, 1 = landscape
    public int orientation;

    /**
     * Assigned only through setPlayerController and dereferenced without null checks almost
     * everywhere, from restoreState in onCreate onward.
     */
    private PlayerController playerController;

    @BindView(R.id.frag_container_multimedia_view)
    public ScrollableViewPager mViewPager;

    @BindView(R.id.multimedia_indicator)
    public MultimediaCircleIndicator mIndicator;

    @BindView(R.id.btn_multimedia_back)
    public View mBtnBack;

    @BindView(R.id.btn_multimedia_play_list)
    public View mBtnPlaylist;

    @BindView(R.id.btn_multimedia_prev)
    public View mBtnPrev;

    @BindView(R.id.btn_multimedia_play)
    public ImageView mBtnPlay;

    @BindView(R.id.btn_multimedia_next)
    public View mBtnNext;

    @BindView(R.id.btn_multimedia_repeat_mode)
    public ImageView mBtnRepeatMode;

    @BindView(R.id.seek_bar_multimedia)
    public SeekBar mSeekBar;

    @BindView(R.id.tv_multimedia_cur_time)
    public TextView mTVCurTime;

    @BindView(R.id.tv_multimedia_total_time)
    public TextView mTVTotalTime;

    @BindView(R.id.tv_multimedia_title)
    public TextView mTVTitle;

    @BindView(R.id.tv_multimedia_repeat_hint)
    public TextView mTVRepeatHint;

    /**
     * True between onPause and onResume; while set, onVideoErrorUi still refreshes the controls
     * but skips the error dialog.
     */
    private boolean paused;

    private ViewerFragment viewerFragment;

    /**
     * Recomputed by updateFooterHeight from zoomedIn, so it must be refreshed whenever zoomedIn
     * changes.
     */
    public float footerBarHeight;

    /**
     * Tracks whether the video fragment has been shown by a transaction, so switchVideoMode does
     * not commit a second show; saved and restored with the instance state.
     */
    private boolean videoShown;

    @BindView(R.id.iv_blur)
    public ImageView mIVBlur;

    /**
     * Last progress chosen on the seek bar during a touch; onStopTrackingTouch hands it to the
     * controller as the real seek target.
     */
    private int seekProgress;

    /**
     * While true, syncProgress ignores controller progress updates so the thumb does not jump away
     * from the user's finger.
     */
    private boolean trackingTouch;

    /**
     * Current pager page. Page 0 allows the screen to turn off and shows the album title; any
     * other page uses the timed keep-on mode and shows the lesson name.
     */
    private int curPage;
    /**
     * Only the value 2 is treated specially (repeat the current track). toggleRepeatMode swaps
     * between 2 and 1 and stores the result in the settings.
     */
    private int repeatMode;
    /**
     * True while the video is in full screen; it picks the footer height, and handleBack collapses
     * full screen before anything else when the video is shown.
     */
    private boolean zoomedIn;

    private MultimediaPagerAdapter pagerAdapter;

    private Handler handler;
    private ObjectAnimator showHintAnimator, hideHintAnimator;

    @BindDimen(R.dimen.multimedia_ll_repeat_hint_transY)
    public float hintHTranslationY;

    /**
     * A single reused instance, so showRepeatHint can cancel a pending hide with removeCallbacks
     * before posting it again.
     */
    private HideHintRunnable hideHintTask;

    /**
     * The pending keep-screen timeout; it is kept so a later mode change or touch can remove it
     * before a new one is posted.
     */
    private Runnable clearKeepScreenRunnable;

    /**
     * The last mode passed to setKeepScreenMode (0, 1 or 2). dispatchTouchEvent restarts the timer
     * only in mode 1, and switchVideoMode compares against it to avoid needless resets.
     */
    private int windowFlagState;

    private OrientationEventListener orientationListener;

    /**
     * Created in onCreate and cleared in onDestroy.
     */
    private io.reactivex.disposables.CompositeDisposable disposables;

    @Override
    public void onPlaylistClosed() {

    }

    /**
     * Always a new empty array, never null.
     */
    @Override
    public int[] getPlaylistIds() {
        return new int[0];
    }

    /**
     * Slides the repeat-mode hint back off screen; posted 3 s after it appears.
     */
    private class HideHintRunnable implements Runnable {

        @Override
        public void run() {
            hideHintAnimator.start();
        }
    }

    @Override
    protected void refreshContent() {
        playerController.reloadContent();
    }

    public float getFooterBarHeight() {
        return footerBarHeight;
    }

    /**
     * Sets the base-class container ids; -1 marks that there is no default container.
     */
    @Override
    protected void configureFragmentContainer() {
        fragmentContainerId = R.id.frag_container_goods_pay;
        defaultContainerId = -1;
    }

    @Override
    protected void setPlaybackRange(int start, int end) {
        playerController.setRange(start, end);
    }

    /**
     * The key check drops callbacks that refer to a track other than the current one, such as a
     * late event from the previous lesson.
     */
    @Override
    public void onVideoPaused(final int key) {
        runOnUiThread(() -> {
            VideoFragment videoFragment = getVideoFragmentIfShown();
            if (videoFragment != null && key == getCurrentTrackKey()) {
                videoFragment.notifyPreparedNext();
            }
        });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onAudioPaused() {
        runOnUiThread(this::pauseAudio);
    }

    @Override
    public void onPlaybackReset() {
        resetPlayback();
    }

    @Override
    public void releaseAudioFocus() {
        playerController.releaseAudioFocus();
    }

    @Override
    public void pauseVideo() {
        VideoFragment videoFragment = getVideoFragmentIfShown();

        if (videoFragment != null) {
            videoFragment.pause();
        }
    }

    @Override
    public void onPlaybackStopped() {
        resetPlayback();
    }

    @Override
    public void onVideoStopUi() {
        runOnUiThread(() -> {
            VideoFragment videoFragment = getVideoFragmentIfShown();
            if (videoFragment != null) {
                videoFragment.stopUi();
                videoFragment.refreshBackground();
            }
        });
    }

    @Override
    public void onVideoReadyUi() {
        runOnUiThread(() -> {
            VideoFragment videoFragment = getVideoFragmentIfShown();
            if (videoFragment != null) {
                videoFragment.prepareUi();
                videoFragment.refreshBackground();
            }
        });
    }

    @Override
    public void onFirstNotice() {
        runOnUiThread(() -> showFirstNotice());
    }

    @Override
    public void onSecondNotice() {
        runOnUiThread(() -> showSecondNotice());
    }

    /**
     * A play is logged the first time a lesson of this album is played according to the
     * PlayRecord, and on every play of a lesson whose id is listed in book.paidLessonIds. The ids
     * are compared as strings, so track.id 42 is looked up as "42". Nothing is logged until album,
     * book and record are all loaded.
     */
    @Override
    public void logPlayEvent(Lesson track) {
        Album album = playerController.getAlbum();
        Book book = playerController.getBook();
        PlayRecord record = playerController.getPlayRecord();
        if (record != null && album != null && book != null) {
            boolean isChapter = book.paidLessonIds.contains(String.valueOf(track.id));
            if (!record.isRecorded(track.lessonNo, album.id) || isChapter) {
                StatisticsManager.getInstance()
                        .logPlay(book.id, album.id, track.name, record.memberId, track.lessonNo);
            }
        }
    }

    @Override
    public void onVideoPlaybackStarted(final int key) {
        runOnUiThread(() -> {
            VideoFragment videoFragment = getVideoFragmentIfShown();
            if (videoFragment != null && key == getCurrentTrackKey()) {
                videoFragment.notifyResumed();
            }
        });
    }

    @Override
    public void onVideoSwitchRequested() {
        runOnUiThread(this::scheduleVideoSwitch);
    }

    @Override
    public void onVideoStopped(final int key) {
        runOnUiThread(() -> {
            VideoFragment videoFragment = getVideoFragmentIfShown();
            if (videoFragment != null && key == getCurrentTrackKey()) {
                videoFragment.notifyPrepared();
            }
        });
    }

    /**
     * Compared against the controller's last key, not the current track key as in the other video
     * callbacks.
     */
    @Override
    public void onVideoCompletedUi(final int key) {
        runOnUiThread(() -> {
            VideoFragment videoFragment = getVideoFragmentIfShown();
            if (videoFragment != null && key == getLastTrackKey()) {
                videoFragment.notifyPlaying();
            }
        });
    }

    public Lesson getCurrentTrack() {
        return playerController.getCurrentLesson();
    }

    public void requestNextTrack() {
        playerController.requestNext();
    }

    public void replayTrack() {
        playerController.replay();
    }

    @Override
    public void onVideoSurfaceReleased() {
        playerController.releaseSurface();
    }

    public MediaItem getMediaItem() {
        return playerController.getMediaItem();
    }

    @Override
    public void onTrackFailed(Lesson lesson) {
        runOnUiThread(() -> resetTrackAndStop(lesson));
    }

    public void togglePlayPause() {
        playerController.togglePlayPause();
    }

    public void playNextTrack() {
        playerController.playNext();
    }

    public void playPreviousTrack() {
        playerController.playPrevious();
    }

    public void pauseVideoIfShown() {
        VideoFragment videoFragment = getVideoFragmentIfShown();
        if (videoFragment != null) {
            videoFragment.pausePlayback();
        }
    }

    @Override
    public void onControlsEnabled(final boolean enabled) {
        runOnUiThread(() -> setControlsEnabled(enabled));
    }

    @Override
    public void onBufferProgress(final int progress) {
        runOnUiThread(() -> syncBufferProgress(progress));
    }

    public Album getCurrentAlbum() {
        return playerController.getAlbum();
    }

    public Book getCurrentBook() {
        return playerController.getBook();
    }

    /**
     * The connection is asynchronous: the controller gets the service only when onServiceConnected
     * runs, some time after bindToService in onCreate. Losing the service releases the controller.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MultimediaService.LocalBinder binder = (MultimediaService.LocalBinder) service;
            playerController.attachService(binder.getService());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            stopPlaybackService();
        }
    };

    private void stopPlaybackService() {
        playerController.release();
    }

    @Override
    public void setPlayerController(PlayerController controller) {
        playerController = controller;
    }

    public void setViewerFragment(ViewerFragment fragment) {
        viewerFragment = fragment;
    }

    @Override
    public void onAudioRefresh(MediaItem item, Lesson key) {
        runOnUiThread(MultimediaActivity.this::refreshAudioFragment);
    }

    @Override
    public void onVideoTargetChanged(MediaPlayItem item) {
        runOnUiThread(() -> passVideoTarget(item));
    }

    @Override
    public void clearVideoTarget() {
        runOnUiThread(this::detachVideoTarget);
    }

    @Override
    public void onVideoBackgroundReady() {
        runOnUiThread(MultimediaActivity.this::setVideoBackground);
    }

    @Override
    public void onBlurImageReady(Bitmap bitmap) {
        runOnUiThread(() -> setBlurBitmap(bitmap));
    }

    @Override
    public void onViewerBackgroundReady(Bitmap bitmap) {
        runOnUiThread(() -> setViewerBackground(bitmap));
    }

    @Override
    public void onBookPlaylistReady(Book book, Album album) {
        runOnUiThread(() -> showBookPlaylist(book, album));
    }

    @Override
    public void onBookLessonChanged(Book book, Lesson lesson) {
    }

    @Override
    public void onAudioValueChanged(Integer value) {
        runOnUiThread(() -> setAudioValue(value));
    }

    @Override
    public void onViewerHint(String content, String explain, String note) {
        runOnUiThread(() -> forwardToViewer(content, explain, note));
    }

    @Override
    public void onTrackLoadedUi(Lesson lesson) {
        runOnUiThread(() -> resetTrackDisplay(lesson));
    }

    @Override
    public void onTrackPreparedUi(Lesson lesson) {
        runOnUiThread(() -> loadTrackNow(lesson));
    }

    @Override
    public void onAlbumLoaded(Album album) {
        runOnUiThread(() -> resetPlaylist(album));
    }

    @Override
    public void onProgressUpdated(final int progress) {
        runOnUiThread(() -> syncProgress(progress));
    }

    @Override
    public void onBufferSecondary(final int progress) {
        runOnUiThread(() -> setBufferProgress(progress));
    }

    @Override
    public void onPlaylistTrackChanged(final int lessonNo) {
        runOnUiThread(() -> scrollPlaylistToTrack(lessonNo));
    }

    @Override
    public void onPlaylistPositionChanged(int position) {
        runOnUiThread(() -> scrollPlaylistToIndex(position));
    }

    /**
     * For a book, restarts the playlist from the album's lessons at the given track. The cast
     * requires album.lessons to be an ArrayList at runtime. Otherwise loadTrackOrAlbum(null)
     * resets the controller and, when a book is loaded, reapplies its book source.
     */
    @Override
    public void onPlaylistSwitched(boolean isBook, Lesson track) {
        if (isBook) {
            Book book = getCurrentBook();
            Album album = getCurrentAlbum();
            if (book != null && album != null) {
                startPlaylist(book, (ArrayList<Lesson>) album.lessons, track);
            }
        } else {
            loadTrackOrAlbum(null);
        }
    }

    /**
     * Logs the book id from the base class with the lesson number, but only once an album is
     * loaded.
     */
    @Override
    public void logTrackEvent(Lesson track) {
        Album album = playerController.getAlbum();
        if (album != null) {
            StatisticsManager.getInstance().logTrack(bookId, track.lessonNo);
        }
    }

    /**
     * The order matters: the play button and video state are refreshed, and the video is paused,
     * before the optional dialog is shown, so the UI reflects the failure even when the dialog is
     * suppressed because the activity is paused.
     */
    @Override
    public void onVideoErrorUi(final boolean showError) {
        runOnUiThread(() -> {
            updatePlayButton();
            refreshVideoState();
            pauseVideoIfShown();

            if (showError && !paused) {
                AlertDialogFragment.newInstance("ALERT_VIDEO_ERROR", null, getString(R.string.sts_20002), getString(R.string.sts_14028), null, true, true).show(getSupportFragmentManager(), "ALERT_VIDEO_ERROR");
            }
        });
    }

    @Override
    public void onTrackPausedUi() {
        runOnUiThread(this::onTrackPaused);
    }

    @Override
    public void onTrackBufferingUi() {
        runOnUiThread(this::onTrackBuffering);
    }

    @Override
    public void onTrackStartedUi() {
        runOnUiThread(this::onTrackStarted);
    }

    @Override
    public void onPlayButtonEnabled() {
        runOnUiThread(this::enablePlayButton);
    }

    @Override
    public void onPlayButtonDisabled() {
        runOnUiThread(this::disablePlayButton);
    }

    @Override
    public void playTrack(Lesson track) {
        playerController.playLesson(track);
    }

    @Override
    public void onPlaylistRequested() {
        openPlaylist();
    }

    public void setVideoSurface(Surface surface) {
        playerController.setSurface(surface);
    }

    @Override
    public void onTrackPreparedSilentUi() {
        runOnUiThread(this::prepareTrackSilently);
    }

    @Override
    public void onTrackPreparedWithPlay() {
        runOnUiThread(this::prepareTrackAndPlay);
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    public void onPagerShown() {
        runOnUiThread(this::showPagerIndicator);
    }

    @Override
    public void onVideoTimeUpdated(int current, int duration) {
        runOnUiThread(() -> setVideoTimes(current, duration));
    }

    /**
     * Each page change updates the title and the indicator and re-derives the keep-screen mode:
     * page 0 lets the screen sleep, any other page keeps it on for the timed window.
     */
    @Override
    public void onPageSelected(int position) {
        curPage = position;
        updateTitle();
        DurationFormatter.setIndicatorPage(curPage, mIndicator);
        if (curPage == 0) {
            setKeepScreenMode(0);
        } else {
            setKeepScreenMode(1);
        }
    }

    @Override
    public void onPagerReset() {
        runOnUiThread(this::resetToFirstPage);
    }

    // 0: screen may turn off, 1: keep on for four minutes after the last touch, 2: keep on
    private void setKeepScreenMode(int mode) {
        // Stored first so dispatchTouchEvent and switchVideoMode see the new mode.
        windowFlagState = mode;

        switch (mode) {
            case 0:
                clearKeepScreenOn();
                break;

            // Any earlier timeout is removed before a new one is posted, so only one is ever
            // pending. 240000 ms is four minutes; each call restarts the full window.
            case 1:
                if (clearKeepScreenRunnable != null) {
                    handler.removeCallbacks(clearKeepScreenRunnable);
                }

                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                clearKeepScreenRunnable = () -> clearKeepScreenOn();
                handler.postDelayed(clearKeepScreenRunnable, 240000L);
                break;

            // Unlike mode 1, no timeout is posted, so the flag stays until a later call to mode 0
            // clears it.
            case 2:
                if (clearKeepScreenRunnable != null) {
                    handler.removeCallbacks(clearKeepScreenRunnable);
                }
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;

            default:
                break;
        }
    }

    /**
     * Each finger-down in timed mode restarts the four-minute window, so the screen stays on while
     * the user keeps interacting. The event is always passed on to the normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && windowFlagState == 1) {
            setKeepScreenMode(1);
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Only user drags are handled: the time label and video time follow the finger at once, and
     * the controller is told to seek in onStopTrackingTouch. Programmatic setProgress calls from
     * syncProgress have fromUser false and are ignored here.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            seekProgress = progress;
            seekToPosition(progress);
        }
    }

    /**
     * Seeds seekProgress with the current position, so a tap without a drag seeks back to where
     * the thumb already was.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        trackingTouch = true;
        seekProgress = seekBar.getProgress();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        trackingTouch = false;
        // The seek uses the value stored at touch start or by a later user drag in onProgressChanged.
        playerController.seekTo(seekProgress);
    }

    public void setTrackIndex(int index) {
        playerController.setIndex(index);
    }

    @Override
    public boolean isVideoPlaying() {
        VideoFragment videoFragment = getVideoFragmentIfShown();
        return videoFragment != null && videoFragment.isPlaying();
    }

    @Override
    public boolean isFullScreen() {
        return zoomedIn;
    }

    /**
     * The header bar acts as a share button; ClickUtils.isFastClick drops rapid repeat taps, and
     * nothing happens until a book is loaded.
     */
    @OnClick(R.id.ll_multimedia_header_bar)
    public void onShareClick() {
        if (ClickUtils.isFastClick()) {
            return;
        }

        Book book = playerController.getBook();
        if (book != null) {
            ShareHelper.share(getSupportFragmentManager(), book);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_multimedia_back:
                handleBack();
                break;
            case R.id.btn_multimedia_prev:
                playPreviousTrack();
                break;
            case R.id.btn_multimedia_play:
                togglePlayPause();
                break;
            case R.id.btn_multimedia_next:
                playNextTrack();
                break;
            case R.id.btn_multimedia_repeat_mode:
                toggleRepeatMode();
                break;
            case R.id.btn_multimedia_play_list:
                togglePlaylist();
                break;
            default:
                break;
        }
    }

    /**
     * The order matters. Views are bound before anything reads them; playerController must already
     * be set when restoreState reads the book; initState creates the handler and hide task that
     * later steps post to; and the play button starts disabled until the controller enables it.
     * The service is bound before the controller initializes, but the binder arrives later through
     * serviceConnection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyWindowAnimations();
        setContentView(R.layout.activity_multimedia);
        ButterKnife.bind(this);
        new MultimediaPresenter(this);

        restoreState(savedInstanceState);
        disposables = new io.reactivex.disposables.CompositeDisposable();

        updateOrientation(getResources().getConfiguration());
        initOrientationListener();
        initState();
        initViews();
        createHintAnimators();
        bindListeners();

        // Called directly, not from a background thread, so the runOnUiThread inside runs the
        // disable at once.
        onPlayButtonDisabled();
        // Adds the hidden video fragment on first launch, or reattaches this activity as its
        // callback after recreation.
        initVideoFragment();
        bindPlaylistListener();

        MultimediaService.bindToService(this, serviceConnection);

        playerController.initialize();
        // Both steps run only on a fresh launch (null state), not after recreation.
        openPlaylistIfRequested(savedInstanceState);
        restoreFromState(savedInstanceState);
    }

    /**
     * Uses the same mapping as switchVideoMode: video keeps the screen on with no timeout, page 0
     * lets it sleep, other pages use the four-minute window.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (isVideoMode()) {
            setKeepScreenMode(2);
        } else if (curPage == 0) {
            setKeepScreenMode(0);
        } else {
            setKeepScreenMode(1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyImmersiveMode();
        paused = false;
        playerController.resumeUpdates();
        playerController.setBackgrounded(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        playerController.pauseUpdates();
        playerController.setBackgrounded(true);
    }

    /**
     * Going to landscape enters full screen, calls openPlaylist (which removes any shown playlist
     * fragment) and locks landscape; going to portrait only leaves full screen. Immersive mode is
     * reapplied last so it matches the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateOrientation(newConfig);

        if (orientation == 0) {
            exitFullScreen();
        } else {
            enterFullScreen();
            openPlaylist();
            ClickUtils.setLandscape(this);
        }

        applyImmersiveMode();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPostStop() {
    }

    /**
     * These keys must match those read in restoreState; curPage, zoomedIn, videoShown and both
     * zoom-click fields survive recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("KEY_CUR_PAGE", curPage);
        outState.putBoolean("KEY_ZOOM_IN", zoomedIn);
        outState.putBoolean("KEY_VIDEO_IS_SHOW", videoShown);
        outState.putBoolean("KEY_REAL_ZOOM_CLICK_FLAG", realZoomClickFlag);
        outState.putInt("KEY_REAL_ZOOM_CLICK_ORI", realZoomClickOrientation);
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending runnable on the handler (playback
     * start, playlist open, hint hide, keep-screen timeout), so none of them runs against a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        MultimediaService.unbindFromService(this, serviceConnection);
        stopPlaybackService();
        playerController.destroy();
        disposables.clear();
        if (orientationListener != null) {
            orientationListener.disable();
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Configuration.ORIENTATION_LANDSCAPE is 2, so landscape maps to 1 and every other value
     * (portrait or undefined) maps to 0.
     */
    private void updateOrientation(Configuration configuration) {
        orientation = configuration.orientation;

        if (orientation == 2) {
            orientation = 1;
        } else {
            orientation = 0;
        }
    }

    /**
     * Only on a fresh launch, and only when both book and album are already loaded, is the
     * controller's book source reapplied.
     */
    private void restoreFromState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            Book book = playerController.getBook();
            Album album = playerController.getAlbum();
            if (book != null && album != null) {
                applyBookSource(book, playerController.getBookSource());
            }
        }
    }

    private void applyImmersiveMode() {
        if (orientation == 0) {
            ClickUtils.exitImmersive(getWindow().getDecorView());
        } else {
            ClickUtils.enterImmersive(getWindow().getDecorView());
        }
    }

    private void enterFullScreen() {
        zoomedIn = true;
        updateFooterHeight();
        updateVideoLayout();
    }

    /**
     * The saved-state check keeps the playlist from being toggled again after recreation. The 1000
     * ms delay lets the screen finish setting up first; the runnable is dropped if the activity is
     * destroyed sooner.
     */
    private void openPlaylistIfRequested(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            boolean openList = getIntent().getBooleanExtra("KEY_MEDIA_OPEN_PLAYLIST", false);

            handler.postDelayed(() -> togglePlaylistIfRequested(openList), 1000L);
        }
    }

    private void initOrientationListener() {
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                MultimediaActivity.this.onDeviceRotated(orientation);
            }
        };
        orientationListener.enable();
    }

    /**
     * With a pending zoom click, only a stored orientation of 2 reacts: the flag is cleared and
     * the screen is locked to portrait. Without one, a landscape state switches back to 0 only
     * when the base-class autoRotate is set. That changes only the field, not the window
     * orientation.
     */
    private void handlePortraitRotation() {
        if (realZoomClickFlag) {
            if (realZoomClickOrientation == 2) {
                realZoomClickFlag = false;
                ClickUtils.setPortrait(this);
            }
        } else if (orientation == 1) {
            if (autoRotate) {
                orientation = 0;
            }
        }
    }

    /**
     * With a pending zoom click, only a stored orientation of 1 locks landscape and clears the
     * flag. Otherwise a portrait state becomes 1 in the field alone, with no request to rotate the
     * window.
     */
    private void handleLandscapeRotation() {
        if (realZoomClickFlag) {
            if (realZoomClickOrientation == 1) {
                realZoomClickFlag = false;
                ClickUtils.setLandscape(this);
            }
        } else {
            if (orientation == 0) {
                orientation = 1;
            }
        }
    }

    /**
     * In video mode, the window is locked to whatever the orientation field says; in audio mode,
     * the lock is released.
     */
    public void applyOrientationLock() {
        if (isVideoMode()) {
            if (orientation == 0) {
                ClickUtils.setPortrait(this);
            } else {
                ClickUtils.setLandscape(this);
            }
        } else {
            ClickUtils.resetOrientation(this);
        }
    }

    /**
     * The 300 ms delay lets the controller finish its state change before the fragments are
     * swapped; nothing is scheduled without a current track.
     */
    private void scheduleVideoSwitch() {
        if (getCurrentTrack() != null) {
            handler.postDelayed(MultimediaActivity.this::switchToVideo, 300L);
        }
    }

    private void switchToVideo() {
        switchVideoMode(true, false);
    }

    /**
     * Shows or hides the video fragment to match the controller's mode, then swaps the pager
     * visibility and keep-screen mode. The aspect ratio is reapplied when forceReload is true or
     * isPaused is false. switchToVideo passes (true, false), so it always reapplies; startPlayback
     * passes its playImmediately value as isPaused, so a silent prepare (false) reapplies and a
     * prepare with play (true) does not.
     */
    private void switchVideoMode(boolean forceReload, boolean isPaused) {
        boolean playVideo = isVideoMode();
        FragmentManager fm = getSupportFragmentManager();
        int keepScreenMode;

        if (playVideo) {
            VideoFragment videoFragment =
                    (VideoFragment) fm.findFragmentByTag("FRAG_MULTIMEDIA_VIDEO");
            if (videoFragment != null) {
                if (!videoShown) {
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    fragmentTransaction.show(videoFragment).commit();
                    videoShown = true;
                }
                // Called on every video switch, even when the fragment was already shown.
                videoFragment.onShown();

                if (forceReload || !isPaused) {
                    applyLessonToVideo(videoFragment);
                }
            }

            // Also resets curPage to 0, so returning to audio starts on the first page.
            hidePlaylistPager();
        } else {
            FragmentTransaction fragmentTransaction;
            VideoFragment videoFragment =
                    (VideoFragment) fm.findFragmentByTag("FRAG_MULTIMEDIA_VIDEO");
            if (videoFragment != null) {
                fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.hide(videoFragment).commit();
            }

            AudioFragment audioFragment = getAudioFragment();
            if (audioFragment != null) {
                audioFragment.reloadData();
            }

            // Cleared even when no video fragment was found, so the next switch to video always
            // commits a show.
            videoShown = false;

            showPlaylistPager();
        }

        if (playVideo) {
            keepScreenMode = 2;
        } else if (curPage == 0) {
            keepScreenMode = 0;
        } else {
            keepScreenMode = 1;
        }

        // The mode is set only when it changes. Calling setKeepScreenMode(1) again would restart
        // the four-minute window on every track switch.
        if (keepScreenMode != windowFlagState) {
            setKeepScreenMode(keepScreenMode);
        }
    }

    /**
     * Any visible video is paused before its aspect ratio changes; without a current lesson, the
     * ratio falls back to 1:1.
     */
    private void applyLessonToVideo(VideoFragment videoFragment) {
        Lesson lesson = getCurrentTrack();

        pauseVideoIfShown();

        int width = 1;
        int height = 1;
        if (lesson != null) {
            width = lesson.aspectWidth;
            height = lesson.aspectHeight;
        }

        videoFragment.setAspectRatio(width, height);
    }

    public void scheduleVideoResume() {
        handler.postDelayed(MultimediaActivity.this::resumeVideoPlayback, 300L);
    }

    private void resumeVideoPlayback() {
        VideoFragment videoFragment = getVideoFragmentIfShown();
        if (videoFragment != null) {
            videoFragment.resumePlayback();
        }
    }

    /**
     * Returns null in audio mode even if the fragment exists (hidden) in the fragment manager, so
     * every caller that uses it is a no-op outside video mode.
     */
    private VideoFragment getVideoFragmentIfShown() {
        VideoFragment videoFragment = findVideoFragment();
        if (videoFragment == null || !isVideoMode()) {
            return null;
        }
        return videoFragment;
    }

    /**
     * Page index 1 of the pager holds the AudioFragment; the adapter returns whatever page object
     * is at that index.
     */
    private AudioFragment getAudioFragment() {
        return (AudioFragment) pagerAdapter.getPageAt(mViewPager, 1);
    }

    private void updatePlayButton() {
        if (isPlaying()) {
            mBtnPlay.setImageResource(R.mipmap.btn_multimedia_pause);
        } else {
            mBtnPlay.setImageResource(R.mipmap.btn_multimedia_play);
        }
    }

    private void updateRepeatMode() {
        if (repeatMode == 2) {
            mBtnRepeatMode.setImageResource(R.mipmap.btn_multimedia_repeat_track);
            mTVRepeatHint.setText(R.string.sts_17006);
        } else {
            mBtnRepeatMode.setImageResource(R.mipmap.btn_multimedia_repeat_def);
            mTVRepeatHint.setText(R.string.sts_17007);
        }
    }

    private void initViews() {
        TextViewUtils.setText(mTVCurTime, com.bravano.vvportal.R.string.sts_20001);
        updateRepeatMode();
        initPager();
    }

    /**
     * The hint slides between hintHTranslationY (off position) and 0 (visible) over 300 ms in each
     * direction.
     */
    private void createHintAnimators() {
        showHintAnimator = ObjectAnimator
                .ofFloat(mTVRepeatHint, "translationY", hintHTranslationY, 0)
                .setDuration(300L);

        hideHintAnimator = ObjectAnimator
                .ofFloat(mTVRepeatHint, "translationY", 0, hintHTranslationY)
                .setDuration(300L);
    }

    /**
     * Running animations and a pending hide are cancelled first, so rapid toggles restart the
     * slide-in and push the hide back a full 3000 ms from the latest toggle.
     */
    private void showRepeatHint() {
        if (showHintAnimator.isRunning()) {
            showHintAnimator.cancel();
        }

        if (hideHintAnimator.isRunning()) {
            hideHintAnimator.cancel();
        }

        handler.removeCallbacks(hideHintTask);

        showHintAnimator.start();

        handler.postDelayed(hideHintTask, 3000L);
    }

    /**
     * Must run before anything posts to the handler or uses hideHintTask; repeatMode is read from
     * the stored settings here.
     */
    private void initState() {
        repeatMode = SettingsUtil.getPlayMode();

        handler = new Handler();

        updateFooterHeight();

        hideHintTask = new HideHintRunnable();
    }

    private void updateFooterHeight() {
        footerBarHeight = (zoomedIn) ?
                getResources().getDimension(R.dimen.rl_multimedia_footer_bar_fullscreen_height) :
                getResources().getDimension(R.dimen.rl_multimedia_footer_bar_height);
    }

    private void bindListeners() {
        mBtnNext.setOnClickListener(this);
        mBtnPrev.setOnClickListener(this);
        mBtnPlaylist.setOnClickListener(this);
        mBtnRepeatMode.setOnClickListener(this);
        mBtnPlay.setOnClickListener(this);
        mBtnBack.setOnClickListener(this);

        mSeekBar.setOnSeekBarChangeListener(this);

        mViewPager.addOnPageChangeListener(this);
    }

    /**
     * With an empty back stack, one press does the first matching step: close an open playlist, or
     * leave video full screen, or finish playback and fall through to the default back action.
     * With fragments on the back stack, only the default back action runs, which pops one of them.
     */
    private void handleBack() {
        FragmentManager sfm = getSupportFragmentManager();

        if (sfm.getBackStackEntryCount() == 0) {
            PlaylistFragment detailFragment = findPlaylistFragment();
            if (detailFragment != null) {
                removePlaylistFragment(detailFragment);
                return;
            }

            VideoFragment videoFragment = getVideoFragmentIfShown();
            if (videoFragment != null && zoomedIn) {
                videoFragment.collapseFullScreen();
                return;
            }

            finishPlayback();
        }

        super.onBackPressed();
    }

    private void setBlurBitmap(Bitmap bitmap) {
        if (mIVBlur != null) {
            mIVBlur.setImageBitmap(bitmap);
        }
    }

    private void setViewerBackground(Bitmap bitmap) {
        if (viewerFragment != null) {
            viewerFragment.setBackground(bitmap);
        }
    }

    /**
     * Missing keys fall back to false or 0. The book info is applied whether or not there is saved
     * state, which requires playerController to be set by this point.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            videoShown = savedInstanceState.getBoolean("KEY_VIDEO_IS_SHOW", false);
            curPage = savedInstanceState.getInt("KEY_CUR_PAGE", 0);
            zoomedIn = savedInstanceState.getBoolean("KEY_ZOOM_IN", false);
            realZoomClickFlag = savedInstanceState.getBoolean("KEY_REAL_ZOOM_CLICK_FLAG");
            realZoomClickOrientation = savedInstanceState.getInt("KEY_REAL_ZOOM_CLICK_ORI");
        }

        Book book = playerController.getBook();
        if (book != null) {
            applyBookInfo(book);
        }
    }

    private void enablePlayButton() {
        mBtnPlay.setClickable(true);
    }

    private void disablePlayButton() {
        mBtnPlay.setClickable(false);
    }

    private void onTrackPaused() {
        updatePlayButton();
        refreshVideoState();
    }

    private void refreshVideoState() {
        VideoFragment videoFragment = getVideoFragmentIfShown();

        if (videoFragment != null) {
            videoFragment.refreshState();
        }
    }

    private void onTrackBuffering() {
        updatePlayButton();
        refreshVideoState();
    }

    private void onTrackStarted() {
        updatePlayButton();
        refreshVideoState();
    }

    /**
     * Only next, previous and playlist are toggled; the play button has its own enable and disable
     * callbacks.
     */
    private void setControlsEnabled(boolean enabled) {
        mBtnNext.setClickable(enabled);
        mBtnPrev.setClickable(enabled);
        mBtnPlaylist.setClickable(enabled);
    }

    private void togglePlaylistIfRequested(boolean open) {
        if (open) {
            togglePlaylist();
        }
    }

    private void setVideoBackground() {
        if (viewerFragment != null) {
            viewerFragment.setBackgroundResource(R.mipmap.bg_course_multimedia);
        }

        if (mIVBlur != null) {
            mIVBlur.setBackgroundColor(getResources().getColor(R.color.trans_white));
        }
    }

    /**
     * Copies the book id and type into the base-class fields that the statistics calls use; a null
     * book leaves them unchanged.
     */
    private void applyBookInfo(Book book) {
        if (book != null) {
            bookId = book.id;
            bookType = book.type;
        }
    }

    private void showBookPlaylist(Book book, Album album) {
        applyBookInfo(book);

        PlaylistFragment detailFragment = findPlaylistFragment();
        if (detailFragment != null) {
            detailFragment.setData(book, album);
        }
    }

    /**
     * Updates an existing playlist fragment with no book, then always adds a new playlist fragment
     * under the same tag.
     */
    private void resetPlaylist(Album album) {
        PlaylistFragment playlistFragment = findPlaylistFragment();
        if (playlistFragment != null) {
            playlistFragment.setData(null, album);
        }
        openPlaylistFragment();
    }

    private void forwardToViewer(String content, String explain, String note) {
        if (viewerFragment != null) {
            viewerFragment.showHint(content, explain, note);
        }
    }

    /**
     * Page 0 shows the album title and other pages show the lesson name; if the needed object is
     * not loaded yet, the old title is kept.
     */
    private void updateTitle() {
        if (curPage == 0) {
            Album album = playerController.getAlbum();
            if (album == null) { return; }

            TextViewUtils.setText(mTVTitle, album.title);
        } else {
            Lesson lesson = getCurrentTrack();
            if (lesson == null) { return; }

            TextViewUtils.setText(mTVTitle, lesson.name);
        }
    }

    /**
     * When the controller reports no extra pages, the pager is pinned to page 0 with swiping off,
     * so curPage is not applied.
     */
    private void showPlaylistPager() {
        boolean isPlaylist = playerController.hasPages();
        if (isPlaylist) {
            mIndicator.setVisibility(View.VISIBLE);
            mViewPager.setCurrentItem(curPage);
            mViewPager.scrollEnabled = true;
        } else {
            mIndicator.setVisibility(View.INVISIBLE);
            mViewPager.setCurrentItem(0);
            mViewPager.scrollEnabled = false;
        }

        if (viewerFragment != null) {
            viewerFragment.showPager();
        }
    }

    private void hidePlaylistPager() {
        mIndicator.setVisibility(View.INVISIBLE);
        curPage = 0;
        mViewPager.setCurrentItem(curPage);
        mViewPager.scrollEnabled = false;
        if (viewerFragment != null) {
            viewerFragment.hidePager();
        }
    }

    /**
     * Only removes a playlist fragment if one is shown; it never adds one.
     */
    public void openPlaylist() {
        PlaylistFragment playlistFragment = findPlaylistFragment();

        if (playlistFragment != null) {
            removePlaylistFragment(playlistFragment);
        }
    }

    /**
     * With no playlist shown and a current track, the controller is asked to load the playlist;
     * the fragment is added later through onAlbumLoaded and resetPlaylist. In any other case the
     * shown fragment is removed, and removal does nothing when none exists, so with no track and
     * no playlist the tap has no effect.
     */
    public void togglePlaylist() {
        PlaylistFragment playlistFragment = findPlaylistFragment();

        if (playlistFragment == null && getCurrentTrack() != null) {
            playerController.loadPlaylist();
        } else {
            removePlaylistFragment(playlistFragment);
        }
    }

    /**
     * The listener is set before the commit, so the fragment can report track picks as soon as it
     * is attached.
     */
    private void openPlaylistFragment() {
        PlaylistFragment plf = PlaylistFragment
                .newInstance(playerController.getAlbum(), playerController.getBook(), playerController.getLastKey(), false);

        plf.setPlaylistListener(this);

        FragmentTransaction fragmentTransaction = getFragmentTransaction();
        fragmentTransaction.add(R.id.frag_container_multimedia_playlist, plf, "FRAG_MULTIMEDIA_PLAYLIST").commit();
    }

    private void removePlaylistFragment(PlaylistFragment detailFragment) {
        if (detailFragment != null) {
            getFragmentTransaction().remove(detailFragment).commit();
        }
    }

    private FragmentTransaction getFragmentTransaction() {
        return FragmentHelper2.beginTransaction(getSupportFragmentManager());
    }

    private PlaylistFragment findPlaylistFragment() {
        return (PlaylistFragment) getSupportFragmentManager().findFragmentByTag("FRAG_MULTIMEDIA_PLAYLIST");
    }

    /**
     * Reattaches this activity as the listener of a playlist fragment that the fragment manager
     * already holds, such as one restored after recreation.
     */
    private void bindPlaylistListener() {
        PlaylistFragment playlistFragment = findPlaylistFragment();
        if (playlistFragment != null) {
            playlistFragment.setPlaylistListener(this);
        }
    }

    /**
     * The fragment is added to its container and hidden in the same transaction, so it exists from
     * the start but appears only when switchVideoMode shows it.
     */
    private void initVideoFragment() {
        FragmentManager sfm = getSupportFragmentManager();

        VideoFragment videoFragment =
                (VideoFragment) sfm.findFragmentByTag("FRAG_MULTIMEDIA_VIDEO");
        if (videoFragment == null) {
            FragmentTransaction fragmentTransaction = sfm.beginTransaction();
            videoFragment = VideoFragment.newInstance();
            videoFragment.setCallback(this);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.add(R.id.frag_container_multimedia_video, videoFragment, "FRAG_MULTIMEDIA_VIDEO").hide(videoFragment).commit();
        } else {
            videoFragment.setCallback(this);
        }
    }

    /**
     * Restores the saved page and matches the indicator to it.
     */
    private void initPager() {
        pagerAdapter = new MultimediaPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.setCurrentItem(curPage);
        DurationFormatter.setIndicatorPage(curPage, mIndicator);
    }

    private VideoFragment findVideoFragment() {
        if (!isVideoMode()) {
            return null;
        }

        return (VideoFragment) getSupportFragmentManager()
                .findFragmentByTag("FRAG_MULTIMEDIA_VIDEO");
    }

    /**
     * Hands the new playback target only to a shown video fragment; in audio mode the item is
     * dropped.
     */
    private void passVideoTarget(MediaPlayItem item) {
        VideoFragment videoFragment = getVideoFragmentIfShown();

        if (videoFragment != null) {
            videoFragment.setMediaPlayItem(item);
        }
    }

    private void refreshAudioFragment() {
        AudioFragment audioFragment = getAudioFragment();

        audioFragment.reloadData();
        audioFragment.refreshView();
    }

    /**
     * Uses findVideoFragment rather than getVideoFragmentIfShown, though both return null outside
     * video mode.
     */
    private void detachVideoTarget() {
        VideoFragment videoFragment = findVideoFragment();

        if (videoFragment != null) {
            videoFragment.setMediaPlayItem(null);
        }
    }

    private void setAudioValue(Integer value) {
        AudioFragment audioFragment = getAudioFragment();

        audioFragment.setValue(value.intValue());
    }

    private void pauseAudio() {
        AudioFragment audioFragment = getAudioFragment();

        audioFragment.pause();
    }

    private void showFirstNotice() {
        showMessage(R.string.sts_17004);
    }

    private void showSecondNotice() {
        showMessage(R.string.sts_17009);
    }

    private void resetToFirstPage() {
        mViewPager.setCurrentItem(0);
        mIndicator.setVisibility(View.INVISIBLE);
        mViewPager.scrollEnabled = false;
    }

    private void showPagerIndicator() {
        mIndicator.setVisibility(View.VISIBLE);
        mViewPager.scrollEnabled = true;
    }

    private void prepareTrackAndPlay() {
        prepareTrack(true);
    }

    private void prepareTrackSilently() {
        prepareTrack(false);
    }

    /**
     * The time, progress, title, duration labels and orientation lock are applied at once; the
     * real start runs 300 ms later with the progress and time read now. Nothing happens when there
     * is no current lesson, except the play button refresh.
     */
    private void prepareTrack(boolean playImmediately) {
        updatePlayButton();
        Lesson lesson = getCurrentTrack();
        if (lesson != null) {
            int currentTime = playerController.getCurrentTime();
            applyOrientationLock();
            updateTitle();
            DurationFormatter.formatDuration(mTVTotalTime, lesson.duration);
            DurationFormatter.formatDuration(mTVCurTime, currentTime);
            int progress = playerController.getProgress();
            mSeekBar.setProgress(progress);
            handler.postDelayed(() -> startPlayback(progress, playImmediately, lesson, currentTime), 300L);
        }
    }

    private void exitFullScreen() {
        zoomedIn = false;
        updateFooterHeight();
        updateVideoLayout();
    }

    /**
     * The layout is hidden before it is refreshed, so the video area is rebuilt for the new footer
     * height set just before.
     */
    private void updateVideoLayout() {
        VideoFragment videoFragment = getVideoFragmentIfShown();

        if (videoFragment != null) {
            videoFragment.setLayoutVisible(false);
            videoFragment.refreshLayout();
        }
    }

    /**
     * A logged-in user leaving audio mode gets an exit confirmation event, and the service keeps
     * running. Any other case marks the controller as finishing and shuts the service down.
     * Resources are released in both cases, and the choice is passed on through setFinishing.
     */
    private void finishPlayback() {
        boolean shouldExit;

        if (AppConfig.isLoggedIn() && !isVideoMode()) {
            EventBus.getDefault().post(new ExitConfirmEvent());
            shouldExit = false;
        } else {
            playerController.markFinishing();
            MultimediaService.shutdown();
            shouldExit = true;
        }

        releaseResources();

        setFinishing(shouldExit);
    }

    private void clearKeepScreenOn() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Window animations come from a theme style only below API 21.
     */
    private void applyWindowAnimations() {
        if (Build.VERSION.SDK_INT < 21) {
            getWindow().setWindowAnimations(R.style.theme_multimedia_activity);
        }
    }

    // Reacts only near the four device positions: around 0/180 degrees and around 90/270 degrees
    private void onDeviceRotated(int rotation) {
        // -1 is OrientationEventListener.ORIENTATION_UNKNOWN, reported when the device lies flat,
        // so the event is ignored.
        if (rotation == -1) {
            return;
        }

        // The outer test is true away from the portrait bands (below 10, above 350, or 170 to
        // 190). Inside it, only angles within 80 to 100 or 260 to 280 go on; other angles return
        // with no change. For example, 90 with lockedOrientation 0 goes to the landscape handler,
        // 45 is ignored, and 5 or 175 go to the portrait handler. When lockedOrientation is 1 the
        // two handlers are swapped, so 90 reaches the portrait handler and 5 reaches the landscape
        // one.
        if ((rotation <= 350 && rotation >= 10) && ((rotation <= 170) || (rotation >= 190))) {
            if ((rotation <= 80 || rotation >= 100) && (rotation <= 260 || rotation >= 280)) {
                return;
            }

            if (lockedOrientation != 1) {
                handleLandscapeRotation();
                return;
            }
        } else if (lockedOrientation == 1) {
            handleLandscapeRotation();
            return;
        }

        handlePortraitRotation();
    }

    /**
     * Resets the controller first, then the base-class playback state, then marks playback
     * inactive.
     */
    private void resetPlayback() {
        playerController.reset();
        clearPlaybackState();
        setPlaybackActive(false);
    }

    /**
     * Controller updates move the seek bar, the video progress and the time label together; the
     * final seekToPosition also syncs the video or audio state.
     */
    private void syncProgress(int progress) {
        if (!trackingTouch) {
            mSeekBar.setProgress(progress);
            setVideoProgress(progress);
            seekToPosition(progress);
        }
    }

    private void syncBufferProgress(int progress) {
        mSeekBar.setSecondaryProgress(progress);
        setVideoSecondaryProgress(progress);
    }

    private int getCurrentTrackKey() {
        return playerController.getTrackKey();
    }

    /**
     * index is the seek bar progress captured in prepareTrack and seekTo is the current time in
     * the same units as playerController.getCurrentTime(). The video mode is switched before the
     * video fragment is fetched, so a track that just became video is played on a shown fragment.
     * The 300 ms resume afterwards restarts playback once the fragment has taken the lesson.
     */
    private void startPlayback(int index, boolean playImmediately, Lesson lesson, int seekTo) {
        seekToPosition(index);
        switchVideoMode(false, playImmediately);
        setPlaylistPosition(lesson.lessonNo);
        VideoFragment videoFragment = getVideoFragmentIfShown();
        if (videoFragment != null) {
            videoFragment.playLesson(lesson, seekTo, index);
        }
        playerController.refreshState();
        scheduleVideoResume();
    }

    private void setPlaylistPosition(int lessonNo) {
        PlaylistFragment playlistFragment = findPlaylistFragment();
        if (playlistFragment != null) {
            playlistFragment.setCurrentLesson(lessonNo);
        }
    }

    private int getLastTrackKey() {
        return playerController.getLastKey();
    }

    private void setVideoProgress(int progress) {
        VideoFragment videoFragment = getVideoFragmentIfShown();

        if (videoFragment != null) {
            videoFragment.setProgress(progress);
        }
    }

    private void setVideoSecondaryProgress(int secondaryProgress) {
        VideoFragment videoFragment = getVideoFragmentIfShown();

        if (videoFragment != null) {
            videoFragment.setSecondaryProgress(secondaryProgress);
        }
    }

    private void setVideoTimes(int currentTime, int duration) {
        VideoFragment videoFragment = getVideoFragmentIfShown();

        if (videoFragment != null) {
            videoFragment.setTimes(currentTime, duration);
        }
    }

    public boolean isVideoMode() {
        return playerController.isVideoMode();
    }

    public boolean isPlaying() {
        return playerController.isPlaying();
    }

    /**
     * Any mode other than 2, including a stored value other than 1, switches to 2; 2 switches to
     * 1. The new value is stored, then the icon and hint text are updated and the hint slides in.
     */
    public void toggleRepeatMode() {
        if (repeatMode == 2) {
            repeatMode = 1;
        } else {
            repeatMode = 2;
        }
        SettingsUtil.setRepeatMode(repeatMode);
        updateRepeatMode();
        showRepeatHint();
    }

    private void syncAudioState() {
        playerController.syncAudio();
    }

    /**
     * The controller syncs video only once the shown fragment reports ready; before that, the call
     * is skipped.
     */
    private void syncVideoState() {
        VideoFragment videoFragment = getVideoFragmentIfShown();

        if (videoFragment != null && videoFragment.ready) {
            playerController.syncVideo();
        }
    }

    /**
     * The controller and base-class state are reset first in every case. An unpurchased book with
     * a given track restarts the album playlist at that track, when the album is loaded. A
     * purchased book, or a call with no track, reapplies the book source. Without a book nothing
     * more happens.
     */
    private void loadTrackOrAlbum(Lesson track) {
        playerController.reset();
        clearPlaybackState();
        Book book = playerController.getBook();
        BookSource bookSource = playerController.getBookSource();
        Album album = playerController.getAlbum();
        if (book != null) {
            if (!PurchaseChecker.isPurchased(book) && track != null) {
                if (album != null) {
                    startPlaylist(book, (ArrayList<Lesson>) album.lessons, track);
                }
            } else {
                applyBookSource(book, bookSource);
            }
        }
    }

    private void loadTrackNow(Lesson lesson) {
        loadTrackOrAlbum(lesson);
    }

    private void setBufferProgress(int bufferProgress) {
        mSeekBar.setSecondaryProgress(bufferProgress);
    }

    /**
     * A negative index from findIndex means the value is not in the fragment's lessons, and the
     * list is not scrolled.
     */
    private void scrollPlaylistToIndex(int index) {
        PlaylistFragment detailFragment = findPlaylistFragment();
        if (detailFragment != null) {
            int newPosition = DurationFormatter.findIndex(detailFragment.getLessons(), index);
            if (newPosition >= 0) {
                detailFragment.scrollToIndex(newPosition);
            }
        }
    }

    /**
     * Receives the lesson number from onPlaylistTrackChanged despite the parameter name; same
     * lookup and negative-result rule as scrollPlaylistToIndex.
     */
    private void scrollPlaylistToTrack(int progress) {
        PlaylistFragment detailFragment = findPlaylistFragment();
        if (detailFragment != null) {
            int newPosition = DurationFormatter.findIndex(detailFragment.getLessons(), progress);
            if (newPosition >= 0) {
                detailFragment.scrollToIndex(newPosition);
            }
        }
    }

    private void resetTrackDisplay(Lesson lesson) {
        resetPlayerFor(lesson);
    }

    /**
     * Clears both progress values and the current time in the footer and in any shown video
     * fragment, and sets the total time from the lesson's duration; lesson must not be null.
     */
    private void resetPlayerFor(Lesson lesson) {
        mSeekBar.setProgress(0);
        mSeekBar.setSecondaryProgress(0);
        mTVCurTime.setText(R.string.sts_20001);
        DurationFormatter.formatDuration(mTVTotalTime, lesson.duration);
        VideoFragment videoFragment = getVideoFragmentIfShown();
        if (videoFragment != null) {
            videoFragment.setProgress(0);
            videoFragment.setSecondaryProgress(0);
            videoFragment.setCurrentTime(0);
            videoFragment.setDuration(lesson.duration);
        }
    }

    /**
     * The progress value is converted to a time by the controller, so the label and video time use
     * the controller's scale. After the display is updated, the video state is synced when in
     * video mode (only if the fragment is ready) and the audio state otherwise.
     */
    public void seekToPosition(int progress) {
        int time = playerController.progressToTime(progress);
        DurationFormatter.formatDuration(mTVCurTime, time);
        VideoFragment videoFragment = getVideoFragmentIfShown();
        if (videoFragment != null) {
            videoFragment.setCurrentTime(time);
        }
        if (isVideoMode()) {
            syncVideoState();
        } else {
            syncAudioState();
        }
    }

    /**
     * The display is cleared for the failed lesson before the controller reloads it, so stale
     * progress is not shown during the reload.
     */
    private void resetTrackAndStop(Lesson lesson) {
        resetPlayerFor(lesson);
        playerController.reloadTrack();
    }
}
