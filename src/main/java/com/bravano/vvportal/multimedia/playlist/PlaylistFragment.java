/*
 * Lists one album's lessons, with each row marking the playing lesson or a lesson the play record
 * keeps closed, and passes taps, the switch button and closing to a PlaylistListener. newInstance
 * stores the album, book, lesson number and switch flag as arguments. onCreate loads them before
 * any view exists, and onCreateView wires the list to the one adapter and scrolls to the current
 * row. setData and setCurrentLesson later redraw every row.
 */
package com.bravano.vvportal.multimedia.playlist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.multimedia.model.Album;
import com.bravano.vvportal.multimedia.model.Lesson;
import com.bravano.vvportal.multimedia.model.PlayRecord;
import com.bravano.vvportal.multimedia.playback.MultimediaService;

import java.util.ArrayList;
import java.util.List;

/**
 * The course's lessons, in play order: each row its kind (audio or video), name and state
 * (playing, or locked when the member's play record does not open it). A tap plays the lesson.
 */
public class PlaylistFragment extends BaseFragment {

	/**
	 * Argument keys written by newInstance and read back in onCreate and onCreateView; renaming
	 * one side breaks the other.
	 */
	private static final String KEY_ALBUM = "KEY_ALBUM";
	private static final String KEY_BOOK = "KEY_BOOK";
	private static final String KEY_LESSON_NO = "KEY_LESSON_NO";
	private static final String KEY_SWITCHABLE = "KEY_SWITCHABLE";

	private PlaylistListener listener;
	private Book book;
	/**
	 * Owned by this fragment and refilled in place by setData, so the adapter and getLessons
	 * callers always see the same list object.
	 */
	private final List<Lesson> lessons = new ArrayList<>();
	/**
	 * Matched against Lesson.lessonNo, not a list index; findLesson turns it into a row.
	 */
	private int currentLessonNo;
	private RecyclerView list;
	private TextView title;
	private final LessonAdapter adapter = new LessonAdapter();

	/**
	 * @param lessonNo   the lesson playing
	 * @param switchable whether the list offers to switch to the book's own lesson list
	 */
	public static PlaylistFragment newInstance(Album album, Book book, int lessonNo, boolean switchable) {
		PlaylistFragment f = new PlaylistFragment();
		Bundle args = new Bundle();
		args.putSerializable(KEY_ALBUM, album);
		args.putSerializable(KEY_BOOK, book);
		args.putInt(KEY_LESSON_NO, lessonNo);
		args.putBoolean(KEY_SWITCHABLE, switchable);
		f.setArguments(args);
		return f;
	}

	public void setPlaylistListener(PlaylistListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = requireArguments();
		currentLessonNo = args.getInt(KEY_LESSON_NO);
		// Runs before onCreateView, so title is still null here and only the book and lesson list
		// are stored; the title is set when the view is made.
		setData((Book) args.getSerializable(KEY_BOOK), (Album) args.getSerializable(KEY_ALBUM));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_multimedia_playlist, container, false);
		list = view.findViewById(R.id.rv_multimedia_playlist);
		title = view.findViewById(R.id.tv_multimedia_playlist_title);
		if (book != null) title.setText(book.name);
		list.setLayoutManager(new LinearLayoutManager(getContext()));
		list.setAdapter(adapter);
		view.findViewById(R.id.btn_multimedia_playlist_close).setOnClickListener(v -> close());
		View switchButton = view.findViewById(R.id.btn_multimedia_playlist_switch);
		// KEY_SWITCHABLE defaults to false when missing, which hides the switch button.
		switchButton.setVisibility(requireArguments().getBoolean(KEY_SWITCHABLE) ? View.VISIBLE : View.GONE);
		switchButton.setOnClickListener(v -> {
			// Passes null as the lesson when the current number is not in the list.
			if (listener != null) listener.onPlaylistSwitched(true, findLesson(currentLessonNo));
		});
		// A lesson number missing from the list gives index -1, which scrollToIndex ignores.
		scrollToIndex(lessons.indexOf(findLesson(currentLessonNo)));
		return view;
	}

	private void close() {
		// The listener is told right after the remove is committed; commit is asynchronous, so the
		// fragment may still be attached when onPlaylistClosed runs.
		getParentFragmentManager().beginTransaction().remove(this).commit();
		if (listener != null) listener.onPlaylistClosed();
	}

	/** A null book keeps the one shown; a null album empties the list. */
	public void setData(Book book, Album album) {
		if (book != null) {
			this.book = book;
			if (title != null) title.setText(book.name);
		}
		lessons.clear();
		// album.lessons are copied in order; the current lesson number is kept, so a new album can
		// leave no row marked playing.
		if (album != null) lessons.addAll(album.lessons);
		adapter.notifyDataSetChanged();
	}

	public void setCurrentLesson(int lessonNo) {
		currentLessonNo = lessonNo;
		adapter.notifyDataSetChanged();
	}

	public List<Lesson> getLessons() {
		return lessons;
	}

	/**
	 * A negative index, or a call before the view exists, is ignored.
	 */
	public void scrollToIndex(int index) {
		if (list != null && index >= 0) list.scrollToPosition(index);
	}

	private Lesson findLesson(int lessonNo) {
		for (Lesson l : lessons) {
			if (l.lessonNo == lessonNo) return l;
		}
		return null;
	}

	private boolean isOpen(Lesson lesson) {
		// With no play record every lesson counts as open.
		PlayRecord record = MultimediaService.getPlayerConfig();
		return record == null || record.isLessonAvailable(lesson.lessonNo);
	}

	private class LessonAdapter extends RecyclerView.Adapter<LessonHolder> {

		@NonNull
		@Override
		public LessonHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			return new LessonHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.holder_multimedia_playlist_lesson, parent, false));
		}

		@Override
		public void onBindViewHolder(@NonNull LessonHolder holder, int position) {
			Lesson lesson = lessons.get(position);
			boolean open = isOpen(lesson);
			holder.icon.setImageResource(lesson.isVideo() ? R.mipmap.ic_course_menu_video : R.mipmap.ic_course_menu_audio);
			// Unnamed lessons fall back to a numbered label from the mm_lesson_no string.
			holder.name.setText(lesson.name != null ? lesson.name : getString(R.string.mm_lesson_no, lesson.lessonNo));
			holder.name.setEnabled(open);
			// The playing label wins over the locked label, so a locked current lesson still shows
			// as playing.
			if (lesson.lessonNo == currentLessonNo) {
				holder.state.setText(R.string.mm_lesson_playing);
			} else {
				holder.state.setText(open ? null : getString(R.string.mm_lesson_locked));
			}
			holder.itemView.setOnClickListener(v -> {
				// Taps on locked rows reach playTrack as well; only the name's enabled state
				// differs.
				if (listener != null) listener.playTrack(lesson);
			});
		}

		@Override
		public int getItemCount() {
			return lessons.size();
		}
	}

	private static class LessonHolder extends RecyclerView.ViewHolder {
		final ImageView icon;
		final TextView name;
		final TextView state;

		LessonHolder(View itemView) {
			super(itemView);
			icon = itemView.findViewById(R.id.iv_multimedia_playlist_lesson);
			name = itemView.findViewById(R.id.tv_multimedia_playlist_lesson);
			state = itemView.findViewById(R.id.tv_multimedia_playlist_lesson_state);
		}
	}
}
