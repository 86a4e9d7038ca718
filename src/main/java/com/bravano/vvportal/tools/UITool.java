package com.bravano.vvportal.tools;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.ChannelNameTitleBar;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.entity.Series;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

/**
 * Screen orientation, click throttling and small view helpers shared by the screens.
 */
public class UITool {

	private static long lastClickTime;

	/** A phone is held in portrait; a pad may turn. */
	public static void setScreenPortAtPhone(Activity activity) {
		if (!MyApplication.instance.isPad) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/** While a dialog shows, a pad is held in portrait too. */
	public static void setScreenPortAtPad(Activity activity) {
		if (MyApplication.instance.isPad) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/** Lets a pad turn again once the dialog is gone. */
	public static void resetScreenAtPad(Activity activity) {
		if (MyApplication.instance.isPad) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	/** True when the top back-stack entry is the login dialog. */
	public static boolean loginDialogIsTop(FragmentManager fm) {
		int count = fm.getBackStackEntryCount();
		return count > 0 && "frag_tag_login_dialog".equals(fm.getBackStackEntryAt(count - 1).getName());
	}

	/** True for a click that follows the last one within clickAbleTime ms; such a click is dropped. */
	public static boolean quickClick() {
		long now = System.currentTimeMillis();
		if (now - lastClickTime < MyApplication.instance.clickAbleTime) {
			return true;
		}
		lastClickTime = now;
		return false;
	}

	public static void hideInput(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/** A book cover's height per unit of width. */
	private static final float COVER_RATIO = 4f / 3f;

	/**
	 * Sizes of the list rows' cells, from the screen width: the small list's width, height,
	 * horizontal and vertical margin, then the same four of the big list.
	 */
	public static float[] calculateListSize(Resources res, boolean isLand, int bigSpan, int smallSpan,
											float marginHSubShadow, float shadowL) {
		float width = res.getDisplayMetrics().widthPixels - 2 * marginHSubShadow;
		float marginH = res.getDimension(R.dimen.list_item_margin_h);
		float marginV = res.getDimension(R.dimen.channel_item_margin_v);
		// Each cell gets its share of the row plus the margin its group gives up, less its own margin.
		float smallW = (width + marginH) / smallSpan - marginH - shadowL;
		float bigW = (width + marginH) / bigSpan - marginH - shadowL;
		return new float[]{smallW, smallW * COVER_RATIO, marginH, marginV,
				bigW, bigW * COVER_RATIO, marginH, marginV};
	}

	/**
	 * Sizes of the big cover and the book package rows, from the screen: [0] cover height, [1]
	 * cover width, [2] single book padding, [3] cover pager height, [4] package book width, [5]
	 * its height, [6] package group height, [7] package padding, [8] group width, [9] the pad's
	 * button margin, [10] horizontal and [11] bottom margin between package books.
	 */
	public static float[] calculateBigCoverAndPackageSize(Resources res, float shadowL, float shadowB,
														  boolean isPackageBook, boolean isLand) {
		DisplayMetrics dm = res.getDisplayMetrics();
		float margin = res.getDimension(R.dimen.global_margin_h);
		float titleHeight = res.getDimension(R.dimen.title_bar_height);
		float actionHeight = res.getDimension(R.dimen.big_cover_action_height);
		float coverHeight = Math.min(dm.heightPixels * 0.5f, (dm.widthPixels - 2 * margin) * COVER_RATIO);
		float coverWidth = coverHeight / COVER_RATIO;
		float vpHeight = coverHeight + shadowB + actionHeight;

		int span = MyApplication.instance.isPad && isLand ? 3 : 2;
		float marginH = res.getDimension(R.dimen.package_margin_h);
		float marginB = res.getDimension(R.dimen.package_margin_b);
		float groupWidth = dm.widthPixels - 2 * margin;
		float bookWidth = groupWidth / span - marginH - shadowL;
		float bookHeight = bookWidth * COVER_RATIO + res.getDimension(R.dimen.tv_list_name_height);
		// Two rows of books per page.
		float groupHeight = 2 * (bookHeight + marginB + shadowB);
		return new float[]{coverHeight, coverWidth, titleHeight, vpHeight,
				bookWidth, bookHeight, groupHeight, isPackageBook ? titleHeight : 0, groupWidth,
				margin, marginH, marginB};
	}

	/**
	 * Sizes of the store's banners: the normal banner's height, width, horizontal and vertical
	 * margin, the same of the small banner, then the normal and small group margins.
	 */
	public static float[] calculateStoreSize(Resources res, boolean isLand, float globalMarginH, int normalSpan, int smallSpan) {
		float width = res.getDisplayMetrics().widthPixels - 2 * globalMarginH;
		float marginH = res.getDimension(R.dimen.banner_margin_h);
		float marginV = res.getDimension(R.dimen.channel_item_margin_v);
		float normalW = (width + marginH) / normalSpan - marginH;
		float smallW = (width + marginH) / smallSpan - marginH;
		float groupMargin = globalMarginH - marginH / 2;
		return new float[]{normalW / 2, normalW, marginH, marginV, smallW / 2, smallW, marginH, marginV,
				groupMargin, groupMargin};
	}

	/** Shows the channel's name when the portal says so; hidden, the bar is gone or keeps its room. */
	public static void setBookSetChannelNameVisible(boolean showInClient, String name, ChannelNameTitleBar cntb, boolean gone) {
		if (showInClient && name != null && !name.isEmpty()) {
			cntb.setTitle(name);
			cntb.setVisibility(View.VISIBLE);
		} else {
			cntb.setVisibility(gone ? View.GONE : View.INVISIBLE);
		}
	}

	/** The page dots show only for more than one page; hidden, they are gone or keep their room. */
	public static void setIndicatorVisible(ArrayList<Book> books, CirclePageIndicator indicator, int perPage, boolean gone) {
		if (perPage > 0 && books.size() > perPage) {
			indicator.setVisibility(View.VISIBLE);
			indicator.notifyDataSetChanged();
		} else {
			indicator.setVisibility(gone ? View.GONE : View.INVISIBLE);
		}
	}

	private static boolean isGuest() {
		Member member = MyApplication.instance.member;
		return member == null || member.type == 2;
	}

	/** A book's action: 0 open, 1 log in first (charge 2, for a guest), 2 pay first (charge 3, not bought). */
	public static int bookFreeType(Book book) {
		if (book.payed == 2) return 0;
		if (book.charge == 3) return 2;
		if (book.charge == 2 && isGuest()) return 1;
		return 0;
	}

	/** What a tap on a book in a list does: its bookFreeType, but a book with trial pages opens. */
	public static int openAction(Book book) {
		return book.trialPage == 0 ? bookFreeType(book) : 0;
	}

	/**
	 * What a book's action is: 0 open, 1 log in first (charge 2, for a guest), 2 pay first (charge
	 * 3, not bought). The button shows it and carries it as its tag; a package's books leave it to
	 * the package's button.
	 */
	public static int setBtnAction(boolean isSinglePackage, Book book, ImageView btnAction, boolean isStore) {
		int freeType = bookFreeType(book);
		btnAction.setTag(R.id.book_set_action_free_type, freeType);
		btnAction.setImageResource(freeType == 2 ? R.drawable.btn_book_action_buy
				: freeType == 1 ? R.drawable.btn_book_action_login : R.drawable.btn_book_action_open);
		if (isSinglePackage && !isStore) btnAction.setVisibility(View.INVISIBLE);
		return freeType;
	}

	/** A package is for sale (2) while one of its paid books is not bought; otherwise its button hides (0). */
	public static int setPackageBtnAction(Series series, ImageView btnAction) {
		for (Book book : series.mBooks) {
			if (book.charge == 3 && book.payed != 2) {
				btnAction.setImageResource(R.drawable.btn_book_action_buy);
				btnAction.setVisibility(View.VISIBLE);
				return 2;
			}
		}
		btnAction.setVisibility(View.INVISIBLE);
		return 0;
	}

	/** How many rows a page shows: all its lines, or fewer when the books don't fill one page. */
	private static int rowsOnPage(int size, int lines, int span, int perPage) {
		if (size >= perPage) return lines;
		return (size + span - 1) / span;
	}

	/** A list row's pager height: its rows of cover, name, button or price, and margins. */
	public static void setListVpHeight(boolean isStore, ViewPager vp, int size, int lines, int span, int perPage,
									   float itemHeight, float itemMarginV, float shadowB, float nameMarginT,
									   float nameHeight, float btnMargin, float btnSize, float priceHeight, float priceMargin) {
		float rowHeight = itemHeight + nameMarginT + nameHeight + itemMarginV
				+ (isStore ? priceMargin + priceHeight : btnMargin + btnSize);
		setHeight(vp, rowsOnPage(size, lines, span, perPage) * rowHeight + shadowB);
	}

	/** An image row's pager height: its rows of items and margins. */
	public static void setVpHeight(ViewPager vp, int size, int lines, int span, int perPage,
								   float itemHeight, float itemMarginV, float shadowB) {
		setHeight(vp, rowsOnPage(size, lines, span, perPage) * (itemHeight + itemMarginV) + shadowB);
	}

	private static void setHeight(View v, float height) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		lp.height = (int) height;
		v.setLayoutParams(lp);
	}

	/** A cell's margins in its page's grid: the bottom margin below every row but the last. */
	public static void setMargin(int pos, View itemView, int span, int lines, int marginH, int marginB) {
		RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
		boolean lastRow = span > 0 && pos / span >= lines - 1;
		lp.setMargins(marginH, 0, marginH, lastRow ? 0 : marginB);
		itemView.setLayoutParams(lp);
	}

	/** A book's price: bought, free, or its price with the price before the discount struck through. */
	public static void setListPrice(Book book, Resources res, TextView tvCur, TextView tvOri) {
		tvOri.setVisibility(View.GONE);
		if (book.charge != 3) {
			tvCur.setText(R.string.book_price_free);
		} else if (book.payed == 2) {
			tvCur.setText(R.string.book_price_bought);
		} else {
			tvCur.setText(res.getString(R.string.book_price, book.price));
			if (book.oriPrice > book.price) {
				tvOri.setText(res.getString(R.string.book_price, book.oriPrice));
				tvOri.setVisibility(View.VISIBLE);
			}
		}
	}

	/** The books of one pager page. */
	public static ArrayList<Book> getViewPagerItemListByPosition(int position, int perPage, ArrayList<Book> books) {
		int start = Math.min(position * perPage, books.size());
		int end = Math.min(start + perPage, books.size());
		return new ArrayList<>(books.subList(start, end));
	}
}
