/*
 * Carries an id and the note content to share; both values are fixed at construction and exposed
 * through getters only.
 */
package com.bravano.vvportal.epubx.event;

/** Share a note to moments. */
public class ShareLifeDataEvent {
	private String id;
	private String content;

	public ShareLifeDataEvent(String id,String content) {
		this.id = id;
		this.content = content;
	}

	public String getId() {
		return id;
	}

	public String getContent() {
		return content;
	}
}
