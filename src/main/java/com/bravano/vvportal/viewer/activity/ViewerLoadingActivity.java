/*
 * Shows a loading screen while a book is prepared, then hands over to the PDF or EPUB viewer.
 * onCreate reads the book id and type, registers a local receiver and asks BookViewerWorker to
 * open the book. The receiver's broadcasts then open the book, close the screen, or update the
 * EPUB percentage. If the book file is on disk, OpenBookThread fills the shared singleton state
 * (ViewerBookState or ViewerEpubState) from the database and local settings and starts the
 * matching viewer; otherwise the DownloadInfo is flagged to open later. loadingCloseFlag lets the
 * thread stop once the screen is destroyed, and viewerStartFlag decides whether onDestroy cancels
 * the download.
 */
package com.bravano.vvportal.viewer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.VVPNoWifiActivity;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.database.tool.DatabaseConnectionTool;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.statistic.StatisticWorker;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.viewer.epubviewer.entity.EpubPageData;
import com.bravano.vvportal.viewer.epubviewer.parserepub.EpubParserManager;
import com.bravano.vvportal.viewer.epubviewer.util.EpubUtil;
import com.bravano.vvportal.viewer.epubviewer.variables.ViewerEpubState;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.BookInfo;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.DownloadInfo;
import com.bravano.vvportal.viewer.pdfviewer.util.PdfUtil;
import com.bravano.vvportal.viewer.pdfviewer.variables.ViewerBookState;
import com.bravano.vvportal.viewer.variables.ViewerBaseState;
import com.bravano.vvportal.worker.FileWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import net.lingala.zip4j.exception.ZipException;

public class ViewerLoadingActivity extends VVPNoWifiActivity {
	public static final String ACTION_STOP_LOAD_OPEN_BOOK = "action_stop_load_open_book";
	public static final String ACTION_STOP_LOAD_NOT_OPEN_BOOK = "action_stop_load_not_open_book";
	
	public static final String KEY_BOOK_ID = "key_book_id";
	public static final String KEY_BOOK_TYPE = "key_book_type";
	public static final String KEY_DOWNLOAD_INFO = "key_download_info";
	public static final String KEY_BIG_PDF_URL = "key_big_pdf_url";
    /**
     * Bundle key under which viewerStartFlag survives recreation of the activity.
     */
    private static final String KEY_VIEWER_START = "key_view_start";
    
	/**
	 * Becomes true in startViewerActivity; while false, onDestroy treats leaving this screen as
	 * abandoning the book and stops its download.
	 */
	private boolean viewerStartFlag;
	/**
	 * Volatile because onDestroy writes it on the main thread while OpenBookThread reads it
	 * between its steps.
	 */
	private volatile boolean loadingCloseFlag;
	
	/**
	 * Id from the launching intent; -1 when the extra is absent, which finishes the screen in
	 * onCreate.
	 */
	private int bookId;
	/**
	 * Type 0 is handled as PDF in whetherOpenBook; only type 1 shows the percentage in
	 * showEpubLoadProgress.
	 */
	private int bookType;
	
	private TextView epubLoadProgress;
	
	private LoadReceiver mReceiver;
	
	/**
	 * Handles the two stop actions and the download progress action registered in initReceiver.
	 */
	class LoadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
            case ACTION_STOP_LOAD_OPEN_BOOK:// 加载viewer
            	DownloadInfo downloadInfo = (DownloadInfo)intent.getSerializableExtra(KEY_DOWNLOAD_INFO);
            	String bookBigPdfUrl = intent.getStringExtra(KEY_BIG_PDF_URL);
                // Without download info there is nothing to open, so the loading screen just
                // closes.
                if (downloadInfo != null) {
                	whetherOpenBook(downloadInfo, bookBigPdfUrl);
                } else {
                	finish();
                }
				break;
            case ACTION_STOP_LOAD_NOT_OPEN_BOOK:
            	int closeLoadingBookId = intent.getIntExtra(KEY_BOOK_ID, -1);
            	// A broadcast without a book id closes any loading screen; one with an id closes
            	// only the screen loading that book, so broadcasts for other books are ignored.
            	if (closeLoadingBookId == -1) {
                	finish();
            	} else {
                	if (bookId == closeLoadingBookId)
                    	finish();
            	}
            	break;
            case "action_download_update_progress":
            	// The id of the book being downloaded is passed on so showEpubLoadProgress can
            	// ignore progress for other books.
            	int dwBookId = intent.getIntExtra("key_download_id", -1);
            	int progress = intent.getIntExtra("key_download_progress", 0);
            	showEpubLoadProgress(dwBookId, progress);
            	break;
			}
		}
    }

    @Override
	protected void onDestroy() {
    	//关闭广播
    	BroadcastTool.unregisterLocalReceiver(mReceiver);
    	// Set before super.onDestroy so a running OpenBookThread sees it at its next check and
    	// does not start a viewer.
    	loadingCloseFlag = true;
		// Once the viewer has been started the download is left running for it; otherwise leaving
		// here cancels the download for this book.
		if (!viewerStartFlag)//关闭取消下载监听
			DownloadManager.getInstance().stopDownloadWhileExitViewer(bookId);
		super.onDestroy();
		// Undoes the suppression of the no-wifi dialog set in onCreate.
		MyApplication.instance.notShowNoWifiDialog = false;
	}
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Keeps a recreated instance from cancelling the download of a book already handed to the
    	// viewer.
    	outState.putBoolean(KEY_VIEWER_START, viewerStartFlag);
    }
    
    @Override
	protected void onStart() {
		super.onStart();
		DatabaseConnectionTool.getInstance().openDatabaseConnectionAsync();
	}
    
    @Override
	protected void onStop() {
		super.onStop();
		// Paired with the asynchronous open in onStart.
		DatabaseConnectionTool.getInstance().closeDatabaseConnectionAsync();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		UITool.setScreenPortAtPhone(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		super.onCreate(savedInstanceState);
        getWindow().setWindowAnimations(R.style.viewer_loading_anim);
		setContentView(R.layout.viewer_activity_loading);
		epubLoadProgress = (TextView) findViewById(R.id.tv_epub_progress);
		// Restores viewerStartFlag before any work starts, so a recreated screen keeps the earlier
		// decision.
		initFlags(savedInstanceState);
		Intent intent = getIntent();
		bookId = intent.getIntExtra(KEY_BOOK_ID, -1);
		bookType = intent.getIntExtra(KEY_BOOK_TYPE, -1);
		// No-wifi dialog stays suppressed while this screen is alive.
		MyApplication.instance.notShowNoWifiDialog = true;
		if (bookId == -1) {
			finish();
		} else {
			// The receiver is registered before the open request so broadcasts triggered by that
			// request are not missed.
			initReceiver();
			//处理打开书操作
			BookViewerWorker.getInstance().openBook(bookId, bookType);
		}
	}
	
	private void initFlags(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			viewerStartFlag = savedInstanceState.getBoolean(KEY_VIEWER_START, false);
		}
		loadingCloseFlag = false;
	}
	
	private void initReceiver() {
		mReceiver = new LoadReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_STOP_LOAD_OPEN_BOOK);
		filter.addAction(ACTION_STOP_LOAD_NOT_OPEN_BOOK);
		filter.addAction("action_download_update_progress");
		BroadcastTool.registerLocalReceiver(mReceiver, filter);
	}
	
	private void showEpubLoadProgress(int progressBookId, int progress) {
		// Example: a progress broadcast for this type 1 book with progress 42 shows "42%"; a
		// broadcast for another id or a PDF book changes nothing.
		if (bookId != -1 && bookId == progressBookId && bookType == 1) {
			if (epubLoadProgress != null) {
				epubLoadProgress.setText(String.format("%d%%", progress));
			}
		}
	}
 
	/**
	 * 	判断书的文件是否存在，存在则打开书，否则标记为下载完成后打开
	 * */
	private void whetherOpenBook(DownloadInfo downloadInfo, String bookBigPdfUrl) {
		// A PDF can open once its page 1 image exists; an EPUB needs its merged file on disk.
		if (downloadInfo.bookType == 0) {
			//pdf
			if (PdfUtil.imageExists(downloadInfo.bookId, 1))
				new OpenBookThread(downloadInfo).start();
			else {//不具备主要条件打开书
				downloadInfo.openFlag = true;
			}
		}
		else {
			File mergeEpubFile = null;
			try {
				mergeEpubFile = FileTool.getMergeEpubFile(downloadInfo.bookId, bookBigPdfUrl);
			} catch (SdCardNotMountException e) {
				// With no SD card the merged file stays null, so the book is flagged to open later
				// rather than failing.
				downloadInfo.openFlag = true;
				e.printStackTrace();
			}
			if (mergeEpubFile != null && mergeEpubFile.exists())
				new OpenBookThread(downloadInfo).start();
			else {//不具备主要条件打开书
				downloadInfo.openFlag = true;
			}
		}
	}

	/**
	 * Runs the database and file work off the main thread, then starts the viewer and finishes the
	 * loading screen.
	 */
	class OpenBookThread extends Thread {
		private DownloadInfo downloadInfo;
		public OpenBookThread(DownloadInfo downloadInfo) {
			this.downloadInfo = downloadInfo;
		}
		
		@Override
		public void run() {
			try {
				Book book = BookStoreAndSetDAO.getInstance().getMyBookForViewer(bookId);
				Series series = null;
				// Only when appType is 4 is a series attached, taken from the first series of the
				// first channel returned.
				if (MyApplication.instance.appInfo.appType == 4) {
					series = ((Channel) BookStoreAndSetDAO.getInstance().getBookSetData(5).get(0)).seriesList.get(0);
				}
				// Re-checked after each slow step so a screen closed meanwhile does not launch a
				// viewer.
				if (loadingCloseFlag)
					return;
				if (downloadInfo.bookType == 0) {
					setBookState(book, series, downloadInfo);
					if (loadingCloseFlag)
						return;
				} else {
					ViewerEpubState epubState = ViewerEpubState.getInstance();
					setEpubState(epubState, book, series, downloadInfo);
					epubState.isShowMenu = true;
					epubState.haveCover = false;
					// If the EPUB parser cannot open the book, the screen closes without starting
					// a viewer.
					if (!initEpubParserManager(epubState)) {
						finish();
						return;
					}
					if (loadingCloseFlag)
						return;
				}
				startViewerActivity(downloadInfo.bookType);
			} catch (Exception e) {
				LogTool.error(e);
			}
			finish();
		}
	}

	/**
	 * Fills the fields shared by both viewer states and returns the BookInfo row so the caller can
	 * read type-specific values from it.
	 */
	private BookInfo setCommentState(ViewerBaseState viewerBaseState, Book book,
			Series series, DownloadInfo downloadInfo) throws SQLException {
		BookInfo bi = ViewerDAO.getInstance().getBookInfoById(downloadInfo.bookId);
		// Timestamp identifying this reading session; for PDFs it is passed to the open-book
		// statistic.
		viewerBaseState.serialNo = System.currentTimeMillis();
		viewerBaseState.book = book;
		viewerBaseState.series = series;
		// Trial mode (shidu): a paid book (payed 2) is never trial; otherwise charge 3 is always
		// trial, and charge 2 is trial only for a logged-in member of type 2. Example: payed 1,
		// charge 2, member type 2 gives shidu true.
		viewerBaseState.isBuy = book.payed == 2;
		if (viewerBaseState.isBuy) {
			viewerBaseState.shidu = false;
		} else {
			if  (book.charge == 3)
				viewerBaseState.shidu = true;
			else {
				if (book.charge == 2) {
					if (MyApplication.instance.member != null && MyApplication.instance.member.type == 2) {
						viewerBaseState.shidu = true;
					} else {
						viewerBaseState.shidu = false;
					}
				} else {
					viewerBaseState.shidu = false;
				}
			}
		}
		viewerBaseState.bookId = downloadInfo.bookId;
		viewerBaseState.userId = downloadInfo.memberId;
		viewerBaseState.isOffLineRead = downloadInfo.isOffline;
		// Menu shows when bookMenuVisible is 2; the book has a cover when bookDisplay is 1.
		viewerBaseState.isShowMenu = bi.bookMenuVisible == 2;
		viewerBaseState.haveCover = bi.bookDisplay == 1;
		viewerBaseState.deviceDensity = DeviceInfoTool.getDisplayMetrics().density;
		
		return bi;
	}

	private ViewerBookState setBookState(Book book, Series series, DownloadInfo downloadInfo) throws SQLException, SdCardNotMountException {
		ViewerBookState bookState = ViewerBookState.getInstance();
		BookInfo bi = setCommentState(bookState, book, series, downloadInfo);
		// Guests get an empty bookmark list instead of a database lookup.
		if (MyApplication.instance.member != null) {
			bookState.bookmarks = ViewerDAO.getInstance().getMemberBookmarksByBookId(downloadInfo.bookId, MyApplication.instance.member.id);
		} else {
			bookState.bookmarks = new ArrayList<>();
		}
		bookState.pdfTotalPages = bi.bookPage;

		// Free pages are capped at the total: bookPage 100 with bookFreePage 120 gives 100.
		bookState.bookFreePages = bi.bookFreePage > bi.bookPage ? bi.bookPage : bi.bookFreePage;

		// In trial mode only the free pages are reachable.
		if (bookState.shidu) {
			bookState.pageCounts = bookState.bookFreePages;
		} else {
			bookState.pageCounts = bookState.pdfTotalPages;
		}

		// A saved page outside 1..pageCounts restarts at page 1 and stores that, e.g. lastPageNo
		// 25 with 10 free trial pages resets to 1.
		if (book.lastPageNo < 1 || book.lastPageNo > bookState.pageCounts) {
			bookState.lastReadPage = 1;
			BookStoreAndSetDAO.getInstance().insertReadRecord(bookId, 1);
		} else {
			bookState.lastReadPage = book.lastPageNo;
		}

		bookState.pdfWidth = bi.bookWidth;
		bookState.pdfHeight = bi.bookHeight;
		bookState.bookFileBaseUrl = bi.bookFileUrl;
		bookState.bookBigPdfFileUrl = bi.bookBigPdfUrl;
		bookState.bookFontFileUrl = bi.bookFontUrl;
		bookState.linkSettingArray = ViewerDAO.getInstance().getLinkSetting(downloadInfo.bookId);

		// The menu query returns the menu list under key 0 and the page index map under key 1.
		SparseArray<Object> result = ViewerDAO.getInstance().getBookMenu(downloadInfo.bookId);
		bookState.bookMenuArray = (ArrayList) result.get(0);
		bookState.bookMenuPageIndex = (SparseArray) result.get(1);

		bookState.imgPath = FileTool.getJpgFilePathFormatSD(bookState.bookId);
		return bookState;
	}
	
	private ViewerEpubState setEpubState(ViewerEpubState epubState, Book book, Series series, DownloadInfo downloadInfo) throws SQLException, IOException, ZipException {
		BookInfo bi = setCommentState(epubState, book, series, downloadInfo);
		if (MyApplication.instance.member != null) {
			epubState.epubBookmarks = ViewerDAO.getInstance().getMemberEpubBookmarksByBookId(downloadInfo.bookId, MyApplication.instance.member.id);
		} else {
			epubState.epubBookmarks = new ArrayList<>();
		}

		// Guests keep 0, so reading starts at the beginning of the saved section.
		float sectionProgress = 0;
		if (MyApplication.instance.member != null) {
			sectionProgress = ViewerDAO.getInstance().getMemberEpubReadRecordByBookId(downloadInfo.bookId, MyApplication.instance.member.id);
		}
		epubState.readSection = book.lastPageNo;
		epubState.readProgressInSection = sectionProgress;
		// Only the lower bound is fixed here; an upper bound is applied later by getValidSection
		// in initEpubParserManager.
		if (epubState.readSection < 1) {
			epubState.readSection = 1;
			epubState.readProgressInSection = 0;
			BookStoreAndSetDAO.getInstance().insertReadRecord(bookId, 1);
		}
		epubState.shiduSectionNum = bi.bookFreePage;
		epubState.pageBrightness = EpubUtil.getEpubLocalBrightness(this);
		epubState.fontSize = EpubUtil.getEpubLocalFontSize(this);
		epubState.pageColor = EpubUtil.getEpubLocalPageColor(this);
		// Black pages get a lighter grey text (#666666); any other page colour gets #333333.
		if ("#000000".equals(epubState.pageColor)) {
			epubState.fontColor = "#666666";
		} else {
			epubState.fontColor = "#333333";
		}
		epubState.epubFilePath = FileTool.getMergeEpubFile(bi.bookId, bi.bookBigPdfUrl).getAbsolutePath();
		String orgJarFileName = "epubBook";
		// Unpacks the epubBook asset into the book directory; the font path below points into that
		// unpacked folder using the state's fontName.
		FileWorker.copyAndUnzipFileFromAssets(FileTool.getBookDir().getAbsolutePath(), orgJarFileName);
		epubState.epubFontPath = FileTool.getBookDir().getAbsolutePath() + File.separator + orgJarFileName + File.separator + epubState.fontName;
		DisplayMetrics displayMetrics = DeviceInfoTool.getDisplayMetrics();
		int screenWidth = displayMetrics.widthPixels;
		int screenHeight = displayMetrics.heightPixels;
		if (epubState.isLand) {
			epubState.epubPageWidth = screenWidth;
			epubState.epubPageHeight = screenHeight;
		} else {
			epubState.epubPageWidth = screenWidth;
			epubState.epubPageHeight = screenHeight;
		}
		// Page borders come from dimension resources, truncated to whole pixels.
		epubState.pageBorderTopBottom = (int)getResources().getDimension(R.dimen.epub_page_border_top_bottom);
		epubState.pageBorderLeftRight = (int)getResources().getDimension(R.dimen.epub_page_border_left_right);
		epubState.initOddLeft();
		return epubState;
	}
	
	private boolean initEpubParserManager(ViewerEpubState epubState) {
		EpubParserManager parserManager = EpubParserManager.getInstance();
		// The parser is opened with the trial flag and free section count; on success the saved
		// section is clamped, its progress converted to page data and the total section count
		// recorded, and on failure the parser is released.
		boolean openBookSuccess = parserManager.initEpubBook(epubState.shidu, epubState.shiduSectionNum);
		if (openBookSuccess) {
			parserManager.getMenuList();
			epubState.readSection = parserManager.getValidSection(epubState.readSection);
			EpubPageData readPageData = parserManager.progressToPageData(epubState.readSection, epubState.readProgressInSection);
			epubState.totalSection = parserManager.getEpubSectionTotalCount();
			parserManager.checkSectionMappingByPageData(readPageData, 3);
		} else {
			parserManager.release();
		}
		return openBookSuccess;
	}

	private void startViewerActivity(int bookType) {
		Intent intent;
		// Marks the application as being in the viewer for this book.
		MyApplication.instance.inViewer = true;	
		MyApplication.instance.inViewerBookId = bookId;
		// Set before the viewer starts, so the finish that follows in OpenBookThread does not make
		// onDestroy cancel the download.
		viewerStartFlag = true;
		if (bookType == 0) {
			ViewerBookState bookState = ViewerBookState.getInstance();
			// Only the PDF path reports the book opening, with its last read page, session serial
			// and purchase state.
			StatisticWorker.openCloseBook(true, bookId, bookState.book.companyId, bookState.lastReadPage, bookState.serialNo, bookState.isBuy);
			intent = new Intent(this, BookActivity.class);
		} else {
			intent = new Intent(this, EpubActivity.class);
		}
		startActivity(intent);
	}
}
