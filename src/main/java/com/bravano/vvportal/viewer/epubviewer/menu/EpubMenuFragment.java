/*
 * A two-tab dialog lists either the table of contents or the bookmarks, both read from the shared
 * ViewerEpubState singleton each time showList runs. Which tab is showing is held in showBookmark,
 * which is kept across recreation through the saved state. onCreateView must find the views before
 * it calls showList, because showList writes to the tabs and the empty view. Row taps and
 * dismissal go to the attached activity only when it implements OnEpubMenuListener.
 */
package com.bravano.vvportal.viewer.epubviewer.menu;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.epubviewer.entity.EpubBookmarkData;
import com.bravano.vvportal.viewer.epubviewer.entity.EpubMenu;
import com.bravano.vvportal.viewer.epubviewer.variables.ViewerEpubState;

import java.util.ArrayList;

/**
 * ePub目录与书签弹窗: two tabs, the table of contents (ViewerEpubState.epubMenuArray) and the
 * member's bookmarks (ViewerEpubState.epubBookmarks). A tap hands the entry to the host, which must
 * implement OnEpubMenuListener; closing the dialog tells the host so the toolbar's menu button
 * returns to normal.
 */
public class EpubMenuFragment extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Bundle key for showBookmark, so a recreated dialog reopens on the same tab.
     */
    private static final String KEY_SHOW_BOOKMARK = "key_show_bookmark";

    private TextView tabMenu;
    private TextView tabBookmark;
    private ListView listView;
    private TextView emptyView;

    // 当前是否显示书签列表
    private boolean showBookmark;

    /**
     * Set in onAttach only when the activity implements the interface; otherwise it stays null and
     * every callback below is skipped.
     */
    private OnEpubMenuListener menuListener;

    public interface OnEpubMenuListener {
        void onEpubMenuClick(EpubMenu epubMenu);//目录点击

        void onEpubBookmarkClick(EpubBookmarkData bookmarkData);//书签点击

        void onMenuHide();//目录弹窗关闭
    }

    public static EpubMenuFragment newInstance() {
        return new EpubMenuFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnEpubMenuListener) {
            menuListener = (OnEpubMenuListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // A fresh dialog has no saved state, so showBookmark keeps its default false and the table
        // of contents shows first.
        if (savedInstanceState != null) {
            showBookmark = savedInstanceState.getBoolean(KEY_SHOW_BOOKMARK);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_SHOW_BOOKMARK, showBookmark);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.viewer_fragment_epub_menu, container, false);
        tabMenu = (TextView) v.findViewById(R.id.tv_epub_menu_tab_menu);
        tabBookmark = (TextView) v.findViewById(R.id.tv_epub_menu_tab_bookmark);
        listView = (ListView) v.findViewById(R.id.lv_epub_menu);
        emptyView = (TextView) v.findViewById(R.id.tv_epub_menu_empty);

        tabMenu.setOnClickListener(this);
        tabBookmark.setOnClickListener(this);
        v.findViewById(R.id.btn_epub_menu_close).setOnClickListener(this);
        listView.setOnItemClickListener(this);
        // The ListView shows emptyView whenever the adapter has no rows; showList sets its text to
        // match the current tab.
        listView.setEmptyView(emptyView);

        // The tab flag restored in onCreate takes effect here, on the first fill of the list.
        showList();
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog() and getWindow() are both checked for null before the window is stretched to
        // fill the screen.
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for every dismissal, whether from the close button, back or a tap outside, so the
        // host hears of each one.
        super.onDismiss(dialog);
        if (menuListener != null) {
            menuListener.onMenuHide();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_epub_menu_tab_menu:
                showBookmark = false;
                showList();
                break;
            case R.id.tv_epub_menu_tab_bookmark:
                showBookmark = true;
                showList();
                break;
            case R.id.btn_epub_menu_close:
                // Allowing state loss keeps the close button from throwing if it is tapped after
                // the state has been saved.
                dismissAllowingStateLoss();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item's type decides the callback: the contents tab holds EpubMenu rows and the
        // bookmark tab holds EpubBookmarkData rows.
        Object item = parent.getItemAtPosition(position);
        if (menuListener != null) {
            if (item instanceof EpubMenu) {
                menuListener.onEpubMenuClick((EpubMenu) item);
            } else if (item instanceof EpubBookmarkData) {
                menuListener.onEpubBookmarkClick((EpubBookmarkData) item);
            }
        }
    }

    /**
     * 刷新列表: the list of the selected tab, from the viewer state as it is now.
     */
    private void showList() {
        ViewerEpubState epubState = ViewerEpubState.getInstance();
        // Exactly one tab is marked selected, so the two tab views always show opposite states.
        tabMenu.setSelected(!showBookmark);
        tabBookmark.setSelected(showBookmark);
        ArrayList<?> items;
        if (showBookmark) {
            // A null list becomes an empty one, so getCount returns 0 and the empty view appears
            // instead of a crash.
            items = epubState.epubBookmarks != null ? epubState.epubBookmarks : new ArrayList<EpubBookmarkData>();
            emptyView.setText(R.string.epub_menu_bookmark_empty);
        } else {
            items = epubState.epubMenuArray != null ? epubState.epubMenuArray : new ArrayList<EpubMenu>();
            emptyView.setText(R.string.epub_menu_menu_empty);
        }
        // Each tab switch builds a new adapter over the list object held in the state, not over a
        // copy of it.
        listView.setAdapter(new EpubMenuAdapter(items, epubState));
    }

    /**
     * Rows for either list: a table-of-contents entry is indented by its level and marked when it
     * is the section being read; a bookmark shows its first words and its section's title with the
     * place in the section.
     */
    private class EpubMenuAdapter extends BaseAdapter {
        private final ArrayList<?> items;
        private final ViewerEpubState epubState;

        EpubMenuAdapter(ArrayList<?> items, ViewerEpubState epubState) {
            this.items = items;
            this.epubState = epubState;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every field set below is set on both branches, such as
            // padding and selection, to clear values left by the row's earlier use.
            View v = convertView;
            if (v == null) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewer_item_epub_menu, parent, false);
            }
            TextView tvTitle = (TextView) v.findViewById(R.id.tv_epub_menu_item_title);
            TextView tvInfo = (TextView) v.findViewById(R.id.tv_epub_menu_item_info);
            int indent = (int) getResources().getDimension(R.dimen.epub_menu_item_indent);

            Object item = items.get(position);
            if (item instanceof EpubMenu) {
                EpubMenu epubMenu = (EpubMenu) item;
                tvTitle.setText(epubMenu.menuValue);
                // Top entries (level 1) get no padding and a level 3 entry gets two indents; a
                // level of 0 or below is clamped to no padding.
                tvTitle.setPadding(indent * Math.max(0, epubMenu.menuLevel - 1), 0, 0, 0);
                // Marks the entry whose section is the one being read, so a section with several
                // entries marks each of them.
                tvTitle.setSelected(epubMenu.menuSection == epubState.readSection);
                tvInfo.setVisibility(View.GONE);
            } else {
                EpubBookmarkData bookmark = (EpubBookmarkData) item;
                tvTitle.setText(bookmark.text);
                tvTitle.setPadding(0, 0, 0, 0);
                tvTitle.setSelected(false);
                // The stored hundredths of a percent become a whole percent by integer division:
                // 2550 * 100 / 10000 gives 25, dropping the .5.
                tvInfo.setText(getString(R.string.epub_menu_bookmark_info, getMenuTitle(bookmark.sectionNo),
                        bookmark.percent * 100 / EpubBookmarkData.PERCENT_MAX));
                tvInfo.setVisibility(View.VISIBLE);
            }
            return v;
        }

        /**
         * Returns the title of the first table entry that opens the section; if there is no table
         * or no entry matches, a generic title built from the section number is used.
         */
        private String getMenuTitle(int sectionNo) {
            if (epubState.epubMenuArray != null) {
                for (EpubMenu epubMenu : epubState.epubMenuArray) {
                    if (epubMenu.menuSection == sectionNo) {
                        return epubMenu.menuValue;
                    }
                }
            }
            return getString(R.string.epub_menu_section_title, sectionNo);
        }
    }
}
