package com.bravano.vvportal.database.tool;

import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.helper.BookStoreHelper;
import com.bravano.vvportal.database.helper.ViewerHelper;
import com.bravano.vvportal.logs.LogTool;

import java.sql.SQLException;

/**
 * Keeps the app's two databases (viewer.db and bookstore.db) open while anyone uses them. Every
 * open adds a user and every close removes one; the files are closed when the last user leaves.
 * The DAOs take a user for each call, so a database is never closed under a running query.
 * Screens open and close asynchronously so no disk work runs on the main thread.
 */
public class DatabaseConnectionTool {

	private volatile static DatabaseConnectionTool instance;

	private final ViewerHelper viewerHelper;
	private final BookStoreHelper bookStoreHelper;
	private int users;

	private DatabaseConnectionTool() {
		viewerHelper = new ViewerHelper(MyApplication.instance);
		bookStoreHelper = new BookStoreHelper(MyApplication.instance);
	}

	public static DatabaseConnectionTool getInstance() {
		if (instance == null) {
			synchronized (DatabaseConnectionTool.class) {
				if (instance == null) {
					instance = new DatabaseConnectionTool();
				}
			}
		}
		return instance;
	}

	public void openDatabaseConnectionAsync() {
		MyApplication.instance.executorService.execute(new Runnable() {
			@Override
			public void run() {
				openDatabaseConnectionSync();
			}
		});
	}

	public void closeDatabaseConnectionAsync() {
		MyApplication.instance.executorService.execute(new Runnable() {
			@Override
			public void run() {
				closeDatabaseConnectionSync();
			}
		});
	}

	public synchronized void openDatabaseConnectionSync() {
		users++;
		try {
			viewerHelper.getWritableDatabase();
			bookStoreHelper.getWritableDatabase();
		} catch (Exception e) {
			LogTool.error(e);
		}
	}

	public synchronized void closeDatabaseConnectionSync() {
		if (users > 0) {
			users--;
		}
		if (users == 0) {
			viewerHelper.close();
			bookStoreHelper.close();
		}
	}

	/**
	 * Adds a user and returns viewer.db; the caller gives the user back with closeDatabaseConnectionSync.
	 */
	public synchronized SQLiteDatabase openViewerDatabase() throws SQLException {
		users++;
		try {
			return viewerHelper.getWritableDatabase();
		} catch (Exception e) {
			closeDatabaseConnectionSync();
			throw new SQLException(e);
		}
	}

	/**
	 * Adds a user and returns bookstore.db; the caller gives the user back with closeDatabaseConnectionSync.
	 */
	public synchronized SQLiteDatabase openBookStoreDatabase() throws SQLException {
		users++;
		try {
			return bookStoreHelper.getWritableDatabase();
		} catch (Exception e) {
			closeDatabaseConnectionSync();
			throw new SQLException(e);
		}
	}

	/** One piece of database work. */
	public interface Work<T> {
		T run(SQLiteDatabase db);
	}

	/** Runs w on viewer.db or bookstore.db with a user of its own, and turns database errors into SQLException. */
	public <T> T work(boolean viewerDb, Work<T> w) throws SQLException {
		SQLiteDatabase db = viewerDb ? openViewerDatabase() : openBookStoreDatabase();
		try {
			return w.run(db);
		} catch (RuntimeException e) {
			throw new SQLException(e);
		} finally {
			closeDatabaseConnectionSync();
		}
	}

	/** The same work inside one transaction. */
	public <T> T transaction(boolean viewerDb, final Work<T> w) throws SQLException {
		return work(viewerDb, db -> {
			db.beginTransaction();
			try {
				T result = w.run(db);
				db.setTransactionSuccessful();
				return result;
			} finally {
				db.endTransaction();
			}
		});
	}

	/** SQL arguments: each value as text. */
	public static String[] args(Object... values) {
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = String.valueOf(values[i]);
		}
		return result;
	}
}
