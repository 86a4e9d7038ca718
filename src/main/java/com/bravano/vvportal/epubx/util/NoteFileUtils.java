/*
 * Saves a book's notes, grouped by chapter, as one JSON file under the app's files directory,
 * together with a time string. Each saveNotes overload only picks the file: the member's folder or
 * the shared one. Both pass it to write, which builds the JSON, makes the folder and writes it.
 */
package com.bravano.vvportal.epubx.util;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.epubx.activity.model.NoteChapter;
import com.bravano.vvportal.epubx.activity.model.NoteItem;
import com.bravano.vvportal.worker.FileWorker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/** The reader's notes of a book as JSON files: notes/<bookId>.json, and per member notes/<userId>/<bookId>.json. */
public class NoteFileUtils {

	public static File notesFile(String userId, int bookId) {
		// A null userId gives notes/<bookId>.json; otherwise, for example, userId "7" and bookId
		// 12 give notes/7/12.json.
		File dir = new File(MyApplication.instance.getFilesDir(), userId == null ? "notes" : "notes/" + userId);
		return new File(dir, bookId + ".json");
	}

	public static void saveNotes(int userId, int bookId, ArrayList<NoteChapter> notes, String time) {
		write(notesFile(String.valueOf(userId), bookId), notes, time);
	}

	public static void saveNotes(int bookId, ArrayList<NoteChapter> notes, String time) {
		write(notesFile(null, bookId), notes, time);
	}

	private static void write(File file, ArrayList<NoteChapter> notes, String time) {
		try {
			JSONArray chapters = new JSONArray();
			for (NoteChapter c : notes) {
				JSONArray items = new JSONArray();
				for (NoteItem n : c.items) {
					// startOffset and endOffset are stored under the keys "start" and "end", so
					// anything reading the file must use those keys.
					items.put(new JSONObject().put("seq", n.seq).put("noteId", n.noteId).put("start", n.startOffset).put("end", n.endOffset)
							.put("selectedText", n.selectedText).put("noteText", n.noteText).put("type", n.type).put("style", n.style).put("updateTime", n.updateTime));
				}
				chapters.put(new JSONObject().put("chapter", c.chapter).put("title", c.title).put("items", items));
			}
			// The member's folder may not exist yet, so it is made before the write.
			file.getParentFile().mkdirs();
			FileWorker.writeStringToFile(new JSONObject().put("time", time).put("notes", chapters).toString(), file);
		} catch (JSONException | IOException e) {
			// Errors are only logged, so a caller cannot tell that a save failed.
			com.bravano.vvportal.logs.ErrorLogger.log(e);
		}
	}
}
