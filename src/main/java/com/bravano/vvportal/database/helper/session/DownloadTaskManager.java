/*
 * Hands out download sessions that share the micro library database's session count, so each
 * openSession needs one later closeSession.
 */
package com.bravano.vvportal.database.helper.session;

/** Opens and closes download sessions (over the micro library database). */
public class DownloadTaskManager {

	private static DownloadTaskManager instance;

	public static synchronized DownloadTaskManager getInstance() {
		if (instance == null) instance = new DownloadTaskManager();
		return instance;
	}

	public DownloadSession openSession() {
		return new DownloadSession(DbSessionManager.getInstance().openSession());
	}

	/**
	 * Gives back one session of the shared count; the database closes when that count reaches
	 * zero.
	 */
	public void closeSession() {
		DbSessionManager.getInstance().closeSession();
	}
}
