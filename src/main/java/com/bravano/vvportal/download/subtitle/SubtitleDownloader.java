package com.bravano.vvportal.download.subtitle;

import com.bravano.vvportal.download.UrlBuilder;
import com.bravano.vvportal.network.download.FileDownloader;
import com.bravano.vvportal.util.DeviceChecker;

import java.io.File;

import io.reactivex.Observable;

/**
 * Downloads a lesson's subtitle file (named by its key) to where DeviceChecker looks for it; true
 * when it arrived. A partial file never takes the final name.
 */
public class SubtitleDownloader {

	public static Observable<Boolean> download(int bookId, String subtitleKey) {
		File target = DeviceChecker.getSubtitleFile(bookId, subtitleKey);
		File temp = new File(target.getPath() + ".tmp");
		return FileDownloader.download(UrlBuilder.buildUrl("subtitle/" + subtitleKey, UrlBuilder.TYPE_COURSE_MEDIA), temp.getPath())
				.map(result -> "OK".equals(result) && temp.renameTo(target));
	}
}
