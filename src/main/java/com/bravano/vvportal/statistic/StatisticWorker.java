package com.bravano.vvportal.statistic;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.logs.LogTool;

/**
 * Hands statistic events to StatisticIntentService, which records them on its worker thread.
 * Every method returns at once.
 */
public class StatisticWorker {

	/** actType of the welcome screen (see VVPTokenActivity.initActType). */
	private static final int ACT_TYPE_WELCOME = 0;

	/** A screen came to the front: the first wake on the welcome screen, a wake elsewhere. */
	public static void appStart(int actType) {
		wakeSleep(actType, true);
	}

	/** A screen left the front: the first-wake sleep on the welcome screen, a sleep elsewhere. */
	public static void appStop(int actType) {
		wakeSleep(actType, false);
	}

	private static void wakeSleep(int actType, boolean isWake) {
		Intent intent = newIntent(actType == ACT_TYPE_WELCOME
				? StatisticIntentService.FLAG_FIRST_WAKE : StatisticIntentService.FLAG_WAKE);
		intent.putExtra(StatisticIntentService.KEY_WAKE, isWake);
		// 秒
		intent.putExtra(StatisticIntentService.KEY_TIME, System.currentTimeMillis() / 1000);
		send(intent);
	}

	/** A page (the left one of a spread) was shown in the viewer. */
	public static void viewPage(int bookId, int companyId, int pageNo, long serialNo, boolean isBuy) {
		Intent intent = newBookIntent(StatisticIntentService.FLAG_VIEW_PAGE, bookId, companyId, pageNo, serialNo);
		intent.putExtra(StatisticIntentService.KEY_IS_BUY, isBuy);
		send(intent);
	}

	/** A book was opened (isOpen) or closed in the viewer, at pageNo. */
	public static void openCloseBook(boolean isOpen, int bookId, int companyId, int pageNo, long serialNo, boolean isBuy) {
		Intent intent = newBookIntent(StatisticIntentService.FLAG_OPEN_CLOSE_BOOK, bookId, companyId, pageNo, serialNo);
		intent.putExtra(StatisticIntentService.KEY_IS_OPEN, isOpen);
		intent.putExtra(StatisticIntentService.KEY_IS_BUY, isBuy);
		send(intent);
	}

	/** A bookmark on pageNo was removed (action 1) or added (action 2). */
	public static void bookmarkAction(int bookId, int companyId, int pageNo, long serialNo, int action) {
		Intent intent = newBookIntent(StatisticIntentService.FLAG_BOOKMARK, bookId, companyId, pageNo, serialNo);
		intent.putExtra(StatisticIntentService.KEY_BOOKMARK_ACTION, action);
		send(intent);
	}

	/** shareId of a share to Weibo, the share the viewers offer. */
	public static final int SHARE_WEIBO = 1;

	/** A book was shared from pageNo (a page, or an EPUB's section) in the viewer. */
	public static void share(int bookId, int companyId, int pageNo, long serialNo, int shareId) {
		Intent intent = newBookIntent(StatisticIntentService.FLAG_SHARE, bookId, companyId, pageNo, serialNo);
		intent.putExtra(StatisticIntentService.KEY_SHARE_ID, shareId);
		send(intent);
	}

	/** A link on pageNo was clicked in the viewer. */
	public static void clickLink(int bookId, int companyId, int pageNo, long serialNo, int linkId) {
		Intent intent = newBookIntent(StatisticIntentService.FLAG_CLICK_LINK, bookId, companyId, pageNo, serialNo);
		intent.putExtra(StatisticIntentService.KEY_LINK_ID, linkId);
		send(intent);
	}

	private static Intent newIntent(int flag) {
		Intent intent = new Intent(MyApplication.instance, StatisticIntentService.class);
		intent.putExtra(StatisticIntentService.KEY_FLAG, flag);
		return intent;
	}

	private static Intent newBookIntent(int flag, int bookId, int companyId, int pageNo, long serialNo) {
		Intent intent = newIntent(flag);
		intent.putExtra(StatisticIntentService.KEY_BOOK_ID, bookId);
		intent.putExtra(StatisticIntentService.KEY_COMPANY_ID, companyId);
		intent.putExtra(StatisticIntentService.KEY_PAGE_NO, pageNo);
		intent.putExtra(StatisticIntentService.KEY_BOOK_VIEW_SERIAL, serialNo);
		return intent;
	}

	private static void send(Intent intent) {
		try {
			MyApplication.instance.startService(intent);
		} catch (IllegalStateException e) {
			// Android 8+ refuses to start a service for an app in the background (an onStop
			// long after the app left the front): the event is dropped.
			LogTool.error(e);
		}
	}
}
