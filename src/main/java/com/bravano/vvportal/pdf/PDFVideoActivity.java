/*
 * Plays one video from a PDF book full screen in landscape. It binds to PDFMediaService, borrows
 * that service's VideoView and drives play, pause, seeking and a polled progress bar through a
 * VideoControllerFragment that calls back into this activity. Play state, position, duration and
 * download status come from intent extras on first launch or from the saved Bundle after
 * recreation, and a broadcast reports them back when the screen closes. Subtitles go through three
 * steps: download, then parse (both run on the application executor and are stored in a
 * SearchController fragment found by tag), then a SubtitleMatchTask that picks the line for the
 * current position. Download status comes from local broadcasts, an EventBus event and one
 * database read, and nothing touches videoView until onServiceConnected has run initVideoView.
 */
package com.bravano.vvportal.pdf;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.database.dao.lesson.LessonDao;
import com.bravano.vvportal.database.helper.session.DownloadSession;
import com.bravano.vvportal.database.helper.session.DownloadTaskManager;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.download.StatisticsManager;
import com.bravano.vvportal.download.event.LessonDownloadOkEvent;
import com.bravano.vvportal.download.task.SubtitleDownloadTask;
import com.bravano.vvportal.logic.course.ProgressUtil;
import com.bravano.vvportal.logic.course.SharedSettings;
import com.bravano.vvportal.listener.VideoPageListener;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.multimedia.subtitle.SubtitleLine;
import com.bravano.vvportal.multimedia.subtitle.SubtitleData;
import com.bravano.vvportal.multimedia.video.VideoControllerFragment;
import com.bravano.vvportal.setting.SettingsUtil;
import com.bravano.vvportal.util.BroadcastRegistry;
import com.bravano.vvportal.util.ClickUtils;
import com.bravano.vvportal.util.DeviceChecker;
import com.bravano.vvportal.util.FragmentHelper2;
import com.bravano.vvportal.viewer.data.SearchController;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.PDFMediaService;
import com.bravano.vvportal.viewer.video.SubtitleMatchTask;
import com.bravano.vvportal.viewer.video.SubtitleParseTask;
import com.bravano.vvportal.viewer.video.view.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Every player, gesture, size and controller listener points back at this single instance, so
 * detachVideoView and detachCallbacks are what unhook it from objects that may outlive it.
 */
public class PDFVideoActivity extends BaseActivity implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        SubtitleDownloadTask.Callback,
        VideoPageListener,
        VideoControllerFragment.Callback,
        SubtitleMatchTask.Callback,
        SubtitleParseTask.Callback,
        VideoView.Callback {
    /**
     * Read from SettingsUtil in readIntentExtras and written back in onSubtitleClick; loadSubtitle
     * returns early while it is false.
     */
    public boolean videoModeOn;// true-subtitle shown false-subtitle hidden

    /**
     * Milliseconds, taken from the VideoView in onPrepared or restored from the Bundle; while it
     * is 0, onSeekStop skips seeking and ProgressUpdater reports progress 0.
     */
    public int duration;
    /**
     * Seek bar range from resources; positions in milliseconds are scaled into 0..seekBarMax for
     * the controller and back again.
     */
    public int seekBarMax;
    /**
     * Last seek bar value reported while dragging; it is turned into milliseconds only in
     * onSeekStop.
     */
    private int seekProgress;

    /**
     * Together with mediaId this identifies the lesson for download broadcasts, the EventBus
     * event, StatisticsManager calls and the database lookup; both default to -1.
     */
    private int bookId;
    private int mediaId;
    /**
     * Identifies this video in the pause/stop broadcasts and in the result broadcast sent by
     * finishVideoPlayback.
     */
    private int linkId;

    private FragmentManager fragmentManager;
    private SearchController dataFragment;
    private VideoControllerFragment videoController;

    /**
     * Main-thread handler for the delayed toolbar, progress and subtitle runnables; onDestroy
     * clears all of them at once.
     */
    private Handler handler;
    private HideToolbarTask hideToolbarTask;

    private MediaServiceConnection serviceConnection;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected.
     */
    private PDFMediaService mediaService;
    /**
     * Private cached pool used only for SubtitleMatchTask; the download and parse tasks run on the
     * application's executorService instead.
     */
    private ExecutorService executor;
    private View subtitleContainer;
    private TextView subtitleView;
    /**
     * Parse and download tasks are also stored in the data fragment, so onRestoreInstanceState can
     * reattach this activity as their callback.
     */
    private SubtitleParseTask subtitleLoader;
    private SubtitleDownloadTask downloadTask;

    // subtitle
    private int hasSubtitle;
    /**
     * Subtitles are offered only when this is non-empty and hasSubtitle is 1.
     */
    private String subtitleUrl;
    /**
     * Saved as a Serializable in the Bundle, so a recreated activity can match lines without
     * downloading or parsing again.
     */
    private SubtitleData subtitleData;
    /**
     * True after animateSubtitle has lifted the subtitle above the controls, so hiding slides it
     * back only once.
     */
    private boolean subtitleVisible;

    /**
     * Preferred over videoUrl when the file exists; imageLocalPath likewise caches the poster
     * image.
     */
    private String videoLocalPath;
    private String videoUrl;
    private String imageUrl;
    private String imageLocalPath;
    /**
     * Poster image shown over the video until playback starts or a resumed position is known.
     */
    private ImageView firstImage;

    // video
    private VideoView videoView;
    /**
     * Holds the borrowed VideoView at child index 0, beneath the poster and subtitle views.
     */
    private RelativeLayout videoContainer;
    private DownloadStatusReceiver downloadReceiver;

    /**
     * Values set in this class: 1 downloading, 2 stopped, 3 finished (EventBus event), 4 waiting,
     * 5 error, 0 for any other lesson action.
     */
    private int fileStatus;
    private boolean toolbarShow;
    /**
     * Playback is started or resumed only while the window has focus.
     */
    private boolean windowFocus;

    // play progress
    private int currentPosition;
    /**
     * 1 means playing (set by playVideo) and 2 means paused (set by pauseVideo); the default from
     * the extras and Bundle is 2.
     */
    private int playState;
    /**
     * Set by onPause when the video was playing; the next gain of focus consumes it, restarting
     * playback and seeking to currentPosition.
     */
    private boolean restorePlayVideo;

    private ProgressUpdater progressTask;

    /**
     * Pixel height the subtitle is raised by so the controller bar doesn't cover it.
     */
    private float controlSize;

    private FetchStatusTask fetchTask;
    /**
     * Passed to VideoControllerFragment.newInstance when a new controller is created.
     */
    private boolean zoomEnabled;
    /**
     * Forwarded to StatisticsManager.startDownload.
     */
    private boolean offlineRead;

    /**
     * Records whether loadVideo chose the remote URI rather than the local file.
     */
    private boolean videoFromUrl;
    /**
     * Stops loadVideo from setting the source twice; it travels in the extras and the Bundle
     * because the VideoView belongs to the service and may already hold a source, and
     * stopVideoPlayback resets it.
     */
    private boolean dataSourceSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // screen always bright
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_pdf_video);
        // Sensor landscape lets the user flip between the two landscape orientations, never
        // portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // Binding completes asynchronously, so all VideoView setup waits for
        // MediaServiceConnection.onServiceConnected.
        bindMediaService();
        // add download change receiver
        registerReceivers();

        // Must run before initDataFragment and initMediaController because it creates
        // fragmentManager, the handler and zoomEnabled, which they use.
        readIntentExtras(savedInstanceState);

        initDataFragment();
        initMediaController();
        bindViews();

        // Registered for onLessonDownloadOk and unregistered in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // The binding made in onCreate is released whether or not the service is connected.
        if (serviceConnection != null) {
            unbindMediaService();
        }
        BroadcastRegistry.unregister(downloadReceiver);
        EventBus.getDefault().unregister(this);
        // Drops pending hide, progress and delayed subtitle runnables so none of them touches the
        // views after destruction.
        handler.removeCallbacksAndMessages(null);
        cancelFetchTask();
        detachCallbacks();
        detachVideoView();
        // The VideoView is owned by the service and can outlive this activity; it must be detached
        // from this container before another parent can add it, and finishVideoPlayback may
        // already have removed it.
        if (videoView != null && videoView.getParent() != null) {
            videoContainer.removeView(videoView);
        }
        videoView = null;
        super.onDestroy();
    }

    private void bindMediaService() {
        serviceConnection = new MediaServiceConnection();
        bindService(new Intent(this, PDFMediaService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindMediaService() {
        unbindService(serviceConnection);
    }

    /**
     * Besides reading state, creates the handler, the two runnables and the match executor, so it
     * has to be the first of the init steps; restorePlayVideo and duration come only from the
     * Bundle, so on a first launch duration stays 0 until onPrepared.
     */
    private void readIntentExtras(Bundle savedInstanceState) {
        // subtitle display setting
        videoModeOn = SettingsUtil.isSubtitleOn();
        fragmentManager = getSupportFragmentManager();
        // seek bar max value
        seekBarMax = getResources().getInteger(R.integer.seek_bar_max);
        controlSize = getResources().getDimension(R.dimen.btn_video_ctrl_size);

        handler = new Handler();
        hideToolbarTask = new HideToolbarTask();
        progressTask = new ProgressUpdater();

        executor = Executors.newCachedThreadPool();

        Intent it = getIntent();
        hasSubtitle = it.getIntExtra("KEY_HAS_SUBTITLE", 0);
        subtitleUrl = it.getStringExtra("KEY_SUBTITLE_URL");
        bookId = it.getIntExtra("KEY_BOOK_ID", -1);
        offlineRead = it.getBooleanExtra("KEY_OFFLINE_READ", false);
        mediaId = it.getIntExtra("KEY_MEDIA_ID", -1);
        linkId = it.getIntExtra("KEY_LINK_ID", -1);

        imageUrl = it.getStringExtra("KEY_IMAGE_URL");
        imageLocalPath = it.getStringExtra("KEY_IMAGE_LOCAL_PATH");
        zoomEnabled = it.getBooleanExtra("KEY_PDF_VIDEO_ZOOM", false);
        videoLocalPath = it.getStringExtra("KEY_VIDEO_LOCAL_PATH");
        videoUrl = it.getStringExtra("KEY_VIDEO_NTE_PATH");

        if (null == savedInstanceState) {
            toolbarShow = true;
            subtitleData = null;
            // The position key here differs from the one onSaveInstanceState writes, so the two
            // branches must keep using different keys.
            playState = it.getIntExtra("KEY_PLAY_STATE", 2);
            currentPosition = it.getIntExtra("KEY_CURRENT_MEDIA_POSITION", 0);
            fileStatus = it.getIntExtra("KEY_FILE_STATUS", 0);
            dataSourceSet = it.getBooleanExtra("KEY_VIDEO_IS_SET_DATA_SOURCE", false);
        } else {
            toolbarShow = savedInstanceState.getBoolean("KEY_TOOLBAR_SHOW", true);
            subtitleData = (SubtitleData) savedInstanceState.getSerializable("KEY_SUBTITLE_DATA");
            playState = savedInstanceState.getInt("KEY_PLAY_STATE", 2);
            currentPosition = savedInstanceState.getInt("KEY_CURRENT_POSITION", 0);
            fileStatus = savedInstanceState.getInt("KEY_FILE_STATUS", 0);
            restorePlayVideo = savedInstanceState.getBoolean("KEY_RESTORE_PLAY_VIDEO", false);
            duration = savedInstanceState.getInt("KEY_DURATION");
            dataSourceSet = savedInstanceState.getBoolean("KEY_IS_SET_DATA_SOURCE");
        }
    }

    private void bindViews() {
        videoContainer = findViewById(R.id.pdf_video);
        subtitleView = findViewById(R.id.tv_video_subtitle);
        subtitleContainer = findViewById(R.id.rl_video_subtitle);
        firstImage = findViewById(R.id.iv_video_first_image);
    }

    /**
     * The receiver is registered through BroadcastRegistry; pause/stop actions are filtered by
     * linkId, the others by bookId/mediaId in onReceive.
     */
    private void registerReceivers() {
        downloadReceiver = new DownloadStatusReceiver();
        IntentFilter f = new IntentFilter();
        f.addAction("lesson_download_wait");
        f.addAction("lesson_download_start");
        f.addAction("lesson_download_stop");
        f.addAction("lesson_download_update_progress");
        f.addAction("lesson_download_error");
        f.addAction("download_stop");
        f.addAction("pdf_fullscreen_video_pause");
        f.addAction("pdf_fullscreen_video_stop");
        BroadcastRegistry.register(downloadReceiver, f);
    }

    // initMediaController
    private void initMediaController() {
        // After recreation the existing controller fragment is reused so that a second one isn't
        // added.
        videoController = ProgressUtil.findVideoController(fragmentManager);
        FragmentTransaction transaction = FragmentHelper2.beginTransaction(fragmentManager);

        if (videoController == null) {
            videoController = VideoControllerFragment.newInstance(true, zoomEnabled);
            ProgressUtil.addVideoController(transaction, videoController);
        }
        // Set on every creation because a reused fragment may still hold the previous activity as
        // its callback.
        videoController.setCallback((VideoControllerFragment.Callback) this);
    }

    /**
     * Stops running subtitle tasks from calling into this instance; the tasks themselves keep
     * running.
     */
    private void detachCallbacks() {
        if (subtitleLoader != null) {
            subtitleLoader.setCallback(null);
        }
        if (downloadTask != null) {
            downloadTask.setCallback(null);
        }
    }

    /**
     * Called only from onServiceConnected. The poster comes from the local file when it exists;
     * otherwise, if a local path is given, it is fetched over the network and cached to that path.
     */
    private void initVideoView() {
        if (!TextUtils.isEmpty(imageLocalPath)) {
            final File file = new File(imageLocalPath);
            if (file.exists()) {
                firstImage.setImageURI(Uri.fromFile(file));
            } else {
                loadFirstImage();
            }
        }
        // A video that is playing or resumed mid-way must not be covered by the poster.
        if (playState == 1 || currentPosition > 0) firstImage.setVisibility(View.INVISIBLE);
        if (mediaService != null) {
            videoView = mediaService.getVideoView();

            if (videoView != null) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                videoView.setLayoutParams(layoutParams);

                // Index 0 puts the video beneath the poster and subtitle overlays in drawing
                // order.
                videoContainer.addView(videoView, 0);
                videoView.setKeepScreenOn(true);

                videoView.setOnPreparedListener(this);
                videoView.setOnCompletionListener(this);
                videoView.setFSVVGestureListener(this);
                videoView.setVideoSizeChangeListener(this);

                // The source is set before the button, status and database refresh; the subtitle
                // visibility is applied half a second later.
                loadVideo();
                updatePlayButton();
                updateFileStatus();
                startFetchTask();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (videoModeOn) showSubtitleView();
                        else hideSubtitleView();
                    }
                }, 500);
            }
        }
    }

    /**
     * Sets the data source lazily and at most once per dataSourceSet cycle: a local path whose
     * file was deleted falls back to videoUrl. Play, pause, reset and seek all call it first, so
     * they work again after stopVideoPlayback cleared the flag.
     */
    private void loadVideo() {
        if (videoView != null && !dataSourceSet) {
            if (!TextUtils.isEmpty(videoLocalPath) && new File(videoLocalPath).exists()) {
                videoView.setVideoPath(videoLocalPath);
                videoFromUrl = false;
            } else {
                videoView.setVideoURI(Uri.parse(videoUrl));
                videoFromUrl = true;
            }
            dataSourceSet = true;
        }
    }

    /**
     * Called when a download is started from the controller.
     */
    private void pauseMediaController() {
        if (videoController != null) videoController.pause();
    }

    private void updateFileStatus() {
        if (videoController != null) videoController.setFileStatus(fileStatus);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ClickUtils.hideSystemUi(getWindow().getDecorView());
        if (videoView != null) videoView.resume();
    }

    /**
     * A zero reading from the VideoView does not overwrite a known position. A playing video is
     * paused with restorePlayVideo set, so resuming goes through the restore branch of
     * onWindowFocusChanged rather than the playState branch, which now sees 2.
     */
    @Override
    protected void onPause() {
        super.onPause();
        int curPos = 0;
        if (videoView != null) curPos = videoView.getCurrentPosition();
        if (curPos != 0) currentPosition = curPos;
        if (playState == 1) {
            restorePlayVideo = true;
            pauseVideo();
            updatePlayButton();
        }
        cancelProgressUpdate();
        if (videoView != null) videoView.suspend();
    }

    /**
     * Callbacks are detached in onDestroy so subtitle tasks that outlive this instance don't call
     * into it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written under the same keys the Bundle branch of readIntentExtras reads back.
        super.onSaveInstanceState(outState);
        outState.putBoolean("KEY_TOOLBAR_SHOW", toolbarShow);
        outState.putInt("KEY_CURRENT_POSITION", currentPosition);
        outState.putInt("KEY_FILE_STATUS", fileStatus);
        outState.putInt("KEY_PLAY_STATE", playState);
        outState.putSerializable("KEY_SUBTITLE_DATA", subtitleData);
        outState.putBoolean("KEY_RESTORE_PLAY_VIDEO", restorePlayVideo);
        outState.putInt("KEY_DURATION", duration);
        outState.putBoolean("KEY_IS_SET_DATA_SOURCE", dataSourceSet);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so the data fragment is already found; any subtitle task still
        // stored there gets this new instance as its callback.
        super.onRestoreInstanceState(savedInstanceState);
        subtitleLoader = getDataFragment().getSubtitleParseTask();
        if (subtitleLoader != null) {
            subtitleLoader.setCallback(this);
        }
        downloadTask = getDataFragment().getSubtitleDownloadTask();
        if (downloadTask != null) {
            downloadTask.setCallback(this);
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * With fragments on the back stack a back press only pops one; with an empty stack it closes
     * the player.
     */
    private void handleBack() {
        if (fragmentManager.getBackStackEntryCount() == 0) {
            finishActivity();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Lets the superclass handle the back press, then tears down playback and reports its state;
     * onCloseClick comes here directly, whatever the back stack holds.
     */
    private void finishActivity() {
        super.onBackPressed();
        finishVideoPlayback();
    }

    /**
     * Removes the shared VideoView and unhooks listeners, then broadcasts play state, link id,
     * position and toolbar visibility so a receiver of that action can carry on from the same
     * state. Cancelled subtitle tasks are also cleared from the data fragment so they are not
     * reattached later.
     */
    private void finishVideoPlayback() {
        videoContainer.removeView(videoView);
        detachVideoView();
        final Intent i = new Intent("com.bravano.vvportal.viewer.exist.fullscreen.video");
        i.putExtra("KEY_MEDIA_PLAY_STATE", playState);
        i.putExtra("KEY_MEDIA_LINK_ID", linkId);
        i.putExtra("KEY_MEDIA_PLAY_POSITION", currentPosition);
        i.putExtra("KEY_MEDIA_SHOW_TOOL_BAR", toolbarShow);
        BroadcastRegistry.send(i);

        detachCallbacks();
        if (downloadTask != null) {
            downloadTask.cancel(true);
            clearDownloadTask();
        }
        if (subtitleLoader != null) {
            subtitleLoader.cancel(true);
            clearSubtitleLoader();
        }
        SharedSettings.getInstance().onBookVideoClosed(bookId);
    }

    private void detachVideoView() {
        if (videoView != null) {
            videoView.setOnPreparedListener(null);
            videoView.setOnCompletionListener(null);
            videoView.setFSVVGestureListener(null);
            videoView.setVideoSizeChangeListener(null);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) ClickUtils.hideSystemUi(getWindow().getDecorView());
        windowFocus = hasFocus;
        if (playState == 1 && windowFocus) {
            firstImage.setVisibility(View.INVISIBLE);
            if (videoView != null) videoView.start();
        }
        if (restorePlayVideo && windowFocus) {
            restorePlayVideo = false;
            playVideo();
            updatePlayButton();
            if (videoView != null && currentPosition != 0) videoView.seekTo(currentPosition);
            scheduleProgressUpdate();
        }
    }

    @Override
    public void onBackClick() {
        handleBack();
    }

    /**
     * Toggles the controller; passing false only cancels a pending automatic hide.
     */
    @Override
    public void onSingleTap() {
        toggleToolbar();
        scheduleHideToolbar(false);
    }

    @Override
    public void onDownloadClick() {
        // update file status value
        if (fileStatus == 1) {
            // DOWNLOADING --------> STOP
            fileStatus = 2;
            StatisticsManager.getInstance().stopDownload(bookId, mediaId);
        } else {
            // STOP --------> DOWNLOADING
            fileStatus = 1;
            StatisticsManager.getInstance().startDownload(bookId, offlineRead, mediaId);
            pauseMediaController();
        }
        updateFileStatus();//更新底部菜单中的图标
    }

    // play video
    private void playVideo() {
        loadVideo();
        firstImage.setVisibility(View.INVISIBLE);
        if (videoView != null) videoView.start();
        if (currentPosition == duration) resetVideoToStart();
        playState = 1;
        scheduleProgressUpdate();
    }

    /**
     * Also resets the controller's seek bar, which assumes the controller exists.
     */
    private void resetVideoToStart() {
        loadVideo();
        currentPosition = 0;
        if (videoView != null) videoView.seekTo(0);
        videoController.resetProgress();
    }

    /**
     * Stops the progress polling so the seek bar freezes at the paused position.
     */
    private void pauseVideo() {
        loadVideo();
        if (videoView != null) videoView.pause();
        playState = 2;
        cancelProgressUpdate();
    }

    @Override
    public void onPlayPauseClick() {
        // play pause
        if (playState == 1) {
            pauseVideo();
        } else {
            playVideo();
        }
        refreshControls();
    }

    /**
     * Turning subtitles on also runs startSubtitleFlow, which downloads or parses them if needed;
     * the choice is saved through SettingsUtil.
     */
    @Override
    public void onSubtitleClick() {
        if (videoModeOn) {
            videoModeOn = false;
            videoController.setSubtitleOff();
            hideSubtitleView();
        } else {
            videoModeOn = true;
            videoController.setSubtitleOn();
            showSubtitleView();
            startSubtitleFlow();
        }
        SettingsUtil.setSubtitleOn(videoModeOn);
        refreshControls();
    }

    private void refreshControls() {
        updatePlayButton();
        scheduleHideToolbar(false);
    }

    private void updatePlayButton() {
        if (playState == 1) videoController.showPlayingState();
        else videoController.showPausedState();
    }

    /**
     * At the end the video is paused and rewound to 0, so the next play starts from the beginning.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        pauseVideo();
        updatePlayButton();
        resetVideoToStart();
    }

    /**
     * Duration is first known here; the saved position is scaled into the seek bar range. Seeking
     * and resuming happen only for a non-zero position with window focus while playState is 1.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (videoView != null) duration = videoView.getDuration();

        final int playProgress = ProgressUtil.scale(currentPosition, duration, seekBarMax);
        videoController.setProgress(playProgress);

        if (currentPosition != 0 && windowFocus && playState == 1) {
            if (videoView != null) videoView.seekTo(currentPosition);
            playVideo();
        }
        updatePlayButton();
        updateDuration();
        scheduleProgressUpdate();
    }

    // video full screen seek bar change
    @Override
    public void onSeekPositionChanged(int seekBarCurPos) {
        seekProgress = seekBarCurPos;
    }

    // video full screen seek bar start
    @Override
    public void onSeekStart() {
        cancelHideToolbar();
    }

    // video full screen seek bar stop
    @Override
    public void onSeekStop() {
        scheduleHideToolbar(false);
        if (videoView != null && duration != 0) {
            currentPosition = ProgressUtil.scale(seekProgress, seekBarMax, duration);
            loadVideo();
            videoView.seekTo(currentPosition);
        }
        if (playState == 1) playVideo();
    }

    // video full screen seek bar seek progress change
    @Override
    public void onProgressChanged(int time, boolean fromUser) {
        currentPosition = ProgressUtil.scale(time, seekBarMax, duration);
        loadSubtitle();
    }

    @Override
    public void onCloseClick() {
        finishActivity();
    }

    /**
     * Returns the new visibility.
     */
    private boolean toggleToolbar() {
        if (toolbarShow) {
            hideToolbar();
        } else {
            showToolbar();
        }
        return toolbarShow;
    }

    /**
     * Uses commitAllowingStateLoss because the handler or gesture callbacks may run after state
     * was saved, when a plain commit would throw.
     */
    private void hideToolbar() {
        if (videoController != null) {
            toolbarShow = false;
            FragmentTransaction transaction = FragmentHelper2.beginTransaction(fragmentManager);
            transaction.hide(videoController).commitAllowingStateLoss();
            animateSubtitle(toolbarShow);
        }
    }

    private void showToolbar() {
        if (videoController != null) {
            toolbarShow = true;
            FragmentTransaction transaction = FragmentHelper2.beginTransaction(fragmentManager);
            transaction.show(videoController).commitAllowingStateLoss();
            animateSubtitle(toolbarShow);
        }
    }

    private void updateDuration() {
        if (videoView != null) videoController.setDuration(videoView.getDuration());
    }

    private void hideSubtitleView() {
        subtitleContainer.setVisibility(View.INVISIBLE);
    }

    private void showSubtitleView() {
        subtitleContainer.setVisibility(View.VISIBLE);
    }

    /**
     * When showing, the subtitle is raised by controlSize if its layout is not done yet (bottom 0)
     * or its bottom lies within controlSize of the screen bottom. For example, with a screen
     * height of 1080, a bottom of 1050 and a controlSize of 120, the gap is 30, so it animates to
     * -120. When hiding, it slides back only if it was raised.
     */
    private void animateSubtitle(boolean isShow) {
        int bottom = subtitleContainer.getBottom();
        int screenHeight = ScreenUtil.getScreenHeight();
        int diff = screenHeight - bottom;

        if (isShow) {
            if (bottom == 0 || diff < controlSize) {
                float ori = subtitleContainer.getTranslationY();
                ObjectAnimator.ofFloat(subtitleContainer, "translationY", ori, -controlSize).setDuration(300).start();
                subtitleVisible = true;
            }
        } else {
            if (subtitleVisible) {
                slideSubtitleOut();
                subtitleVisible = false;
            }
        }
    }

    /**
     * A null match clears the text, so gaps between lines show nothing.
     */
    private void showSubtitleText(SubtitleLine item) {
        if (item != null)
            subtitleView.setText(item.text);
        else
            subtitleView.setText("");
    }

    // progress controller
    private void scheduleHideToolbar(boolean autoHide) {
        handler.removeCallbacks(hideToolbarTask);
        if (autoHide) {
            handler.postDelayed(hideToolbarTask, 5000);
        }
    }

    private void cancelHideToolbar() {
        handler.removeCallbacks(hideToolbarTask);
    }

    /**
     * Removing first keeps a single polling chain even when called repeatedly.
     */
    private void scheduleProgressUpdate() {
        handler.removeCallbacks(progressTask);
        handler.postDelayed(progressTask, 500);
    }

    private void cancelProgressUpdate() {
        handler.removeCallbacks(progressTask);
    }

    /**
     * Clears both the fragment's copy and the field, so a later restore does not reattach a
     * finished task.
     */
    private void clearSubtitleLoader() {
        getDataFragment().setSubtitleParseTask(null);
        subtitleLoader = null;
    }

    private void clearDownloadTask() {
        getDataFragment().setSubtitleDownloadTask(null);
        downloadTask = null;
    }

    /**
     * Values over 100 are clamped and the cast truncates, so 99.7 shows "99%".
     */
    private void showDownloadProgress(float progress) {
        if (videoController != null) {
            if (progress > 100)
                progress = 100;
            videoController.setDownloadProgressText(String.format("%d%%", (int) progress));
        }
    }

    /**
     * Static, so the worker thread keeps no reference to the activity; writes a JPEG at quality
     * 80, logs any failure and always closes the stream.
     */
    private static void saveBitmap(Bitmap finalBitmap, String localPath) {
        if(finalBitmap != null && DeviceChecker.isStorageAvailable()) {
            File bitmapFile = new File(localPath);
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(bitmapFile.getAbsolutePath());
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.flush();
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                try {
                    if (out != null) out.close();
                } catch (IOException e) {
                    ErrorLogger.log(e);
                }
            }
        }
    }

    /**
     * Cancels any earlier query so that only one can write fileStatus.
     */
    private void startFetchTask() {
        cancelFetchTask();
        fetchTask = new FetchStatusTask();
        fetchTask.executeOnExecutor(MyApplication.instance.executorService);
    }

    private void cancelFetchTask() {
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }
    }

    /**
     * Hides the subtitle button unless there is a URL and hasSubtitle is 1. Parsed data already in
     * memory goes straight to matching; otherwise a missing file starts a download, and an
     * existing file (or a null File) starts a parse, each only if that task isn't already running.
     */
    private void startSubtitleFlow() {
        if (TextUtils.isEmpty(subtitleUrl) || hasSubtitle != 1) {
            videoController.hideSubtitleButton();
            return;
        }

        videoController.showSubtitleButton();

        if (videoModeOn) {
            if (subtitleData != null && !subtitleData.items.isEmpty()) {
                loadSubtitle();
            } else {
                try {
                    File f = DeviceChecker.getSubtitleFile(bookId, subtitleUrl);
                    if (null != f && !f.exists()) {
                        if (downloadTask == null) {
                            downloadTask = (SubtitleDownloadTask) new SubtitleDownloadTask(bookId, subtitleUrl, this).executeOnExecutor(MyApplication.instance.executorService);
                            getDataFragment().setSubtitleDownloadTask(downloadTask);
                        }
                    } else {
                        if (subtitleLoader == null) {
                            subtitleLoader = (SubtitleParseTask) new SubtitleParseTask(bookId, subtitleUrl, this).executeOnExecutor(MyApplication.instance.executorService);
                            getDataFragment().setSubtitleParseTask(subtitleLoader);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Matching runs on the private executor against whatever subtitleData holds at that moment,
     * including null before parsing completes.
     */
    private void loadSubtitle() {
        // 播放视频设置关闭显示字幕时,不加载字幕文件和字幕数据
        if (!videoModeOn) return;

        if (TextUtils.isEmpty(subtitleUrl) || hasSubtitle == 0) return;

        new SubtitleMatchTask(subtitleData, currentPosition, this).executeOnExecutor(executor);
    }

    /**
     * Moves the subtitle to the video's vertical offset, or to 0 when there is no VideoView.
     */
    private void slideSubtitleOut() {
        float height = 0;
        if (videoView != null) {
            height = videoView.getY();
        }
        ObjectAnimator.
                ofFloat(
                        subtitleContainer,
                        "translationY",
                        subtitleContainer.getTranslationY(),
                        -height
                )
                .setDuration(300)
                .start();
    }

    public SearchController getDataFragment() {
        return dataFragment;
    }

    /**
     * Fragment without a view, found by tag so recreated activities share the stored task
     * references; commit is asynchronous, so it may not be attached yet when onCreate returns.
     */
    private void initDataFragment() {
        dataFragment = (SearchController) fragmentManager.findFragmentByTag("frag_viewer_data_video");

        if (dataFragment == null) {
            dataFragment = new SearchController();
            fragmentManager.beginTransaction().add(dataFragment, "frag_viewer_data_video").commit();
        }
    }

    /**
     * Results are ignored when this screen's book or URL differs from the task's, and empty data
     * is ignored too; the loader is cleared either way.
     */
    @Override
    public void onSubtitleParsed(int bookId, String url, SubtitleData data) {
        clearSubtitleLoader();
        if (!TextUtils.isEmpty(subtitleUrl) && hasSubtitle == 1 && bookId == this.bookId && subtitleUrl.equals(url)) {
            if (data != null && !data.items.isEmpty()) {
                subtitleData = data;
                loadSubtitle();
            }
        }
    }

    @Override
    public void onSubtitleMatched(SubtitleLine item) {
        showSubtitleText(item);
    }

    /**
     * Only the URL is compared before the parse is chained; bookId comes from the download task.
     */
    @Override
    public void onSubtitleDownloaded(int bId, String u) {
        clearDownloadTask();

        if (!TextUtils.isEmpty(subtitleUrl) && hasSubtitle == 1 && subtitleUrl.equals(u)) {
            subtitleLoader = (SubtitleParseTask) new SubtitleParseTask(bId, u, this).executeOnExecutor(MyApplication.instance.executorService);
            getDataFragment().setSubtitleParseTask(subtitleLoader);
        }
    }

    /**
     * Only clearing the task lets the next startSubtitleFlow try the download again.
     */
    @Override
    public void onSubtitleDownloadFailed(int i, String u) {
        clearDownloadTask();
    }

    /**
     * Width and height of 0 request the image without resizing; errors are ignored, so the poster
     * stays empty.
     */
    private void loadFirstImage() {
        // load the first frame image
        ImageRequest imageRequest = new ImageRequest(
                imageUrl,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        saveImageAsync(imageLocalPath, bitmap);
                        firstImage.setImageBitmap(bitmap);
                    }
                },
                0,
                0,
                ImageView.ScaleType.CENTER_CROP,
                Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                    }
                }
        );
        MyApplication.instance.mRequestQueue.add(imageRequest);
    }

    /**
     * Without a local path nothing is cached; the file write runs off the main thread.
     */
    private void saveImageAsync(final String localPath, final Bitmap bitmap) {
        if(TextUtils.isEmpty(localPath)) return;

        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                saveBitmap(bitmap, localPath);
            }
        });
    }

    /**
     * Routes download and playback broadcasts; only branches that end in break reach
     * updateFileStatus, while the progress, pause and stop cases return first.
     */
    class DownloadStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                int bookId = intent.getIntExtra("KEY_BOOK_ID", -1);
                int mediaId = intent.getIntExtra("KEY_MEDIA_ID", -1);

                switch (action) {
                    case "lesson_download_update_progress":
                        // Progress text is shown only for this book and media pair.
                        if (bookId == PDFVideoActivity.this.bookId && mediaId == PDFVideoActivity.this.mediaId) {
                            float percentage = intent.getFloatExtra("KEY_SINGLE_VIDEO_PROGRESS", 0f);
                            showDownloadProgress(percentage);
                        }
                        return;
                    case "download_stop":
                        // This action is matched on KEY_DOWNLOAD_ID against bookId, and a finished
                        // status (3) is never moved back to stopped.
                        int downloadId = intent.getIntExtra("KEY_DOWNLOAD_ID", -1);
                        if (downloadId != PDFVideoActivity.this.bookId) return;
                        if (fileStatus == 3) return;
                        fileStatus = 2;
                        break;
                    case "pdf_fullscreen_video_pause":
                        int linkId1 = intent.getIntExtra("KEY_LINK_ID", -1);
                        if (PDFVideoActivity.this.linkId == linkId1) { //pause
                            pauseVideo();
                            updatePlayButton();
                        }
                        return;
                    case "pdf_fullscreen_video_stop":
                        int linkId2 = intent.getIntExtra("KEY_LINK_ID", -1);
                        if (PDFVideoActivity.this.linkId == linkId2)//stop
                            stopVideoPlayback();
                        return;
                    // The remaining lesson actions must match both bookId and mediaId before their
                    // status is applied.
                    default:
                        if (bookId != PDFVideoActivity.this.bookId || mediaId != PDFVideoActivity.this.mediaId)
                            return;
                        switch (action) {
                            case "lesson_download_stop":
                                fileStatus = 2;
                                break;
                            case "lesson_download_wait":
                                fileStatus = 4;
                                break;
                            case "lesson_download_start":
                                fileStatus = 1;
                                break;
                            case "lesson_download_error":
                                fileStatus = 5;
                                break;
                            default:
                                fileStatus = 0;
                                break;
                        }
                }
                updateFileStatus();
            }
        }
    }

    /**
     * After stopPlayback the VideoView keeps no source, so the next loadVideo sets it again.
     */
    private void stopVideoPlayback() {
        pauseVideo();
        updatePlayButton();
        if (videoView != null) {
            videoView.stopPlayback();
            // videoView not maintain state so need reload next time
            dataSourceSet = false;
        }
    }

    class HideToolbarTask implements Runnable {

        @Override
        public void run() {
            hideToolbar();
        }
    }

    /**
     * Polls every 500 ms. The buffer percentage is multiplied by 1000 for the secondary bar; a
     * zero player position falls back to currentPosition; polling reposts until both buffer and
     * progress reach seekBarMax, or pauseVideo cancels it.
     */
    class ProgressUpdater implements Runnable {

        @Override
        public void run() {
            int buffered = 0;
            int progress = 0;
            if (videoView != null) {
                buffered = videoView.getBufferPercentage() * 1000;
                videoController.setSecondaryProgress(buffered);
            }

            int videoCurrent = currentPosition;
            if (videoView != null) videoCurrent = videoView.getCurrentPosition();

            if (videoCurrent == 0) {
                videoCurrent = currentPosition;
            }

            if (duration != 0) {
                progress = ProgressUtil.scale(videoCurrent, duration, seekBarMax);
            }
            videoController.setProgress(progress);

            if (buffered < seekBarMax || progress < seekBarMax) {
                handler.postDelayed(this, 500);
            }
        }
    }

    /**
     * startStatus is captured when the task is created on the main thread. If fileStatus changes
     * while the query runs, the stale database value is dropped: for example, a start of 0, a tap
     * that sets 1, and a database result of 2 leaves 1.
     */
    private class FetchStatusTask extends AsyncTask<Void, Void, Void> {
        private final int startStatus = fileStatus;
        private Integer fetchedStatus;

        @Override
        protected Void doInBackground(Void... params) {
            // The session is closed in finally even when the query throws.
            DownloadSession database = DownloadTaskManager.getInstance().openSession();
            try{
                fetchedStatus = LessonDao.getInstance().getDownloadStatus(database, bookId, mediaId);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                DownloadTaskManager.getInstance().closeSession();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A result that arrives after destruction is discarded.
            if (!isDestroyed()) {
                if (fetchedStatus != null && fileStatus == startStatus) fileStatus = fetchedStatus;
                updateFileStatus();
            }
        }
    }

    /**
     * The cast to LocalBinder works only because the service runs in this process and returns that
     * binder.
     */
    class MediaServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            PDFMediaService.LocalBinder binder = (PDFMediaService.LocalBinder) service;
            mediaService = binder.getService();
            initVideoView();
            //has subtitle
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startSubtitleFlow();
                }
            }, 500);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mediaService = null;
        }
    }

    @Override
    protected void onPageRefresh() {

    }

    @Override
    protected void onPageRelease() {

    }

    /**
     * Previous, next and playlist clicks from the controller do nothing in this activity.
     */
    @Override
    public void onPrevClick() {

    }

    @Override
    public void onNextClick() {

    }

    @Override
    public void onPlaylistClick() {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLessonDownloadOk(LessonDownloadOkEvent event) {
        // Marks the lesson finished (3), which the download_stop case then refuses to overwrite,
        // and shows 100%.
        if (event.courseId == bookId && event.lessonNo == mediaId) {
            fileStatus = 3;
            showDownloadProgress(100);
        }
        //triggered when download ok
    }

    /**
     * Aligns the subtitle with the video's new top offset. With the toolbar showing it jumps there
     * and animateSubtitle may raise it further; otherwise it animates from 0.
     */
    @Override
    public void onVideoSizeChanged() {
        float height = 0;
        if (videoView != null) {
            height = videoView.getY();
        }
        if (toolbarShow) {
            subtitleContainer.setTranslationY(-height);
            animateSubtitle(toolbarShow);
        } else {
            ObjectAnimator.ofFloat(subtitleContainer, "translationY", 0, -height)
                    .setDuration(300)
                    .start();
        }
    }
}
