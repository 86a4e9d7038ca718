/*
 * Supplies empty implementations of the book toolbar listener callbacks on top of the token
 * activity, so a viewer screen extending it overrides only the callbacks it needs.
 */
package com.bravano.vvportal.viewer.activity;

import android.widget.ImageButton;

import com.bravano.vvportal.activity.VVPTokenActivity;
import com.bravano.vvportal.viewer.pdfviewer.toolbar.BookToolBarFragment;

public class ViewerBaseActivity extends VVPTokenActivity implements BookToolBarFragment.BookToolBarListener {

	@Override
	public void onQuitBookButtonClick() {}

	@Override
	public void onAudioControlButtonCallback(ImageButton imageMusicBtn, ImageButton linkMusicBtn, ImageButton pageBgmBtn) {
	}

	@Override
	public void onSwitchBookMark() {
	}

	@Override
	public void onRefreshCurrentPage() {}

	@Override
	public void onRefreshViewPager() {}

}
