package com.bravano.vvportal.epubx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.epubx.activity.fragment.EPubXPageFragment;
import com.bravano.vvportal.epubx.activity.fragment.NoteDialogueFragment;
import com.bravano.vvportal.epubx.activity.fragment.TrailPageFragment;
import com.bravano.vvportal.epubx.activity.view.PageController;
import com.bravano.vvportal.epubx.reader.PageManager;
import com.bravano.vvportal.epubx.toolbar.FontPageItem;

import com.bravano.vvportal.PortalTestSupport;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.epubx.activity.EPubXActivity;
import com.bravano.vvportal.epubx.activity.state.EPubXState;
import com.bravano.vvportal.server.PortalServer;
import com.bravano.vvportal.tools.FileTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The EPUB-X reader on the stand-in's unpacked sample book (three chapters). */
@RunWith(RobolectricTestRunner.class)
public class EPubXTest {
	private PortalServer server;
	private ActivityController<EPubXActivity> controller;
	private EPubXActivity reader;

	@Before
	public void start() throws Exception {
		server = PortalTestSupport.startServer();
		PortalTestSupport.prepareDevice();
	}

	@After
	public void stop() throws Exception {
		if (controller != null && !reader.isDestroyed()) controller.pause().stop().destroy();
		server.stop();
		// The app's request queue and worker threads end with the test.
		com.bravano.vvportal.MyApplication.instance.mRequestQueue.stop();
		com.bravano.vvportal.MyApplication.instance.executorService.shutdownNow();
	}

	/** The book as a download leaves it: the stand-in's files unpacked in book/<id>. */
	private EPubXState download(int bookId) throws Exception {
		File dir = new File(FileTool.getBookDir(), String.valueOf(bookId));
		for (String f : new String[]{"content.opf", "toc.ncx", "c1.xhtml", "c2.xhtml", "c3.xhtml", "fig.svg"}) {
			File out = new File(dir, "OEBPS/" + f);
			out.getParentFile().mkdirs();
			try (InputStream in = new URL(server.baseUrl() + "/epubx/book/OEBPS/" + f).openStream()) {
				Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		EPubXState state = new EPubXState();
		state.book = new Book();
		state.book.id = state.bookId = bookId;
		state.book.identifier = "epubx-sample";
		state.book.type = 2;
		state.bookPath = dir.getAbsolutePath();
		state.contentPath = new File(dir, "OEBPS/content.opf").getAbsolutePath();
		return state;
	}

	private EPubXActivity open(EPubXState state) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EPubXActivity.class).putExtra("KEY_EPUBX_STATE_DATA", state);
		controller = Robolectric.buildActivity(EPubXActivity.class, intent).setup();
		reader = controller.get();
		assertTrue(PortalTestSupport.runUntil(() -> reader.isComputeDone()));
		return reader;
	}

	/** The page fragment of a chapter, once it shows. */
	private EPubXPageFragment fragment(int chapter) {
		for (Fragment f : reader.getSupportFragmentManager().getFragments()) {
			if (f instanceof EPubXPageFragment && f.requireArguments().getInt("chapterNum") == chapter && f.getView() != null) return (EPubXPageFragment) f;
		}
		return null;
	}

	/** Its controller, which the page's script calls. */
	private PageController page(int chapter) throws Exception {
		java.lang.reflect.Field c = EPubXPageFragment.class.getDeclaredField("pageController");
		c.setAccessible(true);
		return (PageController) c.get(fragment(chapter));
	}

	/** The volume-down key on the page (the key listener the view's key dispatch calls). */
	private void volumeDown(View layer) throws Exception {
		java.lang.reflect.Field info = View.class.getDeclaredField("mListenerInfo");
		info.setAccessible(true);
		Object li = info.get(layer);
		java.lang.reflect.Field key = li.getClass().getDeclaredField("mOnKeyListener");
		key.setAccessible(true);
		assertTrue(((View.OnKeyListener) key.get(li)).onKey(layer, KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		idle();
	}

	/** Runs the main looper's work, delayed posts included. */
	private void idle() {
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
	}

	private void click(int id) {
		assertTrue(reader.findViewById(id).performClick());
		idle();
	}

	private int chapter() {
		return reader.mViewPager.getCurrentItem() + 1;
	}

	@Test
	public void opensAndTurnsPages() throws Exception {
		open(download(201));
		PageManager pm = reader.getPageManager();
		assertEquals(3, pm.getPageCount());
		assertEquals("Chapter Two", pm.getChapterTitle(2));
		int inFirst = pm.getPageEnd(1);
		assertTrue(inFirst > 1 && reader.getComputedPageCount() > inFirst + 1);
		PageController first = page(1);
		assertEquals(1, first.getCurrentPage());
		// The volume keys on the page turn its sub-pages, past the chapter's end the next chapter.
		View layer = fragment(1).pageLayer;
		for (int i = 1; i < inFirst; i++) volumeDown(layer);
		assertEquals(inFirst, first.getCurrentPage());
		volumeDown(layer);
		assertEquals(2, chapter());
		// A tap on the right third turns on, the middle opens the toolbar.
		PageController second = page(2);
		second.onTap(10000f);
		idle();
		assertEquals(2, second.getCurrentPage());
		assertFalse(reader.readerState.toolbarShown);
		second.onTap(-1f);
		second.onTap(-1f);
		idle();
		assertEquals(1, chapter());
	}

	@Test
	public void chapterButtonsSeekAndBack() throws Exception {
		open(download(202));
		reader.showToolbarMenu();
		assertTrue(reader.readerState.toolbarShown);
		click(R.id.btn_epubx_toolbar_next);
		assertEquals(2, chapter());
		click(R.id.btn_epubx_toolbar_next);
		click(R.id.btn_epubx_toolbar_next);
		assertEquals(3, chapter());
		click(R.id.btn_epubx_toolbar_prev);
		assertEquals(2, chapter());
		// The seek bar goes to a book page: the last one is in the last chapter.
		SeekBar bar = reader.findViewById(R.id.sb_epubx_toolbar_page);
		assertEquals(reader.getComputedPageCount() - 1, bar.getMax());
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 0, true);
		idle();
		assertEquals(1, chapter());
		// Back first closes the toolbar, then the reader.
		reader.onBackPressed();
		assertFalse(reader.readerState.toolbarShown);
		assertFalse(reader.isFinishing());
		reader.onBackPressed();
		assertTrue(reader.isFinishing());
	}

	@Test
	public void bookmarkToggles() throws Exception {
		open(download(203));
		reader.showToolbarMenu();
		int before = reader.readerState.bookmarks.size();
		click(R.id.cb_epubx_toolbar_bookmark);
		assertTrue(reader.readerState.bookmarked);
		assertEquals(before + 1, reader.readerState.bookmarks.size());
		click(R.id.cb_epubx_toolbar_bookmark);
		assertFalse(reader.readerState.bookmarked);
		assertEquals(before, reader.readerState.bookmarks.size());
	}

	@Test
	public void fontSizeLineHeightAndTheme() throws Exception {
		open(download(204));
		reader.showToolbarMenu();
		int pages = reader.getComputedPageCount();
		for (int i = 0; i < 3; i++) click(R.id.btn_epubx_toolbar_font_larger);
		assertTrue(PortalTestSupport.runUntil(() -> reader.isComputeDone()));
		assertEquals(24, reader.getPageManager().getTextSize());
		int larger = reader.getComputedPageCount();
		assertTrue(larger > pages);
		click(R.id.btn_epubx_toolbar_line_larger);
		assertTrue(PortalTestSupport.runUntil(() -> reader.isComputeDone()));
		assertTrue(reader.getComputedPageCount() > larger);
		click(R.id.btn_epubx_toolbar_theme_night);
		assertTrue(reader.readerState.night);
		click(R.id.btn_epubx_toolbar_theme_sepia);
		assertFalse(reader.readerState.night);
	}

	private FontPageItem font(int id, String file) {
		FontPageItem f = new FontPageItem();
		f.fontId = id;
		f.fileName = file;
		f.fileSize = 4528;
		return f;
	}

	@Test
	public void fontDownloadAndSwitch() throws Exception {
		EPubXState state = download(205);
		state.fontList.add(font(1, "SIMYOU.woff2"));
		state.fontList.add(font(2, "missing.ttf"));
		open(state);
		reader.showToolbarMenu();
		click(R.id.btn_epubx_toolbar_fonts);
		RecyclerView list = reader.findViewById(R.id.rv_font_page);
		// Past the font list's double-click guard.
		Thread.sleep(600);
		// The second font is not on the portal: its download fails with a message.
		list.getChildAt(1).findViewById(R.id.tv_font_page_action).performClick();
		assertTrue(PortalTestSupport.runUntil(() -> ShadowToast.getLatestToast() != null));
		assertEquals(0, state.fontList.get(1).state);
		Thread.sleep(600);
		list.getChildAt(0).findViewById(R.id.tv_font_page_action).performClick();
		assertTrue(PortalTestSupport.runUntil(() -> state.fontList.get(0).state == 3));
		assertTrue(new File(PageManager.fontDir(), "SIMYOU.woff2").length() == 4528);
		Thread.sleep(600);
		list.getChildAt(0).performClick();
		idle();
		assertEquals("SIMYOU.woff2", reader.readerState.font);
		assertTrue(state.fontList.get(0).selected);
		assertTrue(PortalTestSupport.runUntil(() -> reader.isComputeDone()));
		// The chapters are drawn in the downloaded font.
		assertTrue(reader.getPageManager().buildHtml(1, false, "", null).contains(new File(PageManager.fontDir(), "SIMYOU.woff2").getAbsolutePath()));
	}

	private RecyclerView search(String text) throws Exception {
		EditText field = reader.findViewById(R.id.et_search_epubx);
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		RecyclerView results = reader.findViewById(R.id.rv_epubx_search);
		assertTrue(PortalTestSupport.runUntil(() -> results.getAdapter().getItemCount() > 0 && results.getChildCount() > 0));
		return results;
	}

	@Test
	public void searchAndJumpToHit() throws Exception {
		open(download(206));
		reader.showToolbarMenu();
		click(R.id.btn_epubx_toolbar_search);
		RecyclerView results = search("nowhere-in-the-book");
		assertEquals(1, results.getAdapter().getItemCount());
		assertEquals(1, results.getAdapter().getItemViewType(0));
		results = search("miller");
		assertEquals(0, results.getAdapter().getItemViewType(0));
		results.getChildAt(0).performClick();
		idle();
		assertEquals(3, chapter());
		assertEquals("miller", reader.readerState.highlightKeyword);
	}

	/** The page's script interface; the page it loaded reports selections and taps on marked text to it. */
	private PageController script(int chapter) {
		org.robolectric.shadows.ShadowWebView web = shadowOf(fragment(chapter).pageLayer);
		String page = web.getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("epubx.onSelection(") && page.contains("epubx.onMark("));
		return (PageController) web.getJavascriptInterface("epubx");
	}

	private Fragment tagged(String tag) {
		return reader.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** A selection on the page (counted in non-blank characters) opens the selection menu; its items highlight or note. */
	@Test
	public void highlightAndNote() throws Exception {
		open(download(207));
		PageController first = script(1);
		first.onSelection(0, 10, 40f, 20f);
		idle();
		assertTrue(reader.readerState.actionModeShown);
		assertNotNull(tagged("FRAG_EPUBX_NOTE_POPUP_MENU"));
		reader.findViewById(R.id.tv_viewer_note_popup_menu_line).performClick();
		idle();
		assertEquals(null, tagged("FRAG_EPUBX_NOTE_POPUP_MENU"));
		assertEquals(1, reader.readerState.notes.size());
		assertEquals("Chapter One", reader.readerState.notes.get(0).items.get(0).selectedText);
		// The page shows the new highlight at once.
		assertTrue(shadowOf(fragment(1).pageLayer).getLastLoadDataWithBaseURL().data.contains("<mark data-at=\"0\">Chapter One</mark>"));
		first.onSelection(10, 18, 80f, 20f);
		idle();
		reader.findViewById(R.id.tv_viewer_note_popup_menu_note).performClick();
		idle();
		assertNotNull(tagged("FRAG_EPUBX_EDIT_NOTE"));
		assertEquals("Theriver", ((TextView) reader.findViewById(R.id.tv_viewer_auto_note_show)).getText().toString());
		((EditText) reader.findViewById(R.id.et_note_edit)).setText("a mill");
		reader.findViewById(R.id.tv_viewer_note_edit_finish).performClick();
		idle();
		assertEquals(2, reader.readerState.notes.get(0).items.size());
		assertEquals("a mill", reader.readerState.notes.get(0).items.get(1).noteText);
		// So does the new note, over the page's own blanks (the note keeps its text without them).
		String page = shadowOf(fragment(1).pageLayer).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("<mark data-at=\"12\">The river</mark>"));
		// Each at its own place only: not the chapter's other "The river"s, nor its title.
		assertEquals(2, page.split("<mark", -1).length - 1);
		// Back closes the selection's menu, then the selection, before the reader.
		first.onSelection(0, 10, 40f, 20f);
		idle();
		reader.onBackPressed();
		idle();
		assertEquals(null, tagged("FRAG_EPUBX_NOTE_POPUP_MENU"));
		assertTrue(reader.readerState.actionModeShown);
		reader.onBackPressed();
		assertFalse(reader.readerState.actionModeShown || reader.isFinishing());
		first.onSelection(0, 10, 40f, 20f);
		idle();
		reader.onBackPressed();
		first.handleNoteAction(R.id.menu_note_share);
		idle();
		assertNotNull(tagged("FRAG_EPUBX_NOTE_SHARE"));
		reader.findViewById(R.id.tv_note_share_cancel).performClick();
		idle();
		assertEquals(null, tagged("FRAG_EPUBX_NOTE_SHARE"));
		// Closing the reader keeps the notes in the book's notes file.
		reader.exitReader();
		assertTrue(reader.isFinishing());
		String saved = new String(Files.readAllBytes(com.bravano.vvportal.epubx.util.NoteFileUtils.notesFile(null, 207).toPath()));
		assertTrue(saved.contains("\"noteText\":\"a mill\""));
	}

	/** What the page script hands on for a tap on the loaded page's n-th note mark. */
	private String markAt(int n) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<mark data-at=\"(\\d+)\">")
				.matcher(shadowOf(fragment(1).pageLayer).getLastLoadDataWithBaseURL().data);
		for (int i = 0; i <= n; i++) assertTrue(m.find());
		return m.group(1);
	}

	/** A tap on a highlighted note opens its own dialog: jump to it, or delete it; a tap on other marked text doesn't. */
	@Test
	public void noteDialogueJumpsAndDeletes() throws Exception {
		open(download(210));
		PageController first = script(1);
		// The title, "The river" at two places, and words after character references (&#8212;, &quot;).
		for (int[] at : new int[][]{{0, 10}, {10, 18}, {93, 101}, {1019, 1032}, {1061, 1068}}) {
			first.onSelection(at[0], at[1], 40f, 20f);
			idle();
			reader.findViewById(R.id.tv_viewer_note_popup_menu_line).performClick();
			idle();
		}
		java.util.List<com.bravano.vvportal.epubx.activity.model.NoteItem> notes = reader.readerState.notes.get(0).items;
		assertEquals("leather bucket", notes.get(3).selectedText);
		assertEquals("the hook", notes.get(4).selectedText);
		// The second "The river" opens its own note, and its delete removes that one; so do the last two.
		for (int left = 4; left >= 2; left--) {
			first.onMark(markAt(2), 10000f);
			idle();
			((NoteDialogueFragment) tagged("FRAG_EPUBX_NOTE_DIALOGUE")).mNoteCancel.performClick();
			idle();
			assertEquals(left, notes.size());
			assertEquals(12, notes.get(1).startOffset);
		}
		first.onMark("", 10000f);
		idle();
		assertEquals(null, tagged("FRAG_EPUBX_NOTE_DIALOGUE"));
		assertEquals(2, first.getCurrentPage());
		first.onMark(markAt(0), 10000f);
		idle();
		NoteDialogueFragment dialog = (NoteDialogueFragment) tagged("FRAG_EPUBX_NOTE_DIALOGUE");
		dialog.mNoteTitle.performClick();
		idle();
		assertEquals(null, tagged("FRAG_EPUBX_NOTE_DIALOGUE"));
		assertEquals(1, first.getCurrentPage());
		first.onMark(markAt(0), 10000f);
		idle();
		((NoteDialogueFragment) tagged("FRAG_EPUBX_NOTE_DIALOGUE")).mNoteCancel.performClick();
		idle();
		assertEquals(null, tagged("FRAG_EPUBX_NOTE_DIALOGUE"));
		assertEquals(1, notes.size());
	}

	/** The contents list the chapters; a tap opens one and closes the list. */
	@Test
	public void contentsOpenAChapter() throws Exception {
		open(download(211));
		reader.showToolbarMenu();
		click(R.id.btn_epubx_toolbar_contents);
		ListView list = (ListView) tagged("tag_frag_epub_menu").getView();
		assertEquals(3, list.getCount());
		assertEquals("Chapter Three", list.getItemAtPosition(2));
		list.performItemClick(null, 2, 2);
		idle();
		assertEquals(3, chapter());
		assertEquals(null, tagged("tag_frag_epub_menu"));
	}

	@Test
	public void altText() throws Exception {
		open(download(208));
		page(1).onAlt("A blue mill wheel", 10, 10, 40, 20);
		idle();
		assertNotNull(reader.getSupportFragmentManager().findFragmentByTag("FRAG_EPUBX_ALT"));
		reader.onDismiss();
		idle();
		assertEquals(null, reader.getSupportFragmentManager().findFragmentByTag("FRAG_EPUBX_ALT"));
	}

	/** A trial book's end page after its last chapter: buy (trial type 3) or log in (type 2); a guest gets the login either way. */
	@Test
	public void trialPageAfterTheLastChapter() throws Exception {
		EPubXState state = download(209);
		state.flowLayout = true;
		state.pageCount = 3;
		state.bookInfo.trialType = 3;
		open(state);
		reader.showToolbarMenu();
		click(R.id.btn_epubx_toolbar_next);
		click(R.id.btn_epubx_toolbar_next);
		assertEquals(3, chapter());
		click(R.id.btn_epubx_toolbar_next);
		assertEquals(4, chapter());
		assertFalse(reader.readerState.toolbarShown);
		TrailPageFragment trial = null;
		for (Fragment f : reader.getSupportFragmentManager().getFragments()) if (f instanceof TrailPageFragment) trial = (TrailPageFragment) f;
		assertEquals(reader.getString(R.string.sts_13011), trial.mTrialConfirm.getText().toString());
		trial.mTrialConfirm.performClick();
		idle();
		// Not logged in: the purchase asks for the login first, and nothing is bought.
		assertNotNull(reader.getFragmentManager().findFragmentByTag("frag_tag_login_dialog"));
		assertEquals(null, reader.getFragmentManager().findFragmentByTag("frag_tag_pay"));
	}
}
