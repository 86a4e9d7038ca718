/*
 * Pager positions map onto books by their distance from HALF_SIZE, taken modulo the book count, so
 * position HALF_SIZE shows book 0 and moving either way wraps through the list. refreshData copies
 * the given list, and every page is rebuilt after it. Each page view carries its book as a tag,
 * which onClick reads back.
 */
package com.bravano.vvportal.customview.bigbannerpager;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.tools.image.ImageTool;

import java.util.ArrayList;

/**
 * The big banner's pages: its books repeated over 2 * HALF_SIZE positions, so the banner turns
 * round in both directions; it starts in the middle. A tap on a page goes to the listener.
 */
public class BigBannerViewPagerAdapter extends PagerAdapter implements View.OnClickListener {

	public final int HALF_SIZE = 500;

	private final LayoutInflater inflater;
	private final ArrayList<Book> books = new ArrayList<>();
	private final OnBannerClickListener listener;

	public interface OnBannerClickListener {
		void onBannerClick(Book book);
	}

	public BigBannerViewPagerAdapter(Activity activity, OnBannerClickListener listener) {
		inflater = LayoutInflater.from(activity);
		this.listener = listener;
	}

	public void refreshData(ArrayList<Book> list) {
		books.clear();
		if (list != null) books.addAll(list);
		notifyDataSetChanged();
	}

	public int getRealCount() {
		return books.size();
	}

	/** The book index a pager position shows. */
	public int getRealPosition(int position) {
		int count = getRealCount();
		if (count == 0) return -1;
		// The inner remainder is negative below HALF_SIZE; adding count and taking the remainder
		// again brings it into 0..count-1. Example with 3 books: position 499 gives (-1 % 3 + 3) %
		// 3 = 2, the last book; 503 gives 0.
		return ((position - HALF_SIZE) % count + count) % count;
	}

	@Override
	public int getCount() {
		// With no books the pager has no pages, so the -1 from getRealPosition never reaches
		// books.get.
		return books.isEmpty() ? 0 : HALF_SIZE * 2;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged, so
		// the new books show.
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Book book = books.get(getRealPosition(position));
		NetworkImageView iv = (NetworkImageView) inflater.inflate(R.layout.item_big_banner, container, false);
		ImageTool.setImageUrl(iv, ImageTool.getBookCoverUrl(book.type, book.companyIdentifier, book.identifier, book.cover, 1), true);
		// A fresh view is inflated for each position, so the tag always names the book this page
		// shows.
		iv.setTag(R.id.book_set_goods_obj, book);
		iv.setOnClickListener(this);
		container.addView(iv);
		return iv;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void onClick(View v) {
		// Without a listener a tap does nothing.
		if (listener != null) listener.onBannerClick((Book) v.getTag(R.id.book_set_goods_obj));
	}
}
