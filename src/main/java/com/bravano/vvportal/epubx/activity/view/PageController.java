package com.bravano.vvportal.epubx.activity.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;

import com.bravano.vvportal.R;
import com.bravano.vvportal.epubx.activity.EPubXHost;
import com.bravano.vvportal.epubx.activity.fragment.PageFragmentListener;
import com.bravano.vvportal.epubx.activity.model.NoteChapter;
import com.bravano.vvportal.epubx.activity.model.NoteItem;
import com.bravano.vvportal.epubx.activity.state.EPubXState;
import com.bravano.vvportal.epubx.event.CopyNoteEvent;
import com.bravano.vvportal.epubx.event.PageEvent;
import com.bravano.vvportal.epubx.event.SaveNoteEvent;
import com.bravano.vvportal.epubx.event.ShareNoteEvent;
import com.bravano.vvportal.epubx.event.ShowAltEvent;
import com.bravano.vvportal.epubx.event.ShowEditNoteEvent;
import com.bravano.vvportal.epubx.event.ShowWebPageEvent;
import com.bravano.vvportal.epubx.event.TurnChapterEvent;
import com.bravano.vvportal.epubx.event.VolumeTurnPageEvent;
import com.bravano.vvportal.epubx.reader.PageManager;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One chapter in its page layer: which of its sub-pages shows, the search highlight, the text
 * selection and its notes. The page's script reports taps, selections, alt texts, links and
 * images through the "epubx" interface.
 */
public class PageController {

	private final EPubXHost host;
	private final OverlayView layer;
	private final EPubXState state;
	private final int chapterNum;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private PageFragmentListener listener;
	private int currentPage = 1;
	private int turnMode = 1;
	private int turnKind;
	private String highlight = "";
	/** The selection: its text offsets in the chapter and text; null when nothing is selected. */
	private int[] selection;
	private String selectedText = "";

	public PageController(Context context, EPubXHost host, OverlayView layer, EPubXState state, boolean switchDraw, int chapterNum) {
		this.host = host;
		this.layer = layer;
		this.state = state;
		this.chapterNum = chapterNum;
		layer.addJavascriptInterface(this, "epubx");
		layer.setOnKeyListener((v, keyCode, event) -> {
			if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP) return false;
			EventBus.getDefault().post(new VolumeTurnPageEvent(chapterNum, keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ? 1 : 2));
			return true;
		});
		render();
		if (chapterNum == state.page && state.pageProgress > 0) {
			currentPage = Math.max(1, Math.min(getLastPage(), 1 + (int) (state.pageProgress * getLastPage())));
		}
		if (switchDraw) showSubPage(currentPage);
	}

	public void setPageListener(PageFragmentListener listener) {
		this.listener = listener;
		showSubPage(currentPage);
	}

	private PageManager pages() {
		return host.getPageManager();
	}

	private List<int[]> markedPlaces() {
		List<int[]> marked = new ArrayList<>();
		for (NoteChapter c : state.notes) {
			if (c.chapter == chapterNum) for (NoteItem n : c.items) marked.add(new int[]{n.startOffset, n.endOffset});
		}
		return marked;
	}

	private void render() {
		String file = pages().getChapterFile(chapterNum);
		layer.loadDataWithBaseURL("file://" + file, pages().buildHtml(chapterNum, state.night, highlight, markedPlaces()), "text/html", "utf-8", null);
		layer.setBackgroundColor(0);
	}

	/** Shows a sub-page (clamped to the chapter) and reports it. */
	private void showSubPage(int page) {
		currentPage = Math.max(1, Math.min(page, Math.max(1, getLastPage())));
		layer.scrollTo((currentPage - 1) * layer.getWidth(), 0);
		int start = 0;
		com.bravano.vvportal.epubx.activity.model.PageInfo pi = pages().getPageInfo(chapterNum);
		if (pi != null) start = pi.getStart() + currentPage - 1;
		String title = pages().getChapterTitle(chapterNum);
		if (listener != null) {
			listener.setChapterName(title);
			listener.setPageNumber(state.landscape, start, host.getComputedPageCount());
		}
		if (getLastPage() > 0) EventBus.getDefault().post(new PageEvent(chapterNum, title, start, currentPage, getLastPage()));
	}

	public int getChapterNum() {
		return chapterNum;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public int getLastPage() {
		return pages().getPageEnd(chapterNum);
	}

	/** After a new page count: shows the sub-page again with the book's page numbers. */
	public void showPage(int pageCount) {
		showSubPage(currentPage);
	}

	/** Next (1) or previous (2) sub-page; at the chapter's end the reader turns the chapter. */
	private void turn(int direction) {
		if (direction == 1 && currentPage < getLastPage()) showSubPage(currentPage + 1);
		else if (direction == 2 && currentPage > 1) showSubPage(currentPage - 1);
		else EventBus.getDefault().post(new TurnChapterEvent(chapterNum, direction, 0));
	}

	public void turnPageByVolume(int direction) {
		turn(direction);
	}

	public void turnToPosition(int direction, int position, boolean animated) {
		showSubPage(position < 1 ? 1 : position);
	}

	/**
	 * epubx_alt_start / epubx_alt_end: the chapter's first / last sub-page; in a search the tag is
	 * the hit ("keyword#offset"), which is highlighted; otherwise a note id or element id.
	 */
	public void turnToTag(int direction, String tag, boolean isSearch) {
		if ("epubx_alt_start".equals(tag)) {
			showSubPage(1);
		} else if ("epubx_alt_end".equals(tag)) {
			showSubPage(getLastPage());
		} else if (isSearch) {
			int i = tag.lastIndexOf('#');
			highlight = i < 0 ? tag : tag.substring(0, i);
			state.highlightKeyword = highlight;
			render();
			showSubPage(pages().subPageOf(chapterNum, i < 0 ? pages().getPageText(chapterNum).indexOf(tag) : Integer.parseInt(tag.substring(i + 1))));
		} else {
			int offset = offsetOfTag(tag);
			if (offset >= 0) showSubPage(pages().subPageOf(chapterNum, offset));
			else showSubPage(currentPage);
		}
	}

	private int offsetOfTag(String tag) {
		for (NoteChapter c : state.notes) {
			if (c.chapter != chapterNum) continue;
			for (NoteItem n : c.items) if (n.noteId.equals(tag)) return n.startOffset;
		}
		String html = pages().buildHtml(chapterNum, false, "", null);
		int at = html.indexOf("id=\"" + tag + "\"");
		if (at < 0) return -1;
		return pages().getPageText(chapterNum).length() - PageManager.textOf("<body>" + html.substring(html.indexOf('>', at) + 1)).length();
	}

	/** Re-draws with the reader's theme and goes to the tag, if the chapter has it. */
	public void jumpToTag(String tag) {
		render();
		turnToTag(turnMode, tag, false);
	}

	public void cancelNoteOperation(boolean operation) {
		hideActionMode();
		render();
	}

	public void setTurnMode(int turnMode) {
		this.turnMode = turnMode;
	}

	/** Re-draws with the new text settings, keeping the reading place as a share of the chapter. */
	private void relayout(float progress) {
		render();
		currentPage = 1 + (int) (progress * getLastPage());
	}

	private float progress() {
		return getLastPage() == 0 ? 0 : (float) (currentPage - 1) / getLastPage();
	}

	public void jumpToPosition(boolean animated, int position) {
		relayout(progress());
	}

	public void jumpToPercentage(float percent) {
		relayout(percent >= 0 && percent <= 1 ? percent : progress());
	}

	/** Re-draws; the visible chapter goes to the first place of text, if it has it. */
	public void jumpToSearchResult(int direction, String text) {
		relayout(progress());
		int at = pages().getPageText(chapterNum).indexOf(text);
		showSubPage(chapterNum == state.page && at >= 0 ? pages().subPageOf(chapterNum, at) : currentPage);
	}

	public void turnPageDelayed(int delay) {
		handler.postDelayed(() -> showSubPage(currentPage), delay);
	}

	public void highlightSearchText(String text) {
		highlight = text;
		render();
	}

	private void media(String call) {
		layer.evaluateJavascript("document.querySelectorAll('audio,video').forEach(function(m){m." + call + ";});", null);
	}

	public void playAudio() {
		media("play()");
	}

	public void pauseAudio() {
		media("pause()");
	}

	public void stopAudio() {
		media("pause();m.currentTime=0");
	}

	public void syncNotes(List<NoteChapter> notes) {
		render();
	}

	public void switchTurnPageKind(int kind) {
		turnKind = kind;
	}

	public void hideActionMode() {
		selection = null;
		state.actionModeShown = false;
		layer.clearFocus();
	}

	/** A selection menu item on the selected text: copy, highlight, note or share. */
	public void handleNoteAction(int itemId) {
		if (selection == null) return;
		String noteId = com.bravano.vvportal.epubx.util.NoteUtils.currentTime() + "_" + selection[0];
		if (itemId == R.id.menu_note_copy) {
			EventBus.getDefault().post(new CopyNoteEvent(selectedText));
		} else if (itemId == R.id.menu_note_line) {
			EventBus.getDefault().post(new SaveNoteEvent(selection[0], noteId, selection[0], selection[1], "line", selectedText, ""));
		} else if (itemId == R.id.menu_note_note) {
			EventBus.getDefault().post(new ShowEditNoteEvent(true, chapterNum, selection[0], noteId, selectedText, "note", selection[0], selection[1]));
		} else if (itemId == R.id.menu_note_share) {
			EventBus.getDefault().post(new ShareNoteEvent(pages().getChapterTitle(chapterNum), selectedText));
		}
		hideActionMode();
	}

	/** A note was saved: it is drawn marked. */
	public void handleNoteAction(String noteId) {
		state.highlights.add(noteId);
		render();
	}

	public void removeNote(int chapter, String noteId) {
		for (NoteChapter c : state.notes) {
			if (c.chapter != chapter) continue;
			for (int i = c.items.size() - 1; i >= 0; i--) {
				if (c.items.get(i).noteId.equals(noteId)) {
					c.items.remove(i);
					state.notesChanged = true;
				}
			}
		}
		state.highlights.remove(noteId);
		render();
	}

	public void release() {
		handler.removeCallbacksAndMessages(null);
		layer.removeJavascriptInterface("epubx");
		layer.destroy();
	}

	// ---- the page script's calls ----

	/** A tap at x: the left third turns back, the right third on, the middle opens the toolbar. */
	@JavascriptInterface
	public void onTap(float x) {
		handler.post(() -> {
			int w = Math.max(1, layer.getWidth());
			if (x < w / 3f) turn(2);
			else if (x > w * 2 / 3f) turn(1);
			else host.showToolbarMenu();
		});
	}

	/**
	 * The page's text selection: start and end count the non-blank characters before its ends (the
	 * page's text and the chapter text differ only in blanks); top, left: its place in px, where its
	 * menu opens.
	 */
	@JavascriptInterface
	public void onSelection(int start, int end, float top, float left) {
		handler.post(() -> {
			String text = pages().getPageText(chapterNum);
			int from = offsetOf(text, start, true), to = offsetOf(text, end, false);
			if (start < 0 || from >= to) return;
			selection = new int[]{from, to};
			selectedText = text.substring(from, to);
			state.actionModeShown = true;
			host.onNoteSelectStart();
			host.showNotePopupMenu(top, left);
		});
	}

	/** The chapter text's offset after n non-blank characters; a start moves on to the next non-blank one. */
	private static int offsetOf(String text, int n, boolean start) {
		int i = 0;
		for (; i < text.length() && (n > 0 || start && PageManager.blank(text.charAt(i))); i++) if (!PageManager.blank(text.charAt(i))) n--;
		return i;
	}

	/** A tap on marked text: a note's mark (at: the note's start in the chapter's text) opens its note dialog, other marks (a search hit) take the tap. */
	@JavascriptInterface
	public void onMark(String at, float x) {
		handler.post(() -> {
			for (NoteChapter c : state.notes) {
				if (c.chapter != chapterNum) continue;
				for (int i = 0; i < c.items.size(); i++) {
					if (String.valueOf(c.items.get(i).startOffset).equals(at)) {
						host.showNoteDialogue(chapterNum, c.items.get(i).noteId, i);
						return;
					}
				}
			}
			onTap(x);
		});
	}

	@JavascriptInterface
	public void onAlt(String alt, float top, float left, float width, float height) {
		handler.post(() -> EventBus.getDefault().post(new ShowAltEvent(alt, top, left, width, height, state.lineHeight)));
	}

	@JavascriptInterface
	public void onLink(String url) {
		handler.post(() -> EventBus.getDefault().post(new ShowWebPageEvent(url)));
	}

	/** An image of the chapter (its src relative to the chapter) opens enlarged. */
	@JavascriptInterface
	public void onImage(String src) {
		File file = new File(new File(pages().getChapterFile(chapterNum)).getParentFile(), src);
		if (listener != null && file.isFile()) listener.showBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
	}
}
