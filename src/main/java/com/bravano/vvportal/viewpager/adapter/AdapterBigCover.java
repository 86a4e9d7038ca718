/*
 * PagerAdapter that shows one page per Book, each page an enlarged cover image with an action
 * button over it. When a page is built, the Book is attached to both views as a tag, and so is the
 * free type returned by UITool.setBtnAction. onClick reads these tags back to choose between
 * opening the book through BookViewerWorker and asking channelClickListener to log in or to pay.
 * getItemPosition returns POSITION_NONE, so refreshData rebuilds every page from the updated list.
 */
package com.bravano.vvportal.viewpager.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

import java.util.ArrayList;

public class AdapterBigCover extends PagerAdapter implements View.OnClickListener {
	private Activity mActivity;
	private boolean isSinglePackage;
    private boolean isStore;
    private float realWidth;
    private float realHeight;

    private final LayoutInflater layoutInflater;
    private final ArrayList<Book> bookList;
    private BookSetChannelClickListener channelClickListener;

	/**
	 * A null list is replaced by an empty one, so getCount returns 0. A non-null list is kept by
	 * reference, so refreshData also clears and refills the caller's list.
	 */
	public AdapterBigCover(Activity mActivity, boolean isSinglePackage,
                           boolean isStore, float realWidth, float realHeight, ArrayList<Book> list,
                           BookSetChannelClickListener channelClickListener) {
		layoutInflater = LayoutInflater.from(mActivity);
		this.mActivity = mActivity;

        this.isSinglePackage = isSinglePackage;
        this.isStore = isStore;
        this.realWidth = realWidth;
        this.realHeight = realHeight;
        this.channelClickListener = channelClickListener;
		
		if (list == null) {
			bookList = new ArrayList<>();
		} else {
			bookList = list;
		}
	}
	
	@Override
	public Object instantiateItem(ViewGroup collection, int position) {
		Book book = bookList.get(position);
		View view = createView(collection, book);
		collection.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		collection.removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	/**
	 * POSITION_NONE makes the ViewPager treat every existing page as removed after
	 * notifyDataSetChanged, so each one is destroyed and inflated again with current data.
	 */
	public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

	@Override
	public int getCount() {
		return bookList.size();
	}

	private View createView(ViewGroup collection, Book book) {
		View view = layoutInflater.inflate(R.layout.layout_big_cover, collection, false);
		getAndSetViews(view, book);
		return view;
	}
	
	private void getAndSetViews(View view, Book book) {
        ImageView btnAction = view.findViewById(R.id.btn_big_cover_action);
        NetworkImageView ivBigCover = view.findViewById(R.id.iv_big_cover);

        // The cover is sized to the precomputed real dimensions, truncated to int, so a width of
        // 320.7 becomes 320.
        android.view.ViewGroup.LayoutParams lp = ivBigCover.getLayoutParams();
        lp.height = (int) realHeight;
        lp.width = (int) realWidth;
        ivBigCover.setLayoutParams(lp);

		String coverUrl = ImageTool.getBookCoverUrl(book.type, book.companyIdentifier, book.identifier, book.cover, 3);
		ImageTool.setImageUrl(ivBigCover, coverUrl, false);

		btnAction.setTag(R.id.book_set_goods_obj, book);
		ivBigCover.setTag(R.id.book_set_goods_obj, book);

        // In store mode the button is INVISIBLE rather than GONE, so it still takes up its place
        // in the layout.
        if(isStore) {
            btnAction.setVisibility(View.INVISIBLE);
        }else{
            btnAction.setVisibility(View.VISIBLE);
        }

        // The free type is kept on the cover view so that a tap on the cover can pick its route in
        // openBook without computing it again.
        int freeType = UITool.setBtnAction(isSinglePackage, book, btnAction, isStore);
        ivBigCover.setTag(R.id.book_set_action_free_type, freeType);
		
		btnAction.setOnClickListener(this);
		ivBigCover.setOnClickListener(this);
	}
	
	public void refreshData(ArrayList<Book> mBooks) {
		bookList.clear();
		if(mBooks != null && !mBooks.isEmpty()) {
			bookList.addAll(mBooks);
		}
		notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		// When UITool.quickClick reports a repeated tap, it is dropped, so a double tap cannot
		// open or buy twice.
		if(UITool.quickClick())
			return;
		
		switch(v.getId()) {
		case R.id.btn_big_cover_action:
			actionClick(v);
			break;
		case R.id.iv_big_cover:
			openBook(v);
			break;
		}
	}

    private void actionClick(View v) {
		int freeType = (int) v.getTag(R.id.book_set_action_free_type);

		// 0: free open, 1: login required, 2: payment required
		switch (freeType) {
			case 0:
                openBook(v);
                break;
            case 1:
                login();
                break;
            case 2:
                alipay(v);
                break;
        }
	}

	/**
	 * A book with trialPage 0 skips the reader: free type 2 goes straight to purchase and type 1
	 * goes to login. Any other type, or any book with trial pages, opens in the loading activity.
	 * For example, trialPage 5 with type 2 still opens the book.
	 */
	public void openBook(View v) {
		Book book = (Book) v.getTag(R.id.book_set_goods_obj);
        int freeType = (int) v.getTag(R.id.book_set_action_free_type);
		
		// If the view has no Book tag, nothing happens.
		if(book != null) {
            if(book.trialPage == 0){
				switch (freeType) {
					case 2:
                        //跳过试读 直接购买
                        doBuy(book);
                        return;
					case 1:
                        //未登陆 跳登陆页
                        channelClickListener.onClickToLogin();
                        return;
				}
			}

			//打开书籍
			BookViewerWorker.getInstance().openBookLoadingAct(
					mActivity,
					book.id,
					false,
					book.companyId,
					book.companyIdentifier,
					book.identifier,
					book.type);
		}
	}
	
	private void login() {
        channelClickListener.onClickToLogin();
	}

	private void alipay(View v){
		Book book = (Book) v.getTag(R.id.book_set_goods_obj);
		
		if(book != null) {
            doBuy(book);
		}
	}

    /**
     * Forwards the book's id, type, name, identifiers, company id and cover to the listener's pay
     * callback, always with 1 as the second argument.
     */
    private void doBuy(Book book) {
        channelClickListener.onClickToPay(
                book.id,
                1,
                book.type,
                book.name,
                book.companyIdentifier,
                book.identifier,
                book.companyId,
                book.cover
        );
    }
}
