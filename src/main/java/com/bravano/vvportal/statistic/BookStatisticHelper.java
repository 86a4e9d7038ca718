package com.bravano.vvportal.statistic;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.db.dao.statistic.StatisticsDao;
import com.bravano.vvportal.db.session.statistic.StatisticSession;
import com.bravano.vvportal.db.session.statistic.StatisticSessionManager;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.multimedia.model.Lesson;
import com.bravano.vvportal.statistic.entity.LessonStatisticRecord;
import com.bravano.vvportal.statistic.entity.StatisticRecord;

import java.util.Collections;
import java.util.List;

/**
 * Keeps the study-time records of StatisticService's timers: each call adds the time since the
 * timer's last call to its record (a course timer's start only restarts it), the first call of a
 * timer starts its record.
 */
public class BookStatisticHelper {

	/**
	 * The viewer's timer on book. The parent (the course whose lesson plays in the viewer) has a
	 * timer of its own; the viewer's time counts for book.
	 */
	public static void recordViewerStudy(Book book, String bv, String timerId, Book parent) {
		StatisticSession session = StatisticSessionManager.getInstance().openSession();
		try {
			long now = System.currentTimeMillis() / 1000;
			if (!StatisticsDao.getInstance().addStudyTime(session, StatisticsDao.TABLE_VIEWER, timerId, now)) {
				StatisticsDao.getInstance().insert(session, newRecord(new StatisticRecord(), book, bv, timerId, now));
			}
		} finally {
			StatisticSessionManager.getInstance().closeSession();
		}
	}

	/**
	 * The lesson's timer. A lesson timed for one book and recorded for another (its timer stopped by
	 * that book's viewer) was studied inside that viewer: the viewer's book becomes its sync channel.
	 */
	public static void recordLessonStudy(Book book, Lesson lesson, String bv, String timerId) {
		StatisticSession session = StatisticSessionManager.getInstance().openSession();
		try {
			long now = System.currentTimeMillis() / 1000;
			StatisticsDao dao = StatisticsDao.getInstance();
			if (dao.addStudyTime(session, StatisticsDao.TABLE_LESSON, timerId, now)) {
				if (book != null) {
					StatisticRecord timed = findRecord(dao, session, timerId);
					if (timed != null && timed.bookId != book.id) dao.setSyncChannel(session, timerId, book.type, book.id);
				}
			} else if (book != null && lesson != null) {
				LessonStatisticRecord record = newRecord(new LessonStatisticRecord(), book, bv, timerId, now);
				record.channelType = book.type;
				record.channelId = lesson.id;
				dao.insert(session, record);
			}
		} finally {
			StatisticSessionManager.getInstance().closeSession();
		}
	}

	private static StatisticRecord findRecord(StatisticsDao dao, StatisticSession session, String timerId) {
		List<StatisticRecord> records = dao.getLessonRecords(session, Collections.singletonList(timerId));
		// Reading for a lookup, not for an upload.
		session.readLessonRows.clear();
		return records.isEmpty() ? null : records.get(0);
	}

	private static <T extends StatisticRecord> T newRecord(T r, Book book, String bv, String timerId, long now) {
		r.userId = MyApplication.instance.member != null ? MyApplication.instance.member.id : 0;
		r.orgId = book.companyId;
		r.bookId = book.id;
		r.typeCode = book.type;
		r.typeTitle = book.name;
		r.timerId = timerId;
		r.bv = bv;
		r.firstAccessTime = now;
		r.lastAccessTime = now;
		return r;
	}

	/**
	 * The course player's study time on a book: start (true) or stop of the timer named by the
	 * book and the player's launch time. A start of a timer that has a record counts from now: the
	 * time since its stop is no study time.
	 */
	public static void recordBookTime(boolean start, int bookId, int companyId, int pageNo, long launchTime, boolean isFree) {
		String timerId = "course_" + bookId + "_" + launchTime;
		StatisticSession session = StatisticSessionManager.getInstance().openSession();
		try {
			long now = System.currentTimeMillis() / 1000;
			StatisticsDao dao = StatisticsDao.getInstance();
			boolean recorded = start ? dao.restartTimer(session, StatisticsDao.TABLE_VIEWER, timerId, now)
					: dao.addStudyTime(session, StatisticsDao.TABLE_VIEWER, timerId, now);
			if (!recorded && start) {
				StatisticRecord r = new StatisticRecord();
				r.userId = MyApplication.instance.member != null ? MyApplication.instance.member.id : 0;
				r.orgId = companyId;
				r.bookId = bookId;
				r.timerId = timerId;
				r.bv = String.valueOf(launchTime);
				r.firstAccessTime = now;
				r.lastAccessTime = now;
				dao.insert(session, r);
			}
		} finally {
			StatisticSessionManager.getInstance().closeSession();
		}
	}

	/** A lesson of the book is played: its key joins the played keys, once per key. */
	public static void recordLessonPlay(Lesson lesson, Book book) {
		if (lesson.playKey != null && MyApplication.instance.playedKeys.add(lesson.playKey)) {
			recordLessonStudy(book, lesson, lesson.playKey, "lesson_" + book.id + "_" + lesson.id);
		}
	}

	/**
	 * A reader's opening (open) or closing of a book at a page: kept per book ("<bookId>_...") for
	 * the next statistics upload: times opened, the last page and when.
	 */
	public static void sendReadStatistic(boolean open, int bookId, int companyId, int page, int studyId, boolean personal) {
		android.content.SharedPreferences prefs = MyApplication.instance.getSharedPreferences("read_statistic", android.content.Context.MODE_PRIVATE);
		android.content.SharedPreferences.Editor editor = prefs.edit().putInt(bookId + "_company", companyId).putInt(bookId + "_page", page)
				.putInt(bookId + "_study", studyId).putBoolean(bookId + "_personal", personal).putLong(bookId + (open ? "_opened" : "_closed"), System.currentTimeMillis() / 1000);
		if (open) editor.putInt(bookId + "_opens", prefs.getInt(bookId + "_opens", 0) + 1);
		editor.apply();
	}

	/**
	 * A media link clicked in the newer PDF viewer, for the statistics upload. That viewer keeps no
	 * view serial (0), and the link statistic does not record the reading type.
	 */
	public static void recordLinkClick(int bookId, int companyId, int pageNo, int readerType, int linkId) {
		StatisticWorker.clickLink(bookId, companyId, pageNo, 0L, linkId);
	}
}
