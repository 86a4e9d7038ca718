/*
 * An Android service that plays one session of lessons, either a book's audio and video lessons
 * or, in trial mode, a single address. The session (book, course, play record, user data, lesson
 * key) lives in static fields, so callers can fill it and start the service before any instance
 * exists. Bound clients register PlaybackCallback listeners, call methods such as playLessonAt,
 * togglePlayPause and seekLesson, and learn every result through PlaybackDispatcher. File,
 * database and parsing work runs on RxJava io or computation threads and returns to the main
 * thread; every such subscription is held in one CompositeDisposable that onDestroy clears.
 * Player, audio-focus, download-broadcast and EventBus events flow back into the same state, where
 * they can restart, pause or stop the current lesson.
 */
package com.bravano.vvportal.multimedia.playback;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Surface;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.constants.BookTypes;
import com.bravano.vvportal.course.ColumnUtils;
import com.bravano.vvportal.database.dao.book.BookDao;
import com.bravano.vvportal.database.helper.session.DbSession;
import com.bravano.vvportal.database.helper.session.DbSessionManager;
import com.bravano.vvportal.database.helper.session.DownloadSession;
import com.bravano.vvportal.database.helper.session.DownloadTaskManager;
import com.bravano.vvportal.download.BookDownloadHelper;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.download.UrlBuilder;
import com.bravano.vvportal.download.event.LessonDownloadOkEvent;
import com.bravano.vvportal.download.subtitle.SubtitleDownloader;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookSource;
import com.bravano.vvportal.exception.LessonTypeException;
import com.bravano.vvportal.image.BitmapCache;
import com.bravano.vvportal.logic.course.ProgressUtil;
import com.bravano.vvportal.logic.course.PurchaseChecker;
import com.bravano.vvportal.logic.course.SharedSettings;
import com.bravano.vvportal.login.event.LoginCancelEvent;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.multimedia.DurationFormatter;
import com.bravano.vvportal.multimedia.event.BookUpdateEvent;
import com.bravano.vvportal.multimedia.event.LoginEvent;
import com.bravano.vvportal.multimedia.event.LogoutEvent;
import com.bravano.vvportal.multimedia.event.NotifyBuyEvent;
import com.bravano.vvportal.multimedia.event.PlayRequest;
import com.bravano.vvportal.multimedia.model.Album;
import com.bravano.vvportal.multimedia.model.Lesson;
import com.bravano.vvportal.multimedia.model.PlayRecord;
import com.bravano.vvportal.multimedia.playback.player.AudioFocusHelper;
import com.bravano.vvportal.multimedia.playback.player.MediaPlayerHelper;
import com.bravano.vvportal.multimedia.subtitle.MediaItem;
import com.bravano.vvportal.multimedia.subtitle.MediaItemHelper;
import com.bravano.vvportal.multimedia.subtitle.MediaPlayItem;
import com.bravano.vvportal.multimedia.subtitle.SubtitleLine;
import com.bravano.vvportal.multimedia.video.model.VideoStatus;
import com.bravano.vvportal.network.NetworkUtil;
import com.bravano.vvportal.network.download.FileDownloader;
import com.bravano.vvportal.setting.SettingsUtil;
import com.bravano.vvportal.statistic.BookStatisticHelper;
import com.bravano.vvportal.statistic.StatisticService;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.util.DeviceChecker;
import com.bravano.vvportal.util.FileDecryptor;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;

/**
 * Statics hold the session, and instance fields hold the player and per-lesson state. getBitmap
 * and setBitmap let BitmapCache keep a cover image on the service.
 */
public class MultimediaService extends Service implements BitmapCache.Holder {
    /**
     * Start time in whole seconds since the epoch, kept as text. startPlayback sets it.
     * reportStart and reportStop parse it back, and StatisticService receives it as the session's
     * start.
     */
    private static String launchTime;
    private static PlayRecord playerConfig;
    private static Album course;
    private static BookSource userData;
    private static Book book;
    private static Lesson playingLesson;
    private static Lesson lastLesson;
    private static Book lastBook;
    private static String lessonKey;
    private static String currentKey;
    /**
     * Book type from ColumnUtils, or -1 before any book has been set. setBook(null) leaves the old
     * value in place. onBookRefreshed treats 2 as locked and 1 as needing a purchase, and
     * playLessonAt treats 1 as needing a purchase.
     */
    private static int bookType = -1;
    /**
     * Lesson number for applyPendingLesson to pick up next; -1 means none is pending.
     */
    private static int pendingLessonNo = -1;
    /**
     * True while the service plays a single address (lessonKey) instead of a course lesson. The
     * statistics calls and dispatchVideoSize are skipped in this mode.
     */
    private static boolean trialMode = false;
    /**
     * Length in ms of the current source. onPrepared and loadPendingLesson set it, and it stays 0
     * while unknown. onPositionTick, suppressAutoNext and isSeekable read it.
     */
    private int lessonPosition;
    /**
     * Play position in ms. It is the seek target for playNext, the progress saved by
     * suppressAutoNext, and the time used to find subtitle lines.
     */
    private int progress;
    private boolean resumeOnPlay;
    /**
     * Id of the lesson last handed to the player by playingFile. onPrepared ignores a prepared
     * source whose lesson is no longer current.
     */
    private int eventBookId;
    private MediaPlayerHelper player;
    private Disposable positionTimer;
    /**
     * Synchronized set, so listeners can be added or removed from other threads while dispatching
     * runs.
     */
    private Set<PlaybackCallback> listeners;
    private CompositeDisposable subscriptions;
    /**
     * The one subtitle download in flight. fetchLessonStatus starts a new one only while this is
     * null, and seppuku clears it.
     */
    private Disposable pendingLoad;
    private Bitmap coverBitmap;
    private boolean downloading;
    /**
     * Parsed subtitles for the current audio lesson. handleLocalLesson sets it, and
     * deliverSubtitleIndex looks up line indexes in it.
     */
    private MediaItem localLesson;
    /**
     * Parsed subtitles for the current video lesson. handleRemoteLesson sets it, and
     * deliverRemoteState looks up lines in it.
     */
    private MediaPlayItem remoteLesson;
    /**
     * True when a video lesson is waiting for a Surface. setSurface clears it and starts the
     * lesson.
     */
    private boolean pendingSurface;
    /**
     * Set by beginPreparing and cleared by endPreparing. prepareCurrent uses it to avoid starting
     * a second trial download.
     */
    private boolean preparing;
    // Set when audio focus was lost while nothing was playing, so regaining focus does not resume
    private boolean skipResumeOnFocus;
    private Lesson currentLesson;
    /**
     * Lesson that playLessonAt refused (locked or not bought). While it is set, togglePlayPause
     * retries the current position from the start instead of resuming. loginCancel clears it.
     */
    private Lesson nextLesson;
    /**
     * Upper end of the progress scale, read from resources. Play positions are scaled to
     * 0..seekBarMax before being dispatched.
     */
    private int seekBarMax;
    private DownloadStatusReceiver downloadReceiver;
    private AudioNoisyReceiver noisyReceiver;
    /**
     * Decrypted copy of the trial file. prepareCurrent replays it while it exists, and
     * resetPlayback nulls it to force a fresh load.
     */
    private File downloadFile;
    private File previousDownloadFile;
    /**
     * Source file of the current lesson. For protected lessons it is the downloaded video path;
     * otherwise DeviceChecker derives it from the course id and file url.
     */
    private File lessonFile;
    private File decryptedFile;
    /**
     * Source and decrypted files of the previous decryption. decryptLessonFile deletes that
     * decrypted copy once a different source file is decrypted.
     */
    private File lastLessonFile;
    private File lastDecryptedFile;
    private boolean finishing;
    private IBinder binder = new LocalBinder();
    private boolean autoPlay;
    private MediaPlayerHelper.Callback playerCallback = new PlayerCallback();
    private AudioFocusHelper.Listener serviceCallback = new PlaybackListener();

    /**
     * Stored only. applyPendingLesson later moves it into the current lesson and resets it to -1.
     */
    public static void setPendingLessonNo(int no) {
        pendingLessonNo = no;
    }

    /**
     * The service's own onNotifyBuy receives this event and passes it to refreshAfterPurchase.
     */
    public static void postProgressEvent(int bookId, int type) {
        EventBus.getDefault().post(new NotifyBuyEvent(bookId, type));
    }

    /**
     * Called when a lesson download finishes. The video status is stored on the lesson first
     * because resolveLocalFile reads its path for protected lessons. The current lesson is
     * restarted only when it is that same audio lesson of this course.
     */
    private void applyVideoInfo(int bookId, int lessonNo, VideoStatus videoStatus) {
        if (isLessonLoaded() && course != null && currentLesson != null) {
            Lesson lesson = DurationFormatter.getLessonByNo(course, lessonNo);
            if (lesson != null) {
                lesson.videoStatus = videoStatus;
            }
            if (bookId == course.id && lessonNo == currentLesson.lessonNo && currentLesson.isAudio()) {
                resolveLocalFile(currentLesson);
                playCurrentLesson();
            }
        }
    }

    /**
     * Parses on the io thread. A null parse emits nothing, so handleLocalLesson never runs for it.
     */
    private static void deliverLesson(int bookId, int lessonId, String lessonKey, ObservableEmitter<MediaItem> emitter) {
        MediaItem liteEvent = MediaItemHelper.parseMediaItem(bookId, lessonId, lessonKey);
        if (liteEvent != null) {
            emitter.onNext(liteEvent);
        }
    }

    /**
     * The parse ran on another thread, so every field is checked again. The book, the current
     * lesson or its subtitle key may have changed meanwhile, and an item with no lines is dropped.
     * Only a matching item is kept, announced and used for the first subtitle index.
     */
    private void handleLocalLesson(int bookId, String lessonKey, MediaItem event) {
        if (book != null) {
            if (currentLesson != null && currentLesson.isAudio() && currentLesson.hasSubtitle()) {
                boolean isEventValid = bookId == book.id
                        && currentLesson.subtitleKey.equals(lessonKey)
                        && event != null
                        && event.bookId == book.id
                        && !event.lines.isEmpty()
                        && event.lessonId == currentLesson.id
                        && event.subtitleKey.equals(currentLesson.subtitleKey);
                if (isEventValid) {
                    localLesson = event;
                    PlaybackDispatcher.notifyMediaItemLoaded(listeners, localLesson, currentLesson);
                    loadLocalSubtitle();
                }
            }
        }
    }

    /**
     * Counterpart of handleLocalLesson for a video lesson (isCurrentLocal is true only for video).
     * A matching item with lines becomes remoteLesson, and its line at the current progress is
     * dispatched.
     */
    private void handleRemoteLesson(int bookId, String lessonKey, MediaPlayItem event) {
        if (book != null && currentLesson != null) {
            if (isCurrentLocal() && currentLesson.hasSubtitle()) {
                boolean isEventValid = bookId == book.id
                        && currentLesson.subtitleKey.equals(lessonKey)
                        && event != null
                        && !event.lines.isEmpty()
                        && event.lessonId == currentLesson.id
                        && event.bookId == book.id
                        && event.subtitleKey.equals(currentLesson.subtitleKey);
                if (isEventValid) {
                    remoteLesson = event;
                    loadRemoteSubtitle();
                }
            }
        }
    }

    /**
     * Runs on the io thread inside prepareLessonAsync. The Completable completes only when a
     * decrypted file exists and the lesson is still current; otherwise it never completes, so
     * onLessonReady does not run. An exception stops playback only if the failing lesson is still
     * the current one.
     */
    private void decryptLessonFile(CompletableEmitter emitter, Lesson lesson) {
        try {
            if (isReady()) {
                // Deletes the earlier decrypted copy only when a different source file is about to
                // be decrypted, which keeps one decrypted lesson on disk.
                if (lastLessonFile != null && lessonFile != null && !lastLessonFile.equals(lessonFile)
                        && lastDecryptedFile != null) {
                    DeviceChecker.deleteFile(lastDecryptedFile);
                }
                // The key comes from DemoTool out of a fixed int table. decryptFile builds it from
                // the same table.
                String secretKey = DemoTool.socialEIrelia(new int[]{12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34, 12, 34, 1,
                        25, 34, 22, 1, 12, 14, 27, 34});
                if (course != null && book != null && playerConfig != null) {
                    decryptedFile = FileDecryptor.decrypt(DeviceChecker.getCourseDecryptDir(course.id),
                            lessonFile.getAbsolutePath(), secretKey);
                    lastLessonFile = lessonFile;
                    lastDecryptedFile = decryptedFile;
                    if (decryptedFile != null && decryptedFile.exists() && currentLesson != null
                            && lesson.id == currentLesson.id) {
                        emitter.onComplete();
                    }
                }
            }
        } catch (Exception e) {
            if (currentLesson != null && lesson != null && lesson.id == currentLesson.id) {
                stopWithError();
            }
        }
    }

    /**
     * Emits the index of the subtitle line at progress. Plain-text items and items of another
     * book, lesson or key are skipped. Errors are only logged, so the stream neither errors nor
     * completes.
     */
    private void deliverSubtitleIndex(ObservableEmitter<Integer> subscriber) {
        try {
            Lesson lesson = getCurrentLesson();
            if (lesson != null && book != null && localLesson != null && lesson.hasSubtitle()) {
                boolean isEventValid = !localLesson.isPlainText
                        && localLesson.bookId == book.id
                        && localLesson.lessonId == lesson.id
                        && localLesson.subtitleKey.equals(lesson.subtitleKey);
                if (isEventValid) {
                    subscriber.onNext(Integer.valueOf(MediaItemHelper.findLineIndex(progress, localLesson)));
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. onBind then hands back a
     * LocalBinder.
     */
    public static void bindToService(Context context, ServiceConnection connection) {
        context.bindService(new Intent(context, MultimediaService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * A download error stops playback only when it belongs to the current audio lesson of the
     * current course; errors for other lessons only change their status.
     */
    private void handleDownloadErrorIntent(Intent intent) {
        if (isReady()) {
            int courseId = intent.getIntExtra("KEY_PARAM_COURSE_ID", -1);
            int lessonNo = intent.getIntExtra("KEY_PARAM_LESSON_NO", -1);
            if (currentLesson != null) {
                if (course != null && courseId == course.id && lessonNo == currentLesson.lessonNo
                        && currentLesson.isAudio()) {
                    stopWithError();
                }
            }
        }
    }

    /**
     * Used by the trial path. Records the lesson and book being replaced before the new source is
     * prepared, and passes false for the protected flag.
     */
    private void playUri(Uri uri) {
        lastLesson = playingLesson;
        lastBook = book;
        player.setDataSource(uri, false);
        player.prepare();
    }

    /**
     * Keeps bookType in step with the book; a null book leaves bookType unchanged.
     */
    public static void setBook(Book b) {
        book = b;
        updateBookType();
    }

    /**
     * Runs on the io thread. Both sessions are closed in finally, even when the query throws. A
     * null result emits nothing, so onBookRefreshed is skipped.
     */
    private static void fetchBook(Book b, ObservableEmitter<Book> subscriber) throws JSONException, SQLException {
        DbSession session = DbSessionManager.getInstance().openSession();
        DownloadSession downloadSession = DownloadTaskManager.getInstance().openSession();
        try {
            Book result = BookDao.getInstance().queryBook(session, downloadSession, b.id);
            if (result != null) {
                subscriber.onNext(result);
            }
        } finally {
            DbSessionManager.getInstance().closeSession();
            DownloadTaskManager.getInstance().closeSession();
        }
    }

    /**
     * Sets all four session parts; passing nulls, as resetSession does, clears them.
     */
    public static void initSession(Book b,
                                   BookSource u,
                                   Album c,
                                   PlayRecord record) {
        setBook(b);
        setUserData(u);
        setCourse(c);
        setPlayerConfig(record);
    }

    public static void setUserData(BookSource u) {
        userData = u;
    }

    public static void setCourse(Album c) {
        course = c;
    }

    private void decryptLesson(Lesson lesson, CompletableEmitter subscriber) {
        decryptLessonFile(subscriber, lesson);
    }

    /**
     * The protected flag tells MediaPlayerHelper how to open the source.
     */
    private void playLesson(Lesson lesson, Uri uri) {
        player.setDataSource(uri, lesson.isProtected());
        player.prepare();
    }

    /**
     * Starts at once when some listener holds a Surface. Otherwise only pendingSurface is set, and
     * setSurface calls playFileOrUrl again once a surface arrives.
     */
    private void playVideo(Lesson lesson, Uri uri, boolean shouldPlay) throws UnsupportedEncodingException,
            JSONException {
        boolean waitForSurface;
        if (PlaybackDispatcher.hasSurface(listeners)) {
            playingFile(lesson, uri, shouldPlay);
            PlaybackDispatcher.notifyVideoPlaying(listeners);
            waitForSurface = false;
        } else {
            waitForSurface = true;
        }
        pendingSurface = waitForSurface;
    }

    /**
     * Errors raised while preparing a protected source go to throwableConsumer; playingFile passes
     * handleError, which stops with an error.
     */
    private void playLessonWithError(Lesson lesson, Uri uri, boolean preparing,
            Consumer<Throwable> throwableConsumer) throws UnsupportedEncodingException, JSONException {
        player.setDataSource(uri, lesson.isProtected());
        player.prepareProtected(lesson, preparing, throwableConsumer);
    }

    /**
     * Ignores lessons with id -1 and lessons that are no longer current, which happens when
     * decryption finishes after the user has moved on. The call passes true as shouldPlay and this
     * method's shouldPlay as useSourceFile. So startLesson(l, true) from playCurrentLesson plays
     * lessonFile, and startLesson(l, false) from onLessonReady plays decryptedFile.
     */
    private void startLesson(Lesson lesson, boolean shouldPlay) {
        if (lesson.id != -1 && currentLesson != null && lesson.id == currentLesson.id) {
            try {
                playLessonFile(lesson, true, shouldPlay);
            } catch (Exception e) {
                e.printStackTrace();
                stopWithError();
            }
        }
    }

    /**
     * Picks lessonFile or decryptedFile and forwards shouldPlay to playingFile.
     */
    private void playLessonFile(Lesson lesson, boolean shouldPlay, boolean useSourceFile)
            throws UnsupportedEncodingException, JSONException {
        playingFile(lesson, Uri.fromFile(useSourceFile ? lessonFile : decryptedFile), shouldPlay);
    }

    public static void setPlayerConfig(PlayRecord record) {
        playerConfig = record;
    }

    /**
     * The order matters. resetAll clears the keys and trial mode before the new session is set.
     * setLessonKey and launchService start the service. launchTime is set before reportStart,
     * which parses it.
     */
    public static void startPlayback(PlayRequest request) {
        resetAll();
        initSession(request.book, request.bookSource, request.course, request.playRecord);
        setLessonKey(request.lessonKey);
        launchService();
        launchTime = String.valueOf(System.currentTimeMillis() / 1000L);
        reportStart();
    }

    private void dispatchSubtitleLine(SubtitleLine line) {
        PlaybackDispatcher.notifySubtitleLine(listeners, line);
    }

    /**
     * Decrypts on the io thread and plays on the main thread. A decryption error stops playback
     * with an error.
     */
    private void playFile(File file) {
        subscriptions.add(
                Completable.create(emitter -> decryptFile(file, emitter))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::playDownloadedFile, this::handleDownloadError)
        );
    }

    /**
     * Only the latest decrypted trial file is kept. The earlier one is deleted when it differs
     * from the current downloadFile. If no file results, the Completable never completes and
     * playDownloadedFile is not called.
     */
    private void decryptFile(File file, CompletableEmitter subscriber) throws Exception {
        if (downloadFile != null) {
            if (previousDownloadFile != null && !previousDownloadFile.equals(downloadFile)) {
                DeviceChecker.deleteFile(previousDownloadFile);
            }
        }
        String secretKey = DemoTool.socialEIrelia(new int[]{12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34, 12, 34, 1, 25, 34,
                22, 1, 12, 14, 27, 34});
        downloadFile = FileDecryptor.decrypt(DeviceChecker.getTrialDecryptDir(), file.getAbsolutePath(), secretKey);
        previousDownloadFile = downloadFile;
        if (downloadFile != null && downloadFile.exists()) {
            subscriber.onComplete();
        }
    }

    /**
     * Only the exact text "OK" counts as success. The download is written under a ".tmp" name and
     * renamed only on success, so prepareCurrent's exists check on the final name sees whole files
     * only. It runs on the io thread, because the download subscription has no observeOn.
     */
    private void onDownloadResult(File tempFile, File target, String result) {
        if (result.equals("OK")) {
            tempFile.renameTo(target);
            playFile(target);
        } else {
            stopWithError();
        }
    }

    /**
     * The position here is the subtitle line index emitted by deliverSubtitleIndex.
     */
    private void dispatchSeekPosition(Integer position) {
        PlaybackDispatcher.notifySubtitleIndex(listeners, position);
    }

    /**
     * The timer's work happens in onPositionTick through doOnNext; this subscriber only keeps the
     * interval alive.
     */
    private static void onTick(Long l) {
    }

    /**
     * An empty or null key changes nothing and does not start the service.
     */
    public static void setLessonKey(String key) {
        if (!TextUtils.isEmpty(key)) {
            lessonKey = key;
            launchService();
        }
    }

    /**
     * Runs when a subtitle download finishes. If the current lesson still uses this subtitle key,
     * the file is parsed as a MediaPlayItem for a video lesson or as a MediaItem for an audio
     * lesson. CompositeDisposable.delete removes pendingLoad without disposing it. Clearing
     * pendingLoad lets fetchLessonStatus start the next download.
     */
    private void seppuku(String lessonKey, int bookId, Boolean res) {
        Lesson current = getCurrentLesson();
        if (current != null && current.hasSubtitle() && current.subtitleKey.equals(lessonKey)) {
            if (isCurrentLocal()) {
                fetchRemoteLesson(bookId, current.id, lessonKey);
            } else {
                fetchLocalLesson(bookId, current.id, lessonKey);
            }
        }
        if (pendingLoad != null) subscriptions.delete(pendingLoad);
        pendingLoad = null;
    }

    private void handleError(Throwable throwable) {
        stopWithError();
    }

    public static void setTrialMode(boolean mode) {
        trialMode = mode;
    }

    /**
     * setBook runs before syncDemoState, so trialLimited follows the new charge and member. Type 2
     * reports a locked lesson and type 1 asks for a purchase; both are silent when silent is true.
     * Any other type requests the whole course download. Listeners hear of the refresh in every
     * case.
     */
    private void onBookRefreshed(boolean silent, Album album, PlayRecord record, Book refreshed) {
        setBook(refreshed);
        syncDemoState();
        int type = bookType;
        if (type == 2) {
            if (!silent) {
                PlaybackDispatcher.notifyLessonLocked(listeners, null);
            }
        } else if (type == 1) {
            if (!silent) {
                PlaybackDispatcher.notifyBuyRequired(listeners);
            }
        } else {
            DownloadManager.getInstance().downloadCourse(album.id, album.companyId, record.memberId);
        }
        PlaybackDispatcher.notifyBookRefreshed(listeners);
    }

    /**
     * Does nothing without a course. Also writes the lesson's number and position into the course.
     * Progress is the lesson's saved progress when restoreProgress is true, otherwise 0.
     */
    private void setCurrentLesson(boolean restoreProgress, Lesson lesson) {
        if (course != null) {
            currentLesson = lesson;
            course.currentLessonNo = currentLesson.lessonNo;
            course.currentPosition = currentLesson.position;
            progress = restoreProgress ? lesson.savedProgress : 0;
        }
    }

    /**
     * A lesson plays when its position is not negative and the record allows its number, or when
     * its id, compared as text, is in the book's free list. Requires book to be non-null.
     */
    private boolean isLessonPlayable(Lesson lesson, PlayRecord playerConfig) {
        boolean isSampleLesson = book.freeLessonIds.contains(String.valueOf(lesson.id));
        return lesson.position >= 0
                && (playerConfig.isLessonAvailable(lesson.lessonNo) || isSampleLesson);
    }

    /**
     * Only for a video lesson outside trial mode. A width or height of 0 means the size is not
     * known yet and is not reported.
     */
    private void dispatchVideoSize() {
        if (!isTrialMode() && isCurrentLocal()) {
            int width = player.getVideoWidth();
            int height = player.getVideoHeight();
            if (width != 0 && height != 0) {
                PlaybackDispatcher.notifyVideoSize(listeners, width, height);
            }
        }
    }

    /**
     * Lesson-level statistics with launchTime as the session start. pausePlayback and stopPlayback
     * call reportStopStat, and playNext calls reportStartStat.
     */
    private void reportStartStat() {
        if (!isTrialMode() && book != null && currentLesson != null) {
            StatisticService.recordBook(this, book, null, launchTime);
            StatisticService.recordLesson(this, book, currentLesson, launchTime);
        }
    }

    private void reportStopStat() {
        if (!isTrialMode() && book != null && currentLesson != null) {
            StatisticService.recordLessonStop(this, book, null, launchTime, currentLesson);
        }
    }

    /**
     * Book-level timing; true marks the start and reportStop passes false. A null or non-numeric
     * launchTime makes Long.parseLong throw NumberFormatException, which is only printed.
     */
    private static void reportStart() {
        try {
            if (!isTrialMode() && book != null) {
                BookStatisticHelper.recordBookTime(true, book.id, book.companyId, 0, Long.parseLong(launchTime),
                        book.isFree);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    private static void reportStop() {
        try {
            if (!isTrialMode() && book != null) {
                BookStatisticHelper.recordBookTime(false, book.id, book.companyId, 0, Long.parseLong(launchTime),
                        book.isFree);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    private void playDownloadedFile() {
        playUri(Uri.fromFile(downloadFile));
    }

    public static Lesson getPlayingLesson() {
        return playingLesson;
    }

    public static Lesson getLastLesson() {
        return lastLesson;
    }

    public static Book getLastBook() {
        return lastBook;
    }

    /**
     * ColumnUtils derives the type from the book's charge and free flag.
     */
    private static void updateBookType() {
        if (book != null) {
            bookType = ColumnUtils.getBookType(book.charge, book.isFree);
        }
    }

    /**
     * Clears the four session parts and any pending lesson. bookType keeps its last value because
     * setBook(null) does not touch it.
     */
    private static void resetSession() {
        initSession(null, null, null, null);
        pendingLessonNo = -1;
    }

    /**
     * The KEY_BV extra carries the current time in seconds. If the service is already running,
     * this only reaches onStartCommand, which releases the current lesson.
     */
    private static void launchService() {
        Intent intent = new Intent(MyApplication.instance, MultimediaService.class);
        intent.putExtra("KEY_BV", String.valueOf(System.currentTimeMillis() / 1000L));
        MyApplication.instance.startService(intent);
    }

    private void loadSeekBarMax() {
        seekBarMax = getResources().getInteger(com.bravano.vvportal.R.integer.seek_bar_max);
    }

    /**
     * Used for login and logout; not silent, so lock and purchase prompts are shown.
     */
    private void refreshLesson() {
        refreshPlayerState(false);
    }

    /**
     * trialLimited is true only for a book that is not free and either must be bought (charge 3),
     * or needs a login (charge 2) while the signed-in member's type is 2. Free books are never limited. The record is then
     * reapplied to the book and course.
     */
    private void syncDemoState() {
        if (book != null && course != null && playerConfig != null) {
            if (book.isFree || book.charge != 3 && (book.charge != 2 || MyApplication.instance.member == null
                    || MyApplication.instance.member.type != 2)) {
                playerConfig.trialLimited = false;
            } else {
                playerConfig.trialLimited = true;
            }
            PlayRecord.apply(book, course, playerConfig);
        }
    }

    /**
     * Saves the current lesson's progress through suppressAutoNext before releasing the player.
     * lastLesson and lastBook are cleared, so getLastLesson returns null after a stop.
     */
    private void stopPlayback() {
        reportStopStat();
        lastLesson = null;
        lastBook = null;
        stopPositionTimer();
        suppressAutoNext();
        player.release();
        PlaybackDispatcher.notifyStopped(listeners);
    }

    /**
     * Shows the error: stops, ends preparing and notifies listeners with showError set.
     */
    private void stopWithError() {
        releasePlayer(true);
    }

    private void notifyTrialLoading() {
        PlaybackDispatcher.notifyTrialLoading(listeners);
    }

    private void beginPreparing() {
        preparing = true;
        PlaybackDispatcher.notifyPreparing(listeners);
    }

    private void endPreparing() {
        preparing = false;
        PlaybackDispatcher.notifyPrepared(listeners);
    }

    /**
     * Play mode 2 replays the same position; any other mode moves to the next. For example, at
     * position 4 mode 2 plays 4 and other modes play 5. Past the last lesson, playLessonAt returns
     * false and onCompletion pauses instead.
     */
    private boolean tryPlayNext() {
        if (currentLesson == null) {
            return false;
        }
        int position = SettingsUtil.getPlayMode() == 2 ? currentLesson.position : currentLesson.position + 1;
        return playLessonAt(position, false);
    }

    private void dispatchNextLesson() {
        PlaybackDispatcher.notifyNextLesson(listeners);
    }

    /**
     * A paused player counts as ready, so togglePlayPause resumes it through playNext.
     */
    private boolean isPlayerReady() {
        return player.isPaused();
    }

    /**
     * Must match registerReceivers: the download receiver goes through the local broadcasts and the
     * noisy receiver through this context.
     */
    private void unregisterReceivers() {
        BroadcastTool.unregisterLocalReceiver(downloadReceiver);
        unregisterReceiver(noisyReceiver);
    }

    /**
     * The download receiver gets seven app-local actions. AUDIO_BECOMING_NOISY is a system
     * broadcast, so it is registered on this context; unregisterReceivers has to mirror this
     * split.
     */
    private void registerReceivers() {
        downloadReceiver = new DownloadStatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("lesson_download_start");
        filter.addAction("lesson_download_stop");
        filter.addAction("lesson_download_update_progress");
        filter.addAction("lesson_download_wait");
        filter.addAction("lesson_download_error");
        filter.addAction("multimedia_play_btn_enable");
        filter.addAction("action_no_wifi_deny_click");
        BroadcastTool.registerLocalReceiver(downloadReceiver, filter);
        noisyReceiver = new AudioNoisyReceiver();
        registerReceiver(noisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
    }

    /**
     * A missing or absent lessonFile stops playback with an error. Protected lessons play their
     * source at once. Others are decrypted first, while subtitle loading starts through
     * playLessonByType.
     */
    private void playCurrentLesson() {
        if (!isLessonLoaded() || lessonFile == null || !lessonFile.exists() || currentLesson == null) {
            stopWithError();
            return;
        }
        if (currentLesson.isProtected()) {
            startLesson(currentLesson, true);
        } else {
            prepareLessonAsync(currentLesson);
            playLessonByType();
        }
    }

    /**
     * Ticks every 500 ms. onPositionTick runs on the computation thread in doOnNext, before
     * observeOn. The previous timer is disposed first, so only one runs.
     */
    private void startPositionTimer() {
        stopPositionTimer();
        positionTimer = Observable.interval(500L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.computation())
                .doOnNext(this::onPositionTick)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(MultimediaService::onTick, ErrorLogger::log);
    }

    private void stopPositionTimer() {
        if (positionTimer != null && !positionTimer.isDisposed()) {
            positionTimer.dispose();
        }
    }

    public static Book getBook() {
        return book;
    }

    private static File getLessonFile(int courseId, String fileUrl) {
        return DeviceChecker.getLessonFile(courseId, fileUrl);
    }

    /**
     * UrlBuilder turns the lesson's file url into the address used for streaming.
     */
    private static String buildLessonKey(String key) {
        return UrlBuilder.buildUrl(key, 22);
    }

    /**
     * Posts only while a full session is loaded and it concerns the current book.
     */
    public static void postBookUpdate(int bookId) {
        if (book != null && course != null && playerConfig != null && book.id == bookId) {
            EventBus.getDefault().post(new BookUpdateEvent());
        }
    }

    /**
     * Unlike deliverLesson, emits the parse result without a null check.
     */
    private static void deliverRemoteLesson(int bookId, int lessonId, String lessonKey, ObservableEmitter<MediaPlayItem> subscriber) {
        subscriber.onNext(MediaItemHelper.parseMediaPlayItem(bookId, lessonId, lessonKey));
    }

    /**
     * Finds the line for the current progress in remoteLesson and emits it when one exists. Errors
     * are only logged.
     */
    private void deliverRemoteState(ObservableEmitter<SubtitleLine> subscriber) {
        try {
            Lesson lesson = getCurrentLesson();
            if (lesson != null && book != null && remoteLesson != null && lesson.hasSubtitle()) {
                boolean isEventValid = remoteLesson.bookId == book.id
                        && remoteLesson.lessonId == lesson.id
                        && remoteLesson.subtitleKey.equals(lesson.subtitleKey);
                if (isEventValid) {
                    SubtitleLine line = MediaItemHelper.findLine(remoteLesson, progress);
                    if (line != null) {
                        subscriber.onNext(line);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public static void unbindFromService(Context context, ServiceConnection connection) {
        context.unbindService(connection);
    }

    /**
     * eventBookId is set before preparing, so onPrepared can match the prepared source to the
     * current lesson. Protected lessons get an error consumer, while others use the plain prepare.
     */
    private void playingFile(Lesson lesson, Uri uri, boolean shouldPlay)
            throws UnsupportedEncodingException, JSONException {
        eventBookId = lesson.id;
        if (lesson.isProtected()) {
            playLessonWithError(lesson, uri, shouldPlay, this::handleError);
        } else {
            playLesson(lesson, uri);
        }
    }

    /**
     * Buffer progress is dispatched only for a video lesson. A player position of 0 falls back to
     * progress, so a stored position of 30000 is still shown before playback starts. With an
     * unknown duration of 0, the position stays 0. The timer stops once buffering reaches
     * seekBarMax while the position is still below it.
     */
    private void onPositionTick(Long l) {
        boolean loaded = isLessonLoaded();
        int position = 0;
        int buffered;
        if (loaded && currentLesson != null && currentLesson.isVideo()) {
            buffered = player.getBufferPercent() * 1;
            PlaybackDispatcher.notifyBufferProgress(listeners, buffered);
        } else {
            buffered = 0;
        }
        int current = player.getCurrentPosition();
        if (current == 0) {
            current = progress;
        }
        int duration = lessonPosition;
        if (duration != 0) {
            position = DurationFormatter.calcProgress(current, duration, seekBarMax);
        }
        if (isPlayerPlaying()) {
            PlaybackDispatcher.notifyPlayProgress(listeners, position);
        }
        if (buffered >= seekBarMax && position < seekBarMax) {
            stopPositionTimer();
        }
    }

    private void logAndStop(Throwable throwable) {
        stopWithError();
    }

    public static PlayRecord getPlayerConfig() {
        return playerConfig;
    }

    /**
     * The current audio lesson's percentage is forwarded times 1000 (45 becomes 45000). The lesson
     * stores it only when the book is bought, the lesson is within the trial count, or its id is
     * free. Any value below 100 marks the lesson as downloading (status 1).
     */
    private void updateLessonProgress(int lessonNo, int progress) {
        if (isReady() && book != null) {
            Lesson lesson = course.lessonMap.get(lessonNo);
            if (lesson != null) {
                if (lessonNo == course.currentLessonNo && lesson.isAudio()) {
                    PlaybackDispatcher.notifyCurrentDownloadProgress(listeners, progress * 1000);
                }
                if (PurchaseChecker.isPurchased(book) || lessonNo <= course.trialLessonCount
                        || book.freeLessonIds.contains(String.valueOf(lesson.id))) {
                    lesson.downloadProgress = progress;
                    if (progress < 100 && lesson.downloadStatus != 1) {
                        lesson.downloadStatus = 1;
                    }
                    PlaybackDispatcher.notifyDownloadProgress(listeners, lessonNo);
                }
            }
        }
    }

    /**
     * Empty error handlers swallow failures, so RxJava does not pass them on to its global error
     * handler.
     */
    private static void ignoreLoadError(Throwable throwable) {
    }

    public static BookSource getUserData() {
        return userData;
    }

    /**
     * Listeners are told about the lesson number even when no lesson with that number exists.
     */
    private void updateDownloadStatus(int lessonNo, int status) {
        if (isReady()) {
            Lesson lesson = DurationFormatter.getLessonByNo(course, lessonNo);
            if (lesson != null) {
                lesson.downloadStatus = status;
            }
            PlaybackDispatcher.notifyDownloadStatus(listeners, lessonNo);
        }
    }

    private static void ignoreSaveError(Throwable throwable) {
    }

    public static Album getCourse() {
        return course;
    }

    private static void ignoreDownloadError(Throwable throwable) {
    }

    /**
     * The static session parts are read into locals first, so the callback works with the book,
     * course and record as they were when the refresh started. The fetch runs on the io thread and
     * errors are only logged.
     */
    private void refreshPlayerState(boolean silent) {
        Book currentBook = book;
        if (currentBook != null) {
            Album currentCourse = course;
            if (currentCourse != null) {
                PlayRecord record = playerConfig;
                if (record != null) {
                    subscriptions.add(Observable.create((ObservableOnSubscribe<Book>) emitter -> fetchBook(currentBook, emitter))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(refreshed -> onBookRefreshed(silent, currentCourse, record, refreshed),
                                    ErrorLogger::log));
                }
            }
        }
    }

    /**
     * Takes the lesson at this position, then may swap it. With autoPlay, a playing video lesson
     * is paused and the lesson kept; otherwise DurationFormatter searches with mode 2. With
     * continuous play it searches with mode 3, and no result means the end was reached. Returns
     * null when no session is loaded.
     */
    private Lesson loadLesson(int position) {
        if (isReady() && course != null && course.lessons != null) {
            Lesson lesson = course.lessons.get(position);
            if (lesson == null) {
                return null;
            }
            if (autoPlay) {
                if (currentLesson != null && currentLesson.isVideo()) {
                    pausePlayback();
                } else {
                    lesson = DurationFormatter.findLessonWithMode(course, position, 2);
                }
            } else if (PlaybackDispatcher.isContinuousPlay(listeners)) {
                lesson = DurationFormatter.findLessonWithMode(course, position, 3);
                if (lesson == null) {
                    PlaybackDispatcher.notifyLastLesson(listeners);
                }
            }
            return lesson;
        }
        return null;
    }

    private static void ignorePlayError(Throwable throwable) {
    }

    /**
     * Stop, end preparing, then report the error; showError is false when the player stopped by
     * itself or the network is blocked.
     */
    private void releasePlayer(boolean showError) {
        stopPlayback();
        endPreparing();
        PlaybackDispatcher.notifyError(listeners, showError);
    }

    /**
     * A session is loaded only when course, book and play record are all set.
     */
    public static boolean isReady() {
        return course != null && book != null && playerConfig != null;
    }

    public static String getCurrentKey() {
        return currentKey;
    }

    public static void setPlayingLesson(Lesson lesson) {
        playingLesson = lesson;
    }

    private void handleDownloadError(Throwable throwable) {
        stopWithError();
    }

    /**
     * Audio lessons go through the download path and video lessons through local-or-stream
     * playback. Any other type throws, and playLessonAt turns that into stopWithError.
     */
    private void prepareLesson(Lesson lesson) throws LessonTypeException, UnsupportedEncodingException,
            JSONException {
        if (lesson.isAudio()) {
            downloadLesson(lesson);
        } else {
            if (!lesson.isVideo()) {
                throw new LessonTypeException("lesson type illegal");
            }
            playFileOrUrl(lesson);
        }
    }

    private void handleStopError(Throwable throwable) {
        ErrorLogger.log(throwable);
        stopWithError();
    }

    /**
     * Status 3 is what onLessonDownloadOK writes for a finished download. A downloaded protected
     * lesson plays its source; an unprotected one is decrypted and its subtitles set up. Otherwise
     * playback pauses and the lesson at course.currentLessonNo is requested. When that download
     * finishes, applyVideoInfo plays it.
     */
    private void downloadLesson(Lesson lesson) throws UnsupportedEncodingException, JSONException {
        resolveLocalFile(lesson);
        if (book != null && course != null && playerConfig != null) {
            BookStatisticHelper.recordLessonPlay(lesson, book);
            if (lessonFile != null && lessonFile.exists() && lesson.downloadStatus == 3) {
                if (lesson.isProtected()) {
                    playLessonFile(lesson, true, true);
                } else {
                    prepareLessonAsync(lesson);
                    startLessonDownload(lesson);
                }
            } else {
                if (isPlayerPlaying()) {
                    pausePlayback();
                }
                DownloadManager.getInstance().downloadLesson(course.id, course.companyId, 2, playerConfig.memberId,
                        course.currentLessonNo);
            }
        } else {
            stopWithError();
        }
    }

    public static boolean isTrialMode() {
        return trialMode;
    }

    /**
     * Sets trial mode, drops the session and posts the same PlaybackEvent (code 2, no lesson) that
     * shutdown posts.
     */
    public static void stopAndPost() {
        setTrialMode(true);
        resetSession();
        EventBus.getDefault().post(new PlaybackEvent(2, null));
    }

    /**
     * A protected lesson without a video status leaves lessonFile as it was.
     */
    private void resolveLocalFile(Lesson lesson) {
        if (lesson.isProtected()) {
            if (lesson.videoStatus != null) {
                lessonFile = new File(lesson.videoStatus.path);
            }
        } else {
            lessonFile = DeviceChecker.getLessonFile(lesson.courseId, lesson.fileUrl);
        }
    }

    /**
     * Clears the keys and the playing lesson and leaves trial mode. The session parts are kept;
     * resetSession clears those.
     */
    public static void resetAll() {
        lessonKey = null;
        currentKey = null;
        playingLesson = null;
        setTrialMode(false);
    }

    /**
     * A file on disk is preferred. Otherwise the app is marked as streaming; a blocked network
     * ends preparing without an error message, and an open one plays the address from
     * buildLessonKey. shouldPlay is true only for a file on disk.
     */
    private void playFileOrUrl(Lesson lesson) throws UnsupportedEncodingException, JSONException {
        if (lesson == null) {
            return;
        }
        BookStatisticHelper.recordLessonPlay(lesson, book);
        File file = null;
        if (lesson.isProtected()) {
            if (lesson.videoStatus != null) {
                file = new File(lesson.videoStatus.path);
            }
        } else {
            file = getLessonFile(lesson.courseId, lesson.fileUrl);
        }
        Uri uri;
        boolean playingFile;
        if (file != null && file.exists()) {
            uri = Uri.fromFile(file);
            playingFile = true;
        } else {
            MyApplication.instance.streaming = true;
            boolean blocked = NetworkUtil.isNetworkBlocked();
            playingFile = false;
            if (blocked) {
                releasePlayer(false);
                return;
            }
            uri = Uri.parse(buildLessonKey(lesson.fileUrl));
        }
        playVideo(lesson, uri, playingFile);
    }

    /**
     * The asserts run only when assertions are enabled. A loaded session clears the book's
     * settings, the cache dir and the course cache; without one all settings are cleared.
     * stopService leads to onDestroy, and the PlaybackEvent tells subscribers playback ended.
     */
    public static void shutdown() {
        if (isReady()) {
            assert playerConfig != null;
            assert course != null;
            assert book != null;
            reportStop();
            SharedSettings.getInstance().removeBook(book.id);
            SharedSettings.getInstance().clearDir(MyApplication.instance.getCacheDir().getAbsolutePath());
            BookDownloadHelper.clearCourseCache(course.id);
        } else {
            SharedSettings.getInstance().clear();
        }
        MyApplication.instance.stopService(new Intent(MyApplication.instance, MultimediaService.class));
        EventBus.getDefault().post(new PlaybackEvent(2, null));
    }

    /**
     * Decrypts on the io thread, then starts the lesson from decryptedFile on the main thread. An
     * error stops with an error message.
     */
    private void prepareLessonAsync(Lesson lesson) {
        subscriptions.add(
                Completable.create(emitter -> decryptLesson(lesson, emitter))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> onLessonReady(lesson), this::logAndStop)
        );
    }

    public static void postRefresh() {
        EventBus.getDefault().post(new LogoutEvent());
    }

    private void onLessonReady(Lesson lesson) {
        startLesson(lesson, false);
    }

    /**
     * Returns true and resets the number when a pending lesson was loaded, false when none was
     * set.
     */
    public boolean applyPendingLesson() {
        if (pendingLessonNo != -1) {
            loadPendingLesson();
            pendingLessonNo = -1;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Trial mode reloads the address. Otherwise any pending lesson is applied and the current
     * lesson played from its saved progress. The service is then marked finishing.
     */
    public void restartOrReload() {
        if (isTrialMode()) {
            reloadCurrent();
        } else {
            applyPendingLesson();
            playSavedLesson();
        }
        markFinishing();
    }

    /**
     * Outside trial mode, plays only when a pending lesson was just applied.
     */
    public void handlePlayToggle() {
        if (isTrialMode()) {
            reloadCurrent();
        } else {
            if (applyPendingLesson()) {
                playSavedLesson();
            }
        }
    }

    public void reloadCurrent() {
        prepareCurrent(false);
    }

    /**
     * Nulling downloadFile makes the next prepareCurrent load the trial file again instead of
     * replaying the old copy.
     */
    public void resetPlayback() {
        stopPlayback();
        progress = 0;
        downloadFile = null;
    }

    public void markFinishing() {
        finishing = true;
    }

    public boolean isFinishing() {
        return finishing;
    }

    /**
     * True only when both keys are non-empty and equal, meaning the loaded address is the
     * requested one.
     */
    public boolean isSameBook() {
        return !TextUtils.isEmpty(currentKey) &&
                !TextUtils.isEmpty(lessonKey) &&
                currentKey.equals(lessonKey);
    }

    public boolean hasKey() {
        return !TextUtils.isEmpty(currentKey);
    }

    /**
     * Saves progress and stops the position timer before pausing, so the saved value matches where
     * playback stopped.
     */
    public void pausePlayback() {
        reportStopStat();
        stopPositionTimer();
        suppressAutoNext();
        player.pause();
        PlaybackDispatcher.notifyPaused(listeners);
    }

    /**
     * Starts or resumes the prepared source at progress. Outside trial mode, a playing video with
     * autoPlay returns without changes. A current lesson that may not be played makes it request
     * the last lesson instead. An unprepared player ends in stopWithError.
     */
    public void playNext() {
        if (!isTrialMode()) {
            if (currentLesson != null && currentLesson.isVideo() && autoPlay) {
                return;
            }
            if (currentLesson != null && course != null && playerConfig != null) {
                if (!isLessonPlayable(currentLesson, playerConfig) && course.lessons != null) {
                    playLessonAt(course.lessons.get(course.lessons.size() - 1).position, false);
                    return;
                }
            }
        }
        if (player.isPrepared()) {
            startPositionTimer();
            player.seekTo(progress);
            player.start();
            reportStartStat();
            PlaybackDispatcher.notifyPlaying(listeners);
        } else {
            stopWithError();
        }
    }

    public boolean isPlayerPlaying() {
        return player.isPlaying();
    }

    /**
     * An unknown pending number falls back to the course's default lesson. With trial limits, a
     * lesson past the trial count that is not free is replaced by the first lesson: with
     * trialLessonCount 3, pending lesson 7 starts at lessons.get(0). Nothing is played here.
     */
    public void loadPendingLesson() {
        if (isReady()) {
            Lesson lesson = DurationFormatter.findLesson(course, pendingLessonNo);
            if (lesson == null) {
                lesson = DurationFormatter.getDefaultLesson(course);
            }
            if (lesson != null) {
                assert playerConfig != null;
                assert course != null;
                assert book != null;
                if (playerConfig.trialLimited && lesson.lessonNo > course.trialLessonCount
                        && !book.freeLessonIds.contains(String.valueOf(lesson.id))) {
                    lesson = course.lessons.get(0);
                }
                course.currentLessonNo = lesson.lessonNo;
                course.currentPosition = lesson.position;
                currentLesson = lesson;
                progress = currentLesson.savedProgress;
                lessonPosition = currentLesson.duration;
            }
        }
    }

    /**
     * Starts the course's current position from its saved progress.
     */
    public void playSavedLesson() {
        if (isReady()) {
            assert course != null;
            playLessonAt(course.currentPosition, true);
        }
    }

    public boolean playNextLesson() {
        if (currentLesson == null) {
            return false;
        }
        return playLessonAt(currentLesson.position + 1, false);
    }

    public boolean playPreviousLesson() {
        if (currentLesson == null) {
            return false;
        }
        return playLessonAt(currentLesson.position - 1, false);
    }

    /**
     * Playing pauses. A paused player with no refused lesson resumes. Anything else starts over:
     * trial mode reloads, and otherwise the current position is played again. It resumes saved
     * progress only when no lesson was refused.
     */
    public void togglePlayPause() {
        if (isPlayerPlaying()) {
            pausePlayback();
        } else if (isPlayerReady() && nextLesson == null) {
            playNext();
        } else {
            boolean seekToSavedPos = nextLesson == null;
            if (isTrialMode()) {
                reloadCurrent();
            } else {
                if (currentLesson == null) {
                    return;
                }
                playLessonAt(currentLesson.position, seekToSavedPos);
            }
        }
    }

    /**
     * Null past the last lesson or without a current lesson.
     */
    public Lesson getNextLesson() {
        if (currentLesson == null || course == null) {
            return null;
        }
        return DurationFormatter.getLessonAt(course, currentLesson.position + 1);
    }

    /**
     * Saves, not suppresses: it writes the current lesson into the course and stores progress
     * through ProgressUtil. Example: duration 600000 and progress 599500 differ by 500, so 0 is
     * saved.
     */
    public void suppressAutoNext() {
        if (!isLessonLoaded() || currentLesson == null || course == null) {
            return;
        }
        course.currentLessonNo = currentLesson.lessonNo;
        course.currentPosition = currentLesson.position;
        int saved = progress;
        // Close to the end counts as finished, so the next start begins at zero
        if (lessonPosition > 0 && Math.abs(lessonPosition - saved) < 1000) {
            saved = 0;
        }
        currentLesson.savedProgress = saved;
        ProgressUtil.saveProgress(course, currentLesson.savedProgress);
    }

    public MediaItem getLocalLesson() {
        return localLesson;
    }

    public boolean isDownloading() {
        return downloading;
    }

    /**
     * Audio lessons start subtitle loading directly. Video lessons go through requestLesson, which
     * first reports loading or no subtitles.
     */
    public void playLessonByType() {
        Lesson lesson = getCurrentLesson();
        if (lesson != null) {
            if (lesson.isAudio()) {
                startLessonDownload(lesson);
            } else {
                requestLesson(lesson);
            }
        }
    }

    /**
     * The lookup runs on the computation thread and the line is dispatched on the main thread.
     */
    public void loadRemoteSubtitle() {
        subscriptions.add(Observable.create((ObservableOnSubscribe<SubtitleLine>) emitter -> deliverRemoteState(emitter))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<SubtitleLine>) line -> dispatchSubtitleLine(line)));
    }

    public void clearRemoteLesson() {
        remoteLesson = null;
        PlaybackDispatcher.notifyMediaPlayItemCleared(listeners);
    }

    public void clearLocalLesson() {
        localLesson = null;
        PlaybackDispatcher.notifyMediaItemCleared(listeners);
    }

    /**
     * Listeners hear that subtitles are available before the flag is set.
     */
    void markDownloadStart() {
        PlaybackDispatcher.notifySubtitleAvailable(listeners);
        downloading = true;
    }

    @Override
    public Bitmap getBitmap() {
        return this.coverBitmap;
    }

    /**
     * Parses on the io thread and checks the result against the current lesson on the main thread.
     */
    public void fetchRemoteLesson(int bookId, int lessonId, String lessonKey) {
        subscriptions.add(Observable.create((ObservableOnSubscribe<MediaPlayItem>) emitter -> deliverRemoteLesson(bookId, lessonId, lessonKey, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(item -> handleRemoteLesson(bookId, lessonKey, item), MultimediaService::ignorePlayError));
    }

    /**
     * A call while a download is pending is dropped, even for another key. seppuku parses the file
     * once it arrives.
     */
    public void fetchLessonStatus(int bookId, String lessonKey) {
        if (pendingLoad == null) {
            pendingLoad = SubtitleDownloader.download(bookId, lessonKey)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> seppuku(lessonKey, bookId, result), MultimediaService::ignoreDownloadError);
            subscriptions.add(pendingLoad);
        }
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        this.coverBitmap = bitmap;
    }

    /**
     * The surface goes to the player first, so a deferred video lesson can draw on it. Only a
     * video lesson is started; its errors are only printed.
     */
    public void setSurface(Surface surface) {
        player.setSurface(surface);
        if (pendingSurface) {
            pendingSurface = false;
            if (isCurrentLocal()) {
                try {
                    playFileOrUrl(currentLesson);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Without a subtitle key, listeners hear there is none.
     */
    public void requestLesson(Lesson lesson) {
        if (lesson != null && lesson.hasSubtitle()) {
            PlaybackDispatcher.notifySubtitleLoading(listeners);
            requestLessonState(lesson);
        } else {
            PlaybackDispatcher.notifyNoSubtitle(listeners);
        }
    }

    public void addListener(PlaybackCallback l) {
        if (l != null) {
            listeners.add(l);
        }
    }

    /**
     * beginPreparing comes first, so every early return ends preparing again. Positions outside
     * 0..size-1 report the first or last lesson. A playable lesson becomes current, its progress
     * is saved, and it is prepared and announced. A refused one is kept in nextLesson after a
     * purchase or lock notice. Any exception stops with an error.
     */
    public boolean playLessonAt(int position, boolean restoreProgress) {
        try {
            if (isReady()) {
                assert playerConfig != null;
                assert course != null;
                assert book != null;
                MyApplication.instance.streaming = false;
                beginPreparing();
                if (position < 0) {
                    PlaybackDispatcher.notifyFirstLesson(listeners);
                    endPreparing();
                    return false;
                }
                if (position > course.lessons.size() - 1) {
                    PlaybackDispatcher.notifyLastLesson(listeners);
                    endPreparing();
                    return false;
                }
                Lesson l = loadLesson(position);
                nextLesson = null;
                if (l == null) {
                    endPreparing();
                    return false;
                }
                if (isLessonPlayable(l, playerConfig)) {
                    stopPositionTimer();
                    currentLesson = l;
                    setCurrentLesson(restoreProgress, l);
                    suppressAutoNext();
                    prepareLesson(currentLesson);
                    PlaybackDispatcher.notifyLessonChanged(listeners, currentLesson);
                    return true;
                }
                if (bookType == 1) {
                    PlaybackDispatcher.notifyBuyRequired(listeners);
                } else {
                    PlaybackDispatcher.notifyLessonLocked(listeners, l);
                }
                nextLesson = l;
                endPreparing();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopWithError();
        }
        return false;
    }

    /**
     * Dispatches the subtitle index for the current progress. Errors are dropped.
     */
    public void loadLocalSubtitle() {
        Disposable loadLessonInfo = Observable.create((ObservableOnSubscribe<Integer>) emitter -> deliverSubtitleIndex(emitter))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::dispatchSeekPosition, MultimediaService::ignoreLoadError);
        subscriptions.add(loadLessonInfo);
    }

    public int getCurrentLessonNo() {
        if (currentLesson != null) {
            return currentLesson.lessonNo;
        }
        return -1;
    }

    /**
     * A purchase of this book, or any member purchase, reloads the book silently.
     */
    public void refreshAfterPurchase(int bookId, int type) {
        if ((BookTypes.isBookPurchase(type) && book != null && book.id == bookId) || BookTypes.isMemberPurchase(type)) {
            refreshPlayerState(true);
        }
    }

    /**
     * Parses on the io thread; a null parse never reaches handleLocalLesson.
     */
    public void fetchLocalLesson(int bookId, int lessonId, String lessonKey) {
        subscriptions.add(Observable.create((ObservableOnSubscribe<MediaItem>) emitter -> deliverLesson(bookId, lessonId, lessonKey, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mediaItem -> handleLocalLesson(bookId, lessonKey, mediaItem), MultimediaService::ignoreSaveError));
    }

    /**
     * Reuses remoteLesson when it has lines; otherwise loads the subtitle file for the lesson.
     */
    public void requestLessonState(Lesson lesson) {
        if (remoteLesson != null && !remoteLesson.lines.isEmpty()) {
            loadRemoteSubtitle();
        } else {
            handleLessonLocal(lesson);
        }
    }

    public void removeListener(PlaybackCallback l) {
        listeners.remove(l);
    }

    public void setResumeOnPlay(boolean b) {
        resumeOnPlay = b;
    }

    public void setProgress(int p) {
        progress = p;
    }

    /**
     * An existing subtitle file is parsed as a MediaPlayItem; a missing one is downloaded first.
     * Exceptions are only printed.
     */
    public void handleLessonLocal(Lesson lesson) {
        try {
            if (book != null) {
                int bookId = book.id;
                String lessonKey = lesson.subtitleKey;
                File lessonFile = DeviceChecker.getSubtitleFile(bookId, lessonKey);
                if (lessonFile != null) {
                    if (lessonFile.exists()) {
                        fetchRemoteLesson(bookId, lesson.id, lessonKey);
                    } else {
                        fetchLessonStatus(bookId, lessonKey);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAutoPlayFlag(boolean b) {
        autoPlay = b;
    }

    /**
     * Also updates progress, so the next save or tick uses the new position.
     */
    public void seekTo(int pos) {
        progress = pos;
        player.seekTo(pos);
    }

    /**
     * Lessons with a subtitle key load their own subtitles. For others, book-level subtitles (a
     * url or text) still count as available; with none, listeners are told and the flag is
     * cleared.
     */
    public void startLessonDownload(Lesson lesson) {
        if (lesson.hasSubtitle()) {
            markDownloadStart();
            playOrLoadLesson(lesson);
        } else {
            // The earlier lesson's subtitles don't belong to this one.
            clearLocalLesson();
            if (book != null && (!TextUtils.isEmpty(book.subtitleUrl) || !TextUtils.isEmpty(book.subtitleText))) {
                markDownloadStart();
            } else {
                PlaybackDispatcher.notifySubtitleUnavailable(listeners);
                downloading = false;
            }
        }
    }

    /**
     * Trial path. A decrypted copy on disk is replayed at once. While already preparing, it only
     * notifies again, so no second download starts. Otherwise the trial address is built from
     * lessonKey, which also becomes the current key. A file already in the trial dir is decrypted;
     * a missing one is downloaded first.
     */
    public void prepareCurrent(boolean finishIfNotPlay) {
        if (downloadFile != null && downloadFile.exists()) {
            playDownloadedFile();
        } else {
            downloadFile = null;
            if (preparing) {
                beginPreparing();
                return;
            }
            beginPreparing();
            notifyTrialLoading();
            String url = UrlBuilder.buildTrialUrl(lessonKey);
            currentKey = lessonKey;
            String fileDir = DeviceChecker.getTrialDownloadDir().getAbsolutePath();
            String fileName = DeviceChecker.getFileName(url);
            File file = new File(fileDir, fileName);
            if (file.exists()) {
                playFile(file);
            } else {
                File tempFile = new File(fileDir, fileName + ".tmp");
                subscriptions.add(FileDownloader.download(url, tempFile.getAbsolutePath())
                        .subscribeOn(Schedulers.io())
                        .subscribe(result -> onDownloadResult(tempFile, file, result), this::handleStopError));
            }
        }
    }

    /**
     * While playing, the player seeks directly. Otherwise the position is stored on the lesson at
     * the current position, and the current lesson restarts from it.
     */
    public void seekLesson(int position) {
        if (currentLesson != null && course != null) {
            progress = position;
            if (isPlayerPlaying()) {
                player.seekTo(position);
            } else {
                Lesson lesson = DurationFormatter.getLessonAt(course, currentLesson.position);
                if (lesson != null) {
                    lesson.savedProgress = progress;
                    playSavedLesson();
                }
            }
        }
    }

    /**
     * Subtitles of another lesson are dropped first. Loaded ones are reused; otherwise they are
     * loaded from file or downloaded.
     */
    public void playOrLoadLesson(Lesson lesson) {
        if (localLesson != null && localLesson.lessonId != lesson.id) {
            clearLocalLesson();
        }
        if (localLesson == null) {
            downloadRemoteLesson(lesson);
        } else {
            loadLocalSubtitle();
        }
    }

    /**
     * Counterpart of handleLessonLocal that parses an existing file as a MediaItem; a missing file
     * is downloaded first.
     */
    public void downloadRemoteLesson(Lesson lesson) {
        if (book != null) {
            try {
                int bookId = book.id;
                String lessonKey = lesson.subtitleKey;
                File lessonFile = DeviceChecker.getSubtitleFile(bookId, lessonKey);
                if (lessonFile != null) {
                    if (lessonFile.exists()) {
                        fetchLocalLesson(bookId, lesson.id, lessonKey);
                    } else {
                        fetchLessonStatus(bookId, lessonKey);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isLessonLoaded() {
        return isReady() && currentLesson != null;
    }

    /**
     * Declining to log in drops the refused lesson, so togglePlayPause no longer retries it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void loginCancel(LoginCancelEvent event) {
        nextLesson = null;
    }

    public int getProgress() {
        return progress;
    }

    public int getSeekBarMax() {
        return seekBarMax;
    }

    /** The current lesson's length in ms, 0 while unknown. */
    public int getDuration() {
        return lessonPosition;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Listeners exist before the receivers are registered, and the player before EventBus
     * registration, because incoming events use both.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        finishing = false;
        listeners = Collections.synchronizedSet(new HashSet<>());
        loadSeekBarMax();
        registerReceivers();
        player = new MediaPlayerHelper(this, playerCallback, serviceCallback);
        subscriptions = new CompositeDisposable();
        EventBus.getDefault().register(this);
    }

    /**
     * stopPlayback needs the player and listeners, so it runs first. endPreparing notifies
     * listeners before they are cleared, and subscriptions.clear disposes all pending work.
     */
    @Override
    public void onDestroy() {
        stopPlayback();
        resetSession();
        resetAll();
        MyApplication.instance.playedKeys.clear();
        unregisterReceivers();
        endPreparing();
        clearListeners();
        subscriptions.clear();
        coverBitmap = null;
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * A finished download of this course updates the video status, sets the status to 3 and
     * progress to 100, then notifies listeners. If that was the current audio lesson, it starts
     * playing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLessonDownloadOK(LessonDownloadOkEvent event) {
        if (LessonDownloadOkEvent.matches(event, course)) {
            applyVideoInfo(event.courseId, event.lessonNo, event.videoStatus);
            updateDownloadStatus(event.lessonNo, 3);
            updateLessonProgress(event.lessonNo, 100);
            PlaybackDispatcher.notifyDownloadFinish(listeners, event.lessonNo);
            PlaybackDispatcher.notifyLessonUpdate(listeners, event.lessonNo);
        }
    }

    /**
     * Reached through postProgressEvent as well as posts from elsewhere.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotifyBuy(NotifyBuyEvent event) {
        refreshAfterPurchase(event.bookId, event.type);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotifyLogin(LoginEvent event) {
        onLogin();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotifyLogout(LogoutEvent event) {
        onLogout();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new session (startPlayback, setLessonKey) starts at its own lesson: the earlier one is let go.
        // Not through stopPlayback: the session's course is already the new one, so its progress would be saved there.
        if (currentLesson != null) {
            stopPositionTimer();
            player.release();
            currentLesson = null;
            nextLesson = null;
            clearLocalLesson();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public int getLessonPosition() {
        return lessonPosition;
    }

    public boolean isResumeOnPlay() {
        return resumeOnPlay;
    }

    /**
     * Pair with pauseForBackground: only a video lesson paused by it resumes here.
     */
    public void resumeIfNeeded() {
        if (isCurrentLocal() && isResumeOnPlay()) {
            playNext();
            setResumeOnPlay(false);
        }
    }

    /**
     * Pauses only a playing video lesson and remembers to resume it.
     */
    public void pauseForBackground() {
        if (isCurrentLocal() && isPlayerPlaying()) {
            pausePlayback();
            setResumeOnPlay(true);
        }
    }

    public void clearListeners() {
        listeners.clear();
    }

    public Lesson getCurrentLesson() {
        return currentLesson;
    }

    public int getCurrentPosition() {
        if (currentLesson != null) {
            return currentLesson.position;
        }
        return -1;
    }

    public boolean isCurrentLocal() {
        return currentLesson != null && currentLesson.isVideo();
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void onLogin() {
        refreshLesson();
    }

    public void onLogout() {
        refreshLesson();
    }

    /**
     * "multimedia_play_btn_enable" skips straight to endPreparing. "action_no_wifi_deny_click"
     * stops only a video that is streaming, then ends preparing. Other actions need a matching
     * course id and a lesson number. They map to statuses: start 1, stop 2, error 5, wait 4;
     * progress updates the percentage. Example: stop for lesson 3 sets status 2 and reports a
     * stopped download.
     */
    class DownloadStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (!action.equals("multimedia_play_btn_enable")) {
                    if (!action.equals("action_no_wifi_deny_click")) {
                        int state = -1;
                        int courseId = intent.getIntExtra("KEY_PARAM_COURSE_ID", -1);
                        int lessonNo = intent.getIntExtra("KEY_PARAM_LESSON_NO", -1);
                        if (courseId != -1 && course != null && courseId == course.id && lessonNo != -1) {
                            switch (action) {
                                case "lesson_download_stop":
                                    state = 1;
                                    break;
                                case "lesson_download_wait":
                                    state = 4;
                                    break;
                                case "lesson_download_error":
                                    state = 2;
                                    break;
                                case "lesson_download_start":
                                    state = 0;
                                    break;
                                case "lesson_download_update_progress":
                                    state = 3;
                                    break;
                                default:
                                    break;
                            }
                            switch (state) {
                                case 0:
                                    updateDownloadStatus(lessonNo, 1);
                                    PlaybackDispatcher.notifyDownloadStart(listeners, lessonNo);
                                    break;
                                case 1:
                                    updateDownloadStatus(lessonNo, 2);
                                    PlaybackDispatcher.notifyDownloadStop(listeners, lessonNo);
                                    break;
                                case 2:
                                    // Runs before the status change so the current lesson's
                                    // playback is stopped first.
                                    handleDownloadErrorIntent(intent);
                                    updateDownloadStatus(lessonNo, 5);
                                    PlaybackDispatcher.notifyDownloadStop(listeners, lessonNo);
                                    break;
                                case 3: {
                                    int downloadProgress = intent.getIntExtra("KEY_PARAM_LESSON_PROGRESS", 0);
                                    updateLessonProgress(lessonNo, downloadProgress);
                                    break;
                                }
                                case 4:
                                    updateDownloadStatus(lessonNo, 4);
                                    PlaybackDispatcher.notifyDownloadStart(listeners, lessonNo);
                                    break;
                                default:
                                    break;
                            }
                            // Sent for every matching download action, after any state-specific
                            // notice.
                            PlaybackDispatcher.notifyLessonUpdate(listeners, lessonNo);
                        }
                        return;
                    }
                    if (currentLesson == null || !currentLesson.isVideo() || !MyApplication.instance.streaming) {
                        return;
                    }
                    stopPlayback();
                }
                endPreparing();
            }
        }
    }

    /**
     * Android sends this when audio output is about to switch to the speaker, such as when
     * headphones are unplugged; playback pauses instead of playing aloud.
     */
    class AudioNoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("android.media.AUDIO_BECOMING_NOISY")) {
                pausePlayback();
            }
        }
    }

    /**
     * Reacts to audio-focus changes. skipResumeOnFocus is set when focus was lost while nothing
     * played, so regaining it does not start playback.
     */
    private class PlaybackListener implements AudioFocusHelper.Listener {
        @Override
        public void onFocusGain() {
            // An idle player restarts the session, trial address or saved lesson. A loaded but
            // paused player resumes. Volume returns to full after ducking.
            if (!skipResumeOnFocus) {
                if (!player.isActive()) {
                    if (isTrialMode()) {
                        reloadCurrent();
                    } else {
                        playSavedLesson();
                    }
                } else if (!isPlayerPlaying()) {
                    playNext();
                }
                player.setVolume(1.0F, 1.0F);
            }
            skipResumeOnFocus = false;
        }

        @Override
        public void onFocusLoss() {
            // A lasting loss stops playback and saves progress.
            stopPlayback();
            skipResumeOnFocus = false;
        }

        @Override
        public void onFocusLossTransient() {
            // Pauses a playing source so focus gain can resume it. When nothing plays, gain is
            // told to leave it alone.
            if (isPlayerPlaying()) {
                pausePlayback();
                skipResumeOnFocus = false;
            } else {
                skipResumeOnFocus = true;
            }
        }

        @Override
        public void onFocusLossTransientCanDuck() {
            // Lowers the volume to a tenth while another app holds focus; onFocusGain sets it back
            // to full.
            if (player.isActive()) {
                if (isPlayerPlaying()) {
                    player.setVolume(0.1F, 0.1F);
                    skipResumeOnFocus = false;
                } else {
                    skipResumeOnFocus = true;
                }
            }
        }
    }

    private class PlayerCallback implements MediaPlayerHelper.Callback {
        @Override
        public void onVideoSizeChanged() {
            dispatchVideoSize();
        }

        /**
         * Preparing ends first. Trial sources are used without matching. Course sources count only
         * when eventBookId is the current lesson's id, so a late prepare of an earlier lesson is
         * ignored. The duration is stored on the lesson. A video waits for a surface and is not
         * started until one exists.
         */
        @Override
        public void onPrepared(int duration) {
            endPreparing();
            if (isTrialMode() || eventBookId != -1 && currentLesson != null && eventBookId == currentLesson.id) {
                dispatchVideoSize();
                lessonPosition = duration;
                if (currentLesson != null) {
                    currentLesson.duration = lessonPosition;
                }
                if (!isReady() || !isCurrentLocal() || PlaybackDispatcher.hasSurface(listeners)) {
                    playNext();
                }
                PlaybackDispatcher.notifyReady(listeners);
                if (isLessonLoaded()) {
                    // Code 1 with the current lesson; shutdown and stopAndPost post code 2.
                    EventBus.getDefault().post(new PlaybackEvent(1, currentLesson));
                }
            }
        }

        @Override
        public void onError(int what, int extra) {
            stopWithError();
        }

        /**
         * Progress is zeroed before saving, so a finished lesson starts from the beginning next
         * time. Trial mode replays only in play mode 2. Course mode moves to the next lesson if
         * one may play; otherwise playback pauses.
         */
        @Override
        public void onCompletion() {
            if (isLessonLoaded() && currentLesson != null) {
                currentLesson.savedProgress = 0;
            }
            progress = 0;
            suppressAutoNext();
            if (currentLesson != null) {
                PlaybackDispatcher.notifyCompletion(listeners, currentLesson);
            }
            if (trialMode) {
                if (SettingsUtil.getPlayMode() == 2) {
                    reloadCurrent();
                    return;
                }
            } else if (tryPlayNext()) {
                dispatchNextLesson();
                return;
            }
            pausePlayback();
        }

        @Override
        public void onStop() {
            releasePlayer(false);
        }

        @Override
        public void onInfo() {
        }

        /**
         * Removes the lesson's play key from the played set and plays the lesson again from its
         * saved progress.
         */
        @Override
        public void onRetry() {
            if (isLessonLoaded() && currentLesson != null) {
                MyApplication.instance.playedKeys.remove(currentLesson.playKey);
                playLessonAt(currentLesson.position, true);
            }
        }
    }

    // A web page's background music (browser.BrowserActivity) plays in trial mode: its address is
    // the lesson key (setLessonKey) and, once loaded, the current key.

    /** Plays the lesson key's address as it is, from its start. */
    public void loadMedia() {
        // stopPlayback saves the previous lesson's progress before the address replaces it.
        stopPlayback();
        progress = 0;
        currentKey = lessonKey;
        beginPreparing();
        notifyTrialLoading();
        playUri(Uri.parse(lessonKey));
    }

    /** True once the player holds a source (preparing, prepared, playing or paused). */
    public boolean isActive() {
        return player.isActive();
    }

    public boolean isPrepared() {
        return player.isPrepared();
    }

    public boolean isPaused() {
        return player.isPaused();
    }

    /** A source can be sought once its length is known. */
    public boolean isSeekable() {
        return lessonPosition > 0;
    }

    /**
     * Returned by onBind; bound clients call getService to reach this instance directly.
     */
    public class LocalBinder extends Binder {
        public MultimediaService getService() {
            return MultimediaService.this;
        }
    }
}
