package com.bravano.vvportal.viewer.pdf;

import android.os.AsyncTask;

import com.bravano.vvportal.activity.BaseActivity3;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.tools.FileTool;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads what a viewer needs of a downloaded book in the background: the book (id, identifier,
 * its type) and its outline, the navigation document's entries of the unpacked EPUB in the
 * books folder (book/<bookId>); then hands it to the viewer's onContentLoaded (media type 1, EPUB).
 */
public class BookLoadTask extends AsyncTask<Void, Void, ArrayList<String>> {

	private final BaseActivity3 activity;
	private final int bookId;
	private final String identifier;
	private final boolean reload;
	private final Book book;

	public BookLoadTask(BaseActivity3 activity, int bookId, String identifier, boolean reload) {
		this.activity = activity;
		this.bookId = bookId;
		this.identifier = identifier;
		this.reload = reload;
		this.book = activity.getLoadedBook();
	}

	public File bookDir() {
		return new File(FileTool.getBookDir(), String.valueOf(bookId));
	}

	@Override
	protected ArrayList<String> doInBackground(Void... voids) {
		File dir = bookDir();
		if (!dir.isDirectory()) return null;
		ArrayList<String> outline = new ArrayList<>();
		Pattern nav = Pattern.compile("<(a|text)\\b[^>]*>([^<]+)</\\1>");
		for (File f : walk(dir, new ArrayList<>())) {
			if (!f.getName().endsWith(".ncx") && !f.getName().startsWith("nav")) continue;
			try {
				Matcher m = nav.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
				while (m.find()) outline.add(m.group(2).trim());
			} catch (IOException e) {
				return null;
			}
		}
		return outline;
	}

	private static ArrayList<File> walk(File dir, ArrayList<File> out) {
		File[] files = dir.listFiles();
		if (files != null) for (File f : files) {
			if (f.isDirectory()) walk(f, out);
			else out.add(f);
		}
		return out;
	}

	@Override
	protected void onPostExecute(ArrayList<String> outline) {
		if (activity.isFinishing() || activity.isDestroyed()) return;
		activity.onContentLoaded(outline == null ? null : book, outline, 1, !reload, new HashMap<>(), new HashMap<>());
	}
}
