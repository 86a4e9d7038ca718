/*
 * Opening the viewer database on a fresh Robolectric app creates its schema. The test reads the
 * table names from sqlite_master and checks that every expected viewer table is among them.
 */
package com.bravano.vvportal.database.helper;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.database.tool.DatabaseConnectionTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ViewerHelperTest {

	@Test
	public void freshDatabaseHoldsEveryViewerTable() throws Exception {
		SQLiteDatabase db = DatabaseConnectionTool.getInstance().openViewerDatabase();
		Set<String> tables = new HashSet<>();
		try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
			while (c.moveToNext()) tables.add(c.getString(0));
		}
		// The table name is the assertion message, so a failure names the missing table.
		for (String t : new String[]{"book_info", "file_info", "download_info", "media_list", "book_link",
				"book_link_setting", "book_menu", "book_page_bgm", "bookmark", "epub_bookmark", "epub_read_record"})
			assertTrue(t, tables.contains(t));
	}
}
