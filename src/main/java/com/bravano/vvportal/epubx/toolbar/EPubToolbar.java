/*
 * Runs the reader's toolbar fragment. It reads the shared EPubXState from its arguments, turns
 * button taps and user seek-bar moves into Callback calls, and writes text size, line height,
 * toolbar visibility and search visibility back into that state. The contents and fonts panels go
 * on the back stack under their tags so closeMenu can pop them, while the search panel stays in
 * the fragment manager and is only shown or hidden. The page-info, seek-bar and bookmark setters
 * use views found in onCreateView, so they need it to have run.
 */
package com.bravano.vvportal.epubx.toolbar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.epubx.activity.state.EPubXState;
import com.bravano.vvportal.epubx.menu.EpubMenuFragment;
import com.bravano.vvportal.epubx.search.EPubXSearchFragment;
import com.bravano.vvportal.epubx.util.UnitConverter;

/**
 * The reader's toolbar over the page: close, bookmark, contents, search, fonts, text size, line
 * height, themes, chapter buttons and the page seek bar. Shown and hidden by toggle().
 */
public class EPubToolbar extends BaseFragment implements View.OnClickListener {

	/**
	 * Receives every toolbar action; while the callback is null, onClick and seek moves do
	 * nothing.
	 */
	public interface Callback {
		void onThemeChanged(String name, int type);

		void onMediaControlButtonClicked(View view);

		void onClose();

		void onLineHeightChanged(float lineHeight);

		void onFontSizeChanged(int fontSize);

		void onBookmarkClicked();

		void onPreviousChapter();

		void onSeekPage(int page);

		void onNextChapter();
	}

	/**
	 * Fragment tags used both to add the panels and to find or pop them again.
	 */
	private static final String TAG_SEARCH = "tag_frag_epubx_search";
	private static final String TAG_FONT = "tag_frag_epubx_font_page";
	private static final String TAG_MENU = "tag_frag_epub_menu";

	private EPubXState state;
	private Callback callback;
	private View bar;
	private TextView pageInfo, fontSize;
	private CheckBox bookmark;
	private SeekBar seekBar;

	public static EPubToolbar newInstance(EPubXState state) {
		EPubToolbar f = new EPubToolbar();
		Bundle b = new Bundle();
		b.putSerializable("KEY_EPUBX_STATE", state);
		f.setArguments(b);
		return f;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		state = (EPubXState) requireArguments().getSerializable("KEY_EPUBX_STATE");
		View v = inflater.inflate(R.layout.fragment_epubx_toolbar, container, false);
		bar = v.findViewById(R.id.group_epubx_toolbar);
		pageInfo = v.findViewById(R.id.tv_epubx_toolbar_page);
		fontSize = v.findViewById(R.id.tv_epubx_toolbar_font_size);
		bookmark = v.findViewById(R.id.cb_epubx_toolbar_bookmark);
		seekBar = v.findViewById(R.id.sb_epubx_toolbar_page);
		for (int id : new int[]{R.id.btn_epubx_toolbar_close, R.id.cb_epubx_toolbar_bookmark, R.id.btn_epubx_toolbar_search, R.id.btn_epubx_toolbar_contents,
				R.id.btn_epubx_toolbar_fonts, R.id.btn_epubx_toolbar_font_smaller, R.id.btn_epubx_toolbar_font_larger, R.id.btn_epubx_toolbar_line_smaller,
				R.id.btn_epubx_toolbar_line_larger, R.id.btn_epubx_toolbar_theme_day, R.id.btn_epubx_toolbar_theme_sepia, R.id.btn_epubx_toolbar_theme_night,
				R.id.btn_epubx_toolbar_prev, R.id.btn_epubx_toolbar_next}) {
			v.findViewById(id).setOnClickListener(this);
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
				// Only user drags are passed on, so setSeekProgress moving the bar does not send a
				// seek back.
				if (fromUser && callback != null) callback.onSeekPage(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar s) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar s) {
			}
		});
		bar.setVisibility(state.toolbarShown ? View.VISIBLE : View.GONE);
		refreshFontSize();
		return v;
	}

	@Override
	public void onClick(View v) {
		if (callback == null) return;
		int id = v.getId();
		// state.textSize holds pixels; the toolbar steps and clamps the size in dp and converts it
		// back.
		int dp = UnitConverter.pxToDp(requireContext(), state.textSize);
		if (id == R.id.btn_epubx_toolbar_close) callback.onClose();
		else if (id == R.id.cb_epubx_toolbar_bookmark) callback.onBookmarkClicked();
		else if (id == R.id.btn_epubx_toolbar_prev) callback.onPreviousChapter();
		else if (id == R.id.btn_epubx_toolbar_next) callback.onNextChapter();
		else if (id == R.id.btn_epubx_toolbar_search) openSearch();
		else if (id == R.id.btn_epubx_toolbar_contents) openPanel(EpubMenuFragment.newInstance(state), TAG_MENU);
		else if (id == R.id.btn_epubx_toolbar_fonts) openPanel(FontPageFragment.newInstance(state), TAG_FONT);
		else if (id == R.id.btn_epubx_toolbar_font_smaller || id == R.id.btn_epubx_toolbar_font_larger) {
			// Steps by 2 dp within 12..32: at 31, larger gives min(32, 33) = 32; at 12, smaller
			// stays 12.
			dp = Math.max(12, Math.min(32, dp + (id == R.id.btn_epubx_toolbar_font_larger ? 2 : -2)));
			state.textSize = UnitConverter.dpToPx(requireContext(), dp);
			refreshFontSize();
			// The callback gets the new size in dp, not the pixel value stored in state.
			callback.onFontSizeChanged(dp);
		} else if (id == R.id.btn_epubx_toolbar_line_smaller || id == R.id.btn_epubx_toolbar_line_larger) {
			// Steps by 0.25 within 1..2.5: 2.4 larger gives 2.5, and 1.1 smaller gives 1.
			state.lineHeight = Math.max(1f, Math.min(2.5f, state.lineHeight + (id == R.id.btn_epubx_toolbar_line_larger ? 0.25f : -0.25f)));
			callback.onLineHeightChanged(state.lineHeight);
		} else if (id == R.id.btn_epubx_toolbar_theme_night) callback.onThemeChanged(state.night ? "#FFFFFF" : "#222222", 1);
		else if (id == R.id.btn_epubx_toolbar_theme_sepia) callback.onThemeChanged("#F5E9C9", 2);
		else if (id == R.id.btn_epubx_toolbar_theme_day) callback.onThemeChanged("#FFFFFF", 2);
	}

	private FragmentManager fm() {
		return requireActivity().getSupportFragmentManager();
	}

	private void openPanel(Fragment panel, String tag) {
		// Closing first leaves at most one of the contents and fonts panels open; adding it to the
		// back stack under its tag lets closeMenu pop it by name.
		closeMenu();
		fm().beginTransaction().add(R.id.container_epubx_panel, panel, tag).addToBackStack(tag).commit();
	}

	private void openSearch() {
		closeMenu();
		Fragment search = fm().findFragmentByTag(TAG_SEARCH);
		// The search panel is created once and afterwards only shown, so its results stay between
		// openings; it is kept off the back stack.
		if (search == null) {
			fm().beginTransaction().add(R.id.container_epubx_panel, EPubXSearchFragment.newInstance(state), TAG_SEARCH).commit();
		} else {
			fm().beginTransaction().show(search).commit();
		}
		state.searchShown = true;
		state.searchVisible = true;
	}

	public void closeSearch() {
		Fragment search = fm().findFragmentByTag(TAG_SEARCH);
		// Hiding rather than removing keeps the panel for openSearch to show again.
		if (search != null && !search.isHidden()) fm().beginTransaction().hide(search).commit();
		state.searchShown = false;
		state.searchVisible = false;
	}

	/** Closes the contents and fonts panels. */
	public void closeMenu() {
		for (String tag : new String[]{TAG_MENU, TAG_FONT}) {
			// POP_BACK_STACK_INCLUSIVE pops the tagged entry itself, and the immediate pop
			// finishes before openPanel adds the next panel.
			if (fm().findFragmentByTag(tag) != null) fm().popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	public void refreshFontSize() {
		if (fontSize != null) fontSize.setText(String.valueOf(UnitConverter.pxToDp(requireContext(), state.textSize)));
	}

	public void toggle() {
		state.toolbarShown = !state.toolbarShown;
		// Hiding the toolbar also hides search and sets both search flags false.
		if (!state.toolbarShown) closeSearch();
		bar.setVisibility(state.toolbarShown ? View.VISIBLE : View.GONE);
	}

	public void hideToolbar() {
		closeSearch();
		closeMenu();
		dismiss();
	}

	/** Out of the way of a text selection; restorePanels brings it back. */
	public void hideForSelection() {
		// toolbarShown is left as it is, so restorePanels can show the bar again; dismiss instead
		// clears it.
		bar.setVisibility(View.GONE);
	}

	public void dismiss() {
		state.toolbarShown = false;
		bar.setVisibility(View.GONE);
	}

	public void restorePanels() {
		// bar is null before onCreateView, so this does nothing then.
		if (bar != null) bar.setVisibility(state.toolbarShown ? View.VISIBLE : View.GONE);
	}

	public void showComputing() {
		pageInfo.setText(R.string.epubx_computing);
		seekBar.setEnabled(false);
	}

	public void clearPageInfo() {
		pageInfo.setText("");
	}

	public void setPageInfo(int page, int count) {
		pageInfo.setText(page + "/" + count);
	}

	public void setSeekRange(int max, int min) {
		// The bar runs from 0 to max - min, so max 120 and min 1 give 0..119; onSeekPage gets that
		// raw progress. This also re-enables the bar after showComputing disabled it.
		seekBar.setMax(max - min);
		seekBar.setEnabled(true);
	}

	public void setSeekProgress(int progress) {
		seekBar.setProgress(progress);
	}

	public void setBookmarkChecked(boolean checked) {
		bookmark.setChecked(checked);
	}

	/** The bar's place and size on screen: x, y, width, height. */
	public int[] getLocation() {
		// getLocationOnScreen fills x and y; width and height are read from the bar and are 0
		// before it is laid out.
		int[] xy = new int[2];
		bar.getLocationOnScreen(xy);
		return new int[]{xy[0], xy[1], bar.getWidth(), bar.getHeight()};
	}
}
