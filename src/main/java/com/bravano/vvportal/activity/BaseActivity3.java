package com.bravano.vvportal.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookSource;
import com.bravano.vvportal.multimedia.model.Lesson;
import com.bravano.vvportal.multimedia.playback.MultimediaService;
import com.bravano.vvportal.epubx.activity.state.EPubXState;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.viewer.pdf.BookLoadTask;
import com.bravano.vvportal.viewer.questionbank.data.bean.QuestionAnswerInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the newer viewers (EPUB-X reader, course player): the open book, its loading (a
 * BookLoadTask, with a progress dialog until onContentLoaded), the study timers while the viewer
 * shows, a finished download of the book reloading it, and the trial's login and purchase gates.
 */
public abstract class BaseActivity3 extends BaseActivity {

	protected int bookId;
	protected String bookIdentifier;
	protected BookLoadTask loadTask;
	/** The open book's type (course player). */
	protected int bookType;
	/** Whether the system rotates the screen with the device. */
	protected boolean autoRotate;
	/** The orientation the screen is locked to: 1 landscape, 0 otherwise. */
	protected int lockedOrientation;
	/** Where the viewer's pages (goods pay) go, and its default page container (-1: none). */
	protected int fragmentContainerId = -1;
	protected int defaultContainerId = -1;
	private final ArrayList<AsyncTask<?, ?, ?>> tasks = new ArrayList<>();
	private ProgressDialog loading;
	private Book loadedBook;

	private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onDownloadFinished(intent.getIntExtra("key_download_id", -1), 1);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.instance.inViewer = true;
		BroadcastTool.registerLocalReceiver(downloadReceiver, new IntentFilter("action_download_ok"));
		autoRotate = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
		configureFragmentContainer();
	}

	@Override
	protected void onStart() {
		super.onStart();
		sendStudyStatistic();
	}

	@Override
	protected void onStop() {
		sendLessonStatistic();
		super.onStop();
		onPostStop();
	}

	@Override
	protected void onDestroy() {
		BroadcastTool.unregisterLocalReceiver(downloadReceiver);
		for (AsyncTask<?, ?, ?> task : tasks) task.cancel(true);
		dismissLoading();
		super.onDestroy();
	}

	// The hooks below do nothing in a viewer that has no such part (the course player has no
	// study timer, search panel or book loading of its own).

	/** Starts the viewer's study timer (onStart). */
	protected void sendStudyStatistic() {
	}

	/** Records and stops the study timer (onStop). */
	protected void sendLessonStatistic() {
	}

	/** After onStop's statistics. */
	protected void onPostStop() {
	}

	/** A panel over the viewer (search) closed. */
	protected void onMenuDismissed() {
	}

	/** Loads the open book again (after a login). */
	protected void reloadBook() {
	}

	/** After a login: the viewer's content again, with the member's rights. */
	protected void refreshContent() {
		reloadBook();
	}

	/** Sets fragmentContainerId and defaultContainerId (onCreate). */
	protected void configureFragmentContainer() {
	}

	/** Plays only the lessons numbered start..end (a part bought in the goods pay page). */
	protected void setPlaybackRange(int start, int end) {
	}

	/** A download finished: type 1 a book, 2 a related book. */
	protected void onDownloadFinished(int id, int type) {
	}

	/** What BookLoadTask read of the book: its outline (remoteContents), media type, and whether it is local. */
	public void onContentLoaded(Book book, Object remoteContents, int mediaType, boolean isLocal, HashMap<Integer, Boolean> videoMaps,
			HashMap<String, QuestionAnswerInfo> questionMaps) {
	}

	/** The book and where it was opened from become the playback session's. */
	protected void applyBookSource(Book book, BookSource source) {
		MultimediaService.setBook(book);
		MultimediaService.setUserData(source);
	}

	/** The session plays track of the book's lessons next. */
	protected void startPlaylist(Book book, ArrayList<Lesson> lessons, Lesson track) {
		MultimediaService.setBook(book);
		if (track != null) MultimediaService.setPendingLessonNo(track.lessonNo);
	}

	/** Nothing is played any more: streaming ends. */
	protected void clearPlaybackState() {
		MyApplication.instance.streaming = false;
	}

	/** Whether the viewer plays media now (the app counts it as in a viewer while it does). */
	protected void setPlaybackActive(boolean active) {
		MyApplication.instance.inViewer = active;
	}

	/** The viewer is left: it finishes when exit is true. */
	protected void setFinishing(boolean exit) {
		if (exit) finish();
	}

	/** Gives up the viewer's media and its viewer state. */
	protected void releaseResources() {
		releaseMedia();
		releaseViewer();
	}

	protected void showMessage(int resId) {
		showMessage(resId, true);
	}

	@Override
	public void setRequestedOrientation(int requestedOrientation) {
		super.setRequestedOrientation(requestedOrientation);
		lockedOrientation = requestedOrientation == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				|| requestedOrientation == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE ? 1 : 0;
	}

	public ArrayList<AsyncTask<?, ?, ?>> getTaskManager() {
		return tasks;
	}

	/** Reads the book's content in the background, with a progress dialog until it is loaded. */
	protected void loadBookData(Book book, int openSource) {
		loadedBook = book;
		loading = ProgressDialog.show(this, null, getString(R.string.epubx_loading), true, true);
		loadTask = new BookLoadTask(this, book.id, book.identifier, false);
		loadTask.executeOnExecutor(MyApplication.instance.executorService);
		tasks.add(loadTask);
	}

	/** The book loadBookData loads. */
	public Book getLoadedBook() {
		return loadedBook;
	}

	public void dismissLoading() {
		if (loading != null && loading.isShowing()) loading.dismiss();
		loading = null;
	}

	/** Keeps where the reader is in the book (its last chapter page) for the next opening. */
	protected void updateReaderState(EPubXState state) {
		getSharedPreferences("epubx_reader", MODE_PRIVATE).edit().putInt(state.bookId + "_page", state.page).apply();
	}

	protected void openWebPage(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** Gives up the audio the viewer played. */
	protected void releaseMedia() {
		((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(null);
	}

	protected void releaseViewer() {
		MyApplication.instance.inViewer = false;
		MyApplication.instance.inViewerBookId = -1;
	}

	/** The trial's login gate. */
	public void showLogin(boolean fromTrial) {
		MyApplication.instance.viewerLoginClickFlag = fromTrial;
		showLoginPage();
	}

	/** The trial's purchase: the whole book (a guest logs in first). */
	public void onTrialConfirm(EPubXState state) {
		MyApplication.instance.viewerPayClickFlag = true;
		payWholeBook(state.book, "epubx_trial");
	}

	@Override
	protected void onLoginConfirm() {
		refreshContent();
	}

	public void onSearchHidden() {
		onMenuDismissed();
	}

	/** The search button's place on screen: x, y, width, height and the orientation. */
	public int[] getSearchButtonBounds() {
		View v = findViewById(R.id.btn_epubx_toolbar_search);
		if (v == null) return null;
		int[] xy = new int[2];
		v.getLocationOnScreen(xy);
		return new int[]{xy[0], xy[1], v.getWidth(), v.getHeight(), getResources().getConfiguration().orientation};
	}
}
