/*
 * Keeps its own sorted copy of a course's lessons and draws each one as a SpecialDetailItemHolder
 * together with the course. setLessons replaces the list, course and order together, while
 * setOrderDesc changes only the order; both re-sort and redraw every row. notifyLessonChanged
 * finds a lesson in the current order and redraws only that row.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Course;
import com.bravano.vvportal.multimedia.model.Lesson;
import com.bravano.vvportal.recyclerview.viewholder.SpecialDetailItemHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The lesson rows of a course's detail page, by lesson number, highest first when orderDesc.
 */
public class LessonAdapter extends RecyclerView.Adapter<SpecialDetailItemHolder> {

	private final LayoutInflater inflater;
	private final List<Lesson> lessons = new ArrayList<>();
	/**
	 * Passed to every row's bind; null until setLessons is first called.
	 */
	private Course course;
	private boolean orderDesc;

	public LessonAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setLessons(List<Lesson> list, Course course, boolean orderDesc) {
		this.course = course;
		this.orderDesc = orderDesc;
		lessons.clear();
		if (list != null) lessons.addAll(list);
		sort();
	}

	public void setOrderDesc(boolean orderDesc) {
		this.orderDesc = orderDesc;
		sort();
	}

	/**
	 * Returns the live internal list in display order, not a copy.
	 */
	public List<Lesson> getLessons() {
		return lessons;
	}

	/** Redraws the lesson's row, if it shows. */
	public void notifyLessonChanged(Lesson lesson) {
		// indexOf matches by Lesson.equals; -1 means the lesson is not in the list, and nothing is
		// redrawn.
		int row = lessons.indexOf(lesson);
		if (row >= 0) notifyItemChanged(row);
	}

	private void sort() {
		// Lesson numbers are compared by subtraction. With orderDesc, lessons 2, 7, 5 become 7, 5,
		// 2; without it they become 2, 5, 7. Collections.sort is stable, so lessons with equal
		// numbers keep their order.
		Collections.sort(lessons, (a, b) -> orderDesc ? b.lessonNo - a.lessonNo : a.lessonNo - b.lessonNo);
		notifyDataSetChanged();
	}

	@NonNull
	@Override
	public SpecialDetailItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new SpecialDetailItemHolder(inflater.inflate(R.layout.holder_special_detail_item, parent, false));
	}

	@Override
	public void onBindViewHolder(@NonNull SpecialDetailItemHolder holder, int position) {
		holder.bind(course, lessons.get(position));
	}

	@Override
	public int getItemCount() {
		return lessons.size();
	}
}
