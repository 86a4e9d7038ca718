package com.bravano.vvportal.multimedia;

import android.content.Context;
import android.widget.TextView;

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

    /** As calcProgress, with 0 while the duration is unknown (0). */
    public static int toProgress(int time, int duration, int max) {
        return duration > 0 ? calcProgress(time, duration, max) : 0;
    }

    /** As setTime: a time label of ms milliseconds. */
    public static void formatDuration(TextView view, int ms) {
        setTime(view, ms);
    }

    /** The place of the lesson numbered lessonNo in lessons, -1 when it is not there. */
    public static int findIndex(java.util.List<Lesson> lessons, int lessonNo) {
        for (int i = 0; i < lessons.size(); i++) {
            if (lessons.get(i).lessonNo == lessonNo) return i;
        }
        return -1;
    }

    /** Marks page 0 or 1 on the two-dot indicator. */
    public static void setIndicatorPage(int page, com.bravano.vvportal.customview.multimedia.MultimediaCircleIndicator indicator) {
        if (page == 0) {
            indicator.selectFirst();
        } else {
            indicator.selectSecond();
        }
    }

    /** Shows a time of ms milliseconds as minutes and seconds, e.g. 83000 as "01:23". */
    public static void setTime(TextView view, int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        view.setText(String.format(java.util.Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
    }

    /** A span of seconds as minutes and seconds, e.g. 185 as "03:05". */
    public static String formatSeconds(int seconds) {
        int s = Math.max(seconds, 0);
        return String.format(java.util.Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    /** The time left of a duration (s) at an offset (s), e.g. 185 and 60 as "-02:05". */
    public static void setRemainingTimeText(TextView view, int duration, int offset) {
        view.setText("-" + formatSeconds(duration - offset));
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
