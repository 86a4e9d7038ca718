package com.bravano.vvportal.viewer.data;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.bravano.vvportal.download.task.SubtitleDownloadTask;
import com.bravano.vvportal.viewer.video.SubtitleParseTask;

/**
 * A view-less fragment kept over the full-screen video's recreation: it holds the subtitle tasks
 * still running, so the new screen hooks itself to them.
 */
public class SearchController extends Fragment {

	private SubtitleParseTask subtitleParseTask;
	private SubtitleDownloadTask subtitleDownloadTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	public SubtitleParseTask getSubtitleParseTask() {
		return subtitleParseTask;
	}

	public void setSubtitleParseTask(SubtitleParseTask task) {
		subtitleParseTask = task;
	}

	public SubtitleDownloadTask getSubtitleDownloadTask() {
		return subtitleDownloadTask;
	}

	public void setSubtitleDownloadTask(SubtitleDownloadTask task) {
		subtitleDownloadTask = task;
	}
}
