/*
 * Shows a web page from intent extras in a WebView created in code, with an optional
 * background-music bar and a media control fragment driven by the bound MultimediaService.
 * onCreate reads the extras, decides whether to mask the page, sets up fields, restores saved
 * state, builds and loads the WebView, and then initContent either shows the music bar or hides
 * it. Both branches of initContent bind the service, and onServiceConnected decides whether to
 * start this page's book, sync the bar or only add controls. PlaybackCallback events are posted to
 * the UI thread and ignored unless isPlayingCurrent matches this page's bgmUrl. The sticky
 * header's folding expands or collapses the control fragment, which ctlFragmentStates tracks by
 * tag.
 */
package com.bravano.vvportal.browser;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindInt;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.customview.NewsExpand;
import com.bravano.vvportal.customview.StickyHeaderLayout;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.NewsItem;
import com.bravano.vvportal.fragment.dialog.AlertDialogFragment;
import com.bravano.vvportal.image.ImageLoader;
import com.bravano.vvportal.logic.course.PurchaseChecker;
import com.bravano.vvportal.multimedia.DurationFormatter;
import com.bravano.vvportal.multimedia.model.Lesson;
import com.bravano.vvportal.multimedia.event.ExitConfirmEvent;
import com.bravano.vvportal.multimedia.event.MediaCtlShowEvent;
import com.bravano.vvportal.multimedia.event.MediaCtlToggleEvent;
import com.bravano.vvportal.multimedia.event.MediaServiceBoundEvent;
import com.bravano.vvportal.multimedia.event.MediaServiceUnboundEvent;
import com.bravano.vvportal.multimedia.subtitle.MediaItem;
import com.bravano.vvportal.multimedia.subtitle.MediaPlayItem;
import com.bravano.vvportal.multimedia.playback.MultimediaService;
import com.bravano.vvportal.multimedia.playback.PlaybackCallback;
import com.bravano.vvportal.multimedia.video.MultimediaCtlFragment;
import com.bravano.vvportal.network.NetworkUtil;
import com.bravano.vvportal.statistic.BookStatisticHelper;
import com.bravano.vvportal.statistic.StatisticService;
import com.bravano.vvportal.logic.course.ProgressUtil;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.util.ClickUtils;
import com.bravano.vvportal.util.TextViewUtils;
import com.bravano.vvportal.web.WebViewUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BrowserActivity extends BaseActivity implements View.OnClickListener, DownloadListener, NewsExpand.NewsExpandListener, MultimediaCtlFragment.MultimediaCallback {
    /**
     * Maps a control-fragment tag to whether that fragment is expanded. A key exists only after
     * addCtl, and showCtlFragment and hideCtlFragment do nothing for a tag that is absent.
     * removeAllCtl empties the map on any MediaCtlToggleEvent.
     */
    private HashMap<String, Boolean> ctlFragmentStates = new HashMap<>();

    /**
     * Created in initWebView rather than bound from the layout, and set to null by destroyWebView
     * in onDestroy.
     */
    private WebView webView;

    @BindView(R.id.container_web)
    ViewGroup containerWebView;

    @BindView(R.id.btn_service_dismiss)
    View btnDismiss;

    @BindView(R.id.btn_service_return)
    View btnReturn;

    @BindView(R.id.btn_service_refresh)
    View btnRefresh;

    @BindView(R.id.btn_service_share)
    View btnShare;

    /**
     * Made visible in onCreate only when the page URL's host equals the staging host.
     */
    @BindView(R.id.mask)
    View maskView;

    @BindView(R.id.root)
    View root;

    /**
     * Its fold and unfold callbacks, set in initContent, expand and collapse the media control
     * fragment.
     */
    @BindView(R.id.nsll)
    StickyHeaderLayout nsll;

    @BindView(R.id.news_expand_book)
    NewsExpand newsExpand;

    //bgm
    @BindView(R.id.container_bgm)
    View containerBGM;

    @BindView(R.id.tv_bgm_title)
    TextView tvBGMTitle;

    @BindView(R.id.tv_bgm_time_start)
    TextView tvBGMStart;

    @BindView(R.id.tv_bgm_time_last)
    TextView tvBGMLast;

    @BindView(R.id.seekbar_bgm)
    SeekBar seekBar;

    @BindView(R.id.btn_bgm_undownloaded_start)
    ImageView btnStart;

    @BindView(R.id.btn_bgm_undownloaded_stop)
    ImageView btnStop;

    @BindInt(R.integer.seek_bar_max)
    int maxProgress;

    //handler
    private Handler handler;

    //fields
    private int seekProgress;
    /**
     * Class name plus creation time, so each instance has its own tag; onDestroy cancels the
     * request queue entries under this tag.
     */
    private String tag;
    /**
     * Formatted total duration of the music, shown with a leading minus by resetBgmProgress; it
     * keeps its previous value (null at first) if bgmDuration cannot be parsed.
     */
    private String totalTimeText;
    private String serviceUrl;
    private String statisticBv;
    /**
     * Both type and id default to -1 when the extra is missing, and hasService needs both of them
     * set.
     */
    private int serviceType;
    private int serviceId;
    private boolean hasService;
    /**
     * True only when there is a service and its type equals 6; it switches the toolbar over to the
     * NewsExpand buttons.
     */
    private boolean isSpecialType;
    /**
     * Makes sendRequestOnce send at most once, and is saved across recreation so a rotated screen
     * does not send again.
     */
    private boolean requestSent;
    /**
     * True while the user drags the seek bar, so updateSeekProgress does not pull the thumb away
     * from the finger.
     */
    private boolean seeking;
    /**
     * True between onPause and onResume; showErrorDialog shows no alert while it is set.
     */
    private boolean paused;
    /**
     * Set as soon as a bind is requested, before the connection arrives, so a second
     * bindMediaService call does not bind twice.
     */
    private boolean serviceBound;
    /**
     * Records a play tap made before the service connected; onServiceConnected consumes it once
     * and starts playback.
     */
    private boolean pendingPlayback;
    private NewsItem webUrlEntity;
    private ValueAnimator secondaryAnimator;
    private MultimediaService mediaService;
    private PlaybackCallback playbackCallback;

    /**
     * The service connection's callbacks are delivered on the main thread after onCreate has
     * returned, so the EventBus registration in onCreate is already in place when
     * MediaServiceBoundEvent is posted.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes MultimediaService runs in this process and returns its LocalBinder.
            MultimediaService.LocalBinder binder = (MultimediaService.LocalBinder) service;
            mediaService = binder.getService();

            if (mediaService != null) {
                enableControls();
                mediaService.addListener(playbackCallback);

                // An active service has something loaded. Outside trial mode, other playback owns
                // the service, so this screen only shows the controls and does not switch books.
                if (mediaService.isActive()) {
                    if (!MultimediaService.isTrialMode()) {
                        addMediaCtl();
                    } else {
                        // Same book in trial mode: a player that is not playing is pointed at this
                        // page's book, while a playing one only has its position copied onto the
                        // seek bar.
                        if (mediaService.isSameBook()) {
                            addMediaCtl();

                            if (!mediaService.isPlayerPlaying()) {
                                playWebMedia();
                            } else {
                                updateProgressFromService();
                            }
                        } else {
                            // A different book: this page's book is set first, then the controls
                            // are added and the bar is synced.
                            playWebMedia();
                            addMediaCtl();
                            updateProgressFromService();
                        }

                        // A play tap made while binding is carried out here, once the service
                        // exists, and the flag is cleared first so it runs only once.
                        if (pendingPlayback) {
                            pendingPlayback = false;
                            resumePlayback();
                            addMediaCtl();
                        }
                    }
                } else {
                    // With nothing active, the service is put into trial mode and given this
                    // page's book, but playback starts only if a play tap is pending.
                    MultimediaService.setTrialMode(true);
                    playWebMedia();

                    if (pendingPlayback) {
                        pendingPlayback = false;
                        resumePlayback();
                        addMediaCtl();
                    }
                }

                // The bound event carries this screen's control tag so the control fragment can
                // pick up the service.
                EventBus.getDefault().post(new MediaServiceBoundEvent(mediaService, "MEDIA_CTL_TAG.BROWSER_ACTIVITY"));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops the listener and the reference when the connection is lost; serviceBound is
            // left as it is.
            releaseMediaService();
            EventBus.getDefault().post(new MediaServiceUnboundEvent("MEDIA_CTL_TAG.BROWSER_ACTIVITY"));
        }
    };

    /**
     * Shows the full length as remaining time and zero as elapsed; for example, if formatSeconds
     * gives "01:35", the right-hand label reads "-01:35".
     */
    private void resetBgmProgress() {
        tvBGMLast.setText(String.format("-%s", totalTimeText));
        TextViewUtils.setText(tvBGMStart, "00:00");
        seekBar.setProgress(0);
    }

    /**
     * Only makes the bar visible when there is no entity; the title, duration and seek handling
     * need webUrlEntity.
     */
    private void showBgmPlayer() {
        containerBGM.setVisibility(View.VISIBLE);
        //fill bgm info
        if (webUrlEntity != null) {
            TextViewUtils.setText(tvBGMTitle, webUrlEntity.bgmTitle);

            //last time
            try {
                // bgmDuration is a string of whole seconds. A parse failure is only logged, and
                // totalTimeText keeps its old value.
                totalTimeText = DurationFormatter.formatSeconds(Integer.parseInt(webUrlEntity.bgmDuration));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user are recorded; the setProgress calls made by service
                    // updates come back with fromUser false and are ignored here.
                    if (fromUser) {
                        seekProgress = progress;
                        updateProgressText(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    seeking = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    seeking = false;

                    // Nothing is seeked without a service or a known duration, which also avoids
                    // converting against a zero duration.
                    if (mediaService == null || mediaService.getDuration() == 0) return;
                    // Converts the last dragged bar position, using the bar maximum and the media
                    // duration, into the value passed to seekTo.
                    int progress = DurationFormatter.toProgress(seekProgress, mediaService.getSeekBarMax(), mediaService.getDuration());
                    mediaService.seekTo(progress);
                }
            });
        }
    }

    /**
     * Collapses the bar to one pixel with no margins, then still binds the service, so
     * onServiceConnected can add controls for playback that is already active.
     */
    private void hideBgmPlayer() {
        containerBGM.setVisibility(View.GONE);

        ViewGroup.MarginLayoutParams containerParams = (ViewGroup.MarginLayoutParams) containerBGM.getLayoutParams();
        containerParams.height = 1;
        containerParams.topMargin = 0;
        containerParams.bottomMargin = 0;

        bindMediaService();
    }

    @Override
    public void onExpandRequested() {

    }

    @Override
    public void onMediaEnded() {

    }

    @Override
    public void onShareRequested() {

    }

    @Override
    public boolean isRestricted() {
        return false;
    }

    /**
     * The order matters: playback is reset first, then MediaCtlToggleEvent is posted (which also
     * makes removeAllCtl drop this screen's control fragment), then the service is unbound, trial
     * mode is cleared and the bar goes back to zero.
     */
    @Override
    public void onCloseRequested() {
        if (mediaService != null) {
            mediaService.resetPlayback();
        }
        postPlaybackEnabled(true);
        unbindMediaService();
        MultimediaService.setTrialMode(false);
        resetBgmProgress();
    }

    /**
     * The unbound event is posted before the reference is released, and serviceBound ends false
     * even when nothing was bound.
     */
    private void unbindMediaService() {
        if (serviceBound) {
            MultimediaService.unbindFromService(this, serviceConnection);
            EventBus.getDefault().post(new MediaServiceUnboundEvent("MEDIA_CTL_TAG.BROWSER_ACTIVITY"));
            releaseMediaService();
        }
        serviceBound = false;
    }

    /**
     * The buttons are made clickable again after release, so a later tap reaches onPlaybackClick,
     * which rebinds through startPlayback.
     */
    private void releaseMediaService() {
        if (mediaService != null) {
            mediaService.removeListener(playbackCallback);
            enableControls();
            mediaService = null;
        }
    }

    /**
     * The flag is set even when the bind was already requested, which is what keeps initContent
     * followed by a play tap from binding twice.
     */
    private void bindMediaService() {
        if (!serviceBound) {
            MultimediaService.bindToService(this, serviceConnection);
        }
        serviceBound = true;
    }

    /**
     * A prepared, local, seekable item that is already active is continued with playNext; any
     * other case, including an inactive service, reloads with loadMedia. Without a service only
     * trial mode and the book are set.
     */
    private void resumePlayback() {
        MultimediaService.setTrialMode(true);
        playWebMedia();

        if (mediaService != null) {
            if (mediaService.isActive()) {
                if (mediaService.isPrepared() && mediaService.isCurrentLocal() && mediaService.isSeekable()) {
                    mediaService.playNext();
                } else {
                    mediaService.loadMedia();
                }
            } else {
                mediaService.loadMedia();
            }
        }
    }

    private void enableControls() {
        btnStop.setClickable(true);
        btnStart.setClickable(true);
    }

    private void disableControls() {
        btnStop.setClickable(false);
        btnStart.setClickable(false);
    }

    /**
     * Relies on onCreate having run initFields and restoreState first, because
     * updateButtonVisibility reads isSpecialType, hasService and webUrlEntity.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        updateButtonVisibility();

        //play button
        ImageLoader.with(this).load(R.mipmap.service_bgm_play).into(btnStart);

        // The WebView uses the activity as its context and fills the container.
        webView = new WebView(BrowserActivity.this);
        //load layout params
        containerWebView.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        WebViewUtils.initSettings(webView);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //5.0及以上版本兼容模式：https页面中允许图片、音视频等http内容混用
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // A plain chrome client is enough here; BrowserWebViewClient decides where non-web links
        // go.
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new BrowserWebViewClient());
        webView.setDownloadListener(this);
    }

    /**
     * Walks back through the page history first. Only when there is no history left does it record
     * the end statistic and finish through super.onBackPressed, so this override does not run
     * again, then post ExitConfirmEvent if the service still has active media.
     */
    private void goBackOrExit() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            sendEndStatistic();
            super.onBackPressed();
            if (mediaService != null && mediaService.isActive()) {
                EventBus.getDefault().post(new ExitConfirmEvent());
            }
        }
    }

    @Override
    public void onBackPressed() {
        goBackOrExit();
    }

    /**
     * hasService needs both extras present. For example, id 12 with type 6 gives hasService and
     * isSpecialType both true, while type -1 makes both false. The playback callback is built here
     * so it exists before any bind.
     */
    private void initFields() {
        tag = getClass().getSimpleName() + System.currentTimeMillis();
        hasService = serviceId != -1 && serviceType != -1;
        isSpecialType = hasService && serviceType == 6;
        handler = new Handler();

        createPlaybackCallback();
    }

    /**
     * Needs a connection, a service and no earlier send. A send skipped for lack of network can be
     * retried by the refresh button.
     */
    private void sendRequestOnce() {
        if (NetworkUtil.isConnected() && hasService && !requestSent) {
            requestSent = true;
            BrowserLauncher.sendServiceRequest(serviceId, serviceType);
        }
    }

    /**
     * A newly added or re-shown fragment is recorded as expanded.
     */
    public void addCtl(FragmentManager fm, int frgId, String tag) {
        addCtlFragment(fm, frgId, tag);
        ctlFragmentStates.put(tag, true);
    }

    /**
     * The tag's state is dropped only when a fragment with that tag is found and removed.
     */
    public void removeCtl(FragmentManager fm, String tag) {
        MultimediaCtlFragment ctlFragment = (MultimediaCtlFragment) fm.findFragmentByTag(tag);
        if (ctlFragment != null) {
            fm.beginTransaction().remove(ctlFragment).commitAllowingStateLoss();
            ctlFragmentStates.remove(tag);
        }
    }

    private void destroyWebView() {
        if (webView != null) {
            WebViewUtils.destroyWebView(webView);
            webView = null;
        }
    }

    private void setListeners() {
        if (isSpecialType) {
            newsExpand.setNewsExpandListener(this);
        }
        btnRefresh.setOnClickListener(this);
        btnReturn.setOnClickListener(this);
        btnDismiss.setOnClickListener(this);
    }

    private class BrowserWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // http and https links stay in this WebView. Any other scheme is handed to an
            // ACTION_VIEW intent: if no app takes it, a toast is shown and the page stays; if one
            // does, this screen closes.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                return false;
            }
            if(!BrowserLauncher.startActivitySafely(BrowserActivity.this, new Intent(Intent.ACTION_VIEW, Uri.parse(url)))) {
                showToast(R.string.sts_14021);
                return true;
            }
            BrowserActivity.this.finish();
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

    }

    /**
     * Each event that touches views is moved onto the UI thread with runOnUiThread, and the
     * handlers it calls check isPlayingCurrent first. Events this screen does not use are left
     * empty.
     */
    private void createPlaybackCallback() {
        playbackCallback = new PlaybackCallback() {
            @Override
            public void onPreparing() {
                runOnUiThread(() -> onDisableControls());
            }

            @Override
            public void onDurationChanged(int totalLength) {
                runOnUiThread(() -> skipTotalLengthUpdate());
            }

            public void onSelectionChanged(int selection, int position) {

            }

            @Override
            public void onMediaPlaying(Lesson lesson) {
                runOnUiThread(() -> skipLessonStartUpdate());
            }

            @Override
            public void onMediaItemLoaded(MediaItem oldMediaItem, Lesson oldLesson) {

            }

            @Override
            public void onPlayItemChanged(MediaPlayItem mediaPlayItem) {

            }

            public void onPlayModeChanged(Integer mode) {

            }

            @Override
            public void onError(boolean showAlert) {
                runOnUiThread(() -> showErrorDialog(showAlert));
            }

            @Override
            public void onPrepared() {
                runOnUiThread(() -> onEnableControls());
            }

            @Override
            public void onPlayProgress(int progress) {
                runOnUiThread(() -> updateSeekProgress(progress));
            }

            public void onLessonPrepared(Lesson lesson) {

            }

            @Override
            public void onPlaying() {
                runOnUiThread(() -> refreshButtonsOnResume());
            }

            @Override
            public void onBufferProgress(int lenSecondaryProgress) {

            }

            @Override
            public void onCompletion(Lesson lesson) {

            }

            @Override
            public void onPaused() {
                runOnUiThread(() -> refreshButtons());
            }

            public void onErrorPosition(int lenErrorPosition) {

            }

            @Override
            public void onStopped() {
                runOnUiThread(() -> refreshButtonsOnStop());
            }

            public void onOffsetChanged(int lenOffset) {

            }

            @Override
            public void onReady() {
                runOnUiThread(() -> BrowserActivity.this.onLessonChanged());
            }

            @Override
            public void onSeeked(int lenOffset) {

            }

            @Override
            public void onLastLesson() {

            }

            public void onSeekStarted(int offset) {

            }

            @Override
            public void onFirstLesson() {

            }

            @Override
            public void onTimeChanged(int lenSourcePlayed) {
                runOnUiThread(() -> skipPlayedLengthUpdate());
            }

            public void onTimerFinished() {

            }

            public void onTimerTick(int lenOffset) {

            }

            @Override
            public boolean hasSurface() {
                return false;
            }

            @Override
            public void onVideoPlaying() {

            }

            public void onVideoEnd() {

            }

            public void onAudioStart() {

            }

            public void onAudioEnd() {

            }

            public void onFocusLost() {

            }

            public void onFocusGained() {

            }

            public void onNotificationClosed() {

            }

            public boolean isForeground() {
                return false;
            }

            public void onServiceStarted() {

            }

            public void onServiceStopped() {

            }

            @Override
            public void onTrialLoading() {
                toggleSecondaryAnimator();
            }

        };
    }

    // These events need no UI update on this screen
    private static void skipTotalLengthUpdate() {

    }

    private static void skipLessonStartUpdate() {

    }

    private static void skipPlayedLengthUpdate() {

    }

    /**
     * Runs on onReady: stops the fake buffering animation, sets the play or pause button and
     * copies the service position onto the bar.
     */
    private void onLessonChanged() {
        if (isPlayingCurrent()) {
            cancelSecondaryProgress();
            updatePlayButtons();

            if (mediaService != null) {
                updateProgressFromService();
            }
        }
    }

    /**
     * Resets the secondary bar only when an animator exists; the reference is kept, so the next
     * toggle cancels it again and builds a new one.
     */
    private void cancelSecondaryProgress() {
        if (secondaryAnimator != null) {
            secondaryAnimator.cancel();
            seekBar.setSecondaryProgress(0);
        }
    }

    /**
     * Always ends with a new animator running: an existing one is cancelled and set to null, then
     * the recursive call builds a fresh one. It animates from 0 to 0.98 over 6000 ms, so the
     * buffer bar never fills completely on its own.
     */
    private void toggleSecondaryAnimator() {
        if (secondaryAnimator == null) {
            secondaryAnimator = ValueAnimator.ofFloat(0, .98f).setDuration(6000);
            secondaryAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            secondaryAnimator.addUpdateListener(this::updateSecondaryProgress);
            secondaryAnimator.start();
        } else {
            secondaryAnimator.cancel();
            secondaryAnimator = null;
            toggleSecondaryAnimator();
        }
    }

    /**
     * Scales the animated fraction to the bar; for example, a bar maximum of 1000 at fraction 0.5
     * gives a secondary progress of 500. Nothing changes while there is no service.
     */
    private void updateSecondaryProgress(ValueAnimator animation) {
        Float progress = (Float) animation.getAnimatedValue();
        if (mediaService != null) {
            int mediaCurrent = (int) (mediaService.getSeekBarMax() * progress);
            seekBar.setSecondaryProgress(mediaCurrent);
        }
    }

    /**
     * Like the other refresh handlers, it ignores events for media other than this page's, so
     * another player's state does not move these buttons.
     */
    private void refreshButtonsOnResume() {
        if (!isPlayingCurrent()) return;
        updatePlayButtons();
    }

    private void refreshButtonsOnStop() {
        if (!isPlayingCurrent()) return;
        updatePlayButtons();
    }

    private void refreshButtons() {
        if (!isPlayingCurrent()) return;
        updatePlayButtons();
    }

    /**
     * The buttons are updated even while the activity is paused, but the alert is shown only when
     * the service asks for it and the activity is in the foreground.
     */
    private void showErrorDialog(boolean showAlert) {
        if (!isPlayingCurrent()) return;
        updatePlayButtons();
        if (showAlert && !paused) {
            AlertDialogFragment.newInstance("ALERT_VIDEO_ERROR", null, getString(R.string.sts_20002), getString(R.string.sts_14028), null, true, true).show(getSupportFragmentManager(), "ALERT_VIDEO_ERROR");
        }
    }

    private void onEnableControls() {
        if (!isPlayingCurrent()) return;
        enableControls();
    }

    private void onDisableControls() {
        if (!isPlayingCurrent()) return;
        disableControls();
    }

    /**
     * Service ticks are dropped during a drag; otherwise the thumb and the time labels follow the
     * service.
     */
    private void updateSeekProgress(int progress) {
        if (!isPlayingCurrent()) return;
        if (!seeking) {
            seekBar.setProgress(progress);
            updateProgressText(progress);
        }
    }

    /**
     * Reads the current position and duration from the service and converts them to a bar position
     * with toProgress.
     */
    private void updateProgressFromService() {
        if (!isPlayingCurrent()) return;
        if (mediaService != null) {
            int duration = mediaService.getDuration();
            int progress = DurationFormatter.toProgress(mediaService.getProgress(), duration, mediaService.getSeekBarMax());
            seekBar.setProgress(progress);
            updateProgressText(progress);
        }
    }

    /**
     * Only a service that reports paused shows the play button; in every other case, including no
     * service, the stop button is shown. INVISIBLE keeps both buttons' space in the layout.
     */
    private void updatePlayButtons() {
        if (mediaService != null && mediaService.isPaused()) {
            btnStop.setVisibility(View.INVISIBLE);
            btnStart.setVisibility(View.VISIBLE);
        } else {
            btnStop.setVisibility(View.VISIBLE);
            btnStart.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * True only in trial mode, and only when the service's current key is empty or equals this
     * page's bgmUrl. For example, with key "a.mp3" and bgmUrl "a.mp3" it is true, with key "b.mp3"
     * it is false, and outside trial mode it is false whatever the key.
     */
    private boolean isPlayingCurrent() {
        String mediaTag = MultimediaService.getCurrentKey();
        return MultimediaService.isTrialMode() && (TextUtils.isEmpty(mediaTag) || mediaTag.equals(webUrlEntity.bgmUrl));
    }

    /**
     * Sent only when the entity has both a lesson and a book, and onCreate calls it only on the
     * first creation; statisticBv is parsed as a long.
     */
    private void sendStartStatistic() {
        if (webUrlEntity != null && webUrlEntity.lesson != null && webUrlEntity.book != null) {
            BookStatisticHelper.recordBookTime(true,
                    webUrlEntity.book.id,
                    webUrlEntity.book.companyId,
                    0,
                    Long.parseLong(statisticBv),
                    webUrlEntity.book.isFree);
        }
    }

    /**
     * Called only from goBackOrExit, so it is not sent when the dismiss button finishes the
     * screen.
     */
    private void sendEndStatistic() {
        if (webUrlEntity != null && webUrlEntity.lesson != null && webUrlEntity.book != null) {
            BookStatisticHelper.recordBookTime(false, webUrlEntity.book.id,
                    webUrlEntity.book.companyId,
                    0,
                    Long.parseLong(statisticBv),
                    webUrlEntity.book.isFree);
        }
    }

    protected void onEnterBackground() {

    }

    /**
     * The special type hides share, refresh and dismiss and lets NewsExpand choose its own
     * buttons, keeping it visible only when an entity exists. Every other case falls through and
     * hides NewsExpand. Share is shown only when there is both a service and an entity.
     */
    private void updateButtonVisibility() {
        if (isSpecialType) {
            btnShare.setVisibility(View.GONE);
            btnRefresh.setVisibility(View.GONE);
            btnDismiss.setVisibility(View.GONE);
            if (webUrlEntity != null) {
                newsExpand.updateButtonsVisibility(webUrlEntity);
                return;
            }
        } else {
            if (hasService && webUrlEntity != null) {
                btnShare.setVisibility(View.VISIBLE);
            } else {
                btnShare.setVisibility(View.GONE);
            }
            btnRefresh.setVisibility(View.VISIBLE);
            btnDismiss.setVisibility(View.VISIBLE);
        }

        newsExpand.setVisibility(View.GONE);
    }

    /**
     * Starts the study timers only for an entity with both a book and a lesson.
     */
    @Override
    protected void scheduleDurationStat() {
        if (webUrlEntity != null && webUrlEntity.lesson != null && webUrlEntity.book != null) {
            StatisticService.startViewerStudy((Context) this, webUrlEntity.book, (Book) null, statisticBv);
            StatisticService.startViewerStudy(this, webUrlEntity.book, webUrlEntity.lesson, statisticBv);
        }
    }

    @Override
    protected void stopDurationStat() {
        if (webUrlEntity != null && webUrlEntity.lesson != null && webUrlEntity.book != null) {
            StatisticService.startViewerStudyWithLesson(this, webUrlEntity.book, null, statisticBv, webUrlEntity.lesson);
        }
    }

    protected void onLeaveBackground() {

    }

    /**
     * Refresh reloads the page and also retries the one-time service request if it has not been
     * sent yet.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_service_return:
                goBackOrExit();
                break;
            case R.id.btn_service_refresh:
                webView.reload();
                sendRequestOnce();
                break;
            case R.id.btn_service_dismiss:
                finish();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        serviceUrl = intent.getStringExtra("SERVICE_URL");
        serviceId = intent.getIntExtra("SERVICE_ID", -1);
        serviceType = intent.getIntExtra("SERVICE_TYPE", -1);
        statisticBv = intent.getStringExtra("KEY_BV");
        webUrlEntity = (NewsItem) intent.getSerializableExtra("SERVICE_WEB_URL");

        // A null or malformed URL counts as not staging. Only the staging host gets the mask, and
        // only other hosts get the phone portrait lock.
        boolean staging = false;

        //获取当前url的域名主机名，并在需要的情况下遮罩上一层
        if (serviceUrl != null) {
            try {
                URL ur = new URL(serviceUrl);
                String host = ur.getHost();
                staging = !TextUtils.isEmpty(host) && host.equals("qr-stage.portal.example");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        // The views must be bound before the mask is set and before any init step below touches a
        // view.
        setContentView(R.layout.activity_browser);
        ButterKnife.bind(this);

        if (staging) {
            maskView.setVisibility(View.VISIBLE);
        } else {
            maskView.setVisibility(View.GONE);
            UITool.setScreenPortAtPhone(this);
        }

        // The order is required: initFields sets hasService for restoreState; both feed
        // initWebView and the toolbar visibility; the page loads before the first service request;
        // and initContent runs last because it reads webUrlEntity and may bind the service.
        initFields();
        restoreState(savedInstanceState);
        initWebView();
        setListeners();
        loadPage(serviceUrl);
        sendRequestOnce();
        initContent();

        EventBus.getDefault().register(this);

        // The start statistic is recorded only on the first creation, not after a recreation.
        if (savedInstanceState == null) {
            sendStartStatistic();
        }
    }

    /**
     * Saved state is read only when there is a service; the saved entity then replaces the one
     * from the intent.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null && hasService) {
            requestSent = savedInstanceState.getBoolean("HAS_SEND_REQ");
            webUrlEntity = (NewsItem) savedInstanceState.getSerializable("WEB_URL_ENTITY");
        }
    }

    /**
     * An existing fragment with the same tag is shown again instead of adding a second one.
     * commitAllowingStateLoss lets this run even after the state has been saved.
     */
    private void addCtlFragment(FragmentManager fm, int frgId, String tag) {
        FragmentTransaction ft = fm.beginTransaction();
        MultimediaCtlFragment ctlFragment = (MultimediaCtlFragment) fm.findFragmentByTag(tag);
        if (ctlFragment == null) {
            ft.add(frgId, MultimediaCtlFragment.newInstance(tag), tag);
        } else {
            ft.show(ctlFragment);
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * Does nothing until addCtl has recorded the tag. It collapses the fragment only when it is
     * marked expanded, then marks it collapsed.
     */
    private void hideCtlFragment(FragmentManager fm) {
        Boolean isVisible = ctlFragmentStates.get("MEDIA_CTL_TAG.BROWSER_ACTIVITY");
        if (isVisible != null) {
            if (isVisible) {
                MultimediaCtlFragment ctlFragment = (MultimediaCtlFragment) fm.findFragmentByTag("MEDIA_CTL_TAG.BROWSER_ACTIVITY");
                if (ctlFragment != null) {
                    ctlFragment.collapse();
                }
            }
            ctlFragmentStates.put("MEDIA_CTL_TAG.BROWSER_ACTIVITY", false);
        }
    }

    /**
     * The counterpart of hideCtlFragment: it expands the fragment only when it is marked
     * collapsed, and only for a tag that has been recorded.
     */
    private void showCtlFragment(FragmentManager fm) {
        Boolean isVisible = ctlFragmentStates.get("MEDIA_CTL_TAG.BROWSER_ACTIVITY");
        if (isVisible != null) {
            if (!isVisible) {
                MultimediaCtlFragment ctlFragment = (MultimediaCtlFragment) fm.findFragmentByTag("MEDIA_CTL_TAG.BROWSER_ACTIVITY");
                if (ctlFragment != null) {
                    ctlFragment.expand();
                }
            }
            ctlFragmentStates.put("MEDIA_CTL_TAG.BROWSER_ACTIVITY", true);
        }
    }

    /**
     * This activity also subscribes to this event in removeAllCtl, so posting it removes this
     * screen's own control fragment too.
     */
    private void postPlaybackEnabled(boolean enabled) {
        EventBus.getDefault().post(new MediaCtlToggleEvent(enabled));
    }

    private void postPlayRequest() {
        EventBus.getDefault().post(new MediaCtlShowEvent());
    }

    /**
     * Loads whatever the SERVICE_URL extra held, which may be null when the extra was missing.
     */
    private void loadPage(String url) {
        webView.loadUrl(url);
        webView.requestFocus();
    }

    /**
     * Turns a bar position into a media offset, writes that offset back into the service, and sets
     * both labels. For example, with a duration of 200000 and an offset of 50000, the
     * remaining-time label gets 200 and 50 as seconds. A zero duration leaves everything
     * unchanged.
     */
    private void updateProgressText(int progress) {
        if (mediaService != null) {
            int duration = mediaService.getDuration();
            if (duration == 0) return;
            int offset = ProgressUtil.toPosition(progress, mediaService.getSeekBarMax(), duration);
            mediaService.setProgress(offset);
            DurationFormatter.setTime(tvBGMStart, offset);
            DurationFormatter.setRemainingTimeText(tvBGMLast, duration / 1000, offset / 1000);
        }
    }

    /**
     * Only hands this page's book to the service; it plays nothing and does nothing without an
     * entity.
     */
    void playWebMedia() {
        if (webUrlEntity != null) {
            MultimediaService.setBook(webUrlEntity.book);
        }
    }

    private void addMediaCtl() {
        addCtl(getSupportFragmentManager(), R.id.frag_container_media_ctl_book_store, "MEDIA_CTL_TAG.BROWSER_ACTIVITY");
    }

    /**
     * Downloads are handed to an external app; if none accepts, nothing else happens.
     */
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        BrowserLauncher.startActivitySafely(this, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Tells other screens this one is closing, cancels its tagged requests, and tears down the
     * WebView and the binding before removing handler messages and unregistering from EventBus.
     */
    @Override
    protected void onDestroy() {
        BroadcastTool.sendLocalBroadcast(new Intent("quit_service_activity"));
        MyApplication.instance.mRequestQueue.cancelAll(tag);
        destroyWebView();
        unbindMediaService();
        handler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    /**
     * Saved only when there is a service, matching restoreState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (hasService) {
            outState.putBoolean("HAS_SEND_REQ", requestSent);
            outState.putSerializable("WEB_URL_ENTITY", webUrlEntity);
        }
    }

    /**
     * Folding the header expands the controls and unfolding collapses them. Both branches below
     * end up binding the service: showing the bar binds through startPlayback, and hiding it binds
     * inside hideBgmPlayer.
     */
    private void initContent() {
        nsll.setCallback(new StickyHeaderLayout.Callback() {
            @Override
            public void onHeaderFolded() {
                showCtlFragment(getSupportFragmentManager());
            }

            @Override
            public void onHeaderUnfolded() {
                hideCtlFragment(getSupportFragmentManager());
            }
        });

        if (webUrlEntity != null && !TextUtils.isEmpty(webUrlEntity.bgmUrl)) {
            showBgmPlayer();
            resetBgmProgress();
            startPlayback();
        } else {
            hideBgmPlayer();
        }
    }

    /**
     * The key is set before binding, so isPlayingCurrent already matches this page's bgmUrl when
     * the first callbacks arrive.
     */
    private void startPlayback() {
        MultimediaService.setLessonKey(webUrlEntity.bgmUrl);
        bindMediaService();
    }

    /**
     * Taps are debounced. With a service in trial mode and the same book, a tap pauses playing
     * media and otherwise reloads it with autoplay; with a different book it switches and adds the
     * controls. Outside trial mode a tap goes straight to reload with autoplay.
     */
    @OnClick(R.id.btn_bgm_undownloaded_start)
    public void onPlaybackClick() {
        if (ClickUtils.isFastClick()) return;
        if (mediaService != null) {
            if (MultimediaService.isTrialMode()) {
                if (mediaService.isSameBook()) {
                    if (mediaService.isPlayerPlaying()) {
                        mediaService.pausePlayback();
                    } else {
                        stopPlayback();
                    }
                } else {
                    resumePlayback();
                    addMediaCtl();
                }
            } else {
                stopPlayback();
            }
        } else {
            // Without a service the tap binds and is remembered, and onServiceConnected carries it
            // out once connected.
            startPlayback();
            pendingPlayback = true;
        }
    }

    /**
     * Despite its name, this enters trial mode, sets the book, reloads the media with autoplay on
     * and asks for the controls to be shown; it does nothing without a service.
     */
    void stopPlayback() {
        if (mediaService != null) {
            MultimediaService.setTrialMode(true);
            playWebMedia();
            mediaService.loadMedia();
            mediaService.setAutoPlayFlag(true);
            postPlayRequest();
        }
    }

    /**
     * Any MediaCtlToggleEvent, whether enabling or disabling and from any poster, clears every
     * tracked state and removes this screen's control fragment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void removeAllCtl(MediaCtlToggleEvent event) {
        ctlFragmentStates.clear();
        removeCtl(getSupportFragmentManager(), "MEDIA_CTL_TAG.BROWSER_ACTIVITY");
    }

    /**
     * Returns null before the service connects and after it is released.
     */
    @Override
    public MultimediaService getService() {
        return mediaService;
    }

    @Override
    public void openLesson(Book book, ArrayList<Lesson> lessons, Lesson lessonFrom) {

    }

    @Override
    public void onUpClick(NewsExpand view) {
        // Needs an entity and a passing checkLogin before the up action is forwarded to
        // NewsExpand.
        if (webUrlEntity != null && checkLogin()) {
            newsExpand.onUpClicked(webUrlEntity);
        }
    }

    @Override
    public void onShareClick(NewsExpand view) {
        if (webUrlEntity != null) {
            // A purchased book is shared only when canShareBook also holds; otherwise the news
            // item's own share flag decides. The view argument is not read, which lets doShare
            // pass null.
            if ((webUrlEntity.book != null && PurchaseChecker.isPurchased(webUrlEntity.book) && canShareBook(webUrlEntity)) || canShareNews(webUrlEntity)) {
                newsExpand.shareNews(webUrlEntity);
            }
        }
    }

    /** A book is shared through the app's share address, so only an app that has one may share it. */
    private boolean canShareBook(NewsItem item) {
        return item.book != null && !TextUtils.isEmpty(MyApplication.instance.appInfo.shareUrl);
    }

    /** A news item offers sharing by its share flag (1), as its share button shows. */
    private boolean canShareNews(NewsItem item) {
        return item.shareEnabled == 1;
    }

    @OnClick(R.id.btn_service_share)
    public void doShare() {
        // Debounced like the play button, then handled the same way as the NewsExpand share
        // button.
        if (ClickUtils.isFastClick()) return;
        onShareClick(null);
    }

    @Override
    public void openBook(Book book) {

    }
}
