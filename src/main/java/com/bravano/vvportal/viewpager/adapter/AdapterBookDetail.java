/*
 * FragmentStatePagerAdapter that splits the books into pages of 5 on a pad or 3 otherwise, and
 * builds a BookDetailPagerFragment for each page's books. instantiateItem attaches the open-detail
 * listener to every fragment it returns, including those restored from saved state that getItem
 * did not create.
 */
package com.bravano.vvportal.viewpager.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.fragment.bookstore.BookDetailPagerFragment;
import com.bravano.vvportal.interfaces.OnOpenBookDetailListener;

import java.util.ArrayList;

public class AdapterBookDetail extends FragmentStatePagerAdapter {
    private final int divide;
    private final OnOpenBookDetailListener mOnOpenBookDetailListener;
    private ArrayList<Book> books;

    public AdapterBookDetail(FragmentManager fm, ArrayList<Book> list, OnOpenBookDetailListener mOnOpenBookDetailListener) {
        super(fm);
        if (list != null) {
            books = list;
        } else {
            books = new ArrayList<>();
        }
        // The page size is fixed when the adapter is built and does not follow later changes to
        // isPad.
        divide = MyApplication.instance.isPad ? 5 : 3;
        this.mOnOpenBookDetailListener = mOnOpenBookDetailListener;
    }

    @Override
    public Fragment getItem(int position) {
        int count = getCount();
        ArrayList<Book> mBooks = new ArrayList<>();
        // With a single page, the fragment receives the whole list itself, not a copy.
        if (count == 1) {
            mBooks = books;
        } else {
            int start;
            int end;
            // The last page ends at books.size(), and every other page ends after divide books.
            // For example, 8 books with divide 3 give 3 pages, and the last page covers indexes 6
            // to 7.
            if (position == (count - 1)) {
                start = position * divide;
                end = books.size();
            } else {
                start = position * divide;
                end = start + divide;
            }

            for (int j = start; j < end; j++) {
                mBooks.add(books.get(j));
            }
        }

        BookDetailPagerFragment frag = BookDetailPagerFragment.newInstance(mBooks);
        return frag;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BookDetailPagerFragment frag = (BookDetailPagerFragment) super.instantiateItem(container, position);
        frag.setOnOpenBookDetailListener(mOnOpenBookDetailListener);
        return frag;
    }

    @Override
    public int getCount() {
        // An empty list gives 0 pages. Otherwise the count is a ceiling division, so 7 books with
        // divide 5 give 2 pages.
        int count = 0;
        if (!books.isEmpty()) {
            int size = books.size();
            if (size % divide == 0)
                count = size / divide;
            else
                count = size / divide + 1;
        }
        return count;
    }
}
