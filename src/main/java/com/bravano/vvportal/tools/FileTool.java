package com.bravano.vvportal.tools;

import android.os.Environment;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.logs.LogTool;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Where the app keeps its files: books, error logs and statistics live under the app's folder on
 * external storage.
 */
public class FileTool {

	/** The market flag is the content of META-INF/market_&lt;flag&gt; in the installed APK, if any. */
	public static String readMarketFlagFromApk() {
		String apk = MyApplication.instance.getApplicationInfo().sourceDir;
		if (apk == null || !new File(apk).isFile()) return null;
		try (ZipFile zip = new ZipFile(apk)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				String name = entries.nextElement().getName();
				if (name.startsWith("META-INF/market_")) {
					return name.substring("META-INF/market_".length());
				}
			}
		} catch (IOException e) {
			LogTool.error(e);
		}
		return null;
	}

	public static boolean sdCardIsMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static File getAppHomeDir() {
		File dir = MyApplication.instance.getExternalFilesDir(null);
		return dir != null ? dir : MyApplication.instance.getFilesDir();
	}

	public static File getBookDir() {
		return new File(getAppHomeDir(), "book");
	}

	/** A file of one book: book/&lt;bookId&gt;/&lt;fileName&gt;; an empty name gives the book's folder. */
	public static File getBookDirFileByFileName(int bookId, String fileName) throws SdCardNotMountException {
		if (!sdCardIsMounted()) throw new SdCardNotMountException();
		return new File(new File(getBookDir(), String.valueOf(bookId)), fileName);
	}

	/** The local name of a downloaded file: the MD5 of its download URL. */
	public static String getDownloadFileName(String downloadUrl) {
		return VVPMD5.md5(downloadUrl);
	}

	/** The EPUB file that a book's big file is merged into. */
	public static File getMergeEpubFile(int bookId, String bigFileUrl) throws SdCardNotMountException {
		return getBookDirFileByFileName(bookId, getDownloadFileName(bigFileUrl) + ".epub");
	}

	/** The search text XML of one page. */
	public static File getSearchXmlFile(int bookId, int pageNo) throws SdCardNotMountException {
		return getBookDirFileByFileName(bookId, "search/" + pageNo + ".xml");
	}

	/** The path format of a book's rendered page images; %d is the page number. */
	public static String getJpgFilePathFormatSD(int bookId) {
		return new File(new File(getBookDir(), String.valueOf(bookId)), "img").getAbsolutePath() + "/%d.jpg";
	}

	public static File getErrorLogDir() {
		return new File(getAppHomeDir(), "errorlog");
	}

	public static File getErrorZipDir() {
		return new File(getAppHomeDir(), "errorzip");
	}

	public static File getStatisticHomeDir() {
		return new File(getAppHomeDir(), "statistic");
	}
}
