/*
 * Times book viewing and lesson study through started-service intents and uploads the stored time
 * records. The static helpers build intents whose KEY_ACTION_TYPE and KEY_EVENT_TYPE pick the
 * path. onStartCommand hands each intent to the app's executor, and handleCommand runs it under
 * the class lock. Action 1 starts a scheduled executor that runs the current session task every 60
 * seconds. Any other action shuts executors down, records elapsed time through
 * BookStatisticHelper, and for viewer events uploads all stored records, deleting them when the
 * server answers status 1. A stop also posts a clearing of the sessions after 5 s, which the next
 * start cancels.
 */
package com.bravano.vvportal.statistic;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Pair;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.db.dao.statistic.StatisticsDao;
import com.bravano.vvportal.db.session.statistic.StatisticSession;
import com.bravano.vvportal.db.session.statistic.StatisticSessionManager;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.multimedia.model.Lesson;
import com.bravano.vvportal.network.NetworkUtil;
import com.bravano.vvportal.statistic.entity.LessonStatisticRecord;
import com.bravano.vvportal.statistic.entity.StatisticRecord;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticService extends Service {

    /**
     * Unit for the 0 delay and 60 period in both scheduleAtFixedRate calls, so the tasks run every
     * 60 seconds.
     */
    public static final TimeUnit TIME_UNIT = TimeUnit.SECONDS;
    // application id issued by the portal service
    private static final int APP_ID = 0;
    /**
     * Replaced on every viewer start after the old one is shut down, so only one schedule drives
     * the viewer session.
     */
    private ScheduledExecutorService viewerExecutor;
    private ScheduledExecutorService lessonExecutor;
    /**
     * Survives a stop until clearSessions runs, so restarting the same book and lesson reuses its
     * timerId. It is read and written under the StatisticService.class lock.
     */
    private LessonStudyTask lessonTask;
    /**
     * Kept the same way as lessonTask: a restart of the same book within 5 s of a stop continues
     * with the same timerId.
     */
    private ViewerStudySession viewerSession;
    /**
     * Created on the main thread in onCreate; it only posts and cancels the delayed clearSessions.
     */
    private Handler handler;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; callers reach the service only through startService intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        // Shutting down stops the periodic tasks, but nothing is recorded or uploaded on this
        // path.
        shutdownExecutors();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a system restart, is ignored.
        if (intent != null) {
            // Commands run off the main thread, because the stop path reads the database and
            // builds JSON.
            MyApplication.instance.executorService.execute(() -> handleCommand(intent));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void handleCommand(Intent intent) {
        // The class-level lock serializes commands with each other and with clearSessions.
        synchronized (StatisticService.class) {
            dispatchStudyEvent(intent);
        }
    }

    private void dispatchStudyEvent(Intent intent) {
        // A missing action defaults to 2, so it is handled as a stop.
        int actionType = intent.getIntExtra("KEY_ACTION_TYPE", 2);
        // 1 starts a timer, anything else stops it
        if (actionType == 1) {
            startStudyTimer(intent);
        } else {
            handleStudyStop(intent);
        }
    }

    private void startStudyTimer(Intent intent) {
        // Cancels a pending clearSessions from an earlier stop, so a start within 5 s keeps the
        // existing session objects.
        handler.removeCallbacksAndMessages(null);
        String eventType = intent.getStringExtra("KEY_EVENT_TYPE");
        String bv = intent.getStringExtra("KEY_BV");
        // A null or unknown event type starts no timer.
        if (eventType != null) {
            if (Objects.equals(eventType, "viewerStudyTime")) {
                initViewerTimer(intent, bv);
            } else if (Objects.equals(eventType, "lessonStudyTime")) {
                initLessonTimer(intent, bv);
            }
        }
    }

    private void clearSessions() {
        synchronized (StatisticService.class) {
            viewerSession = null;
            lessonTask = null;
        }
    }

    private void handleStudyStop(Intent intent) {
        // If a stop comes at t and a start at t + 3 s, the start removes this post and the session
        // survives; with no start, both sessions are nulled at t + 5 s.
        handler.postDelayed(this::clearSessions, 5000);
        String eventType = intent.getStringExtra("KEY_EVENT_TYPE");
        Book book = (Book) intent.getSerializableExtra("KEY_BOOK");
        Book parentBook = (Book) intent.getSerializableExtra("KEY_PARENT_BOOK");
        Lesson lesson = (Lesson) intent.getSerializableExtra("KEY_LESSON");
        String bv = intent.getStringExtra("KEY_BV");
        if (eventType != null) {
            if (Objects.equals(eventType, "viewerStudyTime")) {
                stopWithViewer(book, parentBook, bv, lesson);
            } else if (Objects.equals(eventType, "lessonStudyTime")) {
                stopWithLesson(book, bv, lesson);
            } else {
                // An unknown non-null event type only shuts down both executors, recording
                // nothing; a null event type does nothing beyond the delayed clear.
                shutdownExecutors();
            }
        }
    }

    private void stopWithLesson(Book book, String bv, Lesson lesson) {
        if (lessonExecutor != null) lessonExecutor.shutdown();
        if (lessonTask != null) {
            // Records lesson time under the running task's timerId; this path does not upload.
            BookStatisticHelper.recordLessonStudy(book, lesson, bv, lessonTask.timerId);
        }
    }

    private void stopWithViewer(Book book, Book parentBook, String bv, Lesson lesson) {
        if (viewerExecutor != null) viewerExecutor.shutdown();
        if (viewerSession != null) {
            // The viewer stop also records and stops a running lesson timer, then uploads
            // everything stored.
            BookStatisticHelper.recordViewerStudy(book, bv, viewerSession.timerId, parentBook);
        }

        if (lessonExecutor != null) lessonExecutor.shutdown();
        if (lessonTask != null) {
            BookStatisticHelper.recordLessonStudy(book, lesson, bv, lessonTask.timerId);
        }
        uploadStatistics();
    }

    private void initViewerTimer(Intent intent, String bv) {
        if (viewerExecutor != null) viewerExecutor.shutdown();
        viewerExecutor = Executors.newScheduledThreadPool(3);
        Book book = (Book) intent.getSerializableExtra("KEY_BOOK");
        Book parentBook = (Book) intent.getSerializableExtra("KEY_PARENT_BOOK");
        // A new random timer id is made only when there is no session or the book id changed; the
        // same book keeps its session.
        if (viewerSession == null || viewerSession.book.id != book.id) {
            String sessionId = UUID.randomUUID().toString();
            viewerSession = new ViewerStudySession(book, bv, sessionId, parentBook);
        }
        // With an initial delay of 0 the task runs at once and then every 60 seconds.
        viewerExecutor.scheduleAtFixedRate(viewerSession, 0, 60, TIME_UNIT);
    }

    private void initLessonTimer(Intent intent, String bv) {
        if (lessonExecutor != null) lessonExecutor.shutdown();
        lessonExecutor = Executors.newScheduledThreadPool(3);
        Lesson lesson = (Lesson) intent.getSerializableExtra("KEY_LESSON");
        Book book = (Book) intent.getSerializableExtra("KEY_BOOK");
        // A new task is made when either the book id or the lesson id differs from the current
        // task.
        if (lessonTask == null || lessonTask.book.id != book.id ||
                lessonTask.lesson.id != lesson.id) {
            String sessionId = UUID.randomUUID().toString();
            lessonTask = new LessonStudyTask(book, lesson, bv, sessionId);
        }
        lessonExecutor.scheduleAtFixedRate(lessonTask, 0, 60, TIME_UNIT);
    }

    private void shutdownExecutors() {
        if (viewerExecutor != null) viewerExecutor.shutdown();
        if (lessonExecutor != null) lessonExecutor.shutdown();
    }

    private void uploadStatistics() {
        // The session opened here is closed in finally, whether the queries succeed or throw.
        StatisticSession session = StatisticSessionManager.getInstance().openSession();
        try {
            List<String> timerIdList = StatisticsDao.getInstance().getTimerIds(session,
                    "viewerStudy",
                    "timer_id");

            // Viewer and lesson records are loaded for the timer ids found in their own tables.
            List<StatisticRecord> res = StatisticsDao.getInstance().getViewerRecords(session, timerIdList);

            List<String> lessonTimerIdList = StatisticsDao.getInstance().getTimerIds(session,
                    "lessonStudy",
                    "timer_id");

            List<StatisticRecord> lessonRes = StatisticsDao.getInstance().getLessonRecords(session,
                    lessonTimerIdList);

            // Nothing is sent when there are no viewer records, even if lesson records exist;
            // lesson records travel only together with viewer ones.
            if (!res.isEmpty()) {
                String did = String.valueOf(902);
                String dv = MyApplication.instance.appInfo.dataVersion;
                String dt = MyApplication.instance.appInfo.dataType;
                // Seconds since the epoch; for example, 12,345,678 ms becomes "12345".
                String dp = String.valueOf(System.currentTimeMillis() / 1000);
                JSONObject root = new JSONObject();

                JSONObject header = buildHeader(did, dv, dt, dp);

                root.put("ht", header);

                JSONArray arrayStTime = new JSONArray();
                appendRecords(arrayStTime, res, "viewerStudyTime");
                appendRecords(arrayStTime, lessonRes, "lessonStudyTime");

                root.put("st", arrayStTime);

                // The first of the response pair holds the body text; errors from the request go
                // to ErrorLogger.
                NetworkUtil.postStudyTime(root, did, dv, dt, dp).subscribe(
                        r -> handleUploadResponse(session, r),
                        ErrorLogger::logError);
            }
        } catch (Exception e) {
            // Any failure, such as a JSONException from put, is printed, and the records stay
            // stored for a later upload.
            e.printStackTrace();
        } finally {
            StatisticSessionManager.getInstance().closeSession();
        }
    }

    /**
     * Deletes uploaded records only when the status is 1. A missing status reads as 0 through
     * optInt, and unparsable text is printed; in both cases the records are kept.
     */
    private static void handleUploadResponse(StatisticSession session, Pair r) {
        try {
            JSONObject jRes = new JSONObject((String) r.first);
            int status = jRes.optInt("status");
            boolean success = status == 1;
            if (success) {
                StatisticsDao.getInstance().deleteUploadedRecords(session);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private JSONObject buildHeader(String did, String dv, String dt, String dp) throws
            JSONException {
        JSONObject header = new JSONObject();
        MyApplication app = MyApplication.instance;
        header.put("AC", app.appInfo.accountId);
        header.put("AI", APP_ID);
        header.put("AM", app.appInfo.domain);
        header.put("AR", app.appInfo.accountRandom);

        header.put("DT", dt);
        header.put("DO", did);
        header.put("DV", dv);

        // DI is one of two fixed codes, chosen by ScreenUtil.isTablet().
        int dis = ScreenUtil.isTablet() ? 912 : 911;
        header.put("DI", dis);

        header.put("MK", app.marketFlag);
        header.put("PR", dp);

        return header;
    }

    /**
     * Appends one object per call, of the form {ev, dt: [...]}, even for an empty list. The two
     * calls in uploadStatistics give "st" a viewer entry and then a lesson entry.
     */
    private void appendRecords(JSONArray array, List<StatisticRecord> recordList, String eventName)
            throws JSONException {
        JSONObject ev = new JSONObject();
        ev.put("ev", eventName);

        JSONArray data = new JSONArray();
        for (StatisticRecord timerRecord : recordList) {
            JSONObject record = new JSONObject();
            record.put("UI", timerRecord.userId);
            record.put("OI", timerRecord.orgId);
            record.put("AT", timerRecord.bookId);
            record.put("TC", timerRecord.typeCode);
            record.put("TT", timerRecord.typeTitle);
            record.put("TI", timerRecord.timerId);
            record.put("BV", timerRecord.bv);
            record.put("TIL", timerRecord.timeLong);
            record.put("FAT", timerRecord.firstAccessTime);
            record.put("LAT", timerRecord.lastAccessTime);

            // Lesson records carry four channel and sync fields in addition to the common ones.
            if (timerRecord instanceof LessonStatisticRecord) {
                LessonStatisticRecord lessonTimerRecord = (LessonStatisticRecord) timerRecord;
                record.put("CT", lessonTimerRecord.channelType);
                record.put("CI", lessonTimerRecord.channelId);
                record.put("ST", lessonTimerRecord.syncType);
                record.put("SCI", lessonTimerRecord.syncChannelId);
            }

            data.put(record);
        }
        ev.put("dt", data);
        array.put(ev);
    }

    /**
     * Action 1 with the viewer event starts or resumes the viewer timer for book.
     */
    public static void startViewerStudy(Context context, Book book, Book parentBook,
                                        String bv) {
        Intent intent = new Intent(context, StatisticService.class);
        intent.putExtra("KEY_BOOK", book);
        intent.putExtra("KEY_PARENT_BOOK", parentBook);
        intent.putExtra("KEY_BV", bv);
        intent.putExtra("KEY_ACTION_TYPE", 1);
        intent.putExtra("KEY_EVENT_TYPE", "viewerStudyTime");
        context.startService(intent);
    }

    /**
     * Sends action 2, so the service takes the stop path. It records the viewer session, then the
     * lesson task if one is running, and then uploads.
     */
    public static void startViewerStudyWithLesson(Context context, Book book, Book parentBook,
                                                  String bv,
                                                  Lesson lesson) {
        Intent intent = new Intent(context, StatisticService.class);
        intent.putExtra("KEY_BOOK", book);
        intent.putExtra("KEY_LESSON", lesson);
        intent.putExtra("KEY_PARENT_BOOK", parentBook);
        intent.putExtra("KEY_BV", bv);
        intent.putExtra("KEY_ACTION_TYPE", 2);
        intent.putExtra("KEY_EVENT_TYPE", "viewerStudyTime");
        context.startService(intent);
    }

    /**
     * Action 1 with the lesson event starts or resumes the lesson timer for book and lesson.
     */
    public static void startLessonStudy(Context context, Book book, Lesson lesson,
                                        String bv) {
        Intent intent = new Intent(context, StatisticService.class);
        intent.putExtra("KEY_BOOK", book);
        intent.putExtra("KEY_LESSON", lesson);
        intent.putExtra("KEY_BV", bv);
        intent.putExtra("KEY_ACTION_TYPE", 1);
        intent.putExtra("KEY_EVENT_TYPE", "lessonStudyTime");
        context.startService(intent);
    }

    /** Starts the lesson timer of a lesson shown in a viewer of book (as startLessonStudy). */
    public static void startViewerStudy(Context context, Book book, Lesson lesson, String bv) {
        startLessonStudy(context, book, lesson, bv);
    }

    /** The player's start of a book's study: its viewer timer (as startViewerStudy). */
    public static void recordBook(Context context, Book book, Book parentBook, String bv) {
        startViewerStudy(context, book, parentBook, bv);
    }

    /** The player's start of a lesson's study (as startLessonStudy). */
    public static void recordLesson(Context context, Book book, Lesson lesson, String bv) {
        startLessonStudy(context, book, lesson, bv);
    }

    /** The player's stop: records and stops both timers and uploads (as startViewerStudyWithLesson). */
    public static void recordLessonStop(Context context, Book book, Book parentBook, String bv, Lesson lesson) {
        startViewerStudyWithLesson(context, book, parentBook, bv, lesson);
    }

    /**
     * Stopping runs onDestroy, which shuts the executors down without recording or uploading the
     * running sessions.
     */
    public static void stopService(Context context) {
        Intent intent = new Intent(context, StatisticService.class);
        context.stopService(intent);
    }
}
