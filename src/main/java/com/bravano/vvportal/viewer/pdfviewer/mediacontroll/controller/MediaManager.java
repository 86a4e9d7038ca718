/*
 * One shared instance serves the book screen. init wires the three music buttons and a local
 * broadcast receiver. prepareChangePageMedia reads a page's links and music from the database on
 * the calling thread, then rebuilds the link boxes on the main thread. The scale and translate
 * calls keep those boxes aligned with the zoomed page. A click on a box goes to a page, URL or
 * service jump on the activity, to audio segments played through MediaPlayerModel, or to a
 * full-screen picture or video overlay. Any media file not yet on disk starts
 * DownloadManager.mediaJump, and MediaJumpReceiver resumes the waiting link when the download
 * broadcasts. The playing box, segment index, pending link and music-off flag are shared across
 * all these paths.
 */
package com.bravano.vvportal.viewer.pdfviewer.mediacontroll.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.BookInfo;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.BookLink;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.BookMedia;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.PageBGM;
import com.bravano.vvportal.viewer.pdfviewer.mediacontroll.entity.LinkSetting;
import com.bravano.vvportal.viewer.pdfviewer.mediacontroll.model.MediaPlayerModel;
import com.bravano.vvportal.viewer.pdfviewer.mediacontroll.model.MediaPlayerService;
import com.bravano.vvportal.viewer.pdfviewer.mediacontroll.ui.PageLinkBox;
import com.bravano.vvportal.viewer.pdfviewer.variables.ViewerBookState;

import java.io.File;
import java.util.ArrayList;

/**
 * The page media of the PDF viewer. For the shown pages it lays a PageLinkBox over every link, plays
 * link audio (a link's audio is a list of "mediaId_start_end" segments, in seconds), shows pictures
 * and videos, and plays the background music of the page (book_page_bgm) or of the whole book
 * (BookInfo.bookBgm over its page range). A media file that is not downloaded yet is asked of the
 * download first, and the link acts once the download reports it.
 */
public class MediaManager implements MediaManagerInterface, PageLinkBox.OnLinkBoxClickListener,
        MediaPlayerModel.OnLinkAudioListener, View.OnClickListener {

    /**
     * changeAudioPlayMode: everything stops / the page's audio plays from its first link / the
     * background music is switched on.
     */
    public static final int AUDIO_MODE_STOP = 0;
    public static final int AUDIO_MODE_PAGE_AUDIO = 1;
    public static final int AUDIO_MODE_BGM = 2;

    /**
     * The lazily created shared instance outlives a single book, so clearDataSource and onDestroy
     * are what reset its state.
     */
    private static MediaManager instance;

    /**
     * Posts work to the main thread; onDestroy removes every pending post, so a late prepare
     * result never runs against released views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MediaPlayerModel playerModel = MediaPlayerModel.getInstance();

    private BookActivity activity;
    private FrameLayout rlMedia;
    private ImageButton btnImageMusic;
    private ImageButton btnLinkMusic;
    private ImageButton btnPageBgm;
    private MediaJumpReceiver mediaJumpReceiver;

    // 当前页面的链接
    private final ArrayList<PageLinkBox> linkBoxes = new ArrayList<>();
    // 当前页面的音频链接（按播放顺序）
    private final ArrayList<PageLinkBox> audioBoxes = new ArrayList<>();
    // 正在播放的链接和其音频段
    private PageLinkBox playingBox;
    /**
     * Each entry is one "mediaId_start_end" item split on '_': index 0 is the media id, and
     * indexes 1 and 2, when present, are the start and end in seconds.
     */
    private ArrayList<String[]> playingSegments;
    /**
     * Position in playingSegments; it advances on completion or on a refused segment, and it stays
     * put while a download is awaited.
     */
    private int segmentIndex;
    // 是否连续播放页面所有音频
    private boolean playingPageAudio;
    // 等待下载完成的链接
    private int pendingLinkId = -1;

    // 当前页面背景音乐的媒体id (0: 没有)
    private int pageBgmMediaId;
    /**
     * Set when the user turns music off with the button: changePageBgm still records the page's id
     * but starts nothing until AUDIO_MODE_BGM clears the flag; loadBookData and clearDataSource
     * also reset it.
     */
    private boolean bgmClosed;

    /**
     * The book whose bookInfo and pageBgms are cached; -1 means none, so the next loadBookData
     * reads both tables again.
     */
    private int bookIdOfData = -1;
    private BookInfo bookInfo;
    private ArrayList<PageBGM> pageBgms = new ArrayList<>();
    // 标识最近一次页面准备，过时的结果不再显示
    private int prepareSerial;

    /**
     * Zoom factor that applyScale puts on every box, kept so boxes built later get the current
     * zoom.
     */
    private float zoomScale = 1.0f;

    private MediaManager() {
    }

    public static synchronized MediaManager getInstance() {
        if (instance == null) {
            instance = new MediaManager();
        }
        return instance;
    }

    // ------------------------------------------------------------------
    // MediaManagerInterface
    // ------------------------------------------------------------------

    @Override
    public void init(BookActivity activity, FrameLayout rlMedia, ImageButton imageMusicBtn, ImageButton linkMusicBtn,
                     ImageButton pageBgmBtn) {
        this.activity = activity;
        this.rlMedia = rlMedia;
        btnImageMusic = imageMusicBtn;
        btnLinkMusic = linkMusicBtn;
        btnPageBgm = pageBgmBtn;
        if (btnImageMusic != null) btnImageMusic.setOnClickListener(this);
        if (btnLinkMusic != null) btnLinkMusic.setOnClickListener(this);
        if (btnPageBgm != null) btnPageBgm.setOnClickListener(this);
        playerModel.setOnLinkAudioListener(this);

        // Registering only when no receiver exists keeps a repeated init from adding a second
        // receiver; onDestroy unregisters it and sets it back to null.
        if (mediaJumpReceiver == null) {
            mediaJumpReceiver = new MediaJumpReceiver();
            BroadcastTool.registerLocalReceiver(mediaJumpReceiver,
                    new IntentFilter("com.bravano.vvportal.viewer.download.media.jump.over"));
        }
        // Button visibility depends on the current audio boxes and player state, so it is set
        // right away instead of waiting for the first page.
        refreshButtons();
    }

    @Override
    public void onStart() {
        playerModel.resumeAll();
        refreshButtons();
    }

    @Override
    public void onStop() {
        playerModel.pauseAll();
    }

    @Override
    public void onDestroy() {
        if (mediaJumpReceiver != null) {
            BroadcastTool.unregisterLocalReceiver(mediaJumpReceiver);
            mediaJumpReceiver = null;
        }
        // Drops queued prepare results and reposted removeMediaLink calls before the views are
        // cleared below.
        handler.removeCallbacksAndMessages(null);
        if (rlMedia != null) rlMedia.removeAllViews();
        linkBoxes.clear();
        audioBoxes.clear();
        playingBox = null;
        activity = null;
        rlMedia = null;
        btnImageMusic = null;
        btnLinkMusic = null;
        btnPageBgm = null;
    }

    @Override
    public void clearDataSource() {
        // Stopping first clears the playing box and stops both link audio and music before the
        // player releases its resources.
        changeAudioPlayMode(AUDIO_MODE_STOP);
        playerModel.releaseAll();
        bookIdOfData = -1;
        bookInfo = null;
        pageBgms = new ArrayList<>();
        pageBgmMediaId = 0;
        bgmClosed = false;
        pendingLinkId = -1;
    }

    @Override
    public void removeMediaLink() {
        // Views may only be changed on the main thread, so a call from another thread reposts
        // itself and returns at once; the clearing then happens later, not before this call
        // returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeMediaLink();
                }
            });
            return;
        }
        if (rlMedia != null) rlMedia.removeAllViews();
        linkBoxes.clear();
        audioBoxes.clear();
        if (playingBox != null) playingBox = null;
    }

    /**
     * Reads the links and music of the shown pages from the database (off the main thread), then
     * lays the links out on the main thread.
     */
    @Override
    public void prepareChangePageMedia(int pageNo, boolean isLand, boolean isTurnPage) {
        final ViewerBookState bookState = ViewerBookState.getInstance();
        final int serial;
        synchronized (this) {
            // Each call takes a new serial; the posted runnable compares it, so when pages change
            // quickly only the latest prepare lays out links.
            serial = ++prepareSerial;
        }
        final ArrayList<Integer> pages = new ArrayList<>();
        pages.add(pageNo);
        // The right page joins only in landscape, when pageNo is the spread's left page and the
        // right page exists; e.g. rightPageNo 11 with pageCounts 10 is skipped.
        if (isLand && pageNo == bookState.leftPageNo && bookState.rightPageNo <= bookState.pageCounts) {
            pages.add(bookState.rightPageNo);
        }

        final ArrayList<BookLink> links = new ArrayList<>();
        int bgmMediaId = 0;
        // The database work runs on the calling thread; a failure is logged and keeps whatever
        // links were already read, with music id 0, so the page still shows.
        try {
            loadBookData(bookState.bookId);
            for (int page : pages) {
                links.addAll(ViewerDAO.getInstance().getBookLinksByPage(bookState.bookId, page));
            }
            // Music is chosen from the first listed page only, even for a two-page spread.
            bgmMediaId = findBgmMediaId(pages.get(0), bookState.pageCounts);
        } catch (Exception e) {
            LogTool.error(e);
        }

        final int finalBgmMediaId = bgmMediaId;
        final boolean stopAudio = isTurnPage;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Drops a result that a newer prepare has replaced, or one that arrives after
                // onDestroy has cleared the views.
                if (serial != prepareSerial || rlMedia == null || activity == null) return;
                if (stopAudio) {
                    stopLinkAudio();
                }
                showLinks(links, pages);
                changePageBgm(finalBgmMediaId);
                refreshButtons();
            }
        });
    }

    @Override
    public void changeMediaPageScale(float scale, float distanceX, float distanceY) {
        zoomScale = scale;
        for (PageLinkBox box : linkBoxes) {
            applyScale(box);
        }
        // The offsets are truncated to whole pixels before scrolling.
        changeMediaPageTranslate((int) distanceX, (int) distanceY);
    }

    @Override
    public void changeMediaPageTranslate(float distanceX, float distanceY) {
        if (rlMedia == null) return;
        ViewerBookState bookState = ViewerBookState.getInstance();
        // Same rule as the search highlights: the page's left top corner lands at (-dx, -dy).
        rlMedia.scrollTo((int) (distanceX + bookState.pageX), (int) (distanceY + bookState.pageY));
    }

    @Override
    public void refreshLinkImageByMediaIdPageNo(int mediaId, int pageNo) {
        for (PageLinkBox box : linkBoxes) {
            // Redraws only image-showing boxes on that page whose linkShowValue parses to mediaId,
            // reading the file path again.
            if (box.getPageNo() == pageNo && box.showsImage() && parseInt(box.getLink().linkShowValue) == mediaId) {
                box.showImageFile(getMediaFile(mediaId));
            }
        }
    }

    /**
     * @param mode AUDIO_MODE_STOP, AUDIO_MODE_PAGE_AUDIO or AUDIO_MODE_BGM
     */
    public void changeAudioPlayMode(int mode) {
        switch (mode) {
            case AUDIO_MODE_PAGE_AUDIO:
                playPageAudio();
                break;
            case AUDIO_MODE_BGM:
                // Turning music on clears the user's off flag and replays the current page's music
                // id.
                bgmClosed = false;
                changePageBgm(pageBgmMediaId);
                break;
            case AUDIO_MODE_STOP:
            // Any unknown mode acts like AUDIO_MODE_STOP.
            default:
                stopLinkAudio();
                playerModel.stopBgm();
                break;
        }
        refreshButtons();
    }

    // ------------------------------------------------------------------
    // 数据
    // ------------------------------------------------------------------

    private synchronized void loadBookData(int bookId) throws Exception {
        // On a cache hit (same book, info already read) nothing is read; otherwise both tables are
        // read again, and the music-off flag is reset for the new book.
        if (bookIdOfData == bookId && bookInfo != null) return;
        bookInfo = ViewerDAO.getInstance().getBookInfoById(bookId);
        pageBgms = ViewerDAO.getInstance().getPageBGMsByBookId(bookId);
        bookIdOfData = bookId;
        bgmClosed = false;
    }

    /**
     * The page's own music first, else the book's music when the page lies in its range.
     */
    private int findBgmMediaId(int pageNo, int pageCounts) {
        // Entries are checked in list order and the first match wins. A positive bgmBookPage
        // matches that one page. Otherwise bgmStart..bgmEnd is an inclusive range: an empty end
        // means the start page alone, and a start of 0 or non-numeric text disables the entry.
        // E.g. start "3" with end "" matches only page 3.
        for (PageBGM bgm : pageBgms) {
            if (bgm.bgmBookPage > 0) {
                if (bgm.bgmBookPage == pageNo) return bgm.bgmMediaId;
            } else {
                int start = parseInt(bgm.bgmStart);
                int end = TextUtils.isEmpty(bgm.bgmEnd) ? start : parseInt(bgm.bgmEnd);
                if (start > 0 && pageNo >= start && pageNo <= end) return bgm.bgmMediaId;
            }
        }
        // For book music a start below 1 becomes 1, and an empty or non-positive end means the
        // last page; e.g. start "" and end "0" in a 120-page book covers pages 1 to 120.
        if (bookInfo != null && bookInfo.bookBgm > 0) {
            int start = Math.max(parseInt(bookInfo.bookBgmStart), 1);
            int end = TextUtils.isEmpty(bookInfo.bookBgmEnd) || parseInt(bookInfo.bookBgmEnd) <= 0
                    ? pageCounts : parseInt(bookInfo.bookBgmEnd);
            if (pageNo >= start && pageNo <= end) return bookInfo.bookBgm;
        }
        // 0 means no music; changePageBgm then stops the player and refreshButtons hides the music
        // button.
        return 0;
    }

    private File getMediaFile(int mediaId) {
        try {
            // Looks the row up under the shown book, but builds the path from the row's own
            // mediaBookId.
            BookMedia media = ViewerDAO.getInstance().getBookMediaById(ViewerBookState.getInstance().bookId, mediaId);
            if (media == null || TextUtils.isEmpty(media.mediaUrl)) return null;
            File file = FileTool.getBookDirFileByFileName(media.mediaBookId, FileTool.getDownloadFileName(media.mediaUrl));
            // A missing path, a non-file or an empty file all count as not downloaded, which makes
            // callers ask the download for it.
            return file.isFile() && file.length() > 0 ? file : null;
        } catch (Exception e) {
            LogTool.error(e);
            return null;
        }
    }

    // ------------------------------------------------------------------
    // 链接
    // ------------------------------------------------------------------

    private LinkSetting findSetting(int linkType) {
        // Returns the first setting whose linkType matches, or null when there are no settings or
        // no match.
        ArrayList<LinkSetting> settings = ViewerBookState.getInstance().linkSettingArray;
        if (settings == null) return null;
        for (LinkSetting setting : settings) {
            if (setting.linkType == linkType) return setting;
        }
        return null;
    }

    /**
     * Link rectangles are in page points (the page is pdfWidth wide); in landscape the right page
     * starts half a page rectangle to the right.
     */
    private void showLinks(ArrayList<BookLink> links, ArrayList<Integer> pages) {
        // Saved before removeMediaLink clears the boxes, so the playing link keeps its highlight
        // on the recreated box.
        PageLinkBox lastPlaying = playingBox;
        // Runs synchronously here, since showLinks is only called from the main-thread runnable.
        removeMediaLink();
        ViewerBookState bookState = ViewerBookState.getInstance();
        boolean isLand = activity.isLand;
        // In landscape each page takes half of pageW, and scale maps PDF points to pixels; e.g.
        // pageW 1000 in landscape with pdfWidth 250 gives onePageW 500 and scale 2, while a
        // pdfWidth of 0 falls back to scale 1.
        float onePageW = isLand ? bookState.pageW / 2 : bookState.pageW;
        float scale = bookState.pdfWidth > 0 ? onePageW / bookState.pdfWidth : 1;

        for (BookLink link : links) {
            boolean rightPage = isLand && link.linkPage == bookState.rightPageNo && pages.size() > 1;
            // E.g. a right-page link at linkPosX 40, with scale 2 and pageX 10, lands at 10 + 500
            // + 80 = 590.
            float x = bookState.pageX + (rightPage ? onePageW : 0) + link.linkPosX * scale;
            float y = bookState.pageY + link.linkPosY * scale;
            int w = Math.max(1, (int) (link.linkPosW * scale));
            int h = Math.max(1, (int) (link.linkPosH * scale));

            PageLinkBox box = new PageLinkBox(activity, link, link.linkPage, x, y);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
            // The margins are truncated to int, while the box keeps the float x and y as the base
            // that applyScale measures its pivot from.
            lp.leftMargin = (int) x;
            lp.topMargin = (int) y;
            box.applyStyle(findSetting(link.linkEventType), scale);
            box.setOnLinkBoxClickListener(this);
            rlMedia.addView(box, lp);
            linkBoxes.add(box);
            if (link.linkEventType == PageLinkBox.EVENT_AUDIO) {
                audioBoxes.add(box);
            }
            // The match is by linkId, because the box objects are new on every layout.
            if (lastPlaying != null && lastPlaying.getLink().linkId == link.linkId) {
                playingBox = box;
                box.setPlaying(true);
            }
            // An image box shows its linkShowValue media; when the file is not on disk a download
            // is requested, and the receiver redraws the box once that link is reported.
            if (box.showsImage()) {
                int mediaId = parseInt(link.linkShowValue);
                if (!box.showImageFile(getMediaFile(mediaId))) {
                    requestMedia(link, mediaId);
                }
            }
            applyScale(box);
        }
    }

    /**
     * Boxes scale about the page's left top corner, as the page does.
     */
    private void applyScale(PageLinkBox box) {
        ViewerBookState bookState = ViewerBookState.getInstance();
        // The pivot is relative to the box's own origin, so every box scales about the page
        // corner; e.g. pageX 10 with a box base of 110 gives pivotX -100.
        box.setPivotX(bookState.pageX - box.getBaseX());
        box.setPivotY(bookState.pageY - box.getBaseY());
        box.setScaleX(zoomScale);
        box.setScaleY(zoomScale);
    }

    @Override
    public void onLinkBoxClick(PageLinkBox box) {
        if (activity == null) return;
        BookLink link = box.getLink();
        switch (link.linkEventType) {
            case PageLinkBox.EVENT_PAGE:
                activity.onLinkToPage(link.linkEventValue);
                break;
            case PageLinkBox.EVENT_URL:
                activity.onLinkToUrl(link.linkEventValue);
                break;
            case PageLinkBox.EVENT_SERVICE:
                activity.onLinkToService(link.linkEventValue);
                break;
            case PageLinkBox.EVENT_AUDIO:
                // A second click on the loaded playing link pauses or resumes it; any other audio
                // link starts from its first segment and ends continuous page play.
                if (box == playingBox && playerModel.isLinkLoaded()) {
                    toggleLinkAudio();
                } else {
                    playingPageAudio = false;
                    playLinkAudio(box);
                }
                break;
            case PageLinkBox.EVENT_VIDEO:
                showVideo(box);
                break;
            case PageLinkBox.EVENT_IMAGE:
                showPicture(box);
                break;
            default:
                break;
        }
        refreshButtons();
    }

    /**
     * Asks the download for a link's media first; the download reports it with a media jump.
     */
    private void requestMedia(BookLink link, int mediaId) {
        ViewerBookState bookState = ViewerBookState.getInstance();
        // Only one waiting link is remembered: a newer request replaces it, and the receiver
        // ignores reports for any other link.
        pendingLinkId = link.linkId;
        if (link.linkEventType == PageLinkBox.EVENT_AUDIO && activity != null) {
            // The audio info shown here is hidden again by the receiver when any media jump
            // reports.
            activity.switchAudioInfo(true);
        }
        DownloadManager.getInstance().mediaJump(bookState.bookId, 0, bookState.userId, bookState.isOffLineRead,
                link.linkId, link.linkEventType, mediaId);
    }

    private void showPicture(PageLinkBox box) {
        // Picture and video links carry a single media id in linkEventValue; text that is not a
        // number gives 0.
        int mediaId = parseInt(box.getLink().linkEventValue);
        File file = getMediaFile(mediaId);
        if (file == null) {
            requestMedia(box.getLink(), mediaId);
            return;
        }
        final ImageView picture = new ImageView(activity);
        picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
        picture.setBackgroundColor(activity.getResources().getColor(R.color.viewer_media_overlay_pdf));
        picture.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
        // Tapping the picture removes it, which is the only way it leaves the screen.
        picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rlMedia != null) rlMedia.removeView(picture);
            }
        });
        addOverlay(picture);
    }

    private void showVideo(PageLinkBox box) {
        int mediaId = parseInt(box.getLink().linkEventValue);
        File file = getMediaFile(mediaId);
        if (file == null) {
            requestMedia(box.getLink(), mediaId);
            return;
        }
        // Link audio stops and music pauses while the video plays; closing the overlay replays the
        // current page's music through changePageBgm.
        stopLinkAudio();
        playerModel.pauseBgm();
        final FrameLayout overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(activity.getResources().getColor(R.color.viewer_media_overlay_pdf));
        final VideoView videoView = new VideoView(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = android.view.Gravity.CENTER;
        overlay.addView(videoView, lp);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.stopPlayback();
                if (rlMedia != null) rlMedia.removeView(overlay);
                changePageBgm(pageBgmMediaId);
            }
        });
        videoView.setVideoURI(Uri.fromFile(file));
        addOverlay(overlay);
        videoView.start();
    }

    /**
     * Pictures and videos cover the screen, outside the zoomed page layer's offset.
     */
    private void addOverlay(View view) {
        ViewerBookState bookState = ViewerBookState.getInstance();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(bookState.screenWidth, bookState.screenHeight);
        // Margins equal to the current scroll put the overlay over the visible area, since
        // changeMediaPageTranslate scrolls rlMedia.
        lp.leftMargin = rlMedia.getScrollX();
        lp.topMargin = rlMedia.getScrollY();
        rlMedia.addView(view, lp);
    }

    // ------------------------------------------------------------------
    // 音频
    // ------------------------------------------------------------------

    private void playPageAudio() {
        // With no audio links on the page nothing starts, and playingPageAudio stays false.
        if (audioBoxes.isEmpty()) return;
        playingPageAudio = true;
        playLinkAudio(audioBoxes.get(0));
    }

    private void playLinkAudio(PageLinkBox box) {
        // Clears the highlight of the previous link before the new one takes over.
        if (playingBox != null) playingBox.setPlaying(false);
        playingBox = box;
        playingSegments = new ArrayList<>();
        String value = box.getLink().linkEventValue;
        if (!TextUtils.isEmpty(value)) {
            // E.g. "12_1.5_4|13" gives the segments [12, 1.5, 4] and [13]; items with an empty id
            // are dropped.
            for (String item : value.split("\\|")) {
                String[] parts = item.split("_");
                if (parts.length >= 1 && !TextUtils.isEmpty(parts[0])) playingSegments.add(parts);
            }
        }
        segmentIndex = 0;
        playSegment();
    }

    /**
     * Plays the current segment of the playing link; a missing file is asked of the download.
     */
    private void playSegment() {
        // Past the last segment, or with nothing playing, the link is finished.
        if (playingBox == null || playingSegments == null || segmentIndex >= playingSegments.size()) {
            onLinkFinished();
            return;
        }
        String[] segment = playingSegments.get(segmentIndex);
        int mediaId = parseInt(segment[0]);
        File file = getMediaFile(mediaId);
        if (file == null) {
            // Playback waits here; the receiver calls playSegment again with the same segmentIndex
            // once this link's download is reported.
            requestMedia(playingBox.getLink(), mediaId);
            return;
        }
        // Times are given in seconds, e.g. "1.5" becomes 1500 ms; a missing start or end is passed
        // as 0.
        int startMs = segment.length > 1 ? secondsToMs(segment[1]) : 0;
        int endMs = segment.length > 2 ? secondsToMs(segment[2]) : 0;
        // When the player refuses a segment, that segment is skipped and the next is tried by
        // recursion until the list ends.
        if (playerModel.playLinkAudio(file, startMs, endMs)) {
            playingBox.setPlaying(true);
            startService();
        } else {
            segmentIndex++;
            playSegment();
        }
        refreshButtons();
    }

    @Override
    public void onLinkAudioComplete() {
        // The player reports the end of a segment; the next one follows, or the link finishes.
        segmentIndex++;
        playSegment();
    }

    /**
     * The link's last segment ended: with the page audio on, the next audio link follows.
     */
    private void onLinkFinished() {
        PageLinkBox finished = playingBox;
        if (finished != null) finished.setPlaying(false);
        playingBox = null;
        playingSegments = null;
        if (playingPageAudio && finished != null) {
            // indexOf gives -1 when the box is no longer on the page, so next becomes 0 and the
            // chain stops.
            int next = audioBoxes.indexOf(finished) + 1;
            if (next > 0 && next < audioBoxes.size()) {
                playLinkAudio(audioBoxes.get(next));
                return;
            }
        }
        // Reached when page play is off or no audio link follows, so continuous play ends here.
        playingPageAudio = false;
        refreshButtons();
    }

    private void toggleLinkAudio() {
        if (playerModel.isLinkPlaying()) {
            playerModel.pauseLinkAudio();
        } else {
            playerModel.resumeLinkAudio();
        }
    }

    /**
     * Resets the page-play flag, highlight and segments before stopping the player, so a later
     * completion callback finds no playing link.
     */
    private void stopLinkAudio() {
        playingPageAudio = false;
        if (playingBox != null) playingBox.setPlaying(false);
        playingBox = null;
        playingSegments = null;
        playerModel.stopLinkAudio();
    }

    private void changePageBgm(int mediaId) {
        // The id is recorded even when nothing plays, so the button, the video close and the
        // receiver can all replay it.
        pageBgmMediaId = mediaId;
        if (mediaId <= 0) {
            playerModel.stopBgm();
            return;
        }
        // The user closed the music: keep the id, but start nothing.
        if (bgmClosed) return;
        File file = getMediaFile(mediaId);
        if (file == null) {
            ViewerBookState bookState = ViewerBookState.getInstance();
            // linkId -1 marks a music download; pendingLinkId is left alone, and the receiver
            // treats a -1 report as music and replays the current page's id.
            DownloadManager.getInstance().mediaJump(bookState.bookId, 0, bookState.userId, bookState.isOffLineRead,
                    -1, PageLinkBox.EVENT_AUDIO, mediaId);
            playerModel.stopBgm();
            return;
        }
        // The service starts only when playback actually began.
        if (playerModel.playBgm(file)) {
            startService();
        }
    }

    private void startService() {
        // Falls back to the application context once onDestroy has cleared the activity.
        Context context = activity != null ? activity : MyApplication.instance;
        context.startService(new Intent(context, MediaPlayerService.class));
    }

    // ------------------------------------------------------------------
    // 按钮
    // ------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        // The page-audio button stops continuous page play when it is on, and otherwise starts it
        // from the first audio link.
        if (v == btnImageMusic) {
            if (playingPageAudio) {
                stopLinkAudio();
            } else {
                changeAudioPlayMode(AUDIO_MODE_PAGE_AUDIO);
            }
        } else if (v == btnLinkMusic) {
            toggleLinkAudio();
        } else if (v == btnPageBgm) {
            // The music button reopens closed music, or closes it and stops the player; the off
            // flag keeps page turns from restarting it.
            if (bgmClosed) {
                changeAudioPlayMode(AUDIO_MODE_BGM);
            } else {
                bgmClosed = true;
                playerModel.stopBgm();
            }
        }
        refreshButtons();
    }

    /**
     * The page-audio button shows only when the page has audio links, the link button only while
     * link audio is loaded, and the music button only when the page has music; each selected state
     * mirrors what is playing.
     */
    private void refreshButtons() {
        if (btnImageMusic != null) {
            btnImageMusic.setVisibility(audioBoxes.isEmpty() ? View.GONE : View.VISIBLE);
            btnImageMusic.setSelected(playingPageAudio);
        }
        if (btnLinkMusic != null) {
            btnLinkMusic.setVisibility(playerModel.isLinkLoaded() ? View.VISIBLE : View.GONE);
            btnLinkMusic.setSelected(playerModel.isLinkPlaying());
        }
        if (btnPageBgm != null) {
            btnPageBgm.setVisibility(pageBgmMediaId > 0 ? View.VISIBLE : View.GONE);
            btnPageBgm.setSelected(!bgmClosed && playerModel.isBgmPlaying());
        }
    }

    /**
     * A media jump has finished: the link that waited for it acts now.
     */
    class MediaJumpReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int linkId = intent.getIntExtra("jumpLinkId", -1);
            // Any report hides the download notice, including reports for links that are no longer
            // awaited.
            if (activity != null) activity.switchAudioInfo(false);
            if (linkId == -1) {
                // 背景音乐下载完成
                changePageBgm(pageBgmMediaId);
                refreshButtons();
                return;
            }
            // Reports for a link other than the awaited one are ignored.
            if (linkId != pendingLinkId) return;
            pendingLinkId = -1;
            // If that link is still the playing one, its current segment is retried.
            if (playingBox != null && playingBox.getLink().linkId == linkId) {
                playSegment();
                return;
            }
            for (PageLinkBox box : linkBoxes) {
                if (box.getLink().linkId == linkId) {
                    // An image box just redraws its face; any other link replays its click, so the
                    // picture, video or audio opens now.
                    if (box.showsImage()) {
                        box.showImageFile(getMediaFile(parseInt(box.getLink().linkShowValue)));
                    } else {
                        onLinkBoxClick(box);
                    }
                    break;
                }
            }
        }
    }

    // ------------------------------------------------------------------

    public static int parseInt(String value) {
        // Null, empty or non-numeric text gives 0, e.g. " 7 " gives 7 and "7a" gives 0;
        // findBgmMediaId treats a 0 start as no range.
        if (TextUtils.isEmpty(value)) return 0;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int secondsToMs(String value) {
        if (TextUtils.isEmpty(value)) return 0;
        try {
            // E.g. "2.25" gives 2250; the int cast truncates toward zero, and values too large for
            // an int become Integer.MAX_VALUE.
            return (int) (Float.parseFloat(value.trim()) * 1000);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
