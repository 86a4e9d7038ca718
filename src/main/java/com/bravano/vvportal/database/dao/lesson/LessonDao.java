package com.bravano.vvportal.database.dao.lesson;

import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.database.helper.session.DownloadSession;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.BookMedia;

import java.io.File;

/** Download states of a book's media files (as the full-screen video shows them). */
public class LessonDao {

	/** The file is downloaded. */
	public static final int STATUS_DOWNLOADED = 3;
	/** Not downloaded. */
	public static final int STATUS_NONE = 0;

	private static final LessonDao INSTANCE = new LessonDao();

	public static LessonDao getInstance() {
		return INSTANCE;
	}

	/** Downloaded (3) when the media's file is in the book's folder, else 0; within the caller's download session. */
	public int getDownloadStatus(DownloadSession session, int bookId, int mediaId) throws Exception {
		BookMedia media = ViewerDAO.getInstance().getBookMediaById(bookId, mediaId);
		if (media == null || media.mediaUrl == null) return STATUS_NONE;
		File file = FileTool.getBookDirFileByFileName(media.mediaBookId, FileTool.getDownloadFileName(media.mediaUrl));
		return file.isFile() && file.length() > 0 ? STATUS_DOWNLOADED : STATUS_NONE;
	}
}
