/*
 * Singleton that sends the download engine's server requests and fetches a PDF book's media texts.
 * The two portal calls build form parameters from their arguments plus the current member id, and
 * post them through RequestWorker under one tag. getBookJsonZip works on the app executor: it
 * clears a per-book cache folder, downloads the zip from the speed server, unzips it and finds the
 * folder holding the texts. It then reads the five texts, removes the folder, and calls the
 * listener exactly once, with onResponse or onError, on that executor thread.
 */
package com.bravano.vvportal.download.api;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.download.DownloadConst;
import com.bravano.vvportal.download.DownloadTool;
import com.bravano.vvportal.interfaces.ITypeRequestListener;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.BookInfo;
import com.bravano.vvportal.worker.FileWorker;
import com.bravano.vvportal.worker.network.RequestWorker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The download engine's server requests: a book's view info and update check (portal API), and
 * a PDF book's media data zip (a file on the download server).
 */
public class DownloadRequestModel {

	/**
	 * Every request from this class is posted under this tag.
	 */
	private static final String VOLLEY_TAG = "download_request";
	private static final String API_UPDATE_LIST = "getUpdateList";

	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly constructed
	 * instance.
	 */
	private volatile static DownloadRequestModel instance;

	private DownloadRequestModel() {
	}

	public static DownloadRequestModel getInstance() {
		if (instance == null) {
			synchronized (DownloadRequestModel.class) {
				if (instance == null) {
					instance = new DownloadRequestModel();
				}
			}
		}
		return instance;
	}

	/**
	 * Sends "0" when no member is logged in, so guest requests still carry a memberId.
	 */
	private static String memberId() {
		return MyApplication.instance.member != null ? String.valueOf(MyApplication.instance.member.id) : "0";
	}

	/** The book's sizes, display settings and file names (DownloadConst.API_BOOK_VIEW_INFO). */
	public void getBookViewInfo(int bookId, String bookIdentifier, String companyIdentifier, VVPRequestCallback callback) {
		Map<String, String> params = new HashMap<>();
		params.put("bookId", String.valueOf(bookId));
		// String.valueOf on a null String gives the text "null", so a missing identifier is sent
		// as "null" rather than throwing.
		params.put("bookIdentifier", String.valueOf(bookIdentifier));
		params.put("companyIdentifier", String.valueOf(companyIdentifier));
		params.put("memberId", memberId());
		RequestWorker.post(VOLLEY_TAG, DownloadConst.API_BOOK_VIEW_INFO, params, callback);
	}

	/**
	 * Asks whether the book changed on the server since downloadTime; the answer goes to
	 * ResponseWorker.parseUpdateInfo.
	 */
	public void getUpdateList(int bookId, String bookIdentifier, int companyId, String companyIdentifier, long downloadTime,
							  VVPRequestCallback callback) {
		Map<String, String> params = new HashMap<>();
		params.put("bookId", String.valueOf(bookId));
		params.put("bookIdentifier", String.valueOf(bookIdentifier));
		params.put("companyId", String.valueOf(companyId));
		params.put("companyIdentifier", String.valueOf(companyIdentifier));
		params.put("downloadTime", String.valueOf(downloadTime));
		params.put("memberId", memberId());
		RequestWorker.post(VOLLEY_TAG, API_UPDATE_LIST, params, callback);
	}

	/**
	 * Fetches the media data zip (files/&lt;c&gt;/pdf/&lt;b&gt;/&lt;media_nm&gt; on the download server),
	 * unpacks it and answers its five texts in DownloadConst's order: link settings, page
	 * background music, menu, links, media ("" for a text the zip lacks). Runs on the executor.
	 */
	public void getBookJsonZip(final BookInfo bookInfo, final int bookId, final String mediaDataUrl, final ITypeRequestListener listener) {
		MyApplication.instance.executorService.execute(new Runnable() {
			@Override
			public void run() {
				File workDir = new File(MyApplication.instance.getCacheDir(), "book_json_" + bookId);
				File zipFile = new File(workDir, "media.zip");
				File unzipDir = new File(workDir, "data");
				String[] result;
				try {
					// Clears leftovers from an earlier run for the same book, so stale texts are
					// never read. mkdirs then recreates workDir along with data.
					deleteDir(workDir);
					if (!unzipDir.mkdirs()) throw new IOException("can't make " + unzipDir);
					// The zip address is the speed server URL, a slash, and the caller's relative
					// mediaDataUrl.
					download(MyApplication.instance.appInfo.speedUrl + "/" + mediaDataUrl, zipFile);
					FileWorker.unzip(zipFile, unzipDir, "");
					File dataDir = findDataDir(unzipDir);
					result = new String[]{
							readText(new File(dataDir, DownloadConst.LINK_SETTING_DATA_FILE)),
							readText(new File(dataDir, DownloadConst.PAGE_BGM_DATA_FILE)),
							readText(new File(dataDir, DownloadConst.MENU_DATA_FILE)),
							readText(new File(dataDir, DownloadConst.LINK_DATA_FILE)),
							readText(new File(dataDir, DownloadConst.MEDIA_DATA_FILE))};
				} catch (Exception e) {
					// Any failure in downloading, unzipping or reading lands here. The folder is
					// removed and the method returns, so onResponse is never called after onError.
					LogTool.error(e);
					deleteDir(workDir);
					listener.onError();
					return;
				}
				// The texts are already in memory, so the cache folder can go before answering.
				deleteDir(workDir);
				listener.onResponse(result);
			}
		});
	}

	private static void download(String url, File target) throws IOException {
		HttpURLConnection connection = DownloadTool.getHttpURLConnection(new URL(url));
		InputStream is = null;
		OutputStream os = null;
		try {
			// Integer division accepts the whole 2xx range: 206 / 100 = 2 passes, while 304 / 100
			// = 3 throws.
			if (connection.getResponseCode() / 100 != 2) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			}
			is = connection.getInputStream();
			os = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
		} finally {
			// Runs even when the status check or a read throws, so the file handle and the
			// connection are always released.
			if (os != null) os.close();
			if (is != null) is.close();
			connection.disconnect();
		}
	}

	/** The folder holding the texts: the unzip folder, or the folder the zip wrapped them in. */
	private static File findDataDir(File dir) {
		File found = searchDataDir(dir);
		return found != null ? found : dir;
	}

	/**
	 * Depth-first search that returns the first folder holding the links or media file. For
	 * example, if the zip unpacks to data/book/ with the links file inside, data/book is returned.
	 * Among sibling folders, the first match in listFiles order wins.
	 */
	private static File searchDataDir(File dir) {
		if (new File(dir, DownloadConst.LINK_DATA_FILE).exists() || new File(dir, DownloadConst.MEDIA_DATA_FILE).exists()) {
			return dir;
		}
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					File found = searchDataDir(child);
					if (found != null) return found;
				}
			}
		}
		return null;
	}

	private static String readText(File file) throws IOException {
		// A text the zip lacks becomes "" instead of an error, so one missing file does not fail
		// the whole result.
		if (!file.isFile()) return "";
		InputStream is = new FileInputStream(file);
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			return bos.toString("UTF-8").trim();
		} finally {
			is.close();
		}
	}

	/**
	 * Deletes children before the folder itself. On a missing path, listFiles returns null and the
	 * failed delete is ignored, so calling it before the folder exists does no harm.
	 */
	private static void deleteDir(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child);
			}
		}
		file.delete();
	}
}
