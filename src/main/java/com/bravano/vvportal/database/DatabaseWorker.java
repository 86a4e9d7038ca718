package com.bravano.vvportal.database;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.QRResult;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;

/**
 * Database jobs the screens start and don't wait for; they run on the app's executor.
 */
public class DatabaseWorker {

	/**
	 * Adds an item (type 1 book, 2 series) to the member's collection and tells the detail pages it
	 * was added. qrResult is the scan that asked for it (null when a screen did); its item is the one
	 * passed.
	 */
	public static void addCollAsync(final int memberId, final int itemId, final int itemType, final int companyId,
									final String companyIdentifier, final String identifier, final QRResult qrResult) {
		MyApplication.instance.executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					BookStoreAndSetDAO.getInstance().addColl(memberId, itemId, itemType, companyId, companyIdentifier, identifier);
					BroadcastTool.sendBookAddCollToDetail(itemId);
				} catch (Exception e) {
					LogTool.error(e);
				}
			}
		});
	}

	/**
	 * After a login in the viewer the book being read goes into the member's collection; the shelf
	 * hears of it when the viewer closes (MyApplication.viewerCollBook*).
	 */
	public static void viewerCollBook(final int bookId) {
		MyApplication.instance.executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (MyApplication.instance.member == null) return;
					Book book = BookStoreAndSetDAO.getInstance().getMyBookForViewer(bookId);
					BookStoreAndSetDAO.getInstance().addColl(MyApplication.instance.member.id, bookId, 1,
							book.companyId, book.companyIdentifier, book.identifier);
					MyApplication.instance.viewerCollBookSuccess = true;
					MyApplication.instance.viewerCollBookId = bookId;
				} catch (Exception e) {
					LogTool.error(e);
				}
			}
		});
	}
}
