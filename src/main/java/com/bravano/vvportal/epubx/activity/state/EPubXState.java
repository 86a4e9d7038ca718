package com.bravano.vvportal.epubx.activity.state;

import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.epubx.activity.model.BookmarkEntry;
import com.bravano.vvportal.epubx.activity.model.NoteChapter;
import com.bravano.vvportal.epubx.toolbar.FontPageItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The EPUB-X reader's state, the launch extra KEY_EPUBX_STATE_DATA. page counts chapters (the
 * spine's documents) from 1; the sub-pages of a chapter are laid out by the reader.
 */
public class EPubXState implements Serializable {

	/** What the portal says of the book for this reader: 0 none, 2 trial needs login, 3 trial needs purchase. */
	public static class BookInfo implements Serializable {
		public int trialType;
		/** The last chapter page a trial may read. */
		public int trialPages;
	}

	public Book book;
	public Book relatedBook;
	public int bookId, page = 1, maxPage, pageCount, textSize = 18, screenWidth, screenHeight;
	public int marginTop, marginBottom, marginHorizontal, studyId, searchPage, currentChapter = 1, lastChapter;
	public String bookKey = "";
	/** The unpacked book's folder and its package document (OPF) inside it. */
	public String bookPath, contentPath;
	public String font = "", searchText = "", searchKeyword = "", highlightKeyword = "";
	public float lineHeight = 1.5f;
	public float pageProgress;
	public boolean landscape, landscapeDisabled, flowLayout, night, bookmarked, notesChanged, progressShown;
	public boolean toolbarShown, searchShown, actionModeShown, searchVisible, loginRequired;
	public ArrayList<BookmarkEntry> bookmarks = new ArrayList<>();
	public ArrayList<NoteChapter> notes = new ArrayList<>();
	public HashSet<String> highlights = new HashSet<>();
	public ArrayList<String> outlines;
	public List<FontPageItem> fontList = new ArrayList<>();
	public String pageStyle = "", pageMode = "", pageTheme = "#FFFFFF";
	public int openSource;
	public BookInfo bookInfo = new BookInfo();
}
