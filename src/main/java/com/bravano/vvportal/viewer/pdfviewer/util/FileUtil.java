package com.bravano.vvportal.viewer.pdfviewer.util;

import com.bravano.vvportal.download.DownloadConst;
import com.bravano.vvportal.logs.LogTool;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * File helpers of the PDF viewer and its downloads.
 */
public class FileUtil {

	/**
	 * Opens a page's search text. A downloaded text file is stored as it came; once it has been
	 * decoded, the decoded copy sits beside it with the DownloadConst.TEXT_DECODE_SUFFIX suffix and
	 * is read instead. Returns null when neither exists.
	 */
	public static InputStream decryptXml(File xmlFile) {
		if (xmlFile == null) return null;
		File decoded = new File(xmlFile.getAbsolutePath() + DownloadConst.TEXT_DECODE_SUFFIX);
		File source = decoded.isFile() ? decoded : xmlFile;
		if (!source.isFile()) return null;
		try {
			return new BufferedInputStream(new FileInputStream(source));
		} catch (FileNotFoundException e) {
			LogTool.error(e);
			return null;
		}
	}

	/**
	 * An archive often wraps its files in one or more folders. Starting at the unzip folder, this
	 * steps down while a folder holds exactly one entry and that entry is a folder, and returns the
	 * path reached: "out/book/pdf" for out/book/pdf/{1.pdf, 2.pdf}.
	 */
	public static String findZipDeepPath(File unzipDir) {
		File current = unzipDir;
		while (current != null && current.isDirectory()) {
			File[] children = current.listFiles();
			if (children == null || children.length != 1 || !children[0].isDirectory()) {
				break;
			}
			current = children[0];
		}
		return current == null ? null : current.getAbsolutePath();
	}
}
