package com.bravano.vvportal.interfaces;

/**
 * Told when the pager of a channel row turns, so the page can bring the row back on that page
 * after it is recycled.
 */
public interface BookSetChannelPageChangeListener {

	void onPageSelected(int page, int holderPosition);
}
