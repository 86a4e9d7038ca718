/*
 * Records reader and app events as statistic rows and uploads them in throttled batches. Each
 * intent's KEY_FLAG picks one handler in onHandleIntent. The handler reads its extras with
 * defaults, maps booleans and types to numeric codes, inserts one row through the StatisticDAO
 * singleton, then calls writeAndSendStatistic. That method asks needSendStatistic, which keeps a
 * counter and a timestamp in PrefsWorker. Only on a true answer does it export all event tables to
 * a directory, zip it with a per-batch password and upload every pending file in the statistic
 * home directory.
 */
package com.bravano.vvportal.statistic;

import android.app.IntentService;
import android.content.Intent;

import com.bravano.vvportal.database.dao.StatisticDAO;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.worker.FileWorker;
import com.bravano.vvportal.worker.PrefsWorker;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import net.lingala.zip4j.exception.ZipException;

import org.json.JSONException;

/**
 * As an IntentService, intents are handled one at a time on a single worker thread, so one event's
 * insert, counter update and upload finish before the next intent starts.
 */
public class StatisticIntentService extends IntentService {

    /**
     * Dispatch values read from KEY_FLAG; -1 is reserved to mean the flag extra is missing.
     */
    public static final int FLAG_BOOKMARK = 0;
    public static final int FLAG_SHARE = 1;
    public static final int FLAG_CLICK_VIDEO = 2;
    public static final int FLAG_CLICK_AUDIO = 3;
    public static final int FLAG_CLICK_LINK = 4;
    public static final int FLAG_VIEW_PAGE = 5;
    public static final int FLAG_OPEN_CLOSE_BOOK = 6;
    public static final int FLAG_BROWSE_DETAIL = 7;
    public static final int FLAG_ADD_BOOK_SHELF = 8;
    public static final int FLAG_WAKE = 9;
    public static final int FLAG_FIRST_WAKE = 10;

    public static final String KEY_FLAG = "key_flag";

    public static final String KEY_BOOKMARK_ACTION = "key_bookmark_action";
    public static final String KEY_BOOK_ID = "key_book_id";
    public static final String KEY_COMPANY_ID = "key_company_id";
    public static final String KEY_BOOK_VIEW_SERIAL = "key_book_view_serial";
    public static final String KEY_PAGE_NO = "key_page_no";
    public static final String KEY_SHARE_ID = "key_share_id";
    public static final String KEY_VIDEO_ID = "key_video_id";
    public static final String KEY_AUDIO_ID = "key_audio_id";
    public static final String KEY_LINK_ID = "key_link_id";
    public static final String KEY_TARGET_ID = "key_target_id";
    public static final String KEY_TYPE = "key_type";
    public static final String KEY_IS_OPEN = "key_is_open";
    public static final String KEY_IS_BUY = "key_is_buy";
    public static final String KEY_WAKE = "key_wake";
    public static final String KEY_TIME = "key_time";

    /**
     * Each archive's password is a fresh random UUID followed by this constant.
     */
    private static final String ZIP_PWD = "ZIP_PWD_PLACEHOLDER";

    public StatisticIntentService() {
        super("statistic_intent_service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        int flag = intent.getIntExtra(KEY_FLAG, -1);
        // An intent without KEY_FLAG is dropped without recording anything.
        if(flag == -1) return;

        // Flag values outside 0 to 10 match no case and are ignored silently.
        switch (flag) {
            case FLAG_BOOKMARK:
                handleBookmark(intent);
                break;
            case FLAG_SHARE:
                handleShare(intent);
                break;
            case FLAG_CLICK_VIDEO:
                handleClickVideo(intent);
                break;
            case FLAG_CLICK_AUDIO:
                handleClickAudio(intent);
                break;
            case FLAG_CLICK_LINK:
                handleClickLink(intent);
                break;
            case FLAG_VIEW_PAGE:
                handleViewPage(intent);
                break;
            case FLAG_OPEN_CLOSE_BOOK:
                handleOpenCloseBook(intent);
                break;
            case FLAG_BROWSE_DETAIL:
                handelBrowseDetail(intent);
                break;
            case FLAG_ADD_BOOK_SHELF:
                handleAddBookShelf(intent);
                break;
            case FLAG_WAKE:
                handleWakeSleep(intent);
                break;
            case FLAG_FIRST_WAKE:
                handleFirstWakeSleep(intent);
                break;
        }

    }

    /**
     * Called after every successful insert, but usually returns at once because needSendStatistic
     * throttles sends. All eleven DAO result sets go to FileWorker, which returns the directory it
     * wrote. That directory is zipped before sendStatisticFile scans for uploads.
     */
    public void writeAndSendStatistic() throws SQLException, JSONException, IOException, ZipException {

        if(!needSendStatistic()) return;

        StatisticDAO dao = StatisticDAO.getInstance();
        File dir = FileWorker.writeStatisticFile(
                                dao.getFirstWakeSleepApp(),
                                dao.getWakeSleepApp(),
                                dao.getAddToShelf(),
                                dao.getBrowseDetail(),
                                dao.getOpenCloseBook(),
                                dao.getViewPage(),
                                dao.getClickLink(),
                                dao.getClickAudio(),
                                dao.getClickVideo(),
                                dao.getShare(),
                                dao.getBookmark());

        zipStatisticFile(dir);
        sendStatisticFile();
    }

    /**
     * Allows a send only when the counter has reached 99 or more than 86400 seconds (24 hours)
     * have passed since the stored send time. Example: count 40 and last send 3600 s ago gives
     * count 41, stored, and false. Count 99, or a gap of 90000 s, resets the count to 0, stores
     * now as the send time and returns true. The count is written on every call, so calling this
     * is not free of side effects.
     */
    public boolean needSendStatistic() {
        // Seconds, the same unit as the stored send time and the event times.
        long curTime = System.currentTimeMillis() / 1000;
        long lastSendTime = PrefsWorker.getStatisticSendTime();
        int sendCount = PrefsWorker.getStatisticSendCount();

        long timeD = curTime - lastSendTime;

        boolean flag = false;

        // A send is skipped only while both hold: fewer than 99 skipped calls and no more than a
        // day since the last send.
        if(sendCount < 99 && timeD <= 24 * 60 * 60) {
            ++sendCount;
        }
        else {
            sendCount = 0;
            lastSendTime = curTime;
            flag = true;

            // 更新尝试发送时间与次数并置零
            PrefsWorker.putStatisticSendTime(lastSendTime);
        }
        // 更新尝试发送次数
        PrefsWorker.putStatisticSendCount(sendCount);

        return flag;
    }

    /**
     * A directory that is missing or has no entries produces no archive. The archive sits beside
     * the directory, named by its absolute path plus ".zip". The random UUID part of the password
     * is passed with the directory to writeStringToFile.
     */
    private void zipStatisticFile(File statisticDir) throws ZipException, IOException {

        File zipFile = new File(statisticDir.getAbsolutePath() + ".zip");

        if(statisticDir.exists()) {

            String[] filesList = statisticDir.list();

            if(filesList.length != 0) {

                String uuid = UUID.randomUUID().toString();
                String pwd = uuid + ZIP_PWD;

                FileWorker.zipStatisticFile(statisticDir, zipFile, pwd);
                FileWorker.writeStringToFile(uuid, statisticDir);
            }
        }
    }

    /**
     * Scans the statistic home directory and then makes one upload call with the URL from
     * PrefsWorker. Subdirectories are zipped. Files ending ".zip" are keyed by their name without
     * that extension, so "batch1.zip" gives "batch1". Every other file goes into pwdList.
     */
    private void sendStatisticFile() throws IOException, ZipException {

        File statisticHomeDir = FileTool.getStatisticHomeDir();
        // The listing is taken before the loop, so archives created by zipStatisticFile during the
        // loop are not in this array.
        File[]  files = statisticHomeDir.listFiles();

        HashMap<String, File> zipFileMap = new HashMap<>();
        ArrayList<File> pwdList = new ArrayList<>();

        for (File file : files) {
            if(file.isDirectory()) {
                zipStatisticFile(file);
            } else {

                String fileName = file.getName();

                if(fileName.endsWith(".zip")) {
                    // lastIndexOf cuts at the final ".zip", so only the trailing extension is
                    // removed.
                    zipFileMap.put(fileName.substring(0, fileName.lastIndexOf(".zip")), file);
                }
                else {
                    pwdList.add(file);
                }
            }
        }

        FileWorker.putFileByList(PrefsWorker.getStatisticUploadUrl(), zipFileMap, pwdList);
    }

    /**
     * First-wake event: wake is stored as status 1, and sleep or a missing flag as 2. A missing
     * time defaults to the current time in seconds.
     */
    private void handleFirstWakeSleep(Intent intent) {
        boolean isWake = intent.getBooleanExtra(KEY_WAKE, false);
        long time = intent.getLongExtra(KEY_TIME, System.currentTimeMillis() / 1000);

        int wakeStatus = 2;
        if(isWake) {
            wakeStatus = 1;
        }

        try {
            StatisticDAO.getInstance().insertFirstWakeSleepApp(wakeStatus, time);
            writeAndSendStatistic();
        } catch (Exception e) {
            LogTool.error(e);
        }
    }

    /**
     * Same status mapping and time default as the first-wake handler, but the row goes to the
     * regular wake/sleep table.
     */
    private void handleWakeSleep(Intent intent) {
        boolean isWake = intent.getBooleanExtra(KEY_WAKE, false);
        long time = intent.getLongExtra(KEY_TIME, System.currentTimeMillis() / 1000);

        int wakeStatus = 2;
        if(isWake) {
            wakeStatus = 1;
        }

        try {
            StatisticDAO.getInstance().insertWakeSleepApp(wakeStatus, time);
            writeAndSendStatistic();
        } catch (Exception e) {
            LogTool.error(e);
        }
    }

    /**
     * Type 1 maps to shelf item code 101. Any other value, including a missing type read as -1,
     * maps to 102. Missing ids are stored as -1.
     */
    private void handleAddBookShelf(Intent intent) {
        int targetId = intent.getIntExtra(KEY_TARGET_ID, -1);
        int targetType = intent.getIntExtra(KEY_TYPE, -1);
        int companyId = intent.getIntExtra(KEY_COMPANY_ID, -1);

        int shelfItemType;
        if(targetType == 1) {
            shelfItemType = 101;
        } else {
            shelfItemType = 102;
        }

        // If the insert throws, the send step is skipped. A failure during the send does not undo
        // the insert that already ran.
        try {
            StatisticDAO.getInstance().insertAddToShelf(companyId, targetId, shelfItemType);
            writeAndSendStatistic();
        } catch (Exception e) {
            LogTool.error(e);
        }
    }

    /**
     * Uses the same 1-to-101, otherwise-102 mapping as the add-to-shelf handler, but for the
     * browse-detail table.
     */
    private void handelBrowseDetail(Intent intent) {
        int targetId = intent.getIntExtra(KEY_TARGET_ID, -1);
        int targetType = intent.getIntExtra(KEY_TYPE, -1);
        int companyId = intent.getIntExtra(KEY_COMPANY_ID, -1);

        int browseType;
        if(targetType == 1) {
            browseType = 101;
        } else {
            browseType = 102;
        }

        try {
            StatisticDAO.getInstance().insertBrowseDetail(companyId, targetId, browseType);
            writeAndSendStatistic();
        } catch (Exception e) {
            LogTool.error(e);
        }
    }

    /**
     * Both booleans become code 1 when true and 2 when false, so missing extras give 2. The serial
     * defaults to 0 and the other ints to -1.
     */
    private void handleOpenCloseBook(Intent intent) {
        boolean isBuy = intent.getBooleanExtra(KEY_IS_BUY, false);
        boolean isOpen = intent.getBooleanExtra(KEY_IS_OPEN, false);

        int comId = intent.getIntExtra(KEY_COMPANY_ID, -1);

        int bookId = intent.getIntExtra(KEY_BOOK_ID, -1);
        int pageNo = intent.getIntExtra(KEY_PAGE_NO, -1);
        long serialNo = intent.getLongExtra(KEY_BOOK_VIEW_SERIAL, 0);

        int buyStatus = 1, openStatus =1;
        if(!isBuy) {
            buyStatus = 2;
        }
        if(!isOpen) {
            openStatus = 2;
        }

        try {
            StatisticDAO.getInstance().insertOpenCloseBook(comId, bookId, pageNo, serialNo, buyStatus, openStatus);
            writeAndSendStatistic();
        } catch (Exception e) {
            LogTool.error(e);
        }
    }

    /**
     * Same extras as the open/close handler apart from the open flag. Note that insertViewPage
     * takes buyStatus before pageNo.
     */
    private void handleViewPage(Intent intent) {

        boolean isBuy = intent.getBooleanExtra(KEY_IS_BUY, false);

        int comId = intent.getIntExtra(KEY_COMPANY_ID, -1);

        int bookId = intent.getIntExtra(KEY_BOOK_ID, -1);
        long serialNo = intent.getLongExtra(KEY_BOOK_VIEW_SERIAL, 0);

        int pageNo = intent.getIntExtra(KEY_PAGE_NO, -1);

        int buyStatus = 1;
        if(!isBuy) {
            buyStatus = 2;
        }

        try {
            StatisticDAO.getInstance().insertViewPage(comId, bookId, serialNo, buyStatus, pageNo);
            writeAndSendStatistic();
        } catch (Exception e) {
            LogTool.error(e);
        }
    }

    /**
     * Link click rows carry the book context (company, book, view serial, page) plus the link id.
     * Every missing int is -1, and the serial is 0.
     */
    private void handleClickLink(Intent intent) {

        int comId = intent.getIntExtra(KEY_COMPANY_ID, -1);

        int bookId = intent.getIntExtra(KEY_BOOK_ID, -1);
        long serialNo = intent.getLongExtra(KEY_BOOK_VIEW_SERIAL, 0);

        int pageNo = intent.getIntExtra(KEY_PAGE_NO, -1);
        int linkId = intent.getIntExtra(KEY_LINK_ID, -1);

        try {
            StatisticDAO.getInstance().insertClickLink(comId, bookId, serialNo, pageNo, linkId);
            writeAndSendStatistic();
        } catch (Exception e) {
            LogTool.error(e);
        }
    }

    /**
     * Mirrors the link click handler; only the id key and the DAO table differ.
     */
    private void handleClickAudio(Intent intent) {

        int comId = intent.getIntExtra(KEY_COMPANY_ID, -1);

        int bookId = intent.getIntExtra(KEY_BOOK_ID, -1);
        long serialNo = intent.getLongExtra(KEY_BOOK_VIEW_SERIAL, 0);

        int pageNo = intent.getIntExtra(KEY_PAGE_NO, -1);
        int audioId = intent.getIntExtra(KEY_AUDIO_ID, -1);

        try {
            StatisticDAO.getInstance().insertClickAudio(comId, bookId, serialNo, pageNo, audioId);
            writeAndSendStatistic();
        } catch (Exception e) {
            LogTool.error(e);
        }
    }

    /**
     * Mirrors the link click handler for video clicks.
     */
    private void handleClickVideo(Intent intent) {

        int comId = intent.getIntExtra(KEY_COMPANY_ID, -1);

        int bookId = intent.getIntExtra(KEY_BOOK_ID, -1);
        long serialNo = intent.getLongExtra(KEY_BOOK_VIEW_SERIAL, 0);

        int pageNo = intent.getIntExtra(KEY_PAGE_NO, -1);
        int videoId = intent.getIntExtra(KEY_VIDEO_ID, -1);

        try {
            StatisticDAO.getInstance().insertClickVideo(comId, bookId, serialNo, pageNo, videoId);
            writeAndSendStatistic();
        } catch (Exception e) {
            LogTool.error(e);
        }
    }

    /**
     * Mirrors the link click handler for shares, keyed by KEY_SHARE_ID.
     */
    private void handleShare(Intent intent) {

        int comId = intent.getIntExtra(KEY_COMPANY_ID, -1);

        int bookId = intent.getIntExtra(KEY_BOOK_ID, -1);
        long serialNo = intent.getLongExtra(KEY_BOOK_VIEW_SERIAL, 0);

        int pageNo = intent.getIntExtra(KEY_PAGE_NO, -1);
        int shareId = intent.getIntExtra(KEY_SHARE_ID, -1);

        try {
            StatisticDAO.getInstance().insertShare(comId, bookId, serialNo, pageNo, shareId);
            writeAndSendStatistic();
        } catch (Exception e) {
            LogTool.error(e);
        }
    }

    private void handleBookmark(Intent intent) {

        int comId = intent.getIntExtra(KEY_COMPANY_ID, -1);

        int bookId = intent.getIntExtra(KEY_BOOK_ID, -1);
        long serialNo = intent.getLongExtra(KEY_BOOK_VIEW_SERIAL, 0);

        int pageNo = intent.getIntExtra(KEY_PAGE_NO, -1);
        // The bookmark action code is passed through unmapped and is -1 when absent.
        int actionStatus = intent.getIntExtra(KEY_BOOKMARK_ACTION, -1);

        try {
            StatisticDAO.getInstance().insertBookmark(comId, bookId, serialNo, pageNo, actionStatus);
            writeAndSendStatistic();
        } catch (Exception e) {
            LogTool.error(e);
        }
    }
}
