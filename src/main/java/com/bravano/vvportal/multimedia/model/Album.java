package com.bravano.vvportal.multimedia.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A course: its lessons in play order, by number, and where the member is in it.
 */
public class Album implements Serializable {

	public int id;
	public int companyId;
	public ArrayList<Lesson> lessons = new ArrayList<>();
	public Map<Integer, Lesson> lessonMap = new HashMap<>();
	public int currentLessonNo;
	public int currentPosition;
	/** Lessons numbered up to this one may be played in a trial. */
	public int trialLessonCount;
	public String title;
	/** The course cover, a path on the portal's file server. */
	public String coverPath;
}
