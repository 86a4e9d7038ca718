package com.bravano.vvportal.multimedia.subtitle;

import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.util.DeviceChecker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a lesson's downloaded subtitle file. Timed lines have the form "[mm:ss.xx]text"; a file
 * without times is plain text, one line each.
 */
public class MediaItemHelper {

	private static final Pattern TIME = Pattern.compile("^\\[(\\d+):(\\d{1,2})(?:[.:](\\d{1,3}))?\\](.*)$");

	/** Null when the file is missing or unreadable. */
	public static MediaItem parseMediaItem(int bookId, int lessonId, String subtitleKey) {
		List<String> raw = read(bookId, subtitleKey);
		if (raw == null) return null;
		MediaItem item = new MediaItem();
		item.bookId = bookId;
		item.lessonId = lessonId;
		item.subtitleKey = subtitleKey;
		item.isPlainText = !parse(raw, item.lines);
		return item;
	}

	/** Only the timed lines; null when the file is missing or unreadable. */
	public static MediaPlayItem parseMediaPlayItem(int bookId, int lessonId, String subtitleKey) {
		List<String> raw = read(bookId, subtitleKey);
		if (raw == null) return null;
		MediaPlayItem item = new MediaPlayItem();
		item.bookId = bookId;
		item.lessonId = lessonId;
		item.subtitleKey = subtitleKey;
		if (!parse(raw, item.lines)) item.lines.clear();
		return item;
	}

	/** Index of the line shown at progress (ms), -1 before the first. */
	public static int findLineIndex(int progress, MediaItem item) {
		int index = -1;
		for (int i = 0; i < item.lines.size() && item.lines.get(i).start <= progress; i++) index = i;
		return index;
	}

	public static SubtitleLine findLine(MediaPlayItem item, int progress) {
		int index = -1;
		for (int i = 0; i < item.lines.size() && item.lines.get(i).start <= progress; i++) index = i;
		return index < 0 ? null : item.lines.get(index);
	}

	private static List<String> read(int bookId, String subtitleKey) {
		File file = DeviceChecker.getSubtitleFile(bookId, subtitleKey);
		if (file == null || !file.exists()) return null;
		try {
			return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			ErrorLogger.log(e);
			return null;
		}
	}

	/** Fills lines; true when they are timed. Untimed files give each non-empty line at 0. */
	private static boolean parse(List<String> raw, List<SubtitleLine> lines) {
		boolean timed = false;
		for (String s : raw) {
			Matcher m = TIME.matcher(s.trim());
			if (m.matches()) {
				String frac = m.group(3) == null ? "0" : (m.group(3) + "00").substring(0, 3);
				int ms = (Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2))) * 1000 + Integer.parseInt(frac);
				lines.add(new SubtitleLine(ms, m.group(4).trim()));
				timed = true;
			}
		}
		if (!timed) {
			for (String s : raw) if (!s.trim().isEmpty()) lines.add(new SubtitleLine(0, s.trim()));
		}
		return timed;
	}
}
