package com.bravano.vvportal.database.helper.session;

/** The download side of a library load: the session its books' download state is read in. */
public class DownloadSession {

	public final DbSession session;

	DownloadSession(DbSession session) {
		this.session = session;
	}
}
