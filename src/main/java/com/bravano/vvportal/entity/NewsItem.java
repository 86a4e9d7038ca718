package com.bravano.vvportal.entity;

import java.io.Serializable;

/** An article of a library page. */
public class NewsItem implements Serializable {

	public int id;
	public String title;

	// The news item as the browser page shows it: its ids, its counts and which buttons it offers (1: shown).
	public int newsId;
	public int newsType;
	public int channelId;
	public boolean isUp;
	public int upCount;
	public int commentCount;
	public int shareCount;
	public int upEnabled;
	public int commentEnabled;
	public int shareEnabled;

	// The page's background music (duration in seconds) and the book and lesson it belongs to.
	public String bgmTitle;
	public String bgmUrl;
	public String bgmDuration;
	public Book book;
	public com.bravano.vvportal.multimedia.model.Lesson lesson;
}
