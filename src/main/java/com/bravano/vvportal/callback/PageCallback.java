package com.bravano.vvportal.callback;

import com.bravano.vvportal.entity.NewsItem;

/** What the host hears of a page list: selection, scrolling and switching pages. */
public interface PageCallback {

	void onItemSelected(int position, boolean fromSwipe);

	void onPageScroll(int position, int offset);

	boolean canSwitchPage(NewsItem article);

	boolean canSkipPage(NewsItem article);

	void onSkipAction(NewsItem article);

	void onPageToggled(boolean showing, boolean single);

	void onPageChanged();

	void onPageSelected(int position);
}
