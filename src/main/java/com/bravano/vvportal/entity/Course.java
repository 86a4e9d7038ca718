package com.bravano.vvportal.entity;

import com.bravano.vvportal.multimedia.model.Lesson;

import java.util.ArrayList;
import java.util.List;

/**
 * A course book as its detail page shows it: its lessons and lesson filter, how many lessons a
 * trial opens, the member's charge state (chargeType 0 open, 1 log in first, 2 buy first), the ways to buy it,
 * the lesson studied last (recordLessonNo) and the one playing (currentLessonNo).
 */
public class Course extends Book {

	public String subTitle;
	public int chargeType;
	public int trialCount;
	public int recordLessonNo;
	public int currentLessonNo;
	public PurchaseInfo purchaseInfo;
	public PurchaseInfo partPurchase;
	public List<Lesson> lessons = new ArrayList<>();
	public List<SpecialFilter> filters = new ArrayList<>();
}
