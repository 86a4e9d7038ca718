/*
 * Shows a loading screen while a book or course is downloaded and opened, then hands off to the
 * viewer. onCreate binds views, holds the download and database managers off the main thread,
 * creates the presenter, reads the intent, picks the book or course layout, registers for EventBus
 * and starts the download. Progress, open-success and open-failure events arrive on the main
 * thread and either update the bar, ask the presenter to open or retry, or finish the screen. The
 * presenter calls back startViewer, which launches the viewer and closes this screen a second
 * later; onDestroy undoes the registrations and releases the managers.
 */
package com.bravano.vvportal.loading;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.book.BookTypes;
import com.bravano.vvportal.bugfix.BugFixManager;
import com.bravano.vvportal.customview.BookDownloadProgressBar;
import com.bravano.vvportal.db.session.manager.DbSessionManager;
import com.bravano.vvportal.db.session.manager.DownloadTaskManager;
import com.bravano.vvportal.download.BookDownloadHelper;
import com.bravano.vvportal.image.ImageLoader;
import com.bravano.vvportal.loading.event.BookOpenEvent;
import com.bravano.vvportal.loading.event.DownloadProgressEvent;
import com.bravano.vvportal.loading.event.ViewerNotOpenEvent;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.settings.local.SharedSettings;
import com.bravano.vvportal.util.ClickUtils;
import com.bravano.vvportal.viewer.pdf.data.model.OpenedBook;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ViewerLoadingActivity extends BaseActivity implements LoadingContract.LoadingView {
    private LoadingContract.LoadingPresenter loadingPresenter;
    /**
     * Set to -1 when the intent carries no book id; that value finishes the screen at once and
     * blocks every progress update.
     */
    private int bookId;
    private int lessonId;
    private int bookType;
    private boolean openMediaPlaylist;

    @BindView(R.id.iv_loading_gif)
    ImageView ivGIF;
    @BindView(R.id.bdpb_viewer_loading)
    public BookDownloadProgressBar bookDownloadProgressBar;
    @BindView(R.id.tv_viewer_loading_progress)
    public TextView tv;

    private OpenedBook openedBook;
    /**
     * Becomes true once the viewer is launched and survives recreation, so a restored screen
     * finishes instead of downloading again, and finishLoading then leaves the download running.
     */
    private boolean viewerStarted;

    /**
     * Last percentage shown, saved with the instance state so a recreated screen redraws the bar
     * where it stopped.
     */
    private int downloadProgress;
    private Disposable timerDisposable;

    @BindView(R.id.ll_viewer_loading_book)
    public View groupBook;

    @BindView(R.id.ll_viewer_loading_course)
    public View groupCourse;

    private boolean isCourse;


    /**
     * Intent values fall back to -1 or false when absent; saved state restores only viewerStarted
     * and downloadProgress.
     */
    private void initArguments(Bundle savedInstanceState) {
        Intent i = getIntent();
        bookId = i.getIntExtra("KEY_BOOK_ID", -1);
        lessonId = i.getIntExtra("KEY_BOOK_LESSON_ID", -1);
        bookType = i.getIntExtra("KEY_BOOK_TYPE", -1);
        openMediaPlaylist = i.getBooleanExtra("KEY_OPEN_MEDIA_PLAYLIST", false);

        if (savedInstanceState != null) {
            viewerStarted = savedInstanceState.getBoolean("KEY_VIEWER_START", false);
            downloadProgress = savedInstanceState.getInt("KEY_DOWNLOAD_PROGRESS", 0);
        }

        // Any of the three course kinds selects the course layout, which has no progress bar.
        isCourse = BookTypes.isCourse(bookType) || BookTypes.isCourseSeries(bookType) || BookTypes.isCoursePackage(bookType);
    }

    /**
     * Drops updates for other books. For example, with bookId 42 an update (42, 37) shows "37%"
     * and sets the bar to 37, while (15, 80) changes nothing.
     */
    private void updateDownloadProgress(int id, int download) {
        if (bookId == -1 || bookId != id) return;
        downloadProgress = download;
        String progress = String.format(Locale.getDefault(), "%d%%", download);
        tv.setText(progress);
        bookDownloadProgressBar.setProgress(download);
    }

    private void showLoadingViews() {
        if (isCourse) {
            groupBook.setVisibility(View.GONE);
            groupCourse.setVisibility(View.VISIBLE);
        } else {
            groupBook.setVisibility(View.VISIBLE);
            groupCourse.setVisibility(View.GONE);
            // Only the book layout gets a progress bar, so updates for a course screen still set
            // the text and bar fields but the book group stays hidden.
            setupProgressBar();
        }

        ImageLoader.with(this)
                .load(R.mipmap.gif_progress)
                .into(ivGIF);
    }

    private void setupProgressBar() {
        bookDownloadProgressBar.setBgProgressColor(getResources().getColor(R.color.progress_bar_bg_viewer_loading));
        bookDownloadProgressBar.setProgressColor(getResources().getColor(R.color.text_viewer_loading));
        bookDownloadProgressBar.setDefProgress(0);
        // Replays the restored percentage so the bar is not left at 0 after recreation; on the
        // main thread runOnUiThread runs it immediately.
        onDownloadProgress(bookId, downloadProgress);
    }

    /**
     * Runs on the application executor; it pairs with holdDownloadTasks, called from onCreate, and
     * is called from onDestroy.
     */
    private static void releaseDownloadTasks() {
        DownloadTaskManager.getInstance().release();
        DbSessionManager.getInstance().release();
    }

    private static void holdDownloadTasks() {
        DownloadTaskManager.getInstance().hold();
        DbSessionManager.getInstance().hold();
    }

    @Override
    public void startViewer(final Intent it, final int bookType) {
        viewerStarted = true;
        // The Completable completes at once and the one-second delay moves completion to the main
        // thread, where finishLoading runs; onDestroy disposes it so it cannot fire after the
        // screen is gone.
        SharedSettings.getInstance().openViewer(this, it, bookType);
        //延迟一秒后结束loading页
        timerDisposable = Completable.create(CompletableEmitter::onComplete)
                .delay(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::finishLoading, ErrorLogger::log);
    }

    /**
     * Reached from the ViewerLoadingPresenter constructor; onCreate keeps no reference to the new
     * presenter and relies on this assignment before calling subscribe.
     */
    @Override
    public void setPresenter(LoadingContract.LoadingPresenter presenter) {
        loadingPresenter = presenter;
        loadingPresenter.setActive(true);
    }


    /**
     * Leaving before the viewer starts, through an early exit, a failure or a null success,
     * cancels this book's download; once the viewer has started the download is left alone.
     */
    @Override
    public void finishLoading() {
        if (!viewerStarted) {
            BookDownloadHelper.stopDownload(bookId);
        }
        finish();

        BugFixManager.fix(getApplication());
    }

    @Override
    public WindowManager provideWindowManager() {
        return getWindowManager();
    }

    @Override
    public void showErrorToast() {
        showToast(R.string.sts_14021);

    }

    @Override
    public int getLessonId() {
        return lessonId;
    }

    @Override
    public boolean isOpenMediaPlaylist() {
        return openMediaPlaylist;
    }

    /**
     * May be called off the main thread, so the view update is posted to the UI thread.
     */
    @Override
    public void onDownloadProgress(final int id, final int progress) {
        runOnUiThread(() -> updateDownloadProgress(id, progress));
    }

    /**
     * A retry for this book reopens the last loaded book and keeps the screen; otherwise an event
     * for this book, or one with bookId -1, closes it. For example, with bookId 7 and a retry
     * event for 7 but no openedBook yet, the screen finishes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void finishViewNotOpenBook(ViewerNotOpenEvent event) {
        if (event.retry) {
            if (event.bookId == bookId && openedBook != null && openedBook.bookId == bookId) {
                loadingPresenter.retryOpen(openedBook);
                return;
            }
        }
        if (event.bookId == -1 || bookId == event.bookId) {
            finishLoading();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void finishViewOpenBook(BookOpenEvent event) {
        if (event.success) {
            if (event.book != null) {
                if (event.book.loaded) {
                    // Any loaded book is stored, whatever its id; the id checks here and in the
                    // failure branch decide whether it is used.
                    openedBook = event.book;
                    if (openedBook.bookId == bookId) {
                        loadingPresenter.openViewer(event.book, event.reload, true);
                    }
                }
            } else {
                // A success with no book closes the screen; a success whose book is not yet loaded
                // is ignored.
                finishLoading();
            }
        } else {
            if (openedBook != null && openedBook.bookId == bookId) {
                // On failure the last loaded copy of this book is opened again, with both flags
                // false instead of the success path's reload and true.
                loadingPresenter.openViewer(openedBook, false, false);
            }
        }
    }

    @Override
    protected void holdTasksInBackground() {
        // Moves the hold calls off the main thread; releaseTasksInBackground does the same for the
        // release calls.
        MyApplication.instance.executorService.execute(ViewerLoadingActivity::holdDownloadTasks);
    }

    @Override
    protected void releaseTasksInBackground() {
        MyApplication.instance.executorService.execute(ViewerLoadingActivity::releaseDownloadTasks);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.viewer_activity_loading_book);
        // Views must be bound before showLoadingViews and any progress update touches them.
        ButterKnife.bind(this);

        holdTasksInBackground();

        new ViewerLoadingPresenter(this, this);
        loadingPresenter.subscribe();

        ClickUtils.setupActivity(this);

        // Must come before showLoadingViews, which needs isCourse and the restored progress.
        initArguments(savedInstanceState);
        //显示loading
        showLoadingViews();

        // Registration happens before the early exit; finishing leads to onDestroy, which
        // unregisters again.
        EventBus.getDefault().register(this);

        // A missing id or a restored screen whose viewer already started has nothing left to load.
        if (bookId == -1 || viewerStarted) {
            finishLoading();
            return;
        }

        // Only a fresh start begins the download; after recreation the download is not started
        // again.
        if (savedInstanceState == null) {
            BookDownloadHelper.startDownload(bookId, bookType, true);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        loadingPresenter.unsubscribe();

        if (timerDisposable != null) {
            timerDisposable.dispose();
        }
        releaseTasksInBackground();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Shared flag that tells other code whether this loading screen is in the foreground.
        MyApplication.instance.loadingResumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        MyApplication.instance.loadingResumed = true;
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match the ones read back in initArguments.
        outState.putBoolean("KEY_VIEWER_START", viewerStarted);
        outState.putInt("KEY_DOWNLOAD_PROGRESS", downloadProgress);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateProgress(DownloadProgressEvent event) {
        // Only book types move the bar; course downloads leave the percentage unchanged.
        if (BookTypes.isBook(event.bookType)) {
            onDownloadProgress(event.bookId, event.progress);
        }
    }
}
