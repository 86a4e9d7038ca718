/*
 * Hosts a PDF book reader that shows pages either in a vertical scroll fragment or in a left/right
 * page-turning fragment, and forwards navigation, media, download and menu callbacks to whichever
 * of the two is active. Nearly every dispatch method tests isNewViewerEnabled &&
 * bookState.isVerticalMode: when both are true the up/down fragment gets the call, otherwise the
 * left/right one does. The BookState read from the launch intent or the saved bundle is shared by
 * everything here; book-load callbacks change it, and it is handed to the gesture view and to the
 * bound PDFMediaService. onCreate runs in a fixed order: toolbar, state, orientation, receiver,
 * turning fragment, gesture binding, then starting and binding the media service. Once the service
 * connects, it receives the listener and the state, and the visible pages are pushed to it.
 * Leaving goes through exitReader, which logs, posts a stop event, stops the service and the
 * download tasks, and finishes.
 */
package com.bravano.vvportal.pdf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import androidx.e.a.i;
import androidx.e.a.p;

import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BaseActivity3;
import com.bravano.vvportal.config.AppConfig;
import com.bravano.vvportal.common.BookTypes;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.epubx.activity.fragment.ShowAltFragment;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.manager.BookDownloadHelper;
import com.bravano.vvportal.manager.StatisticsManager;
import com.bravano.vvportal.multimedia.model.Lesson;
import com.bravano.vvportal.search.view.ViewerSearchFragment;
import com.bravano.vvportal.statistic.BookStatisticHelper;
import com.bravano.vvportal.statistic.StatisticService;
import com.bravano.vvportal.util.BroadcastRegistry;
import com.bravano.vvportal.util.FragmentHelper;
import com.bravano.vvportal.util.OrientationUtil;
import com.bravano.vvportal.util.PageIndexCalculator;
import com.bravano.vvportal.util.PageRangeChecker;
import com.bravano.vvportal.viewer.callback.ViewerPageListener;
import com.bravano.vvportal.viewer.fragment.AudioProgressFragment;
import com.bravano.vvportal.viewer.fragment.LeftRightTurningFragment;
import com.bravano.vvportal.viewer.fragment.UpDownTurningFragment;
import com.bravano.vvportal.viewer.fragment.ViewerTurningCallbacks;
import com.bravano.vvportal.viewer.pdf.BookLoadTask;
import com.bravano.vvportal.viewer.pdf.PageSaver;
import com.bravano.vvportal.viewer.pdf.event.LinkClickEvent;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.PDFMediaService;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.HighlightStyle;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaItem;
import com.bravano.vvportal.viewer.pdf.mediacontroll.player.MediaActionTarget;
import com.bravano.vvportal.viewer.pdf.mediacontroll.player.MediaPlayer2;
import com.bravano.vvportal.viewer.pdf.menu.MediaControlPanel;
import com.bravano.vvportal.viewer.pdf.menu.MediaListPanel;
import com.bravano.vvportal.viewer.pdf.menu.PdfPageCallbacks;
import com.bravano.vvportal.viewer.pdf.menu.ViewerMenuFragment;
import com.bravano.vvportal.viewer.pdf.state.BookState;
import com.bravano.vvportal.viewer.pdf.toolbar.BookToolBarFragment;
import com.bravano.vvportal.viewer.pdf.turning.ReadingStopEvent;
import com.bravano.vvportal.viewer.pdf.turning.TurningListener;
import com.bravano.vvportal.viewer.pdf.turning.ViewerBookGestureDetectorView;
import com.bravano.vvportal.viewer.questionbank.QuestionPaperFragment;
import com.bravano.vvportal.viewer.questionbank.data.model.QuestionAnswerInfo;
import com.bravano.vvportal.viewer.questionbank.event.CloseQuestionPaperEvent;
import com.bravano.vvportal.viewer.questionbank.event.QuestionClickEvent;
import com.bravano.vvportal.viewer.video.view.VideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.m;

/**
 * Implements the callback interfaces of its fragments, menus, search panel and media player, so
 * they all report to this one activity; most of the methods only forward the call to the active
 * turning fragment, the toolbar or the media service.
 */
public class BookActivity extends BaseActivity3 implements
        ShowAltFragment.AltDismissListener
        , ViewerSearchFragment.ViewerSearchCallback
        , ViewerTurningCallbacks.ViewerTurningListener
        , ViewerPageListener, MediaControlPanel.ViewerMediaHost, PdfPageCallbacks.PdfPageListener, MediaListPanel.ViewerMediaListener, MediaActionTarget.MediaPlayerListener {
    /**
     * Last value passed to setTurningMode; onStart resets it to 1 unless it is currently 2.
     */
    private int turningMode;
    /**
     * Taken from ScreenUtil.isWideScreen() in onCreate; the vertical fragment is used only when
     * this and bookState.isVerticalMode are both true.
     */
    public boolean isNewViewerEnabled;
    /**
     * Copied from bookState in onCreate and used by the page-range checks and by syncMediaPages to
     * decide whether one or two pages are visible.
     */
    public boolean isFirstPageSingle;
    /**
     * True when onCreate received a saved bundle, false on a fresh launch.
     */
    public boolean isRestored;
    public boolean isCreated;

    /**
     * onCreate reads bookState.isFirstPageSingle and bookState.book right after loading it, so the
     * launching intent must carry it under "KEY_PDF_STATE_DATA".
     */
    public BookState bookState;//书籍阅读状态对象

    private LeftRightTurningFragment leftRightFragment;//左右翻页碎片
    /**
     * After initTurningViews, at most one of leftRightFragment and upDownFragment is non-null,
     * because the other is removed and set to null.
     */
    private UpDownTurningFragment upDownFragment;
    private BookToolBarFragment toolBarFragment;

    /**
     * Static and shared across instances; when both sMultimediaInfo and sBookInfo are set,
     * statistics and open/close logging use sBookInfo instead of bookState.book.
     */
    public static Lesson sMultimediaInfo;
    public static Book sBookInfo;

    private ViewerBookGestureDetectorView gestureView;

    /**
     * Set true in onCreate and passed to the service's updateSelection; setMediaPagesWithList
     * clears it after the first selection it sends.
     */
    public boolean needMediaSync;
    /**
     * True on a fresh launch and restored from the bundle otherwise; while true, the next
     * selection first applies bookState.mediaMode to the service.
     */
    public boolean isFirstForMedia;

    /**
     * Both the connection and the listener are created before bindService, so onServiceConnected
     * always has a listener to hand over.
     */
    private MediaServiceConnection serviceConnection;
    private MediaServiceListener mediaServiceListener;
    private DownloadReceiver actionReceiver;
    /**
     * Set when the screen is off or the user leaves the activity; updateMediaServiceState pauses
     * the service while it is true and resumes it otherwise.
     */
    private boolean isInBackground;
    /**
     * Null until the service connects and again after it disconnects; every use in this class
     * checks for null first.
     */
    private PDFMediaService mediaService;

    /**
     * =================================================================================
     * 内部类
     * ================================================================================
     */
    class MediaServiceConnection implements ServiceConnection {

        /**
         * Runs once the bind from onCreate succeeds. The callback and the reader state are set
         * before updateMediaServiceState and syncMediaPages, so the service knows the book before
         * it is resumed and given the page selection.
         */
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            // The cast only holds because the service is bound from this process and returns its
            // own LocalBinder.
            PDFMediaService.LocalBinder binder = (PDFMediaService.LocalBinder) arg1;
            mediaService = binder.getService();
            mediaService.setMediaCallback(mediaServiceListener);
            mediaService.setReaderState(bookState);
            updateMediaServiceState();
            syncMediaPages();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes every later media call here a no-op until the service
            // connects again.
            mediaService = null;
        }
    }

    /**
     * Receives the service's events and routes them either to the active turning fragment, using
     * the same vertical-mode test as the rest of the activity, or to the toolbar.
     */
    private class MediaServiceListener implements PDFMediaService.MediaCallback {
        @Override
        public void onItemSelected(MediaItem item) {
            if (isNewViewerEnabled && bookState.isVerticalMode) {
                if (upDownFragment != null) {
                    upDownFragment.selectMediaItem(item);
                }
            } else {
                if (leftRightFragment != null) {
                    leftRightFragment.selectMediaItem(item);
                }
            }
        }

        /**
         * The service's reset event moves the reader one page back through the active fragment.
         */
        @Override
        public void onReset() {
            goPrevPage();
        }

        /**
         * The service's stop event moves the reader one page forward through the active fragment.
         */
        @Override
        public void onStop2() {
            goNextPage();
        }

        @Override
        public void onMediaStatus(MediaItem item, boolean isPlaying, HighlightStyle style) {
            if (isNewViewerEnabled && bookState.isVerticalMode) {
                if (upDownFragment != null) {
                    upDownFragment.updateMediaStatus(item, isPlaying, style);
                }
            } else {
                if (leftRightFragment != null) {
                    leftRightFragment.updateMediaStatus(item, isPlaying, style);
                }
            }
        }

        /**
         * Mirrors the service's control availability onto the toolbar buttons; the play argument
         * is passed through as the toolbar's play state.
         */
        @Override
        public void onControlsChanged(boolean backward, boolean forward, boolean close, int play) {
            if (toolBarFragment != null) {
                toolBarFragment.setBackwardEnabled(backward);
                toolBarFragment.setForwardEnabled(forward);
                toolBarFragment.setCloseEnabled(close);
                toolBarFragment.setPlayState(play);
            }
        }

        /**
         * Empty or null messages are dropped, so no blank toast appears.
         */
        @Override
        public void onError(String msg) {
            if (!TextUtils.isEmpty(msg)) {
                showToast(msg);
            }
        }

        @Override
        public void onModeChanged(int type) {
            if (toolBarFragment != null) {
                toolBarFragment.setPlayState(type);
            }
        }

        /**
         * Locks the toolbar while the suspended item is an image and unlocks it otherwise.
         */
        @Override
        public void onSuspend(boolean isImage) {
            setToolBarLocked(isImage);
        }

        /**
         * Only the vertical fragment holds media that needs releasing here; the left/right
         * fragment is not told.
         */
        @Override
        public void onRelease() {
            if (upDownFragment != null) {
                upDownFragment.releaseMedia();
            }
        }

        /**
         * The info string holds fields joined by a fixed delimiter. With three parts, e.g. "12",
         * an image url and "5", it downloads the url for page 12 with media id 5. With two parts,
         * the media id becomes -1. Any other count, or an empty field, is ignored.
         */
        @Override
        public void onLoadFailed(String info) {
            if (!TextUtils.isEmpty(info)) {
                // page index, image url and an optional media id
                String[] result = info.split("&qiuheti&");
                if (result.length == 3) {
                    try {
                        if (!TextUtils.isEmpty(result[0])
                                && !TextUtils.isEmpty(result[1])
                                && !TextUtils.isEmpty(result[2])) {
                            int pageIndex = Integer.parseInt(result[0]);
                            String imgUrl = result[1];
                            int mediaID = Integer.parseInt(result[2]);
                            downloadPositionImage(imgUrl, pageIndex, mediaID);
                        }
                    } catch (NumberFormatException e) {
                        ErrorLogger.log(e);
                    }
                } else if (result.length == 2) {
                    try {
                        if (!TextUtils.isEmpty(result[0])
                                && !TextUtils.isEmpty(result[1])) {
                            int pageIndex = Integer.parseInt(result[0]);
                            String imgUrl = result[1];
                            int mediaID = -1;
                            downloadPositionImage(imgUrl, pageIndex, mediaID);
                        }
                    } catch (NumberFormatException e) {
                        ErrorLogger.log(e);
                    }
                }
            }
        }

        /**
         * Reports false when the active fragment does not exist, so the service will not try to
         * advance.
         */
        @Override
        public boolean canGoNext() {
            if (isNewViewerEnabled && bookState.isVerticalMode) {
                if (upDownFragment != null) {
                    return upDownFragment.canGoNext();
                }
            } else {
                if (leftRightFragment != null) {
                    return leftRightFragment.canGoNext();
                }
            }
            return false;
        }

        /**
         * Returns null when there is no active fragment, leaving the service without a player for
         * the item.
         */
        @Override
        public MediaPlayer2 getPlayer(MediaItem item) {
            if (isNewViewerEnabled && bookState.isVerticalMode) {
                if (upDownFragment != null) {
                    return upDownFragment.getMediaPlayer(item);
                }
            } else {
                if (leftRightFragment != null) {
                    return leftRightFragment.getMediaPlayer(item);
                }
            }

            return null;
        }

        @Override
        public void onPause2() {
            if (isNewViewerEnabled && bookState.isVerticalMode) {
                if (upDownFragment != null) {
                    upDownFragment.pauseMedia();
                }
            } else {
                if (leftRightFragment != null) {
                    leftRightFragment.pauseMedia();
                }
            }
        }

        /**
         * The source is read as a decimal page index, so "7" jumps to page 7. Text that is not a
         * number is printed and ignored.
         */
        @Override
        public void onSourceChanged(String source) {
            if (!TextUtils.isEmpty(source)) {
                try {
                    int page = Integer.parseInt(source);
                    jumpToPage(page);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handles the four actions registered in registerDownloadReceiver and refreshes the active
     * fragment once a page PDF, an image or a whole zip has been downloaded, or hides the audio
     * progress when audio is paused.
     */
    class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if ("com.bravano.vvportal.viewer.download.pdf.jump.over".equals(action)) {
                    // A missing extra gives -1.
                    int currentPage = intent.getIntExtra("jumpPageNo", -1);
                    if (isNewViewerEnabled && bookState.isVerticalMode) {
                        if (upDownFragment != null) {
                            upDownFragment.onPdfDownloaded(currentPage);
                        }
                    } else {
                        // Only downloads near the current page refresh the left/right view. With
                        // currentPage 10, pages 8 through 13 qualify and others are ignored, since
                        // those pages are not in the view.
                        if (bookState.currentPage - 2 <= currentPage && currentPage <= bookState.currentPage + 3) {
                            // checked the index is in the current viewer
                            int[] r = PageRangeChecker.getViewIndexes(isNewViewerEnabled, isFirstPageSingle, bookState.pageLayout, bookState.availablePageCount, currentPage);
                            final int index = r[0];
                            // refresh the page having local file
                            if (leftRightFragment != null) {
                                // The fragment gets the latest state before the single view is
                                // redrawn, so the redraw sees the newly available file.
                                leftRightFragment.updateBookState(bookState, false);
                                leftRightFragment.refreshViewAt(index);
                            }

                        }
                    }

                } else if ("com.bravano.vvportal.viewer.download.big.zip.over".equals(action)) {
                    if (isNewViewerEnabled && bookState.isVerticalMode) {
                        if (upDownFragment != null) {
                            // A zip covers many pages, so the fragment is told about the current
                            // page rather than a specific one.
                            upDownFragment.onZipDownloaded(bookState.currentPage);
                        }
                    } else {
                        if (leftRightFragment != null) {
                            leftRightFragment.onZipDownloaded(bookState.currentPage);
                        }
                    }

                } else if ("com.bravano.vvportal.viewer.download.img.jump.over".equals(action)) {
                    // Both extras default to -1 when absent.
                    int jumpPageNo = intent.getIntExtra("jumpPageNo", -1);
                    int jumpMediaId = intent.getIntExtra("jumpMediaId", -1);
                    if (isNewViewerEnabled && bookState.isVerticalMode) {
                        if (upDownFragment != null) {
                            upDownFragment.onImageDownloaded(jumpPageNo, jumpMediaId);
                        }
                    } else {
                        if (leftRightFragment != null) {
                            leftRightFragment.onImageDownloaded(jumpPageNo, jumpMediaId);
                        }
                    }
                } else if ("com.bravano.vvportal.viewer.media.audio.paused".equals(action)) {
                    // A paused-audio broadcast only hides the progress overlay; it does not touch
                    // the media service.
                    hideAudioProgress();
                }
            }
        }
    }

    /**
     * =================================================================================
     * 系统回调
     * ================================================================================
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initToolBarFragment and initTurningViews, because the
        // fragments are placed into containers and the gesture view is looked up from it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.viewer_activity_book_base);

        initToolBarFragment();

        // A restored activity takes its state and flags from the bundle written in
        // onSaveInstanceState; a fresh one takes the state from the intent and starts with
        // isFirstForMedia true.
        if (savedInstanceState != null) {
            isRestored = true;
            bookState = (BookState) savedInstanceState.getSerializable("KEY_BOOK_STATE");
            isInBackground = savedInstanceState.getBoolean("KEY_IS_BACKGROUND");
            isFirstForMedia = savedInstanceState.getBoolean("KEY_IS_FIRST_FOR_MEDIA");
        } else {
            isFirstForMedia = true;
            isRestored = false;
            bookState = (BookState) getIntent().getSerializableExtra("KEY_PDF_STATE_DATA");
        }

        // Copies the book's id and identifier into fields kept by the base activity.
        if (bookState != null) {
            bookId = bookState.book.id;
            bookIdentifier = bookState.book.identifier;
        }

        needMediaSync = true;

        isCreated = true;

        // The screen width decides, once per creation, whether the wide-screen viewer and vertical
        // mode are possible.
        isNewViewerEnabled = ScreenUtil.isWideScreen();

        isFirstPageSingle = bookState.isFirstPageSingle;

        // Orientation is applied before the fragments are built.
        applyOrientation();

        // make broadcast map to the action
        registerDownloadReceiver();
        // obtain top and bottom fragment
        initTurningViews();
        // set the turning gesture listener
        bindGestureListener();
        // initialize the media condition
        serviceConnection = new MediaServiceConnection();
        // startService keeps the service running independently of the binding; it lasts until
        // exitReader calls stopService, while bindService gives this activity the LocalBinder.
        mediaServiceListener = new MediaServiceListener();
        startService(new Intent(this, PDFMediaService.class));
        bindService(new Intent(this, PDFMediaService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        // Only a fresh launch loads the book and logs the open; a restored one keeps the saved
        // state and pops any restored alt fragment.
        if (savedInstanceState == null) {
            loadBookData(bookState.book, bookState.loadParams);

            logBookOpen();
        } else {
            popAltFragment();
        }

        org.greenrobot.eventbus.c.a().a(this);
    }

    @Override
    protected void onStart() {
        // A screen that is on counts as foreground, so media resumes. If the screen is still off,
        // the activity stays in background mode.
        super.onStart();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        if (pm.isScreenOn()) {

            isInBackground = false;
            updateMediaServiceState();

        } else {
            isInBackground = true;
        }

        // Turning mode 2 survives a restart; any other mode is reset to 1.
        if (turningMode != 2) {
            setTurningMode(1);
        }
    }

    @Override
    protected void onStop() {
        // The background flag is set here only when the screen is off; onUserLeaveHint covers the
        // home-button case. Media is paused only when either has set it.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (!pm.isScreenOn()) {
            isInBackground = true;
        }
        if (isInBackground) {
            updateMediaServiceState();
        }
        super.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Marks the activity as going to the background before onStop, so onStop pauses the
        // service even though the screen is still on.
        isInBackground = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys match the ones onCreate reads when it restores the activity.
        outState.putBoolean("KEY_IS_BACKGROUND", isInBackground);
        outState.putBoolean("KEY_IS_FIRST_FOR_MEDIA", isFirstForMedia);
        outState.putSerializable("KEY_BOOK_STATE", bookState);
    }

    @Override
    protected void onPause() {
        // Pauses only the current player; the wider service pause happens in onStop when in
        // background.
        super.onPause();
        if (mediaService != null) {
            mediaService.pausePlayer();
        }
    }

    @Override
    protected void onDestroy() {
        // The media callback is cleared before unbinding, so the service no longer calls into this
        // activity once it is destroyed.
        org.greenrobot.eventbus.c.a().b(this);

        if (mediaService != null) {
            mediaService.setMediaCallback(null);
            unbindService(serviceConnection);
        }

        // Undoes registerDownloadReceiver.
        BroadcastRegistry.unregister(actionReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key toggles the toolbar menu and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toolBarFragment.toggleMenu();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onBackPressed() {
        // When k().d() returns 0, back goes through handleBack, which closes menus first and exits
        // last; otherwise the default handling runs.
        if (k().d() == 0) {
            handleBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Null when the service is not bound.
     */
    public String[] getMediaSources() {
        return mediaService != null ? mediaService.getSources() : null;
    }

    @Override
    public int[] getToolBarPosition() {
        return toolBarFragment != null ? toolBarFragment.getMenuPosition() : null;
    }

    @Override
    public void clearAllMedia() {
        if (mediaService != null) {
            mediaService.clearAll();
        }
    }

    @Override
    public MediaItem getCurrentMediaItem() {
        return mediaService != null ? mediaService.getCurrentItem() : null;
    }

    @Override
    public void stopAllMedia() {
        if (mediaService != null) {
            mediaService.stopAll();
        }
    }

    @Override
    public void setMediaPlayer(MediaPlayer2 player) {
        if (mediaService != null) {
            mediaService.setPlayer(player);
        }
    }

    @Override
    public void stopTurning() {
        if (isNewViewerEnabled && bookState.isVerticalMode) {
            if (upDownFragment != null) {
                upDownFragment.stopTurning();
            }
        } else {
            if (leftRightFragment != null) {
                leftRightFragment.stopTurning();
            }
        }
    }

    @Override
    public void refreshCurrentPage() {
        if (isNewViewerEnabled && bookState.isVerticalMode) {
            if (upDownFragment != null) {
                upDownFragment.refreshCurrent();
            }
        } else {
            if (leftRightFragment != null) {
                leftRightFragment.refreshCurrent();
            }
        }
    }

    @Override
    public void onExitClick() {
        exitReader();
    }

    @Override
    public void updateToolBar() {
        if (toolBarFragment != null) {
            toolBarFragment.update();
        }
    }

    @Override
    public void onAltClosed() {
        // Pops the alt fragment only if one is present, then refreshes the toolbar.
        if (k().a("FRAG_EPUBX_ALT") != null) {
            k().c();

            updateToolBar();
        }
    }

    @Override
    public void onSearchItemSelected(int pageIndex) {
        dismissMenuAndJump(pageIndex);
    }

    @Override
    public void onCatalogSelected(int pageIndex) {
        dismissMenuAndJump(pageIndex);
    }

    @Override
    public void toggleToolBar() {
        toolBarFragment.toggle();
    }

    /**
     * Closing or opening the menu also puts the turning fragment back into mode 1.
     */
    @Override
    public void closeMenu() {
        toolBarFragment.hideMenu();
        setTurningMode(1);
    }

    @Override
    public void openMenu() {
        toolBarFragment.toggleMenu();
        setTurningMode(1);
    }

    @Override
    public void showAudioProgress() {
        // Adds the progress fragment only when the service is active and none is shown yet, so
        // repeated calls never stack overlays.
        if (mediaService != null && mediaService.isActive() && getAudioProgressFragment() == null) {
            AudioProgressFragment.newInstance().a(k(), "FRAG_AUDIO_PROGRESS");
        }
    }

    private AudioProgressFragment getAudioProgressFragment() {
        return (AudioProgressFragment) k().a("FRAG_AUDIO_PROGRESS");
    }

    /**
     * Used after a restore to drop an alt fragment that the system re-created.
     */
    public void popAltFragment() {
        if (k().a("FRAG_EPUBX_ALT") != null) {
            k().c();
        }
    }

    @Override
    public void setToolBarLocked(boolean isLocked) {
        toolBarFragment.setLocked(isLocked);
    }

    @Override
    public void setToolBarVisible(boolean isShow) {
        toolBarFragment.setVisible(isShow);
    }

    @Override
    public void onBookmarkSelected(int pageIndex) {
        dismissMenuAndJump(pageIndex);
    }

    /**
     * The vertical fragment refreshes the given scroll index; the left/right fragment ignores it
     * and refreshes bookState.currentPage.
     */
    @Override
    public void refreshPage(int scrollIndex) {
        if (isNewViewerEnabled && bookState.isVerticalMode) {
            if (upDownFragment != null) {
                upDownFragment.refreshPage(scrollIndex);
            }
        } else {
            if (leftRightFragment != null) {
                leftRightFragment.refreshPage(bookState.currentPage);
            }
        }
    }

    /**
     * Vertical mode asks the fragment; otherwise visibility is computed from the current page,
     * second page and layout flags.
     */
    @Override
    public boolean isPageVisible(int pageIndex) {
        if (isNewViewerEnabled && bookState.isVerticalMode) {
            return upDownFragment != null && upDownFragment.isPageVisible(pageIndex);
        } else {
            return PageRangeChecker.isPageVisible(isNewViewerEnabled, isFirstPageSingle, bookState.currentPage, bookState.secondPage, pageIndex);
        }
    }

    @Override
    public void turnToPage(int pageIndex) {
        jumpToPage(pageIndex);
    }


    @Override
    public void onMediaControlButtonClicked(View v) {
        if (mediaService != null) {
            mediaService.onClick(v);
        }
    }


    /**
     * =================================================================================
     * BroadCast
     * ================================================================================
     */

    private void registerDownloadReceiver() {
        // The receiver is kept in a field so onDestroy can unregister the same instance.
        actionReceiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bravano.vvportal.viewer.download.pdf.jump.over");
        filter.addAction("com.bravano.vvportal.viewer.download.img.jump.over");
        filter.addAction("com.bravano.vvportal.viewer.download.big.zip.over");
        filter.addAction("com.bravano.vvportal.viewer.media.audio.paused");
        BroadcastRegistry.register(actionReceiver, filter);
    }


    /**
     * =================================================================================
     * Notify
     * ================================================================================
     */

    private void refreshTurningFragment() {
        // Runs when a charged book is not purchased; the lock state is refreshed first so the
        // pages redraw with the right lock.
        toolBarFragment.refreshLockState();
        if (isNewViewerEnabled && bookState.isVerticalMode) {
            if (upDownFragment != null) {
                upDownFragment.refreshPages();
            }
        } else {
            if (leftRightFragment != null) {
                leftRightFragment.refreshPages();
            }
        }
    }

    /**
     * =================================================================================
     * Exit
     * ================================================================================
     */
    private void handleBack() {
        // Back closes the innermost open layer first: an open submenu, then the menu, and only
        // with neither showing does it leave the reader.
        if (bookState.isSubMenuShowing) {
            toolBarFragment.closeSubMenu();
        } else if (bookState.isMenuShowing) {
            toolBarFragment.toggleMenu();
        } else {
            exitReader();
        }
    }

    private void exitReader() {
        // Logging runs before the stop event and the service shutdown so the close is recorded
        // with the current state; releaseResources comes before finishing.
        logBookClose();

        org.greenrobot.eventbus.c.a().c(new ReadingStopEvent());

        stopMediaService();

        ViewerSearchFragment fragment = (ViewerSearchFragment) k().a("tag_frag_viewer_search");
        if (fragment != null) {
            fragment.clearSearch();
        }

        cancelTasks();
        releaseResources();

        // Calls the base implementation directly, so this activity's own onBackPressed, and with
        // it handleBack, is not entered again.
        super.onBackPressed();
    }

    private void stopMediaService() {

        // Stopping the service pairs with startService in onCreate; the search is stopped and this
        // book's queued download tasks are cancelled as well.
        stopService(new Intent(this, PDFMediaService.class));

        ViewerSearchFragment fragment = (ViewerSearchFragment) k().a("tag_frag_viewer_search");
        if (fragment != null) {
            fragment.stopSearch();
        }
        // stop the task queue
        BookDownloadHelper.stopTasks(bookState.bookId);
    }

    /**
     * =================================================================================
     * Function
     * ================================================================================
     */
    protected void syncMediaPages() {
        // Tells the service which pages are visible and which are loaded. Vertical mode sends the
        // fragment's loaded set and just the current page. Otherwise, on a wide screen with no
        // single first page and pages 4 and 5 showing, it sends visible [4, 5] and loaded {4, 5};
        // in every other case it sends only the current page.
        if (isNewViewerEnabled && bookState.isVerticalMode) {
            if (upDownFragment != null) {
                HashSet<Integer> downloadedSet = upDownFragment.getLoadedPages();
                ArrayList<Integer> visibleList = new ArrayList<>();
                visibleList.add(bookState.currentPage);
                setMediaPagesWithList(downloadedSet, visibleList);
            }
        } else {
            if (leftRightFragment != null) {
                ArrayList<Integer> visibleList = new ArrayList<>();
                HashSet<Integer> downloadedSet = new HashSet<>();
                if (isNewViewerEnabled && !isFirstPageSingle) {
                    visibleList.add(bookState.currentPage);
                    visibleList.add(bookState.secondPage);

                } else {
                    visibleList.add(bookState.currentPage);
                }
                downloadedSet.addAll(visibleList);
                setMediaPagesWithList(downloadedSet, visibleList);
            }
        }
    }

    private void bindGestureListener() {
        // The gesture view needs the state before it gets the active fragment's listener, and that
        // fragment reports page changes back through this activity.
        gestureView.setBookState(bookState);
        if (isNewViewerEnabled && bookState.isVerticalMode) {
            if (upDownFragment != null) {
                gestureView.setViewerBookGestureListener(upDownFragment.getGestureListener());
                upDownFragment.setPageListener(this);
            }
        } else {
            if (leftRightFragment != null) {
                gestureView.setViewerBookGestureListener(leftRightFragment.getGestureListener());
                leftRightFragment.setPageListener(this);
            }
        }
    }

    private void jumpToPage(int pageIndex) {
        // Shared by search, catalog, bookmark, service source changes and turnToPage; nothing
        // happens when the active fragment is missing.
        if (isNewViewerEnabled && bookState.isVerticalMode) {
            if (upDownFragment != null) {
                upDownFragment.jumpToPage(pageIndex);
            }
        } else {
            if (leftRightFragment != null) {
                leftRightFragment.jumpToPage(pageIndex);
            }
        }
    }

    public void setTurningMode(int mode) {
        // The mode is stored even when no fragment exists, so onStart can check it later.
        turningMode = mode;
        if (isNewViewerEnabled && bookState.isVerticalMode) {
            if (upDownFragment != null) {
                upDownFragment.setTurningMode(mode);
            }
        } else {
            if (leftRightFragment != null) {
                leftRightFragment.setTurningMode(mode);
            }
        }
    }

    public void applyOrientation() {
        // Type 1 forces portrait and 2 follows the sensor. Type 3 forces landscape except on a
        // pad. Type 4 forces landscape, except on a pad, when the book is landscape-only, and
        // follows the sensor otherwise. Any other value leaves orientation as it is.
        switch (bookState.orientationType) {
            case 1:
                OrientationUtil.setPortrait(this);
                break;
            case 2:
                OrientationUtil.setSensor(this);
                break;
            case 3:
                if (!isPad) {
                    OrientationUtil.setLandscape(this);
                }
                break;
            case 4:
                if (bookState.isLandscapeOnly) {
                    if (!isPad) {
                        OrientationUtil.setLandscape(this);
                    }
                } else {
                    OrientationUtil.setSensor(this);
                }
                break;
            default:
                break;
        }
    }

    private void initTurningViews() {
        // Removes the fragment of the mode not in use, which after a restore may have been
        // re-created by the system, then finds or creates the one needed.
        gestureView = (ViewerBookGestureDetectorView) findViewById(R.id.rl_viewer_gesture_view);

        if (isNewViewerEnabled && bookState.isVerticalMode) {
            removeFragment("tag_frag_viewer_left_right_turning");
            leftRightFragment = null;
            initUpDownFragment();
        } else {
            removeFragment("tag_frag_viewer_up_down_turning");
            upDownFragment = null;
            initLeftRightFragment();
        }

    }

    /**
     * Null when the service is not bound.
     */
    public VideoView getVideoView() {
        if (mediaService != null) {
            return mediaService.getVideoView();
        } else {
            return null;
        }
    }

    private void updateMediaServiceState() {
        // Does nothing until the service is bound; onServiceConnected calls it again so the
        // connection picks up the current background flag.
        if (mediaService != null) {
            if (isInBackground) {
                mediaService.pause();
            } else {
                mediaService.resume();
                mediaService.resumePlayer();
            }
        }
    }

    public void setVideoView(VideoView mpView) {
        if (mediaService != null) {
            mediaService.setVideoView(mpView);
        }
    }

    /**
     * Called at the end of onBookDataLoaded so the active fragment rebuilds with the newly
     * available page count.
     */
    public void resetTurning() {
        if (isNewViewerEnabled && bookState.isVerticalMode) {
            if (upDownFragment != null) {
                upDownFragment.reset();
            }
        } else {
            if (leftRightFragment != null) {
                leftRightFragment.reset();
            }
        }
    }

    /**
     * The toolbar is closed, then updated, so it redraws in its closed state.
     */
    public void closeToolBar() {
        toolBarFragment.close();
        updateToolBar();
    }

    /**
     * Sets the service back to mode 0.
     */
    public void resetMediaMode() {
        if (mediaService != null) {
            mediaService.setMode(0);
        }
    }

    public void goPrevPage() {
        if (isNewViewerEnabled && bookState.isVerticalMode) {
            if (upDownFragment != null) {
                upDownFragment.prevPage();
            }
        } else {
            if (leftRightFragment != null) {
                leftRightFragment.prevPage();
            }
        }
    }

    public void goNextPage() {
        if (isNewViewerEnabled && bookState.isVerticalMode) {
            if (upDownFragment != null) {
                upDownFragment.nextPage();
            }
        } else {
            if (leftRightFragment != null) {
                leftRightFragment.nextPage();
            }
        }
    }

    public void setTurningListener(TurningListener listener) {
        // Only the vertical fragment has a scroll view to accept the listener; in left/right mode
        // the call is ignored.
        if (upDownFragment != null && upDownFragment.scrollView != null) {
            upDownFragment.scrollView.setTurningListener(listener);
        }
    }

    private void initLeftRightFragment() {
        // The fragment is looked up by tag first, so one the system re-created is reused instead
        // of being added a second time.
        i FM = k();
        leftRightFragment = (LeftRightTurningFragment) FM.a("tag_frag_viewer_left_right_turning");

        if (leftRightFragment == null) {
            p FT = FM.a();

            leftRightFragment = LeftRightTurningFragment.newInstance();

            FT.a(R.id.rl_turning_container, leftRightFragment, "tag_frag_viewer_left_right_turning");
            FT.c(leftRightFragment).c();
        }
    }

    private void initUpDownFragment() {
        i FM = k();
        upDownFragment = (UpDownTurningFragment) FM.a("tag_frag_viewer_up_down_turning");

        if (upDownFragment == null) {
            p FT = FM.a();

            upDownFragment = UpDownTurningFragment.newInstance();

            FT.a(R.id.rl_turning_container, upDownFragment, "tag_frag_viewer_up_down_turning");
            FT.c(upDownFragment).c();
        }
    }


    /**
     * Runs first in onCreate and follows the same find-or-create pattern as the turning fragments.
     */
    private void initToolBarFragment() {
        i FM = k();
        toolBarFragment = (BookToolBarFragment) FM.a("tag_frag_viewer_tool_bar");

        if (toolBarFragment == null) {
            p FT = FM.a();

            toolBarFragment = BookToolBarFragment.newInstance();

            FT.a(R.id.rl_tool_bar_container, toolBarFragment, "tag_frag_viewer_tool_bar");
            FT.c(toolBarFragment).c();
        }
    }

    public void hideAudioProgress() {
        // Does nothing when no progress fragment is shown.
        AudioProgressFragment audioProgressFragment = getAudioProgressFragment();
        if (audioProgressFragment != null) {
            audioProgressFragment.hideProgress();
        }
    }

    private void removeFragment(String tagString) {
        // Does nothing when no fragment has the tag.
        i FM = k();
        androidx.e.a.d fragment = FM.a(tagString);
        if (fragment != null) {
            FM.a().a(fragment).c();
        }
    }

    private void dismissMenuAndJump(int pageIndex) {
        // The menu fragment is closed, if shown, before the jump so the new page is not hidden
        // behind it.
        ViewerMenuFragment menuFrag = (ViewerMenuFragment) k().a("tag_frag_viewer_menu");
        if (menuFrag != null) {
            menuFrag.closeMenu();
        }
        jumpToPage(pageIndex);
    }

    /**
     * =================================================================================
     * log
     * =================================================================================
     */
    @Override
    protected void onStudyStart() {
        // The source id is sent as text. A lesson-based study, with both statics set, logs both
        // the viewer study and the lesson study; otherwise only the viewer study is logged, with
        // no outer book.
        String sourceId = String.valueOf(bookState.sourceId);
        if (sMultimediaInfo != null && sBookInfo != null) {
            StatisticService.startViewerStudy(BookActivity.this, bookState.book, sBookInfo, sourceId);
            StatisticService.startLessonStudy(BookActivity.this, sBookInfo, sMultimediaInfo, sourceId);
        } else {
            StatisticService.startViewerStudy(BookActivity.this, bookState.book, null, sourceId);
        }
    }

    @Override
    protected void onStudyStop() {
        // Same choice as onStudyStart: the lesson info and book are passed when both statics are
        // set, and nulls otherwise.
        String sourceId = String.valueOf(bookState.sourceId);
        if (sMultimediaInfo != null && sBookInfo != null) {
            StatisticService.startViewerStudyWithLesson(BookActivity.this, bookState.book, sBookInfo, sourceId, sMultimediaInfo);
        } else {
            StatisticService.startViewerStudyWithLesson(BookActivity.this, bookState.book, null, sourceId, null);
        }
    }

    private void logBookOpen() {
        // Logs the open with the book from getCurrentBookInfo; logBookClose logs the matching
        // close with the same fields.
        Book book = getCurrentBookInfo();
        BookStatisticHelper.logReading(true, book.id, book.companyId, bookState.openType, bookState.sourceId, book.isPurchased);
    }

    private void logBookClose() {
        Book book = getCurrentBookInfo();
        BookStatisticHelper.logReading(false, book.id, book.companyId, bookState.openType, bookState.sourceId, book.isPurchased);
    }

    private Book getCurrentBookInfo() {
        // With sMultimediaInfo and sBookInfo both set, sBookInfo is reported; if either is null,
        // bookState.book is used.
        Book book;
        if (sMultimediaInfo != null && sBookInfo != null) {
            book = sBookInfo;
        } else {
            book = bookState.book;
        }
        return book;
    }

    /**
     * =================================================================================
     * 试题页
     * ================================================================================
     */

    @m(a = ThreadMode.MAIN)
    public void onQuestionClick(QuestionClickEvent event) {
        // Looks for an existing paper fragment first, so repeated clicks open only one.
        QuestionPaperFragment fragment = (QuestionPaperFragment) k().a("QUESTION_PAPER");

        if (fragment == null) {
            fragment = QuestionPaperFragment.newInstance(event.bookId, event.question.paper.id);

            FragmentHelper.addFragment(k(), R.id.root_viewer_book, fragment, "QUESTION_PAPER");
        }
    }

    @m(a = ThreadMode.MAIN)
    public void onCloseQuestionPaper(CloseQuestionPaperEvent event) {
        // Removes the paper fragment added by onQuestionClick.
        FragmentHelper.removeFragment(k(), "QUESTION_PAPER");
    }


    /**
     * =================================================================================
     * 回调
     * ================================================================================
     */
    @Override
    protected void onToolBarRefresh() {
        updateToolBar();
    }

    @Override
    protected void reloadBookData() {
        // Same load as onBookUpdated except the last flag is true here and false there; the task
        // is added to the task manager so cancelTasks can stop it.
        bookLoadTask = new BookLoadTask(this, bookState.bookId, bookState.book.identifier, true);
        bookLoadTask.executeOnExecutor(MyApplication.instance.executorService);
        getTaskManager().addTask(bookLoadTask);
    }

    @Override
    public void onBookInfoReceived(Book book, Object pageAddInfoData, int type, boolean needUpdatedPage, HashMap<Integer, Boolean> bookmark, HashMap<String, QuestionAnswerInfo> questionInfoMap) {
        // Results for other types, or a null book, only dismiss the loading view. With page data,
        // the page info, bookmarks and answers replace the stored ones where present. Charge type
        // 2 finishes loading; type 3 finishes only if purchased and otherwise shows the purchase
        // hint; other types stop after storing. Without page data, loading finishes only for the
        // same book id once it is purchased.
        dismissLoading();

        if (book != null && BookTypes.isViewerType(type)) {
            bookState.book = book;

            if (needUpdatedPage) {
                if (pageAddInfoData != null) {
                    bookState.pageAddInfos = (ArrayList) pageAddInfoData;
                }
                if (bookmark != null) {
                    bookState.bookmarks = bookmark;
                }
                if (questionInfoMap != null) {
                    bookState.questionInfoMap = questionInfoMap;
                }
                if (bookState.book.chargeType == 2) {
                    onBookDataLoaded();
                } else if (bookState.book.chargeType == 3) {
                    if (!bookState.book.isPurchased) {
                        refreshTurningFragment();
                        showPurchaseHint(bookState);
                    } else {
                        onBookDataLoaded();
                    }
                }
            } else if (book.id == bookState.bookId && book.isPurchased) {
                onBookDataLoaded();
            }
        }
    }

    private void onBookDataLoaded() {
        // Lifts the trial limit by making every page available; for example, a 200-page book goes
        // from its trial count to 200 available pages.
        bookState.isTrial = false;
        bookState.availablePageCount = bookState.pageCount;

        // The user id is set only when a member is present.
        if (MyApplication.instance.member != null) {
            bookState.userId = MyApplication.instance.member.id;
        }

        toolBarFragment.refreshBookInfo();

        StatisticsManager.getInstance().updateBookStatus(bookState.bookId, bookState.book.identifier, bookState.readingType);

        // The service gets the updated state so media on newly unlocked pages can be used.
        if (mediaService != null) {
            mediaService.setReaderState(bookState);
        }

        ViewerSearchFragment fragment = (ViewerSearchFragment) k().a("tag_frag_viewer_search");
        if (fragment != null) {
            fragment.refreshResult();
        }
        // Reset comes last so the fragment rebuilds with every field above already updated.
        resetTurning();
    }

    @Override
    public void onMediaAction(MediaActionTarget t, MediaItem mediaItem) {
        if (mediaService != null) {
            mediaService.handleAction(t, mediaItem);
        }
    }

    @Override
    public void selectMedia(MediaItem mediaItem) {
        if (mediaService != null) {
            mediaService.selectItem(mediaItem);
        }
    }

    @Override
    public void retainMediaPages(HashSet<Integer> downloadedSet) {
        if (mediaService != null) {
            mediaService.retainSelected(downloadedSet);
        }
    }

    @Override
    public void setMediaPagesWithList(HashSet<Integer> downloadedSet, ArrayList<Integer> visibleList) {
        if (mediaService != null) {
            // when notify the medias, have played before will reset
            if (isFirstForMedia) {
                // The stored media mode is applied only before the first selection after a fresh
                // launch; after that the mode the service already holds is kept.
                mediaService.setMode(bookState.mediaMode);
            }
            mediaService.updateSelection(downloadedSet, visibleList, needMediaSync, isFirstForMedia);
            // Both flags are cleared only when the service exists, so a call made before binding
            // leaves them set for the next sync.
            isFirstForMedia = false;
            needMediaSync = false;
        }
    }

    @Override
    public void loadMediaPage(MediaItem mediaItem) {
        // Acts only on an available page, in vertical mode, when the service reports it not
        // loaded; the scroll view reloads the page and the service refreshes its media. Left/right
        // mode does nothing here.
        if (mediaService != null && PageRangeChecker.isPageAvailable(bookState.availablePageCount, mediaItem.pageIndex, bookState.isTrial)) {
            if (isNewViewerEnabled && bookState.isVerticalMode) {
                ArrayList<Integer> download = new ArrayList<>();
                download.add(mediaItem.pageIndex);
                if (!mediaService.isAllLoaded(download)) {
                    if (upDownFragment != null && upDownFragment.scrollView != null) {
                        upDownFragment.scrollView.reloadPage(mediaItem.pageIndex);
                    }

                    mediaService.refresh(download);
                }
            }
        }
    }

    @Override
    public void resetMedia(MediaItem mediaItem) {
        if (mediaService != null) {
            mediaService.selectAndReset(mediaItem);
        }
    }

    /**
     * Passes the indexes straight to the service; nothing happens when it is not bound.
     */
    public void playMediaAt(int groupIndex, int itemIndex, int pageIndex) {
        if (mediaService != null) {
            mediaService.playAt(groupIndex, itemIndex, pageIndex);
        }
    }

    public void loadScrollPage(int pageIndex) {
        // The scroll-view helpers below only act when the vertical fragment and its scroll view
        // exist.
        if (upDownFragment != null && upDownFragment.scrollView != null) {
            upDownFragment.scrollView.loadPage(pageIndex);
        }
    }

    public void releaseScrollPage(int pageIndex) {
        if (upDownFragment != null && upDownFragment.scrollView != null) {
            upDownFragment.scrollView.releasePage(pageIndex);
        }
    }

    public void refreshLeftRightPage(int pageIndex) {
        // Only acts when the left/right fragment and its turning view exist.
        if (leftRightFragment != null && leftRightFragment.turningView != null) {
            leftRightFragment.turningView.refreshPage(pageIndex);
        }
    }

    public void updateScrollPage(int pageIndex) {
        if (upDownFragment != null && upDownFragment.scrollView != null) {
            upDownFragment.scrollView.updatePage(pageIndex);
        }
    }

    public void setGestureListener(int index, LeftRightTurningFragment.TurningGestureListener listener) {
        if (leftRightFragment != null && leftRightFragment.turningView != null) {
            leftRightFragment.turningView.setGestureListener(index, listener);
        }
    }

    @Override
    protected void onBookUpdated(int id, int type) {
        // Reloads only when the update matches this reader. A book type must match the book id; a
        // series type must match the series id, and series must be enabled. Because && binds
        // before ||, the series flag applies only to the series case.
        if ((BookTypes.isBookType(type) && bookState.book != null && bookState.book.id == id
                || BookTypes.isSeriesType(type) && bookState.series != null && bookState.series.id == id
                && AppConfig.isSeriesEnabled())) {
            bookLoadTask = new BookLoadTask(this, bookState.bookId, bookState.book.identifier, false);
            bookLoadTask.executeOnExecutor(MyApplication.instance.executorService);
            getTaskManager().addTask(bookLoadTask);
        }
    }

    /**
     * =================================================================================
     * 事件
     * ================================================================================
     */
    @m
    public void showLinkEvent(LinkClickEvent event) {
        // Shows the link in the active fragment, then saves the page if it is available.
        if (isNewViewerEnabled && bookState.isVerticalMode) {
            if (upDownFragment != null) {
                upDownFragment.showLink(event.pageIndex, event.linkId, event.linkType);
            }
        } else {
            if (leftRightFragment != null) {
                leftRightFragment.showLink(event.pageIndex, event.linkId, event.linkType);
            }
        }

        savePageIfNeeded();
    }

    private void savePageIfNeeded() {
        // The page is computed from the layout flag and state. Pages outside the available range,
        // for example past the trial limit, are not saved.
        int page = PageIndexCalculator.calculate(bookState.isFirstPageSingle, bookState);
        if (!PageRangeChecker.isPageAvailable(bookState.availablePageCount, page, bookState.isTrial)) {
            return;
        }
        PageSaver.save(page, bookState.currentPage);
    }
}
