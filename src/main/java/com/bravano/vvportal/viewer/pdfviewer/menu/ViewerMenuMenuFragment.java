/*
 * Shows ViewerBookState.bookMenuArray as a list with each title indented by level and its page
 * number, and scrolls to the entry holding the current left page. getCurrentIndex finds that entry
 * first through the bookMenuPageIndex map, then by scanning the entries in page order. The adapter
 * marks the entry by setting its row selected and activated. menus is fixed when the view is
 * created and feeds both the adapter and onItemClick, so positions line up.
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

/**
 * The table of contents (the book_menu rows in ViewerBookState.bookMenuArray). Entries are indented
 * by their level; the entry of the chapter being read is marked. A tap reports the entry's page to
 * the host activity.
 */
public class ViewerMenuMenuFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Implemented by the host activity, which receives the tapped entry's menuPage.
     */
    public interface OnViewerMenuClickListener {
        void onViewerMenuClick(int currentPageNo);
    }

    /**
     * The list from ViewerBookState itself, held by reference, or an empty list when none is
     * loaded.
     */
    private ArrayList<BookMenu> menus;

    public static ViewerMenuMenuFragment newInstance() {
        return new ViewerMenuMenuFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.viewer_fragment_menu_list_pdf, container, false);
        ListView listView = (ListView) v.findViewById(R.id.lv_viewer_menu_list_pdf);
        TextView tvEmpty = (TextView) v.findViewById(R.id.tv_viewer_menu_empty_pdf);

        ViewerBookState bookState = ViewerBookState.getInstance();
        menus = bookState.bookMenuArray != null ? bookState.bookMenuArray : new ArrayList<BookMenu>();

        tvEmpty.setText(R.string.viewer_menu_empty_pdf);
        listView.setEmptyView(tvEmpty);
        listView.setAdapter(new MenuAdapter(inflater, getCurrentIndex(bookState)));
        listView.setOnItemClickListener(this);

        // Computed again for the scroll; both calls read the same state, so they agree with the
        // adapter's mark.
        int current = getCurrentIndex(bookState);
        // Index 0 is already at the top, and -1 (a page before every entry) does not scroll.
        if (current > 0) listView.setSelection(current);
        return v;
    }

    /**
     * The entry of the chapter holding the left page: the page's own entry from bookMenuPageIndex
     * when it starts one, else the last entry starting before it.
     */
    private int getCurrentIndex(ViewerBookState bookState) {
        // A left page below 1, as before any page is set, counts as page 1.
        int pageNo = Math.max(bookState.leftPageNo, 1);
        if (bookState.bookMenuPageIndex != null) {
            Integer direct = bookState.bookMenuPageIndex.get(pageNo);
            // The map's index is checked against the list bounds, so it cannot select past the
            // end.
            if (direct != null && direct >= 0 && direct < menus.size()) return direct;
        }
        int current = -1;
        // The scan assumes the entries are ordered by page. Example: with entries at pages 1, 8
        // and 20 and left page 12, it stops at the page-20 entry and returns index 1.
        for (int i = 0; i < menus.size(); i++) {
            if (menus.get(i).menuPage <= pageNo) {
                current = i;
            } else {
                break;
            }
        }
        // -1 when the first entry starts after the page, so no row is marked.
        return current;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (getActivity() instanceof OnViewerMenuClickListener) {
            ((OnViewerMenuClickListener) getActivity()).onViewerMenuClick(menus.get(position).menuPage);
        }
    }

    private class MenuAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final int currentIndex;
        private final int indent;

        MenuAdapter(LayoutInflater inflater, int currentIndex) {
            this.inflater = inflater;
            this.currentIndex = currentIndex;
            // Read once per adapter; each level beyond the first adds one indent.
            indent = getResources().getDimensionPixelSize(R.dimen.viewer_menu_level_indent_pdf);
        }

        @Override
        public int getCount() {
            return menus.size();
        }

        @Override
        public Object getItem(int position) {
            return menus.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView != null ? convertView : inflater.inflate(R.layout.viewer_item_menu_pdf, parent, false);
            TextView tvTitle = (TextView) v.findViewById(R.id.tv_viewer_menu_item_title_pdf);
            TextView tvPage = (TextView) v.findViewById(R.id.tv_viewer_menu_item_page_pdf);

            BookMenu menu = menus.get(position);
            tvTitle.setText(menu.menuValue);
            // Example: with a 16 px indent, level 3 gets 32 px, and levels 0 and 1 get none.
            tvTitle.setPadding(indent * Math.max(menu.menuLevel - 1, 0), 0, 0, 0);
            tvPage.setText(String.valueOf(menu.menuPage));
            // Both flags are set on every row, so a recycled row loses any mark it carried.
            v.setSelected(position == currentIndex);
            v.setActivated(position == currentIndex);
            return v;
        }
    }
}
