/*
 * Lists the bookmarked pages held in ViewerBookState as sorted, de-duplicated page numbers,
 * rebuilt each time the view is created, and labels each row with a chapter title from
 * bookMenuArray. The adapter and the click handler both index the same pages list, so a row's
 * position maps straight to its page. A tap is passed on only when the host activity implements
 * OnBookmarkClickListener; otherwise it is ignored.
 */
package com.bravano.vvportal.viewer.pdfviewer.menu;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.pdfviewer.entity.BookMenu;
import com.bravano.vvportal.viewer.pdfviewer.variables.ViewerBookState;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The member's bookmarks of this book, in page order, each with the chapter it lies in. A tap
 * reports the page to the host activity.
 */
public class ViewerMenuBookmarkFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Implemented by the host activity and called with the 1-based page number of the tapped row.
     */
    public interface OnBookmarkClickListener {
        void onBookmarkClick(int currentPageNo);
    }

    /**
     * Filled in onCreateView and read by the adapter and onItemClick; rebuilding it there means
     * bookmark changes show whenever the tab's view is created again.
     */
    private final ArrayList<Integer> pages = new ArrayList<>();

    public static ViewerMenuBookmarkFragment newInstance() {
        return new ViewerMenuBookmarkFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.viewer_fragment_menu_list_pdf, container, false);
        ListView listView = (ListView) v.findViewById(R.id.lv_viewer_menu_list_pdf);
        TextView tvEmpty = (TextView) v.findViewById(R.id.tv_viewer_menu_empty_pdf);

        ViewerBookState bookState = ViewerBookState.getInstance();
        pages.clear();
        if (bookState.bookmarks != null) {
            for (Integer page : bookState.bookmarks) {
                // 试读时只列出可阅读的页
                if (page != null && page >= 1 && page <= bookState.pageCounts && !pages.contains(page)) {
                    // Example: bookmarks 12, 3, 12 and 900 in a 200-page book leave 3 and 12.
                    pages.add(page);
                }
            }
        }
        // Sorted so rows run in page order, whatever order the bookmarks were saved in.
        Collections.sort(pages);

        tvEmpty.setText(R.string.viewer_bookmark_empty_pdf);
        // The empty view shows when no page passes the filter.
        listView.setEmptyView(tvEmpty);
        listView.setAdapter(new BookmarkAdapter(inflater, bookState.bookMenuArray));
        listView.setOnItemClickListener(this);
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (getActivity() instanceof OnBookmarkClickListener) {
            ((OnBookmarkClickListener) getActivity()).onBookmarkClick(pages.get(position));
        }
    }

    private class BookmarkAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final ArrayList<BookMenu> menus;

        BookmarkAdapter(LayoutInflater inflater, ArrayList<BookMenu> menus) {
            this.inflater = inflater;
            this.menus = menus != null ? menus : new ArrayList<BookMenu>();
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object getItem(int position) {
            return pages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The page number serves as the row id; it is unique after de-duplication.
            return pages.get(position);
        }

        /**
         * The title of the last table of contents entry starting at or before the page.
         */
        private String chapterOf(int pageNo) {
            // Assumes the entries are in page order, because the scan stops at the first entry
            // past the page. Example: entries at pages 1, 10 and 25 give page 12 the title of the
            // page-10 entry, and a page before the first entry gets null.
            String title = null;
            for (BookMenu menu : menus) {
                if (menu.menuPage <= pageNo) {
                    title = menu.menuValue;
                } else {
                    break;
                }
            }
            return title;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView != null ? convertView : inflater.inflate(R.layout.viewer_item_menu_pdf, parent, false);
            TextView tvTitle = (TextView) v.findViewById(R.id.tv_viewer_menu_item_title_pdf);
            TextView tvPage = (TextView) v.findViewById(R.id.tv_viewer_menu_item_page_pdf);

            int pageNo = pages.get(position);
            String chapter = chapterOf(pageNo);
            String pageText = getString(R.string.viewer_bookmark_page_pdf, pageNo);
            // A page before any chapter shows a formatted page string instead of a title.
            tvTitle.setText(chapter != null ? chapter : pageText);
            // Set flush, unlike the level indent that the table of contents applies to the same
            // row layout.
            tvTitle.setPadding(0, 0, 0, 0);
            tvPage.setText(String.valueOf(pageNo));
            return v;
        }
    }
}
