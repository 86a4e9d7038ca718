package com.bravano.vvportal.activity;

import android.os.Bundle;

/**
 * Base of the newer full screens (scanner, browser, micro library, loading, video). A screen
 * sets its content in onCreate; once created, its layout is set up, then its listeners.
 */
public abstract class BaseActivity extends BaseActivity2 {

	/** Started with this extra true, the screen shows the member's own library (personal mode). */
	public static final String KEY_PERSONAL_MODE = "KEY_PERSONAL_MODE";

	/** 0: the screen's main view; 1: the personal view. */
	protected int viewMode;
	/** The view popups are added to; -1 when the screen has none. */
	protected int popupContainerId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initContainers();
		setupContainer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		scheduleDurationStat();
	}

	@Override
	protected void onPause() {
		stopDurationStat();
		super.onPause();
	}

	@Override
	protected void onLoginConfirm() {
		super.onLoginConfirm();
		refreshAfterLogin();
		onPageRefresh();
	}

	protected boolean checkPersonalMode() {
		return getIntent().getBooleanExtra(KEY_PERSONAL_MODE, false);
	}

	/** The view the personal page and the favourites go into. */
	protected int personalContainerId() {
		return containerId;
	}

	/** Sets containerId and popupContainerId; called first in onCreate. */
	protected void initContainers() {
	}

	/** Called in onCreate after initContainers. */
	protected void setupContainer() {
		initContainer(containerId);
	}

	/** Starts timing the reading; called on every resume. */
	protected void scheduleDurationStat() {
	}

	/** Stops timing the reading; called on every pause. */
	protected void stopDurationStat() {
	}

	/** The screen's page shows its content again (after a login or a purchase). */
	protected void onPageRefresh() {
	}

	/** The screen's page is left: it frees what it holds. */
	protected void onPageRelease() {
	}

	/** A member logged in through this screen. */
	protected void refreshAfterLogin() {
	}

	/** Frees what the screen holds off the main thread. */
	protected void releaseAsync() {
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		setupLayout();
		setupListeners();
	}

	/** Adjusts the created layout (sizes, visibility); called once after onCreate. */
	protected void setupLayout() {
	}

	/** Wires the created views' listeners; called once after setupLayout. */
	protected void setupListeners() {
	}
}
