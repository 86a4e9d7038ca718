package com.bravano.vvportal.callback;

import com.bravano.vvportal.entity.PageExtend;

/** What a library page asks of its host screen: its look, its buy state and its views. */
public interface HostCallback {

	PageExtend getPageExtend();

	int getThemeColor();

	void switchToReader();

	int getBuyMode();

	void purchaseBook();

	void onBuyFlowStart();

	void onBuyFlowEnd();

	void onLibraryChanged();

	boolean isTitleHidden();

	boolean isSearchHidden();

	void onNetworkChanged();

	void onUserChanged();

	void onSettingsChanged();

	void setDetailCallback(DetailController detailController);
}
