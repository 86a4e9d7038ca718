package com.bravano.vvportal.network.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import io.reactivex.Observable;

/**
 * Downloads one file when subscribed, on the subscribing thread: emits "OK" when it is whole, or
 * the HTTP status ("404") when the server refused it.
 */
public class FileDownloader {

	public static Observable<String> download(String url, String path) {
		return Observable.fromCallable(() -> {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				int code = conn.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) return String.valueOf(code);
				File file = new File(path);
				file.getParentFile().mkdirs();
				try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
				}
				return "OK";
			} finally {
				conn.disconnect();
			}
		});
	}
}
