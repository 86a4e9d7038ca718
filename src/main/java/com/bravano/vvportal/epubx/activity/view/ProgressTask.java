/*
 * Recomputes the book's page layout off the main thread. onPreExecute shows the computing overlay
 * through ProgressDialogEvent when showProgress is set. doInBackground has the listener's
 * PageManager compute pages with that manager's own text size, line height, font, orientation and
 * page count. onPostExecute hides the overlay again and posts the count as ComputeEvent.
 * setListener can swap or clear the listener while the task runs.
 */
package com.bravano.vvportal.epubx.activity.view;

import android.os.AsyncTask;

import com.bravano.vvportal.epubx.event.ComputeEvent;
import com.bravano.vvportal.epubx.event.ProgressDialogEvent;
import com.bravano.vvportal.epubx.reader.PageManager;

import org.greenrobot.eventbus.EventBus;

/**
 * Lays the book out again in the background (after its content was loaded), with the computing
 * overlay over the page; the new page count is posted as ComputeEvent.
 */
public class ProgressTask extends AsyncTask<Void, Void, Integer> {

	public interface Listener {
		PageManager getPageManager();
	}

	private Listener listener;
	private final boolean showProgress;
	private final String identifier;
	private final int bookId;
	private final int page;
	private final float progress;

	public ProgressTask(Listener listener, boolean showProgress, String identifier, int bookId, int page, float progress) {
		this.listener = listener;
		this.showProgress = showProgress;
		this.identifier = identifier;
		this.bookId = bookId;
		this.page = page;
		this.progress = progress;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		if (showProgress) EventBus.getDefault().post(new ProgressDialogEvent(page, true));
	}

	@Override
	protected Integer doInBackground(Void... voids) {
		Listener l = listener;
		// A missing listener or page manager yields 0, which onPostExecute reads as nothing
		// computed.
		if (l == null || l.getPageManager() == null) return 0;
		PageManager pm = l.getPageManager();
		return pm.computePages(bookId, pm.getTextSize(), pm.getLineHeight(), pm.getFont(), pm.isLandscape(), pm.getPageCount());
	}

	@Override
	protected void onPostExecute(Integer count) {
		if (showProgress) EventBus.getDefault().post(new ProgressDialogEvent(page, false));
		// The overlay is hidden before the count check, so it closes even when no count is posted;
		// a count of 0 or a listener cleared during the run posts no ComputeEvent.
		if (listener != null && count > 0) EventBus.getDefault().post(new ComputeEvent(count));
	}
}
