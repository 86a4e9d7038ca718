/*
 * Hosts a title-less dialog whose content area holds one child fragment at a time, chosen by three
 * tab labels. selectTab marks the chosen label and, when asked, replaces the child in
 * fl_viewer_menu_content_pdf. currentTab keeps the choice, so it survives recreation through
 * onSaveInstanceState. The dialog window is sized in onStart to the menu dimensions, clipped to
 * the screen.
 */
package com.bravano.vvportal.viewer.pdfviewer.menu;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdfviewer.variables.ViewerBookState;

/**
 * The viewer's menu dialog with three tabs: the table of contents (only for books that show their
 * menu), page thumbnails and the bookmarks. A choice in any tab goes to the host activity, which
 * closes this dialog and turns to the page. Closing the dialog resets the toolbar's menu button.
 */
public class ViewerMenuFragment extends DialogFragment implements View.OnClickListener {

    private static final String KEY_TAB = "key_viewer_menu_tab";
    /**
     * One tag is used for every tab, so replace always swaps out the single child.
     */
    private static final String TAG_TAB_CONTENT = "tag_viewer_menu_tab_content";

    private static final int TAB_MENU = 0;
    private static final int TAB_THUMBNAIL = 1;
    private static final int TAB_BOOKMARK = 2;

    private TextView tabMenu;
    private TextView tabThumbnail;
    private TextView tabBookmark;
    /**
     * -1 means no tab is chosen yet, so the first selectTab never returns early.
     */
    private int currentTab = -1;

    public static ViewerMenuFragment newInstance() {
        return new ViewerMenuFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window is styled only when a dialog exists.
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
            window.setBackgroundDrawableResource(R.color.viewer_menu_background_pdf);
        }
        View v = inflater.inflate(R.layout.viewer_fragment_menu_pdf, container, false);

        tabMenu = (TextView) v.findViewById(R.id.tv_viewer_menu_tab_menu_pdf);
        tabThumbnail = (TextView) v.findViewById(R.id.tv_viewer_menu_tab_thumbnail_pdf);
        tabBookmark = (TextView) v.findViewById(R.id.tv_viewer_menu_tab_bookmark_pdf);
        tabMenu.setOnClickListener(this);
        tabThumbnail.setOnClickListener(this);
        tabBookmark.setOnClickListener(this);

        boolean showMenu = ViewerBookState.getInstance().isShowMenu;
        tabMenu.setVisibility(showMenu ? View.VISIBLE : View.GONE);

        int tab;
        // On recreation the saved tab only updates the labels; replacing the content here would
        // put a new fragment in place of the restored one.
        if (savedInstanceState != null) {
            tab = savedInstanceState.getInt(KEY_TAB, TAB_THUMBNAIL);
        } else {
            // Books whose contents tab is hidden open on thumbnails.
            tab = showMenu ? TAB_MENU : TAB_THUMBNAIL;
        }
        // The child fragment of the tab is restored by the child FragmentManager itself.
        selectTab(tab, savedInstanceState == null);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
            int w = getResources().getDimensionPixelSize(R.dimen.viewer_menu_width_pdf);
            int h = getResources().getDimensionPixelSize(R.dimen.viewer_menu_height_pdf);
            int screenW = getResources().getDisplayMetrics().widthPixels;
            int screenH = getResources().getDisplayMetrics().heightPixels;
            // Example: a 600 x 800 px menu on a 540 x 960 px screen becomes 540 x 800.
            window.setLayout(Math.min(w, screenW), Math.min(h, screenH));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_TAB, currentTab);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_viewer_menu_tab_menu_pdf) {
            selectTab(TAB_MENU, true);
        } else if (id == R.id.tv_viewer_menu_tab_thumbnail_pdf) {
            selectTab(TAB_THUMBNAIL, true);
        } else if (id == R.id.tv_viewer_menu_tab_bookmark_pdf) {
            selectTab(TAB_BOOKMARK, true);
        }
    }

    private void selectTab(int tab, boolean replaceContent) {
        // Tapping the current tab does nothing, so its list and scroll position are kept.
        if (tab == currentTab) return;
        currentTab = tab;

        tabMenu.setSelected(tab == TAB_MENU);
        tabThumbnail.setSelected(tab == TAB_THUMBNAIL);
        tabBookmark.setSelected(tab == TAB_BOOKMARK);

        // false only on recreation; see onCreateView.
        if (!replaceContent) return;
        Fragment content;
        if (tab == TAB_MENU) {
            content = ViewerMenuMenuFragment.newInstance();
        } else if (tab == TAB_BOOKMARK) {
            content = ViewerMenuBookmarkFragment.newInstance();
        } else {
            // Any other value, including a saved TAB_THUMBNAIL or a missing key's default, shows
            // thumbnails.
            content = ViewerMenuThumbnailFragment.newInstance();
        }
        // commit is asynchronous, so the new tab's view appears once the transaction runs.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fl_viewer_menu_content_pdf, content, TAG_TAB_CONTENT)
                .commit();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only a BookActivity host is told; any other host gets no callback.
        if (getActivity() instanceof BookActivity) {
            ((BookActivity) getActivity()).onMenuHide();
        }
    }
}
