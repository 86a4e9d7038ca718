package com.bravano.vvportal.download;

import android.util.SparseArray;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.BigFileMap;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.BigFilePage;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.FileInfo;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.PdfAuthFileInfo;
import com.bravano.vvportal.viewer.pdfviewer.util.FileUtil;
import com.bravano.vvportal.worker.FileWorker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import net.lingala.zip4j.exception.ZipException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for resumable HTTP downloads of book files and their page maps.
 */
public class DownloadTool {
	private static final int CONNECT_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 60000;

	/**
	 *
	 * @param mapContentString map json content
	 * @param pageNo 最大页数
	 * @return big file map, or null if it has no pages
	 * @throws org.json.JSONException json parse error
	 */
	public static BigFileMap parseBigFileMap(String mapContentString, int pageNo) throws org.json.JSONException {

		// Stays null when the JSON has no "pages" array. An empty array still yields a map with no
		// pages.
		BigFileMap bigFileMap = null;

		// Missing keys read as 0 or "" through the opt* calls, so only malformed JSON throws.
		JSONObject bigFileMapJSON = new JSONObject(mapContentString);

		JSONArray pagesArr = bigFileMapJSON.optJSONArray("pages");

		if(pagesArr != null) {
			String md5 = bigFileMapJSON.optString("md5");
			long fileSize = bigFileMapJSON.optLong("filesize");
			int fakePageNumber = bigFileMapJSON.optInt("pagenumber");
			// Capped at pageNo. For example, pagenumber 10 with pageNo 5 gives 5.
			if(fakePageNumber > pageNo)
				fakePageNumber = pageNo;

			SparseArray<BigFilePage> pages = new SparseArray<>();
			for (int i = 0 ; i < pagesArr.length(); i++) {
				JSONObject pageObj = pagesArr.optJSONObject(i);
				if (pageObj != null) {
					int page = pageObj.optInt("page");
					// Stops at the first entry past pageNo. Later entries are dropped even if
					// their page is lower, and a repeated page keeps the last entry.
					if(page > pageNo)
						break;
					long start = pageObj.optLong("start");
					long end = pageObj.optLong("end");
					String pageMd5= pageObj.optString("md5");

					pages.put(page, new BigFilePage(page, start, end, pageMd5));
				}
			}

			bigFileMap = new BigFileMap(pages, fakePageNumber, fileSize, md5);
		}

		return bigFileMap;
	}

	/**
	 * 解压 zip 文件
	 * @param unzipDir 待解压文件
	 * @param unzipFile 解压后文件
	 * @return find pdf_file deepPath
	 * @throws ZipException unzip error
	 */
	public static String unzipFile(File unzipDir, File unzipFile) throws ZipException {

		// Extracts only when unzipDir exists as a regular file, then deletes it. A repeat call
		// skips straight to the path search.
		if(unzipDir.exists() && unzipDir.isFile()) {
			FileWorker.unzip(unzipDir, unzipFile, "");
			unzipDir.delete();
		}

		return FileUtil.findZipDeepPath(unzipFile);
	}

	/**
	 * 获取pdf需要保存文件path 集合
	 * @param totalPage 总页数
	 * @param bookId book id
	 * @param downloadUrl 下载url地址
	 * @param isBookAuth 是否认证文件
	 * @param bigAuth 认证文件
	 * @param bigAuthMap 认证关联表文件
	 * @param bigPdfMap pdf文件
	 * @return PdfAuthFileInfo array
	 * @throws IOException
	 */
	public static ArrayList<PdfAuthFileInfo> getPdfAuthSaveFileMap(int totalPage, int bookId, String downloadUrl,
																	boolean isBookAuth,
																	File bigAuth, BigFileMap bigAuthMap, BigFileMap bigPdfMap) throws IOException {
        
		String pageFilePath = "";
		String pageFolderBase = "";

		// In auth mode every page points into the single bigAuth file. Otherwise each page gets
		// its own file in the book directory.
		if(isBookAuth) {
			pageFilePath = bigAuth.getAbsolutePath();
		} else {
			pageFolderBase = FileTool.getBookDirFileByFileName(bookId, "").getAbsolutePath();
		}

		ArrayList<PdfAuthFileInfo> pdfAuthFileInfoList = new ArrayList<>();
		BigFilePage bigFilePage;
		for(int i = 0; i < totalPage; i++) {
            // Pages are 1-based. totalPage 0 returns an empty list.
            int page = i + 1;
			if(isBookAuth) {
				bigFilePage = bigAuthMap.pages.get(page);
            } else {
				bigFilePage = bigPdfMap.pages.get(page);
            }

			// A single missing page fails the whole list.
			if(bigFilePage == null)
				throw new IOException("big pdf map has null");

			if(!isBookAuth) {
				// Page 3 takes its name from downloadUrl + "_3".
				pageFilePath = pageFolderBase + "/" + FileTool.getDownloadFileName(downloadUrl + "_" + page);
			}

			pdfAuthFileInfoList.add(new PdfAuthFileInfo(pageFilePath, page, bigFilePage.start, bigFilePage.end));
		}

		return pdfAuthFileInfoList;
	}

	/**
	 * 拼接服务器下载地址
	 * @param fileInfo FileInfo
	 * @return new download url
	 */
	public static String getServerUrl(FileInfo fileInfo) {

		String downloadUrl = "";

		String speedDomain;

		speedDomain = MyApplication.instance.appInfo.speedUrl;

		downloadUrl = speedDomain + "/" + fileInfo.fileDownloadUrl;

		// Only image, text and audio files get ".crypt" appended. Other types keep the plain path.
		if (fileInfo.fileType == DownloadConst.FILE_TYPE_IMAGE || fileInfo.fileType == DownloadConst.FILE_TYPE_TEXT || fileInfo.fileType == DownloadConst.FILE_TYPE_AUDIO) {
			downloadUrl += DownloadConst.MEDIA_CRYPT_SUFFIX;
		}

		return downloadUrl;
	}

	/**
	 * 获取文件已下载完成大小
	 * @param file 下载中文件
	 * @return 已下载完成文件大小
	 */
	public static long getFileStartPosition (File file) {
		long filePosition = 0;
		// Resume point: the bytes already on disk, or 0 when the file does not exist yet.
		if(file.exists())
			filePosition = file.length();

		return filePosition;
	}

	/**
	 * 获取随机读写文件流
	 * @param file        待写文件
	 * @param filePosition current file position
	 * @return 待写文件对应的随机读写流
	 */
	public static RandomAccessFile getRandomAccessFile (File file, long filePosition) throws IOException {

		// "rws" writes content and metadata synchronously, so after an interruption the file
		// length matches the bytes written.
		RandomAccessFile rEncryptFile = new RandomAccessFile(file, "rws");
		rEncryptFile.seek(filePosition);

		return rEncryptFile;
	}

	/**
	 * 释放所有资源
	 * @param is HttpUrlConnection inputStream
	 * @param raf 随机读写文件
	 * @param httpURLConnection HttpUrlConnection
	 */
	public static void releaseResource (InputStream is, RandomAccessFile raf, HttpURLConnection httpURLConnection) throws IOException {
		// If raf.close throws, the IOException propagates before is.close runs.
		if(httpURLConnection != null)
			httpURLConnection.disconnect();
		if(raf != null)
			raf.close();
		if(is != null)
			is.close();
	}

	/**
	 * 獲取服务器文件流
	 * @param downloadUrl 服务器下载地址
	 * @param start 文件打包选择参数
	 * @param end 文件打包选择参数
	 * @param filePosition 续传文件起始点位置
	 * @return 服务器文件流
	 * @throws IOException
	 */
	public static HttpURLConnection getHttpURLConnection (URL downloadUrl, long start, long end, long filePosition) throws IOException {
		HttpURLConnection httpURLConnection = (HttpURLConnection) downloadUrl.openConnection();
		// start -1 means the whole file. Otherwise the offset is added, so start 1000 with
		// filePosition 200 asks from byte 1200.
		long downSize = start == -1 ? filePosition : start + filePosition;

		httpURLConnection.setConnectTimeout(60000);
		httpURLConnection.setReadTimeout(30000);
		httpURLConnection.setRequestMethod("GET");
		httpURLConnection.setAllowUserInteraction(true);
		// 设置断点续传的请求范围
		String mRange;

		// The HTTP Range end is inclusive. "bytes=1200-4999" fetches 3800 bytes, and end -1 leaves
		// it open to the end of the file.
		if(end == -1) {
			mRange ="bytes=" + downSize + "-";
		} else {
			mRange ="bytes=" + downSize + "-" + end;
		}

		httpURLConnection.setRequestProperty("Range", mRange);
		httpURLConnection.connect();

		return httpURLConnection;
	}

	/**
	 * 獲取服务器文件流
	 * @param downloadUrl 服务器下载地址
	 * @return 服务器文件流
	 * @throws IOException
	 */
	public static HttpURLConnection getHttpURLConnection (URL downloadUrl) throws IOException {
		HttpURLConnection httpURLConnection = (HttpURLConnection) downloadUrl.openConnection();

		httpURLConnection.setConnectTimeout(60000);
		httpURLConnection.setReadTimeout(30000);
		httpURLConnection.setRequestMethod("GET");
		httpURLConnection.setAllowUserInteraction(true);

		httpURLConnection.connect();

		return httpURLConnection;
	}
}
