package com.bravano.vvportal.download;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.BigFileMap;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.BookInfo;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.DownloadInfo;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.FileInfo;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.PdfAuthFileInfo;
import com.bravano.vvportal.worker.network.RequestWorker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Downloads one book's files, the tasks ViewerDAO.insertDownloadQuest made, in their order; the
 * pages and media the viewer asks for (jumps) go first. Files are fetched with HTTP ranges into a
 * ".tmp" file that is renamed when complete, so a stopped download resumes where it was.
 * <p>
 * PDF: the keya zip gives the page maps of the big PDF (or of the auth file) and the pages'
 * search texts; each page's byte range is saved as its own file (or into the auth file), then
 * rendered to the page image; media files are saved under their url's name. EPUB: the auth part
 * and the EPUB part are joined into the file the EPUB viewer opens.
 */
public class DownloadThread extends Thread {

	private static final int RETRY_TIMES = 3;
	private static final int BUFFER_SIZE = 8192;
	private static final String TMP_SUFFIX = ".tmp";
	private static final String KEYA_DIR = "keya";
	private static final String FIRST_DIR = "first";
	private static final String SEARCH_DIR = "search";

	private final DownloadInfo downloadInfo;
	private final BookInfo bookInfo;
	private final int bookId;

	private volatile boolean stop;
	private volatile HttpURLConnection connection;

	/** Files the viewer waits for, first come first. */
	private final LinkedList<JumpTask> jumpTasks = new LinkedList<>();

	/** Page n's place is pageFiles.get(n - 1); read from the maps once the keya zip is in. */
	private ArrayList<PdfAuthFileInfo> pageFiles;

	private int lastProgress = -1;
	private float lastFileFraction;

	/** A file the viewer waits for; when it is in, the viewer hears (loadJumpType 1 page, 2 media). */
	private static class JumpTask {
		final FileInfo fileInfo;
		final int loadJumpType;
		final boolean notify;

		JumpTask(FileInfo fileInfo, int loadJumpType, boolean notify) {
			this.fileInfo = fileInfo;
			this.loadJumpType = loadJumpType;
			this.notify = notify;
		}
	}

	public DownloadThread(DownloadInfo downloadInfo) throws SQLException {
		this.downloadInfo = downloadInfo;
		this.bookId = downloadInfo.bookId;
		this.bookInfo = ViewerDAO.getInstance().getBookInfoById(downloadInfo.bookId);
	}

	public DownloadInfo getDownloadInfo() {
		return downloadInfo;
	}

	/** Ends the download at the next read; the book keeps its files and tasks. */
	public void stopDownload() {
		stop = true;
		HttpURLConnection c = connection;
		if (c != null) {
			c.disconnect();
		}
	}

	public boolean isStop() {
		return stop;
	}

	@Override
	public void run() {
		DownloadManager manager = DownloadManager.getInstance();
		try {
			// A book whose info was never fetched goes back to the manager, which asks for it.
			if (bookInfo == null || downloadInfo.bookInfoStatus == DownloadConst.BOOK_INFO_STATUS_NOT_GET_INFO) {
				if (!stop) manager.downloadNext();
				return;
			}
			if (!networkAllowsDownload()) return;

			manager.changeStatusSendBroadStart(downloadInfo.pdfStatus, bookId, downloadInfo.memberId);
			if (downloadInfo.pdfStatus != DownloadConst.BOOK_DOWNLOAD_OK) {
				downloadInfo.pdfStatus = DownloadConst.BOOK_DOWNLOAD_START;
			}

			while (!stop) {
				JumpTask task = nextTask();
				if (task == null) break;
				FileInfo fileInfo = task.fileInfo;
				if (!isDownloaded(fileInfo)) {
					processWithRetry(fileInfo, task.loadJumpType == DownloadConst.JUMP_TYPE_MEDIA);
					if (stop) break;
					ViewerDAO.getInstance().changeFileDownloadStatus(fileInfo, DownloadConst.FILE_DOWNLOAD_OK);
					updateProgress(0f, 0);
				}
				if (task.notify) {
					manager.sendJumpFinish(fileInfo, task.loadJumpType);
				}
				if (bookCanOpen()) {
					manager.checkWhetherCouldOpenBook(downloadInfo);
				}
			}

			if (!stop) {
				if (bookCanOpen()) {
					manager.checkWhetherCouldOpenBook(downloadInfo);
				}
				manager.finishDownloadBook(downloadInfo);
			}
		} catch (Exception e) {
			if (!stop) {
				LogTool.error(e);
				manager.SendBroadError(bookId);
				// A loading screen of this book closes (it may not have asked to open it yet).
				BroadcastTool.finishLoadingNotOpenBook(bookId);
				manager.stopDownloadBookById(bookId, downloadInfo.memberId);
			}
		} finally {
			connection = null;
		}
	}

	/**
	 * No network, or a mobile network the user hasn't allowed: nothing is fetched (on a mobile
	 * network not yet asked about, the user is asked first; where the user declined, the book stops).
	 */
	private boolean networkAllowsDownload() {
		int status = RequestWorker.getWifiStatus();
		if (status == 0) {
			// A loading screen waiting for this book closes.
			if (downloadInfo.openFlag) BroadcastTool.finishLoadingNotOpenBook(bookId);
			return false;
		}
		if (RequestWorker.whetherSendNoWifiNotify(bookId)) return false;
		if (status == 1 && MyApplication.instance.mobileDownloadChecked && !MyApplication.instance.mobileDownload) {
			// Downloads over mobile data were declined: the book stops and its loading screen closes.
			BroadcastTool.finishLoadingNotOpenBook(bookId);
			DownloadManager.getInstance().stopDownloadBookById(bookId, downloadInfo.memberId);
			return false;
		}
		return true;
	}

	private JumpTask nextTask() throws SQLException {
		synchronized (jumpTasks) {
			if (!jumpTasks.isEmpty()) {
				return jumpTasks.removeFirst();
			}
		}
		FileInfo next = ViewerDAO.getInstance().getNextUndownloadedFile(bookId);
		return next == null ? null : new JumpTask(next, DownloadConst.JUMP_TYPE_NONE, false);
	}

	private boolean isDownloaded(FileInfo fileInfo) throws SQLException {
		FileInfo stored = findStored(fileInfo);
		return stored != null && stored.fileDownloadStatus == DownloadConst.FILE_DOWNLOAD_OK;
	}

	/** The stored row of a task (its status as it is now), or null. */
	private FileInfo findStored(FileInfo fileInfo) throws SQLException {
		if (fileInfo.fileMediaId != 0) {
			for (FileInfo f : ViewerDAO.getInstance().getFilesByMediaId(fileInfo.fileBookId, fileInfo.fileMediaId)) {
				if (f.fileType == fileInfo.fileType) return f;
			}
			return null;
		}
		return ViewerDAO.getInstance().getFileByType(fileInfo.fileBookId, fileInfo.fileType, fileInfo.filePageNo);
	}

	private boolean bookCanOpen() {
		try {
			if (downloadInfo.bookType == 1) {
				return FileTool.getMergeEpubFile(bookId, bookInfo.bookBigPdfUrl).isFile();
			}
			return new File(String.format(FileTool.getJpgFilePathFormatSD(bookId), 1)).isFile()
					|| pageFile(1).isFile();
		} catch (Exception e) {
			return false;
		}
	}

	// ------------------------------------------------------------------ jumps

	/**
	 * The viewer shows these pages now (crt), next and before: their PDFs and renderings, and the
	 * text and image files listed, come first. The viewer hears of each current page and listed
	 * file when it is in (at once when it already is).
	 */
	public void pdfFileJump(int bookId, ArrayList<Integer> crtNeedLoadList, ArrayList<Integer> nextNeedLoadList,
							ArrayList<Integer> prevNeedLoadList, ArrayList<FileInfo> jumpTextImgFileList) throws SQLException {
		ArrayList<JumpTask> tasks = new ArrayList<>();
		ArrayList<FileInfo> readyNow = new ArrayList<>();
		addPageTasks(bookId, crtNeedLoadList, true, tasks, readyNow);
		if (jumpTextImgFileList != null) {
			for (FileInfo wanted : jumpTextImgFileList) {
				wanted.fileBookId = bookId;
				FileInfo stored = findStored(wanted);
				if (stored == null) continue;
				stored.linkId = wanted.linkId;
				stored.linkEventType = wanted.linkEventType;
				if (stored.fileDownloadStatus == DownloadConst.FILE_DOWNLOAD_OK) {
					readyNow.add(stored);
				} else {
					tasks.add(new JumpTask(stored, DownloadConst.JUMP_TYPE_PDF, true));
				}
			}
		}
		addPageTasks(bookId, nextNeedLoadList, false, tasks, readyNow);
		addPageTasks(bookId, prevNeedLoadList, false, tasks, readyNow);
		synchronized (jumpTasks) {
			// A new jump replaces what the last one asked for.
			jumpTasks.clear();
			jumpTasks.addAll(tasks);
		}
		for (FileInfo f : readyNow) {
			DownloadManager.getInstance().sendJumpFinish(f, DownloadConst.JUMP_TYPE_PDF);
		}
	}

	private void addPageTasks(int bookId, ArrayList<Integer> pages, boolean notify, ArrayList<JumpTask> tasks,
							  ArrayList<FileInfo> readyNow) throws SQLException {
		if (pages == null) return;
		for (Integer page : pages) {
			if (page == null) continue;
			FileInfo pdf = null;
			FileInfo parse = null;
			for (FileInfo f : ViewerDAO.getInstance().getFilesByPage(bookId, page)) {
				if (f.fileType == DownloadConst.FILE_TYPE_SINGLE_PDF) pdf = f;
				if (f.fileType == DownloadConst.FILE_TYPE_BIG_PDF_PARSE) parse = f;
			}
			boolean pdfDone = pdf == null || pdf.fileDownloadStatus == DownloadConst.FILE_DOWNLOAD_OK;
			if (!pdfDone) {
				// The page can be shown once its PDF is in; its rendering follows.
				tasks.add(new JumpTask(pdf, DownloadConst.JUMP_TYPE_PDF, notify));
			} else if (notify && pdf != null) {
				readyNow.add(pdf);
			}
			if (parse != null && parse.fileDownloadStatus != DownloadConst.FILE_DOWNLOAD_OK) {
				tasks.add(new JumpTask(parse, DownloadConst.JUMP_TYPE_PDF, false));
			}
		}
	}

	/**
	 * A link's media (a video is its picture and its film) comes first; the viewer hears when the
	 * last file of it is in, and sees a video's progress while it loads.
	 */
	public void mediaFileJump(int bookId, int linkId, int eventType, int mediaId) throws SQLException {
		ArrayList<FileInfo> files = ViewerDAO.getInstance().getFilesByMediaId(bookId, mediaId);
		ArrayList<JumpTask> tasks = new ArrayList<>();
		for (int i = 0; i < files.size(); i++) {
			FileInfo f = files.get(i);
			f.linkId = linkId;
			f.linkEventType = eventType;
			if (f.fileDownloadStatus != DownloadConst.FILE_DOWNLOAD_OK) {
				tasks.add(new JumpTask(f, DownloadConst.JUMP_TYPE_MEDIA, false));
			}
		}
		if (files.isEmpty()) return;
		FileInfo last = files.get(files.size() - 1);
		if (tasks.isEmpty()) {
			DownloadManager.getInstance().sendJumpFinish(last, DownloadConst.JUMP_TYPE_MEDIA);
			return;
		}
		JumpTask lastTask = tasks.remove(tasks.size() - 1);
		tasks.add(new JumpTask(lastTask.fileInfo, DownloadConst.JUMP_TYPE_MEDIA, true));
		synchronized (jumpTasks) {
			jumpTasks.addAll(0, tasks);
		}
	}

	// ------------------------------------------------------------------ one file

	private void processWithRetry(FileInfo fileInfo, boolean mediaJump) throws Exception {
		IOException last = null;
		for (int i = 0; i < RETRY_TIMES && !stop; i++) {
			try {
				process(fileInfo, mediaJump);
				return;
			} catch (IOException e) {
				last = e;
				LogTool.error(e);
			}
		}
		if (!stop && last != null) throw last;
	}

	private void process(FileInfo fileInfo, boolean mediaJump) throws Exception {
		switch (fileInfo.fileType) {
			case DownloadConst.FILE_TYPE_FIRST_ZIP:
				processFirstZip(fileInfo);
				break;
			case DownloadConst.FILE_TYPE_BIG_ZIP:
				processBigZip(fileInfo);
				break;
			case DownloadConst.FILE_TYPE_SINGLE_PDF:
				processPdfPage(fileInfo);
				break;
			case DownloadConst.FILE_TYPE_BIG_PDF_PARSE:
				processParse(fileInfo);
				break;
			case DownloadConst.FILE_TYPE_EPUB_AUTH:
			case DownloadConst.FILE_TYPE_EPUB_FILE:
				downloadWhole(fileInfo, bookFile(fileInfo.fileDownloadUrl), mediaJump);
				mergeEpubWhenComplete(fileInfo);
				break;
			default:
				// font and media files
				downloadWhole(fileInfo, bookFile(fileInfo.fileDownloadUrl), mediaJump);
				break;
		}
	}

	private File bookFile(String url) throws Exception {
		return FileTool.getBookDirFileByFileName(bookId, FileTool.getDownloadFileName(url));
	}

	/** Where page n's PDF is kept when the book has no auth file. */
	private File pageFile(int page) throws Exception {
		return FileTool.getBookDirFileByFileName(bookId, FileTool.getDownloadFileName(bookInfo.bookBigPdfUrl + "_" + page));
	}

	private boolean isBookAuth() {
		return !TextUtils.isEmpty(bookInfo.bookBigAuthUrl);
	}

	/** The first page's PDF comes zipped; it is rendered at once so the book opens early. */
	private void processFirstZip(FileInfo fileInfo) throws Exception {
		File zip = bookFile(fileInfo.fileDownloadUrl);
		downloadWhole(fileInfo, zip, false);
		File dir = FileTool.getBookDirFileByFileName(bookId, FIRST_DIR);
		File deep = new File(DownloadTool.unzipFile(zip, dir));
		File pdf = findFile(deep, ".pdf", null);
		if (pdf == null) throw new IOException("no pdf in the first page zip of book " + bookId);
		renderPage(pdf, 1);
	}

	/** The keya zip: the page maps, and a "search" folder of the pages' search texts. */
	private void processBigZip(FileInfo fileInfo) throws Exception {
		File zip = bookFile(fileInfo.fileDownloadUrl);
		downloadWhole(fileInfo, zip, false);
		File dir = FileTool.getBookDirFileByFileName(bookId, KEYA_DIR);
		File deep = new File(DownloadTool.unzipFile(zip, dir));
		File search = findFile(deep, null, SEARCH_DIR);
		if (search != null) {
			File[] texts = search.listFiles();
			if (texts != null) {
				for (File text : texts) {
					String name = text.getName();
					int page;
					try {
						page = Integer.parseInt(name.substring(0, name.indexOf('.') > 0 ? name.indexOf('.') : name.length()));
					} catch (NumberFormatException e) {
						continue;
					}
					copyFile(text, FileTool.getSearchXmlFile(bookId, page));
				}
			}
		}
		pageFiles = null;
	}

	/** Page n's place on disk and in the big file, from the maps in the keya folder. */
	private PdfAuthFileInfo pagePlace(int page) throws Exception {
		if (pageFiles == null) {
			FileInfo zipTask = ViewerDAO.getInstance().getFileByType(bookId, DownloadConst.FILE_TYPE_BIG_ZIP, 0);
			if (zipTask != null && zipTask.fileDownloadStatus != DownloadConst.FILE_DOWNLOAD_OK) {
				processBigZip(zipTask);
				ViewerDAO.getInstance().changeFileDownloadStatus(zipTask, DownloadConst.FILE_DOWNLOAD_OK);
			}
			File keya = FileTool.getBookDirFileByFileName(bookId, KEYA_DIR);
			BigFileMap pdfMap = readMap(keya, bookInfo.bookBigPdfMapUrl);
			BigFileMap authMap = isBookAuth() ? readMap(keya, bookInfo.bookBigAuthMapUrl) : null;
			if (pdfMap == null && authMap == null) throw new IOException("no page map for book " + bookId);
			File authFile = isBookAuth() ? bookFile(bookInfo.bookFileUrl + "/" + bookInfo.bookBigAuthUrl) : null;
			pageFiles = DownloadTool.getPdfAuthSaveFileMap(bookInfo.bookPage, bookId, bookInfo.bookBigPdfUrl,
					isBookAuth(), authFile, authMap, pdfMap);
		}
		if (page < 1 || page > pageFiles.size()) throw new IOException("page " + page + " is not in book " + bookId);
		return pageFiles.get(page - 1);
	}

	private BigFileMap readMap(File dir, String name) throws Exception {
		if (TextUtils.isEmpty(name)) return null;
		File map = findFile(dir, null, name);
		if (map == null) return null;
		return DownloadTool.parseBigFileMap(readText(map), bookInfo.bookPage);
	}

	/**
	 * A page's byte range of the big PDF becomes the page's own file; with an auth file the range
	 * is written at its place in the local auth file.
	 */
	private void processPdfPage(FileInfo fileInfo) throws Exception {
		PdfAuthFileInfo place = pagePlace(fileInfo.filePageNo);
		String url = MyApplication.instance.appInfo.speedUrl + "/" + fileInfo.fileDownloadUrl;
		if (isBookAuth()) {
			File authFile = new File(place.filePath);
			File parent = authFile.getParentFile();
			if (parent != null) parent.mkdirs();
			fetch(new URL(url), place.start, place.end, 0, authFile, place.start, null);
			if (stop) throw new InterruptedIOException("stopped");
		} else {
			File target = new File(place.filePath);
			File tmp = new File(place.filePath + TMP_SUFFIX);
			File parent = target.getParentFile();
			if (parent != null) parent.mkdirs();
			long position = DownloadTool.getFileStartPosition(tmp);
			long size = place.end - place.start + 1;
			if (position < size) {
				fetch(new URL(url), place.start, place.end, position, tmp, position, null);
			}
			if (stop) throw new InterruptedIOException("stopped");
			renameTo(tmp, target);
		}
	}

	/** Renders the page to its image; a page that can't be rendered here is still shown from its PDF. */
	private void processParse(FileInfo fileInfo) throws Exception {
		int page = fileInfo.filePageNo;
		FileInfo pdfTask = ViewerDAO.getInstance().getFileByType(bookId, DownloadConst.FILE_TYPE_SINGLE_PDF, page);
		if (pdfTask != null && pdfTask.fileDownloadStatus != DownloadConst.FILE_DOWNLOAD_OK) {
			processPdfPage(pdfTask);
			ViewerDAO.getInstance().changeFileDownloadStatus(pdfTask, DownloadConst.FILE_DOWNLOAD_OK);
		}
		PdfAuthFileInfo place = pagePlace(page);
		File source;
		File extracted = null;
		if (isBookAuth()) {
			extracted = new File(MyApplication.instance.getCacheDir(), "page_" + bookId + "_" + page + ".pdf");
			copyRange(new File(place.filePath), place.start, place.end, extracted);
			source = extracted;
		} else {
			source = new File(place.filePath);
		}
		try {
			renderPage(source, page);
		} finally {
			if (extracted != null) extracted.delete();
		}
	}

	private void renderPage(File pdf, int page) throws IOException {
		File jpg = new File(String.format(FileTool.getJpgFilePathFormatSD(bookId), page));
		File parent = jpg.getParentFile();
		if (parent != null) parent.mkdirs();
		File tmp = new File(jpg.getAbsolutePath() + TMP_SUFFIX);
		ParcelFileDescriptor fd = null;
		PdfRenderer renderer = null;
		PdfRenderer.Page pdfPage = null;
		Bitmap bitmap = null;
		try {
			fd = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
			renderer = new PdfRenderer(fd);
			if (renderer.getPageCount() < 1) throw new IOException("empty pdf " + pdf);
			pdfPage = renderer.openPage(0);
			// The image is as wide as the screen's long side, so it stays sharp in both orientations.
			DisplayMetrics dm = DeviceInfoTool.getDisplayMetrics();
			int width = Math.max(dm.widthPixels, dm.heightPixels);
			if (width <= 0) width = pdfPage.getWidth();
			int height = Math.max(1, Math.round(width * (float) pdfPage.getHeight() / pdfPage.getWidth()));
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.WHITE);
			pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			OutputStream os = new FileOutputStream(tmp);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
			} finally {
				os.close();
			}
			renameTo(tmp, jpg);
		} catch (RuntimeException | IOException e) {
			// Without a renderer here the viewer draws the page from its PDF.
			LogTool.error(e);
			tmp.delete();
		} finally {
			if (pdfPage != null) pdfPage.close();
			if (renderer != null) renderer.close();
			if (fd != null) fd.close();
			if (bitmap != null) bitmap.recycle();
		}
	}

	/** Once both EPUB parts are in, the auth part followed by the EPUB part is the book's file. */
	private void mergeEpubWhenComplete(FileInfo done) throws Exception {
		FileInfo auth = ViewerDAO.getInstance().getFileByType(bookId, DownloadConst.FILE_TYPE_EPUB_AUTH, 0);
		FileInfo epub = ViewerDAO.getInstance().getFileByType(bookId, DownloadConst.FILE_TYPE_EPUB_FILE, 0);
		boolean authIn = auth == null || auth.fileType == done.fileType || auth.fileDownloadStatus == DownloadConst.FILE_DOWNLOAD_OK;
		boolean epubIn = epub == null || epub.fileType == done.fileType || epub.fileDownloadStatus == DownloadConst.FILE_DOWNLOAD_OK;
		if (!authIn || !epubIn || epub == null) return;
		File merge = FileTool.getMergeEpubFile(bookId, bookInfo.bookBigPdfUrl);
		File tmp = new File(merge.getAbsolutePath() + TMP_SUFFIX);
		OutputStream os = new FileOutputStream(tmp);
		try {
			if (auth != null) appendFile(bookFile(auth.fileDownloadUrl), os);
			appendFile(bookFile(epub.fileDownloadUrl), os);
		} finally {
			os.close();
		}
		renameTo(tmp, merge);
	}

	// ------------------------------------------------------------------ transfer

	/** A whole file, resumed from its ".tmp" part; media jumps of a video report its progress. */
	private void downloadWhole(FileInfo fileInfo, File target, boolean reportVideo) throws Exception {
		File parent = target.getParentFile();
		if (parent != null) parent.mkdirs();
		File tmp = new File(target.getAbsolutePath() + TMP_SUFFIX);
		long position = DownloadTool.getFileStartPosition(tmp);
		URL url = new URL(DownloadTool.getServerUrl(fileInfo));
		fetch(url, -1, -1, position, tmp, position,
				reportVideo && fileInfo.fileType == DownloadConst.FILE_TYPE_VIDEO ? fileInfo : null);
		// A stopped file is neither finished nor used.
		if (stop) throw new InterruptedIOException("stopped");
		// An empty file on the server leaves nothing written.
		if (!tmp.exists() && !tmp.createNewFile()) throw new IOException("can't create " + tmp);
		renameTo(tmp, target);
	}

	/**
	 * Reads bytes [start + position, end] of url (start -1: the whole file from position; end -1:
	 * to its end) and writes them into file at writeAt. A range past the end (416) means nothing is
	 * left to fetch.
	 */
	private void fetch(URL url, long start, long end, long position, File file, long writeAt, FileInfo videoProgress) throws IOException {
		if (stop) return;
		InputStream is = null;
		RandomAccessFile raf = null;
		HttpURLConnection c = null;
		try {
			c = DownloadTool.getHttpURLConnection(url, start, end, position);
			connection = c;
			int code = c.getResponseCode();
			if (code == 416) return;
			if (code != 200 && code != 206) throw new IOException("HTTP " + code + " for " + url);
			long offset = writeAt;
			if (code == 200) {
				// The server sent the whole file: keep only the part asked for.
				long skip = start == -1 ? position : start + position;
				is = c.getInputStream();
				skipFully(is, skip);
			} else {
				is = c.getInputStream();
			}
			long length = c.getContentLength();
			long total = code == 200 ? length : position + length;
			long remaining = end == -1 ? Long.MAX_VALUE : end - (start == -1 ? 0 : start) - position + 1;
			// A whole file whose size the server told must come whole.
			if (end == -1 && length >= 0) remaining = code == 200 ? length - position : length;
			raf = DownloadTool.getRandomAccessFile(file, offset);
			lastFileFraction = 0;
			byte[] buffer = new byte[BUFFER_SIZE];
			long read = 0;
			int len;
			float lastReported = 0;
			while (!stop && remaining > 0 && (len = is.read(buffer, 0, (int) Math.min(buffer.length, remaining))) != -1) {
				raf.write(buffer, 0, len);
				read += len;
				remaining -= len;
				if (videoProgress != null && length > 0) {
					float p = (position + read) / (float) total;
					if (p - lastReported >= 0.01f) {
						lastReported = p;
						DownloadManager.getInstance().sendSingleVideoProgress(videoProgress, p);
					}
				}
				if (downloadInfo.bookType == 1 && length > 0) {
					float p = (position + read) / (float) total;
					if (p - lastFileFraction >= 0.01f) {
						lastFileFraction = p;
						updateProgress(p, 1);
					}
				}
			}
			if (!stop && remaining > 0 && remaining != Long.MAX_VALUE) throw new IOException("connection closed early for " + url);
		} finally {
			DownloadTool.releaseResource(is, raf, c);
			connection = null;
		}
	}

	private static void skipFully(InputStream is, long count) throws IOException {
		while (count > 0) {
			long skipped = is.skip(count);
			if (skipped <= 0) {
				if (is.read() == -1) throw new IOException("file shorter than asked");
				skipped = 1;
			}
			count -= skipped;
		}
	}

	/**
	 * Progress of the book: 3 to start, then the keya and first-page zips 6, the font 5, the pages
	 * (PDFs and renderings) 36 and the media 50; a part the book lacks counts as done. EPUB: its
	 * files share 99, the one loading counting by its bytes.
	 */
	private void updateProgress(float currentFileFraction, int currentFiles) {
		try {
			SparseArray<int[]> counts = ViewerDAO.getInstance().getFileCountByType(bookId);
			int progress;
			if (downloadInfo.bookType == 1) {
				int[] all = sum(counts, DownloadConst.FILE_TYPE_EPUB_AUTH, DownloadConst.FILE_TYPE_EPUB_FILE);
				float done = all[1] + currentFiles * currentFileFraction;
				progress = all[0] == 0 ? 0 : (int) (DownloadConst.EPUB_PROGRESS_DIVIDE * done / all[0]);
			} else {
				progress = DownloadConst.DEFAULT_PROGRESS
						+ share(sum(counts, DownloadConst.FILE_TYPE_BIG_ZIP, DownloadConst.FILE_TYPE_FIRST_ZIP), DownloadConst.BIG_ZIP_PROGRESS)
						+ share(sum(counts, DownloadConst.FILE_TYPE_FONT), DownloadConst.FONT_PROGRESS)
						+ (int) (sumFraction(sum(counts, DownloadConst.FILE_TYPE_SINGLE_PDF, DownloadConst.FILE_TYPE_BIG_PDF_PARSE)) * DownloadConst.PDF_PROGRESS_DIVIDE)
						+ (int) (sumFraction(sum(counts, DownloadConst.FILE_TYPE_IMAGE, DownloadConst.FILE_TYPE_VIDEO_IMAGE,
						DownloadConst.FILE_TYPE_TEXT, DownloadConst.FILE_TYPE_AUDIO, DownloadConst.FILE_TYPE_VIDEO)) * DownloadConst.MEDIA_PROGRESS_DIVIDE);
			}
			// 100 is given when the book is complete.
			progress = Math.max(DownloadConst.DEFAULT_PROGRESS, Math.min(progress, 99));
			if (progress != lastProgress && progress >= downloadInfo.pdfProgress) {
				lastProgress = progress;
				downloadInfo.pdfProgress = progress;
				DownloadManager.getInstance().updateProgress(downloadInfo.pdfStatus, bookId, downloadInfo.memberId, progress);
			}
		} catch (SQLException e) {
			LogTool.error(e);
		}
	}

	private static int[] sum(SparseArray<int[]> counts, int... types) {
		int[] total = new int[2];
		for (int type : types) {
			int[] c = counts.get(type);
			if (c != null) {
				total[0] += c[0];
				total[1] += c[1];
			}
		}
		return total;
	}

	private static float sumFraction(int[] count) {
		return count[0] == 0 ? 1f : count[1] / (float) count[0];
	}

	private static int share(int[] count, int share) {
		return (int) (sumFraction(count) * share);
	}

	// ------------------------------------------------------------------ local files

	/** The first file (suffix) or folder (exact name) found under dir, dir itself included. */
	private static File findFile(File dir, String suffix, String name) {
		if (dir == null || !dir.exists()) return null;
		if (name != null && dir.getName().equals(name)) return dir;
		if (suffix != null && dir.isFile() && dir.getName().toLowerCase().endsWith(suffix)) return dir;
		File[] children = dir.listFiles();
		if (children == null) return null;
		for (File child : children) {
			File found = findFile(child, suffix, name);
			if (found != null) return found;
		}
		return null;
	}

	private static String readText(File file) throws IOException {
		byte[] data = new byte[(int) file.length()];
		InputStream is = new FileInputStream(file);
		try {
			int off = 0;
			while (off < data.length) {
				int len = is.read(data, off, data.length - off);
				if (len == -1) break;
				off += len;
			}
			return new String(data, 0, off, "UTF-8");
		} finally {
			is.close();
		}
	}

	private static void appendFile(File file, OutputStream os) throws IOException {
		InputStream is = new FileInputStream(file);
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
		} finally {
			is.close();
		}
	}

	private static void copyFile(File from, File to) throws IOException {
		File parent = to.getParentFile();
		if (parent != null) parent.mkdirs();
		OutputStream os = new FileOutputStream(to);
		try {
			appendFile(from, os);
		} finally {
			os.close();
		}
	}

	/** Bytes [start, end] of a file into a new file. */
	private static void copyRange(File from, long start, long end, File to) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(from, "r");
		OutputStream os = new FileOutputStream(to);
		try {
			raf.seek(start);
			byte[] buffer = new byte[BUFFER_SIZE];
			long remaining = end - start + 1;
			while (remaining > 0) {
				int len = raf.read(buffer, 0, (int) Math.min(buffer.length, remaining));
				if (len == -1) break;
				os.write(buffer, 0, len);
				remaining -= len;
			}
		} finally {
			os.close();
			raf.close();
		}
	}

	private static void renameTo(File from, File to) throws IOException {
		if (to.exists() && !to.delete()) throw new IOException("can't replace " + to);
		if (!from.renameTo(to)) throw new IOException("can't move " + from + " to " + to);
	}
}
