package com.bravano.vvportal.statistic.entity;

/**
 * A lesson's study time: the record of its course book, with the lesson as its channel
 * (channelType the book type, channelId the lesson id) and, when the lesson was studied inside
 * another book's viewer, that book as the sync channel (syncType its type, syncChannelId its id;
 * 0 otherwise).
 */
public class LessonStatisticRecord extends StatisticRecord {

	public int channelType;
	public int channelId;
	public int syncType;
	public int syncChannelId;
}
