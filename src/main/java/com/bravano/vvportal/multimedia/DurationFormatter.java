package com.bravano.vvportal.multimedia;

import android.content.Context;

import com.bravano.vvportal.multimedia.model.Album;
import com.bravano.vvportal.multimedia.model.Lesson;

import com.bravano.vvportal.R;

/**
 * Spans of time as text.
 */
public class DurationFormatter {

    /**
     * A span of seconds in its two largest units: days and hours, hours and minutes, or minutes
     * and seconds, e.g. 93784 s is "1 d 2 h", 3900 s "1 h 5 min".
     */
    public static String format(long seconds, Context context) {
        long days = seconds / 86400;
        long hours = seconds % 86400 / 3600;
        long minutes = seconds % 3600 / 60;
        if (days > 0) return context.getString(R.string.duration_days_hours, days, hours);
        if (hours > 0) return context.getString(R.string.duration_hours_minutes, hours, minutes);
        return context.getString(R.string.duration_minutes_seconds, minutes, seconds % 60);
    }

    /** Progress on a bar of max steps for a time (ms) in a duration (ms). */
    public static int calcProgress(int time, int duration, int max) {
        return (int) ((long) time * max / duration);
    }

    public static Lesson getLessonByNo(Album album, int lessonNo) {
        return album.lessonMap.get(lessonNo);
    }

    /** The lesson numbered lessonNo, null when the course has none. */
    public static Lesson findLesson(Album album, int lessonNo) {
        return album.lessonMap.get(lessonNo);
    }

    /** The course's current lesson, else its first; null for an empty course. */
    public static Lesson getDefaultLesson(Album album) {
        Lesson lesson = album.lessonMap.get(album.currentLessonNo);
        return lesson != null || album.lessons.isEmpty() ? lesson : album.lessons.get(0);
    }

    /** The lesson at this index of the course, null outside it. */
    public static Lesson getLessonAt(Album album, int position) {
        return position >= 0 && position < album.lessons.size() ? album.lessons.get(position) : null;
    }

    /**
     * From position on, the first lesson that suits the mode: 2 audio or video (skipping
     * articles), 3 video only (continuous video play). Null when none is left.
     */
    public static Lesson findLessonWithMode(Album album, int position, int mode) {
        for (int i = Math.max(position, 0); i < album.lessons.size(); i++) {
            Lesson lesson = album.lessons.get(i);
            if (lesson.isVideo() || mode == 2 && lesson.isAudio()) return lesson;
        }
        return null;
    }
}
