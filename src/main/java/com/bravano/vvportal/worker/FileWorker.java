package com.bravano.vvportal.worker;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.dao.StatisticDAO;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.VVPMD5;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The app's folders and the file work on them: unzipping, copying assets, writing files.
 */
public class FileWorker {

	public static void initFileDirectory() {
		FileTool.getBookDir().mkdirs();
		FileTool.getErrorLogDir().mkdirs();
		FileTool.getErrorZipDir().mkdirs();
		FileTool.getStatisticHomeDir().mkdirs();
	}

	/** Deletes everything an older version left in the app's folder. */
	public static void clearAllOldData() {
		File[] files = FileTool.getAppHomeDir().listFiles();
		if (files == null) return;
		for (File file : files) {
			deleteFile(file);
		}
	}

	private static void deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) deleteFile(child);
		}
		file.delete();
	}

	/** Unzips zipFile into targetDir; an empty password opens a zip that has none. */
	public static void unzip(File zipFile, File targetDir, String pwd) throws ZipException {
		ZipFile zip = pwd == null || pwd.isEmpty() ? new ZipFile(zipFile) : new ZipFile(zipFile, pwd.toCharArray());
		zip.extractAll(targetDir.getAbsolutePath());
	}

	/** Copies the zip asset assetName into targetDir and unzips it into targetDir/assetName. */
	public static void copyAndUnzipFileFromAssets(String targetDir, String assetName) throws IOException {
		File dir = new File(targetDir);
		dir.mkdirs();
		File zip = new File(dir, assetName + ".zip");
		try (InputStream in = MyApplication.instance.getAssets().open(assetName);
			 OutputStream out = new FileOutputStream(zip)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
		}
		unzip(zip, new File(dir, assetName), "");
		zip.delete();
	}

	/** Writes str to file; for a folder, to the file "&lt;folder&gt;.key" beside it (the key of its zip). */
	public static void writeStringToFile(String str, File file) throws IOException {
		File target = file.isDirectory() ? new File(file.getAbsolutePath() + ".key") : file;
		try (Writer w = new OutputStreamWriter(new FileOutputStream(target), StandardCharsets.UTF_8)) {
			w.write(str);
		}
	}

	/**
	 * Writes the statistic events read from StatisticDAO into a new folder under the statistic
	 * home: one file "&lt;event&gt;.json" per event kind that has events, holding
	 * {"ev":"&lt;event&gt;","dt":[records]}. When every file is written the events are deleted from
	 * the database, so they are not exported twice; if a write fails the half-written folder is
	 * removed and the events stay for the next export. With no events at all, the folder is not
	 * created (the returned folder does not exist).
	 */
	public static File writeStatisticFile(StatisticDAO.StatisticList firstWakeSleepApp,
										  StatisticDAO.StatisticList wakeSleepApp,
										  StatisticDAO.StatisticList addToShelf,
										  StatisticDAO.StatisticList browseDetail,
										  StatisticDAO.StatisticList openCloseBook,
										  StatisticDAO.StatisticList viewPage,
										  StatisticDAO.StatisticList clickLink,
										  StatisticDAO.StatisticList clickAudio,
										  StatisticDAO.StatisticList clickVideo,
										  StatisticDAO.StatisticList share,
										  StatisticDAO.StatisticList bookmark) throws IOException, JSONException {

		List<StatisticDAO.StatisticList> lists = Arrays.asList(firstWakeSleepApp, wakeSleepApp, addToShelf,
				browseDetail, openCloseBook, viewPage, clickLink, clickAudio, clickVideo, share, bookmark);

		String uuid = UUID.randomUUID().toString();
		String dirName = VVPMD5.md5(uuid);
		if (dirName == null) dirName = uuid;
		File dir = new File(FileTool.getStatisticHomeDir(), dirName);

		boolean hasEvents = false;
		for (StatisticDAO.StatisticList list : lists) {
			if (list != null && !list.isEmpty()) {
				hasEvents = true;
				break;
			}
		}
		if (!hasEvents) return dir;

		if (!dir.mkdirs()) {
			throw new IOException("Can't create " + dir);
		}

		try {
			for (StatisticDAO.StatisticList list : lists) {
				if (list == null || list.isEmpty()) continue;

				JSONObject root = new JSONObject();
				root.put("ev", list.eventName);
				JSONArray data = new JSONArray();
				for (JSONObject record : list) {
					data.put(record);
				}
				root.put("dt", data);

				writeStringToFile(root.toString(), new File(dir, list.eventName + ".json"));
			}
		} catch (IOException | JSONException e) {
			deleteFile(dir);
			throw e;
		}

		StatisticDAO dao = StatisticDAO.getInstance();
		for (StatisticDAO.StatisticList list : lists) {
			if (list != null && !list.isEmpty()) {
				dao.deleteWritten(list);
			}
		}

		return dir;
	}

	/**
	 * Zips the files of a statistic folder into zip (AES-256, password pwd), then deletes the
	 * folder: its content is in the zip, and its path is free for the zip's key file. If zipping
	 * fails the folder stays and the half-made zip is deleted.
	 */
	public static void zipStatisticFile(File dir, File zip, String pwd) throws ZipException {
		File[] files = dir.listFiles();
		if (files == null || files.length == 0) return;

		zipEntries(files, zip, pwd);
		deleteFile(dir);
	}

	/**
	 * Zips the error logs now in dir into zip (AES-256, password pwd) and deletes the logs that
	 * were zipped; the folder stays for new logs. If zipping fails the logs stay.
	 */
	public static void zipErrorLogFile(File dir, File zip, String pwd) throws ZipException {
		File[] files = dir.listFiles();
		if (files == null || files.length == 0) return;

		zipEntries(files, zip, pwd);
		for (File file : files) {
			deleteFile(file);
		}
	}

	private static void zipEntries(File[] entries, File zip, String pwd) throws ZipException {
		File parent = zip.getParentFile();
		if (parent != null) parent.mkdirs();
		// A zip left from a failed run would be added to, under another password.
		if (zip.exists()) zip.delete();

		ZipParameters params = new ZipParameters();
		params.setCompressionMethod(CompressionMethod.DEFLATE);
		params.setEncryptFiles(true);
		params.setEncryptionMethod(EncryptionMethod.AES);
		params.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);

		ZipFile zipFile = new ZipFile(zip, pwd.toCharArray());
		try {
			List<File> plainFiles = new ArrayList<>();
			for (File entry : entries) {
				if (entry.isDirectory()) {
					zipFile.addFolder(entry, params);
				} else {
					plainFiles.add(entry);
				}
			}
			if (!plainFiles.isEmpty()) {
				zipFile.addFiles(plainFiles, params);
			}
		} catch (ZipException e) {
			closeQuietly(zipFile);
			zip.delete();
			throw e;
		}
		closeQuietly(zipFile);
	}

	private static void closeQuietly(ZipFile zipFile) {
		try {
			zipFile.close();
		} catch (IOException e) {
			LogTool.error(e);
		}
	}

	/**
	 * Uploads each zip with its key file to url, one multipart/form-data POST per zip with the
	 * fields "name" (the zip's base name), "key" (the key file) and "file" (the zip). A zip's key
	 * file is the one named like the zip without ".zip" (a trailing ".key" is allowed). What was
	 * uploaded (answer 2xx) is deleted; a zip without a key file can't be opened by anyone and is
	 * deleted too. A failed upload keeps its files for the next run; the others are still tried
	 * and the first failure is thrown at the end.
	 */
	public static void putFileByList(String url, HashMap<String, File> zips, ArrayList<File> keyFiles) throws IOException {
		HashMap<String, File> keyMap = new HashMap<>();
		for (File keyFile : keyFiles) {
			String name = keyFile.getName();
			if (name.endsWith(".key")) {
				name = name.substring(0, name.length() - ".key".length());
			}
			keyMap.put(name, keyFile);
		}

		IOException failure = null;

		for (Map.Entry<String, File> entry : zips.entrySet()) {
			String name = entry.getKey();
			File zip = entry.getValue();
			File key = keyMap.get(name);

			if (key == null) {
				// The password of this zip was never written: it is of no use to the server.
				zip.delete();
				continue;
			}

			try {
				postZipAndKey(url, name, zip, key);
				zip.delete();
				key.delete();
			} catch (IOException e) {
				LogTool.error(e);
				if (failure == null) failure = e;
			}
		}

		if (failure != null) throw failure;
	}

	private static void postZipAndKey(String url, String name, File zip, File key) throws IOException {
		String boundary = "----VVPBoundary" + UUID.randomUUID().toString().replace("-", "");
		String crlf = "\r\n";

		byte[] namePart = ("--" + boundary + crlf
				+ "Content-Disposition: form-data; name=\"name\"" + crlf + crlf
				+ name + crlf).getBytes(StandardCharsets.UTF_8);
		byte[] keyHead = ("--" + boundary + crlf
				+ "Content-Disposition: form-data; name=\"key\"; filename=\"" + key.getName() + "\"" + crlf
				+ "Content-Type: text/plain" + crlf + crlf).getBytes(StandardCharsets.UTF_8);
		byte[] zipHead = (crlf + "--" + boundary + crlf
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + zip.getName() + "\"" + crlf
				+ "Content-Type: application/zip" + crlf + crlf).getBytes(StandardCharsets.UTF_8);
		byte[] tail = (crlf + "--" + boundary + "--" + crlf).getBytes(StandardCharsets.UTF_8);

		long length = namePart.length + keyHead.length + key.length() + zipHead.length + zip.length() + tail.length;

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(60 * 1000);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			conn.setFixedLengthStreamingMode(length);

			try (DataOutputStream out = new DataOutputStream(conn.getOutputStream())) {
				out.write(namePart);
				out.write(keyHead);
				copyFile(key, out);
				out.write(zipHead);
				copyFile(zip, out);
				out.write(tail);
				out.flush();
			}

			int code = conn.getResponseCode();
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in != null) {
				try {
					byte[] buf = new byte[1024];
					while (in.read(buf) != -1) {
						// drain the answer so the connection can be reused
					}
				} finally {
					in.close();
				}
			}
			if (code < 200 || code >= 300) {
				throw new IOException("Upload of " + zip.getName() + " to " + url + " failed: HTTP " + code);
			}
		} finally {
			conn.disconnect();
		}
	}

	private static void copyFile(File file, OutputStream out) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
		}
	}
}
