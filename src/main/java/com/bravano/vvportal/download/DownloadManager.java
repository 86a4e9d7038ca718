/*
 * Keeps one app-wide queue of book downloads and at most one DownloadThread, and turns add, stop
 * and jump requests into queue changes, database status writes and local broadcasts. The queue
 * works like a stack: addBookToQueue moves a book to the end and only the last element is started,
 * so the newest request downloads first. Starting goes through checkWhetherUpdate, which either
 * asks DownloadRequestManager for update info or sends a book info request; needUpdate,
 * doNotNeedUpdate and requestFinish then act only while that same item is still queued, and
 * startDownload replaces the worker thread. When a book finishes or is stopped it leaves the queue
 * and downloadNext resumes whatever is now last. Most mutating methods synchronize on the
 * singleton, and the executor tasks lock the same monitor, so queue and thread changes run one at
 * a time.
 */
package com.bravano.vvportal.download;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.database.tool.DatabaseConnectionTool;
import com.bravano.vvportal.download.api.DownloadRequestManager;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.BookInfo;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.DownloadInfo;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.FileInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

public class DownloadManager {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference to a
     * partly built instance.
     */
    private volatile static DownloadManager instance;
    /**
     * Pending downloads in request order; the last element is the book to download now.
     * Synchronized methods lock the manager, while Vector's own calls and seriesIsInQueue lock the
     * vector itself.
     */
    private Vector<DownloadInfo> downloadQueue;
    public final Object               deleteLock      = new Object();
    /**
     * The single worker, or null when nothing runs. startThread and stopAndRestartThread both stop
     * the previous worker before assigning a new one.
     */
    private DownloadThread downloadThread;

    private DownloadManager() {
        downloadQueue = new Vector<>();
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                // The second null check inside the lock stops two threads that both passed the
                // first check from building two instances.
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Compares every queued bookId as a string with each comma-separated id of the series. For
     * example, bookIdStr "12,15" with book 15 queued gives true.
     */
    public boolean seriesIsInQueue(Series series) {
        boolean returnValue = false;
        String[] bookIdArray = series.bookIdStr.split(",");
        if (bookIdArray.length == 0) return returnValue;

        synchronized (downloadQueue) {
            for (DownloadInfo itemInQueue : downloadQueue) {
                for (String item : bookIdArray) {
                    if(item.equals(String.valueOf(itemInQueue.bookId))) {
                        returnValue = true;
                        return returnValue;
                    }
                }
            }
        }

        return returnValue;
    }

    /**
     * Acts once per request: openFlag is cleared before the lookup, so a later call for the same
     * item broadcasts nothing. The big PDF URL stays empty when the lookup throws or finds no row.
     */
    public void checkWhetherCouldOpenBook(DownloadInfo downloadInfo) {
        if(downloadInfo.openFlag) {
            downloadInfo.openFlag = false;
            BookInfo bi = null;
            try {
                bi = ViewerDAO.getInstance().getBookInfoById(downloadInfo.bookId);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            String bigPdfUrl = "";
            if(bi != null){
                bigPdfUrl = bi.bookBigPdfUrl;
            }

            BroadcastTool.finishLoadingCheckWhetherOpenBook(downloadInfo, bigPdfUrl);
        }
    }

    public boolean itemIsInQueue(ShelfItem shelfBook) {
        boolean returnValue = false;
        for (DownloadInfo itemInQueue : downloadQueue) {
            // Type 1 compares the goods id directly; any other type treats the goods as a Series
            // and checks its id list.
            if (shelfBook.type == 1) {
                if (itemInQueue.bookId == shelfBook.goods.id) {
                    returnValue = true;
                    break;
                }
            } else {
                // Wrapping both sides in commas matches whole ids only: ",3,14," contains ",14,"
                // but not ",4,".
                if (("," + ((Series) shelfBook.goods).bookIdStr + ",").contains("," + itemInQueue.bookId + ",")) {
                    returnValue = true;
                    break;
                }
            }
        }
        return returnValue;
    }

    /**
     * The shared DB connection stays open for the whole call and is closed in finally, even on
     * failure. If the worker already runs this book, only the offline and open flags are merged
     * into it and the queue is untouched. Otherwise the fresh record goes to the queue end and
     * into the update check. Any failure tells listeners the book will not open and stops it.
     */
    public synchronized void addBook(int bookId, int bookType, int memberId, boolean offLineFlag, boolean openFlag) {
        DatabaseConnectionTool.getInstance().openDatabaseConnectionSync();
        try {
            DownloadInfo downloadInfo = ViewerDAO.getInstance()
                    .getDownloadInfoWithNullCheck(bookId, bookType, memberId,offLineFlag,openFlag);
            DownloadInfo threadItem = getThreadDownloadInfo();

            if(threadItem != null) {
                if(threadItem.bookId == bookId) {
                    setThreadDownloadInfo(downloadInfo,threadItem);
                    checkWhetherCouldOpenBook(threadItem);
                }else {
                    addBookToQueueAndUpdate(downloadInfo);
                }
            } else {
                addBookToQueueAndUpdate(downloadInfo);
            }

        } catch (Exception e) {
            LogTool.error(e);
            BroadcastTool.finishLoadingNotOpenBook(bookId);
            stopDownloadBookById(bookId, memberId);
        } finally {
            DatabaseConnectionTool.getInstance().closeDatabaseConnectionSync();
        }
    }

    /**
     * The stop status is written first, even for a book that is not queued. The thread is stopped
     * and the next book started only when the book was queued and the worker is on it, or no
     * worker exists. Stopping a waiting book leaves the current download running.
     */
    public synchronized void stopDownloadBookById(final int bookId, final int memberId) {
        try {
            changeStatusSendBroadStop(bookId, memberId);
            DownloadInfo itemInQueue = removeDownloadQueueById(bookId);
            if(itemInQueue != null){
                DownloadInfo threadItem = getThreadDownloadInfo();

                if(threadItem != null){
                    if (threadItem.bookId == bookId)
                        stopThreadAndNext();
                }else{
                    stopThreadAndNext();
                }
            }
        } catch (SQLException e) {
            LogTool.error(e);
        }
    }

    /**
     * Records load with offline true and open false. Books whose dStatus is 3 are not queued, but
     * their ids are still collected for the check below.
     */
    public synchronized void addBookListBySeries(ArrayList<Book> books, final int memberId) throws SQLException {
        DatabaseConnectionTool.getInstance().openDatabaseConnectionSync();
        try {
            StringBuilder downloadBooks = new StringBuilder();
            for (Book book : books) {
                DownloadInfo downloadInfo = ViewerDAO.getInstance()
                        .getDownloadInfoWithNullCheck(book.id, book.type, memberId,true, false);
                if (book.dStatus != 3) {
                    initProgress(downloadInfo);
                    changeStatusSendBroadWait(downloadInfo.pdfStatus, downloadInfo.bookId, downloadInfo.memberId);
                    addBookToQueue(downloadInfo);
                }
                downloadBooks.append(book.id).append(",");
            }
            // If the worker already handles one of these books it keeps running; otherwise the
            // last queued item, usually the last non-skipped book, goes through the update check.
            DownloadInfo threadItem = getThreadDownloadInfo();
            boolean needDown = true;
            if(threadItem != null) {
                if(downloadBooks.toString().contains(String.valueOf(threadItem.bookId)))
                    needDown = false;
            }

            if(needDown) {
                DownloadInfo itemInQueue = getLastBookFromQueue();
                checkWhetherUpdate(itemInQueue);
            }

        } catch (Exception e) {
            LogTool.error(e);
        } finally {
            DatabaseConnectionTool.getInstance().closeDatabaseConnectionSync();
        }
    }

    /**
     * Every listed book leaves the queue. The worker is stopped and the next queued book started
     * when it runs one of them, or when no worker exists.
     */
    public synchronized void stopBookListBySeries(ArrayList<Book> books, final int memberId) {
        DatabaseConnectionTool.getInstance().openDatabaseConnectionSync();
        try {
            StringBuilder downloadBooks = new StringBuilder();
            for (Book book : books) {
                removeDownloadQueueById(book.id);
                downloadBooks.append(book.id).append(",");
            }
            DownloadInfo threadItem = getThreadDownloadInfo();
            if(threadItem != null) {
                // Each id is matched whole within the comma-joined ids.
                boolean needStop = ("," + downloadBooks.toString()).contains("," + threadItem.bookId + ",");
                if(needStop)
                    stopThreadAndNext();
            }else{
                stopThreadAndNext();
            }

            //开一个线程修改状态并广播
            doStatusBroadWhileStopSeries(books, memberId);
        } catch (Exception e) {
            LogTool.error(e);
        } finally {
            DatabaseConnectionTool.getInstance().closeDatabaseConnectionSync();
        }
    }

    /**
     * Runs on the app executor: after about 500 ms it writes stop status only for books whose
     * dStatus was 1 or 4 in the passed list. An interrupt is logged and the loop still runs; an
     * SQLException ends the loop for the remaining books.
     */
    private void doStatusBroadWhileStopSeries(final ArrayList<Book> books, final int memberId) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    LogTool.error(e);
                }
                try {
                    for (Book book : books) {
                        if (book.dStatus == 1 || book.dStatus == 4) {
                            changeStatusSendBroadStop(book.id, memberId);
                        }
                    }
                } catch (SQLException e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * Does nothing once the item has left the queue, for example after a stop.
     */
    public synchronized void needUpdate(DownloadInfo downloadInfo) throws SQLException {
        if(bookIsInQueue(downloadInfo)) {
            updateBook(downloadInfo);
        }
    }

    /**
     * Writes updateStatus 1 and bookInfoStatus 0 in both the database and memory before
     * requesting, so when the book is resumed from stored state, checkWhetherUpdate goes straight
     * back to updateBook instead of checking again.
     */
    private void updateBook(DownloadInfo downloadInfo) throws SQLException {
        ViewerDAO.getInstance().changeUpdateStatus(downloadInfo.bookId, 1, 0);
        downloadInfo.updateStatus = 1;
        downloadInfo.bookInfoStatus = 0;
        sendDownloadRequest(downloadInfo);
    }

    /**
     * Handles a book that needs no update, and only while the item is still queued.
     */
    public synchronized void doNotNeedUpdate(DownloadInfo downloadInfo) throws SQLException {
        if (bookIsInQueue(downloadInfo)) {
            // pdfStatus 3 is the completed status. A completed book leaves the queue, unless it is
            // type 0 and analysis has not finished; then the download runs again.
            if (downloadInfo.pdfStatus == 3) {
                if (downloadInfo.bookType == 0) {//原先是完成状态
                    boolean analysisIsFinish = ViewerDAO.getInstance().checkAnalysisFinish(downloadInfo.bookId);
                    if(analysisIsFinish){
                        removeCompletedAndNext(downloadInfo.bookId);
                    }else{
                        startDownload(downloadInfo);
                    }
                } else {
                    removeCompletedAndNext(downloadInfo.bookId);
                }
                checkWhetherCouldOpenBook(downloadInfo);
            } else {
                // bookInfoStatus 0 means no info request has completed, since requestFinish sets
                // it to 1, so the request is sent again. Otherwise the stored info is reused and
                // only the wait status and thread are set up.
                if (downloadInfo.bookInfoStatus == 0) {
                    sendDownloadRequest(downloadInfo);
                } else {//请求成功过并且被停止了
                    try {
                        initProgress(downloadInfo);
                        changeStatusSendBroadWait(downloadInfo.pdfStatus, downloadInfo.bookId, downloadInfo.memberId);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    startDownload(downloadInfo);
                }
            }
        }
    }

    /**
     * The worker is stopped and the next book started only when the removed book was the one
     * running, or nothing was running.
     */
    private void removeCompletedAndNext(int bookId) {
        removeDownloadQueueById(bookId);
        DownloadInfo threadItem = getThreadDownloadInfo();
        if (threadItem == null || threadItem.bookId == bookId) {
            stopThreadAndNext();
        }
    }

    /**
     * updateStatus 0 means no update check has been recorded, so update info is requested; any
     * other value goes straight to a fresh book info request.
     */
    private synchronized void checkWhetherUpdate(DownloadInfo downloadInfo) throws SQLException {
        if (downloadInfo.updateStatus == 0) {//从未判断从前是否更新
            DownloadRequestManager.getInstance().getUpdateInfo(downloadInfo);
        } else {
            updateBook(downloadInfo);
        }
    }

    /**
     * isOffline only moves from false to true here. When the new request wants the book opened,
     * openFlag ends true for the running book and false for every other queued item, so only one
     * book opens when ready.
     */
    private synchronized void setThreadDownloadInfo(DownloadInfo downloadInfo,DownloadInfo threadItem) {
        if (downloadInfo.isOffline) {
            threadItem.isOffline = true;
        }
        if (downloadInfo.openFlag) {
            for (DownloadInfo infoInfo : downloadQueue) {
                infoInfo.openFlag = infoInfo.bookId == threadItem.bookId;
            }
            threadItem.openFlag = true;
        }
    }

    /**
     * Null when no worker exists.
     */
    public synchronized DownloadInfo getThreadDownloadInfo(){
        DownloadInfo item = null;
        if (downloadThread != null) {
            item = downloadThread.getDownloadInfo();
        }

        return item;
    }

    /**
     * Clears openFlag on the items already queued before adding, so a new open request overrides
     * earlier ones.
     */
    private synchronized void addBookToQueueAndUpdate(DownloadInfo itemInQueue) throws SQLException {
        if (itemInQueue.openFlag) {
            for (DownloadInfo infoInfo : downloadQueue) {
                infoInfo.openFlag = false;
            }
        }
        //加入到队列中
        addBookToQueue(itemInQueue);
        checkWhetherUpdate(itemInQueue);
    }

    /**
     * Moves an existing entry to the end instead of duplicating it, so [A,B,C] plus A gives
     * [B,C,A] and A becomes the next download. Matching follows DownloadInfo.equals through
     * contains and remove.
     */
    private synchronized void addBookToQueue(DownloadInfo itemInQueue) {
        if(downloadQueue.contains(itemInQueue)){
            downloadQueue.remove(itemInQueue);
            downloadQueue.add(itemInQueue);
        } else {
            downloadQueue.add(itemInQueue);
        }
    }

    /**
     * Null on an empty queue.
     */
    private synchronized DownloadInfo getLastBookFromQueue() {
        DownloadInfo item = null;
        int lastIndex = downloadQueue.size()-1;
        if(lastIndex >= 0){
            item = downloadQueue.get(lastIndex);
        }
        return item;
    }

    /**
     * Removes only the first match and returns it, or null when the id is not queued;
     * stopDownloadBookById uses the null to skip stopping the thread.
     */
    private synchronized DownloadInfo removeDownloadQueueById(int bookId) {
        DownloadInfo returnValue = null;
        for (int i = 0, size = downloadQueue.size(); i < size; i++) {
            if (downloadQueue.get(i).bookId == bookId) {
                returnValue = downloadQueue.remove(i);
                break;
            }
        }
        return returnValue;
    }

    /**
     * The old worker is cleared before downloadNext, so the next book starts with no thread
     * running.
     */
    private synchronized void stopThreadAndNext() {
        stopDownloadThread();
        downloadNext();
    }

    public boolean isDownloading() {
        return downloadThread != null && !downloadThread.isStop();
    }

    /**
     * Sets the field to null even when no thread exists, so getThreadDownloadInfo and
     * isDownloading report idle afterwards.
     */
    public void stopDownloadThread() {
        if (downloadThread != null) {
            downloadThread.stopDownload();
        }
        downloadThread = null;
    }

    /**
     * Reloads the last queued book from the database and copies the stored status fields onto the
     * queued object itself, so that object stays in the queue for the later bookIsInQueue checks.
     * A database failure stops that book, which removes it and, with no worker running, moves on
     * to the following one.
     */
    public synchronized void downloadNext() {
        DownloadInfo nextBook = getLastBookFromQueue();
        if(nextBook != null) {
            try {
                DownloadInfo temp = ViewerDAO.getInstance().getDownloadInfoWithNullCheck(nextBook.bookId, nextBook.bookType, nextBook.memberId,nextBook.isOffline,nextBook.openFlag);
                //覆盖数据
                nextBook.bookInfoStatus = temp.bookInfoStatus;
                nextBook.updateStatus = temp.updateStatus;
                nextBook.pdfStatus = temp.pdfStatus;
                nextBook.pdfProgress = temp.pdfProgress;
                nextBook.downloadTime = temp.downloadTime;

                checkWhetherUpdate(nextBook);
            } catch (SQLException e) {
                LogTool.error(e);
                stopDownloadBookById(nextBook.bookId,nextBook.memberId);
            }
        }
    }

    /**
     * Uses contains, so the match follows DownloadInfo.equals, unlike bookIsInQueueById which
     * compares ids only.
     */
    private boolean bookIsInQueue(DownloadInfo downloadInfo) {
        return downloadQueue.contains(downloadInfo);
    }

    private boolean bookIsInQueueById(int bookId) {
        boolean returnValue = false;
        for(DownloadInfo downloadInfo : downloadQueue){
            if(downloadInfo.bookId == bookId){
                returnValue = true;
                break;
            }
        }
        return returnValue;
    }

    /**
     * Compares by bookId, so with queue [A,B] a separately loaded record for B gives true.
     */
    public synchronized boolean isLastItem(DownloadInfo downloadInfo) {
        int lastIndex = downloadQueue.size()-1;
        if(lastIndex >= 0) {
            DownloadInfo lastItem = downloadQueue.get(lastIndex);
            return (lastItem.bookId == downloadInfo.bookId);
        }
        return false;
    }

    /**
     * Returns the first queued item with this id, or null.
     */
    public DownloadInfo getBookDownloadInfoById(int bookId) {
        DownloadInfo bookDownloadInfo = null;

        for (int i = 0; i < downloadQueue.size(); i++) {
            if (downloadQueue.get(i).bookId == bookId) {
                bookDownloadInfo = downloadQueue.get(i);
                break;
            }
        }

        return bookDownloadInfo;
    }

    /**
     * Runs on the executor while holding the manager's monitor, so it waits for any synchronized
     * call in progress and none can run in between. Stop status is written for every queued book
     * before the queue is cleared and the worker stopped.
     */
    public void stopAllDownloadBook(final boolean refreshBookshelf) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (DownloadManager.getInstance()) {
                        for (DownloadInfo item : downloadQueue) {
                            changeStatusSendBroadStop(item.bookId, item.memberId);
                        }
                        downloadQueue.clear();
                        stopDownloadThread();
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    public void stopDownloadWhileExitViewer(final int bookId) {
        // -1 means no book. Only downloads not marked offline are stopped; offline ones keep
        // running after the viewer closes.
        if (bookId != -1) {
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        DownloadInfo itemInQueue = getBookDownloadInfoById(bookId);
                        if (itemInQueue != null && !itemInQueue.isOffline) {
                            stopDownloadBookById(bookId, itemInQueue.memberId);
                        }
                    } catch (Exception e) {
                        LogTool.error(e);
                    }
                }
            });
        }
    }

    /**
     * Sets progress and wait status before the request so listeners see the book waiting. A
     * database failure reports the book as not opening and stops it.
     */
    private void sendDownloadRequest(DownloadInfo downloadInfo){
        try {
            initProgress(downloadInfo);
            changeStatusSendBroadWait(downloadInfo.pdfStatus, downloadInfo.bookId, downloadInfo.memberId);
            DownloadRequestManager.getInstance().getBookViewInfo(downloadInfo);
        } catch (SQLException e) {
            LogTool.error(e);
            BroadcastTool.finishLoadingNotOpenBook(downloadInfo.bookId);
            stopDownloadBookById(downloadInfo.bookId, downloadInfo.memberId);
        }
    }

    /**
     * Acts only while the item is queued. Stores the book's update time as downloadTime, resets
     * updateStatus to 0 and sets bookInfoStatus 1 so a later resume reuses the info, then writes
     * the file records and starts the thread. Any failure stops the book.
     */
    public synchronized void requestFinish(DownloadInfo downloadInfo) {
        if (bookIsInQueue(downloadInfo)) {
            try {
                BookInfo bookInfo = ViewerDAO.getInstance().setBookDownloadTime(downloadInfo.bookId);
                downloadInfo.updateStatus = 0;
                downloadInfo.bookInfoStatus = 1;
                downloadInfo.downloadTime = bookInfo.bookUpdateTime;
                prepareDownloadFileInfo(downloadInfo, bookInfo);
                startDownload(downloadInfo);
            } catch (Exception e) {
                LogTool.error(e);
                stopDownloadBookById(downloadInfo.bookId, downloadInfo.memberId);
            }
        }
    }

    public void prepareDownloadFileInfo(DownloadInfo downloadInfo, BookInfo bookInfo) throws SQLException{
        ViewerDAO.getInstance().insertDownloadQuest(downloadInfo, bookInfo);
    }

    /**
     * Only the last queued item starts, so a result for a book no longer at the end leaves it
     * waiting until downloadNext reaches it.
     */
    private void startDownload(DownloadInfo downloadInfo) {
        if (isLastItem(downloadInfo)) {
            stopCurrentDownload(downloadInfo.bookId);
            try {
                startThread(downloadInfo);
                checkWhetherCouldOpenBook(downloadInfo);
            } catch (SQLException e) {
                LogTool.error(e);
                stopDownloadBookById(downloadInfo.bookId, downloadInfo.memberId);
            }
        }
    }

    /**
     * A worker on another book is stopped; the worker's book, whichever it is, gets wait status if
     * it is still queued and not complete.
     */
    private void stopCurrentDownload(int bookId) {
        DownloadInfo threadItem = getThreadDownloadInfo();
        if(threadItem != null) {
            if (threadItem.bookId != bookId) {
                stopDownloadThread();
            }
            try {
                initProgress(threadItem);
                changeStatusSendBroadWait(threadItem.pdfStatus, threadItem.bookId, threadItem.memberId);
            } catch (SQLException e) {
                LogTool.error(e);
            }
        }
    }

    /**
     * Always stops any existing worker first, so at most one DownloadThread is held at a time.
     */
    private void startThread(DownloadInfo downloadInfo) throws SQLException{
        stopDownloadThread();

        downloadThread = new DownloadThread(downloadInfo);
        downloadThread.start();
    }

    /**
     * Writes the complete or stop status, then removes the book and starts the next queued one
     * whatever the result.
     */
    public synchronized void finishDownloadBook(DownloadInfo downloadInfo) throws SQLException {
        checkBookIsOk(downloadInfo, true);
        removeDownloadQueueById(downloadInfo.bookId);
        stopThreadAndNext();
    }

    public synchronized void checkBookIsOk(DownloadInfo downloadInfo, boolean stopDownloadFlag) throws SQLException {
        boolean bookFilesCompleted = ViewerDAO.getInstance().checkBookDownloadCompleted(downloadInfo.bookId);
        setBookOkOrStopByCompletedFlag(downloadInfo, stopDownloadFlag, bookFilesCompleted);
    }

    /**
     * Complete files set status 3 and progress 100 in memory and database. Incomplete files write
     * stop status only when stopDownloadFlag is true; otherwise nothing changes.
     */
    private void setBookOkOrStopByCompletedFlag(DownloadInfo downloadInfo, boolean stopDownloadFlag, boolean bookFilesCompleted) throws SQLException {
        if (bookFilesCompleted) {
            //下载成功
            downloadInfo.pdfStatus = 3;
            downloadInfo.pdfProgress = 100;
            changeStatusSendBroadOK(downloadInfo.bookId,downloadInfo.memberId);
        } else {
            if (stopDownloadFlag) {
                //下载失败
                changeStatusSendBroadStop(downloadInfo.bookId,downloadInfo.memberId);
            }
        }
    }

    /**
     * loadJumpType 1 sends the image action with page and media id for file types 4, 5 and 6, and
     * the PDF action with page only for other types. 2 sends the media action with link id and
     * event type. Any other value broadcasts an Intent with no action or extras.
     */
    public void sendJumpFinish(FileInfo fileInfo, int loadJumpType) {
        Intent i = new Intent();
        if (loadJumpType == 1) {
            if(fileInfo.fileType == 5 || fileInfo.fileType == 4 || fileInfo.fileType == 6) {
                i.setAction("com.bravano.vvportal.viewer.download.img.jump.over");
                i.putExtra("jumpPageNo", fileInfo.filePageNo);
                i.putExtra("jumpMediaId",fileInfo.fileMediaId);
            }else {
                i.setAction("com.bravano.vvportal.viewer.download.pdf.jump.over");
                i.putExtra("jumpPageNo", fileInfo.filePageNo);
            }
        } else if (loadJumpType == 2) {
            i.setAction("com.bravano.vvportal.viewer.download.media.jump.over");
            i.putExtra("jumpLinkId",fileInfo.linkId);
            i.putExtra("jumpEventType",fileInfo.linkEventType);
        }
        BroadcastTool.sendLocalBroadcast(i);
    }

    public void sendSingleVideoProgress(FileInfo fileInfo, float loadProgress) {
        // The progress is sent as a float under the jumpSingleVideoProgress extra, keyed to the
        // file's link id.
        Intent i = new Intent("com.bravano.vvportal.viewer.download.single.video.progress");
        i.putExtra("jumpSingleVideoLinkId",fileInfo.linkId);
        i.putExtra("jumpSingleVideoProgress", loadProgress);
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * Runs on the executor under the manager's monitor. If a live worker is on this book, the jump
     * goes to it; otherwise a new worker for the book is started, the book moves to the queue end,
     * and the jump goes to the new worker.
     */
    public void pdfJump(final int bookId, final int bookType, final int memberId, final boolean offLine, final ArrayList<Integer> crtNeedLoadList, final ArrayList<Integer> nextNeedLoadList, final ArrayList<Integer> prevNeedLoadList, final ArrayList<FileInfo> jumpTextImgFileList) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (DownloadManager.getInstance()) {
                        if (downloadThread != null && downloadThread.getState() != Thread.State.TERMINATED) {
                            DownloadInfo downloadInfo = downloadThread.getDownloadInfo();
                            if (downloadInfo != null && downloadInfo.bookId == bookId) {
                                try {
                                    downloadThread.pdfFileJump(bookId, crtNeedLoadList, nextNeedLoadList, prevNeedLoadList,jumpTextImgFileList);
                                } catch (SQLException e) {
                                    LogTool.error(e);
                                }
                            } else {
                                stopAndRestartThread(bookId, bookType, memberId, offLine);
                                downloadThread.pdfFileJump(bookId, crtNeedLoadList, nextNeedLoadList, prevNeedLoadList,jumpTextImgFileList);
                            }
                        } else {
                            stopAndRestartThread(bookId, bookType, memberId, offLine);
                            downloadThread.pdfFileJump(bookId, crtNeedLoadList, nextNeedLoadList, prevNeedLoadList,jumpTextImgFileList);
                        }
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * Same routing as pdfJump, passing the link, event type and media id to mediaFileJump instead
     * of page lists.
     */
    public void mediaJump(final int bookId, final int bookType, final int memberId, final boolean offLine, final int linkId, final int eventType, final int mediaId) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (DownloadManager.getInstance()) {
                        if (downloadThread != null && downloadThread.getState() != Thread.State.TERMINATED) {
                            DownloadInfo downloadInfo = downloadThread.getDownloadInfo();
                            if (downloadInfo != null && downloadInfo.bookId == bookId) {
                                try {
                                    downloadThread.mediaFileJump(bookId, linkId, eventType,mediaId);
                                } catch (SQLException e) {
                                    LogTool.error(e);
                                }
                            } else {
                                stopAndRestartThread(bookId, bookType, memberId, offLine);
                                downloadThread.mediaFileJump(bookId, linkId, eventType,mediaId);
                            }
                        } else {
                            stopAndRestartThread(bookId, bookType, memberId, offLine);
                            downloadThread.mediaFileJump(bookId, linkId, eventType,mediaId);
                        }
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * Always replaces the worker with a fresh one for this book, even when the running one already
     * handles it.
     */
    public void refreshDownloadRange(final int bookId, final int bookType, final int memberId, final boolean offLine) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (DownloadManager.getInstance()) {
                        stopAndRestartThread(bookId, bookType, memberId, offLine);
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * The record loads with openFlag false. The new thread is assigned before the book is queued
     * and started; a database failure is printed and leaves no worker after the stop.
     */
    private void stopAndRestartThread(int bookId, int bookType, int memberId, boolean offLine) {
        stopDownloadThread();
        try {
            DownloadInfo downloadInfo = ViewerDAO.getInstance().getDownloadInfoWithNullCheck(bookId, bookType, memberId, offLine, false);
            downloadThread = new DownloadThread(downloadInfo);
            addBookToQueue(downloadInfo);
            downloadThread.start();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both extras are always present; callers that have no progress pass 0.
     */
    private void sendBookshelfBroadcast(String action, int bookId, int progress) {
        Intent intent = new Intent(action);
        intent.putExtra("key_download_id", bookId);
        intent.putExtra("key_download_progress", progress);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    public void SendBroadError(int bookId) {
        sendBookshelfBroadcast("action_download_error", bookId, 0);
    }

    /**
     * A book whose files are already complete keeps its status and sends no broadcast. Otherwise
     * status 2 and the offline status change are written and listeners get the stop action.
     */
    private void changeStatusSendBroadStop(int bookId,int memberId) throws SQLException {
        boolean isReady = ViewerDAO.getInstance().checkBookDownloadCompleted(bookId);
        if (!isReady) {
            ViewerDAO.getInstance().changeBookDownloadStatus(bookId, memberId, 2);
            ViewerDAO.getInstance().changeBookOfflineStatus(bookId,memberId);
            sendBookshelfBroadcast("action_download_stop", bookId, 0);
        }
    }

    private void changeStatusSendBroadWait(int pdfStatus, int bookId, int memberId) throws SQLException {
        //先check在下载队列中，再判断，有可能状态已经更换
        if (bookIsInQueueById(bookId) && pdfStatus != 3) {
            ViewerDAO.getInstance().changeBookDownloadStatus(bookId, memberId, 4);
            sendBookshelfBroadcast("action_download_wait", bookId, 0);
        }
    }

    /**
     * Same guards as the wait status, queued by id and not complete, but writes status 1.
     */
    public void changeStatusSendBroadStart(int pdfStatus, int bookId, int memberId) throws SQLException {
        if (bookIsInQueueById(bookId) && pdfStatus != 3) {
            ViewerDAO.getInstance().changeBookDownloadStatus(bookId, memberId, 1);
            sendBookshelfBroadcast("action_download_start", bookId, 0);
        }
    }

    /**
     * Writes status 3 and progress 100 without checking the queue.
     */
    public void changeStatusSendBroadOK(int bookId, int memberId) throws  SQLException{
        ViewerDAO.getInstance().changeBookDownloadStatus(bookId,memberId,3);
        ViewerDAO.getInstance().changeBookDownloadProgress(bookId,memberId,100);
        sendBookshelfBroadcast("action_download_ok",bookId,0);
    }

    /**
     * Skipped when pdfStatus is 3, so a completed book's stored progress stays 100.
     */
    public void updateProgress(int pdfStatus, int bookId, int memberId, int pdfProgress) throws SQLException {
        if (pdfStatus != 3) {
            ViewerDAO.getInstance().changeBookDownloadProgress(bookId, memberId, pdfProgress);
            sendBookshelfBroadcast("action_download_update_progress", bookId, pdfProgress);
        }
    }

    /** Downloads every lesson of the course that the member may have (CourseDownloader). */
    public void downloadCourse(int courseId, int companyId, int memberId) {
        CourseDownloader.download(courseId, companyId, 0, memberId, 0);
    }

    /** Downloads one lesson of the course, of the given type, if the member may have it. */
    public void downloadLesson(int courseId, int companyId, int type, int memberId, int lessonNo) {
        CourseDownloader.download(courseId, companyId, type, memberId, lessonNo);
    }

    /**
     * A progress of 0 becomes 3 in memory and database; any other value is kept, so a second call
     * changes nothing.
     */
    public void initProgress(DownloadInfo downloadInfo) {
        if (downloadInfo.pdfProgress == 0) {
            try {
                downloadInfo.pdfProgress = 3;
                ViewerDAO.getInstance().changeBookDownloadProgress(downloadInfo.bookId, downloadInfo.memberId, 3);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
