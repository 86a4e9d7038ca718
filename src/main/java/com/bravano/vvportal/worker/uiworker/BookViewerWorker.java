package com.bravano.vvportal.worker.uiworker;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.viewer.activity.ViewerLoadingActivity;

import java.io.File;

/**
 * Opening books and the viewer's bookkeeping: the loading screen, the book's download, bookmarks
 * and the viewer's cache.
 */
public class BookViewerWorker {

	private volatile static BookViewerWorker instance;

	/** What the loading screen's book needs before its download starts, by book id. */
	private final SparseArray<OpenRequest> openRequests = new SparseArray<>();

	private static class OpenRequest {
		boolean offLine;
		int companyId;
		String companyIdentifier;
		String identifier;
		int bookType;
	}

	private BookViewerWorker() {
	}

	public static BookViewerWorker getInstance() {
		if (instance == null) {
			synchronized (BookViewerWorker.class) {
				if (instance == null) {
					instance = new BookViewerWorker();
				}
			}
		}
		return instance;
	}

	/**
	 * Shows the loading screen of a book (bookType 0 PDF, 1 EPUB); it opens the book once enough of
	 * it is downloaded. offLine keeps the download going after the viewer closes.
	 */
	public void openBookLoadingAct(Activity activity, int bookId, boolean offLine, int companyId,
								   String companyIdentifier, String identifier, int bookType) {
		OpenRequest request = new OpenRequest();
		request.offLine = offLine;
		request.companyId = companyId;
		request.companyIdentifier = companyIdentifier;
		request.identifier = identifier;
		request.bookType = bookType;
		synchronized (openRequests) {
			openRequests.put(bookId, request);
		}
		Intent intent = new Intent(activity, ViewerLoadingActivity.class);
		intent.putExtra(ViewerLoadingActivity.KEY_BOOK_ID, bookId);
		intent.putExtra(ViewerLoadingActivity.KEY_BOOK_TYPE, bookType);
		activity.startActivity(intent);
	}

	/**
	 * Puts the book first in the download queue for the signed-in member, marked to open; the
	 * loading screen hears when it can.
	 */
	public void openBook(final int bookId, final int bookType) {
		final OpenRequest request;
		synchronized (openRequests) {
			request = openRequests.get(bookId);
			openRequests.remove(bookId);
		}
		MyApplication.instance.executorService.execute(new Runnable() {
			@Override
			public void run() {
				if (request != null) {
					try {
						BookStoreAndSetDAO.getInstance().saveBookToOpen(bookId, request.companyId,
								request.companyIdentifier, request.identifier, bookType);
					} catch (Exception e) {
						LogTool.error(e);
					}
				}
				int memberId = MyApplication.instance.member != null ? MyApplication.instance.member.id : 0;
				DownloadManager.getInstance().addBook(bookId, bookType, memberId, request != null && request.offLine, true);
			}
		});
	}

	public void insertMemberBookmark(final int pageNo, final int bookId, final int userId) {
		MyApplication.instance.executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					ViewerDAO.getInstance().insertMemberBookmark(pageNo, bookId, userId);
				} catch (Exception e) {
					LogTool.error(e);
				}
			}
		});
	}

	public void deleteMemberBookmarkByBookId(final int pageNo, final int bookId, final int userId) {
		MyApplication.instance.executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					ViewerDAO.getInstance().deleteMemberBookmark(pageNo, bookId, userId);
				} catch (Exception e) {
					LogTool.error(e);
				}
			}
		});
	}

	/** Empties a cache folder (the viewer's decoded files) in the background; the folder stays. */
	public void deleteCacheDirByPath(final String path) {
		MyApplication.instance.executorService.execute(new Runnable() {
			@Override
			public void run() {
				File[] children = new File(path).listFiles();
				if (children != null) {
					for (File child : children) {
						deleteFile(child);
					}
				}
			}
		});
	}

	private static void deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	/** Stops every book download (leaving the app). */
	public void stopDownloadAll() {
		DownloadManager.getInstance().stopAllDownloadBook(false);
	}
}
