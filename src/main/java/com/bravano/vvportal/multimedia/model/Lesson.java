package com.bravano.vvportal.multimedia.model;

import android.text.TextUtils;

import com.bravano.vvportal.multimedia.video.model.VideoStatus;

import java.io.Serializable;

/**
 * One lesson of a course (an audio, video or article item of a course book).
 */
public class Lesson implements Serializable {

	public static final int TYPE_AUDIO = 1;
	public static final int TYPE_VIDEO = 2;
	public static final int TYPE_ARTICLE = 3;

	public int id;
	/** Number of the lesson in its course, from 1; the course's lessonMap key. */
	public int lessonNo;
	/** Index in the course's lesson list. */
	public int position;
	public int courseId;
	public int type;
	public String name;
	/** The file's address on the server, relative to its base. */
	public String fileUrl;
	/** Names the lesson's subtitle file; empty when it has none. */
	public String subtitleKey;
	/** Names one play of the lesson (the app's played keys). */
	public String playKey;
	/** Played milliseconds kept for the next start, and the length once known. */
	public int savedProgress;
	public int duration;
	/** The video's picture width and height (its aspect), as the player reports them. */
	public int aspectWidth = 16;
	public int aspectHeight = 9;
	/** 0 none, 1 downloading, 2 stopped, 3 done, 4 waiting, 5 error. */
	public int downloadStatus;
	public int downloadProgress;
	/** A file under the platform's own protection, played as it is (not decrypted). */
	public boolean protect;
	public VideoStatus videoStatus;
	/** The member has bought it (from the portal), it shows as paid, it is picked to buy. */
	public boolean purchased;
	public boolean paid;
	public boolean selected;
	/** Where a course's detail page files it: group (a year) and subgroup (a month); when published (ms). */
	public int groupNo;
	public int subGroupNo;
	public long publishTime;
	/** 1 while the lesson plays. */
	public int playState;

	public boolean isPlaying() {
		return playState == 1;
	}

	public boolean isArticle() {
		return type == TYPE_ARTICLE;
	}

	public boolean isAudio() {
		return type == TYPE_AUDIO;
	}

	public boolean isVideo() {
		return type == TYPE_VIDEO;
	}

	public boolean hasSubtitle() {
		return !TextUtils.isEmpty(subtitleKey);
	}

	public boolean isProtected() {
		return protect;
	}
}
