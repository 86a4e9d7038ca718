package com.bravano.vvportal.viewer.pdf.mediacontroll.queue;

import com.bravano.vvportal.viewer.pdfviewer.mediacontroll.controller.MediaManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.util.BroadcastRegistry;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.HighlightStyle;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaGroup;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaItem;
import com.bravano.vvportal.viewer.pdf.state.BookState;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.BookInfo;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.BookLink;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.BookMedia;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.PageBGM;
import com.bravano.vvportal.viewer.pdfviewer.mediacontroll.entity.LinkSetting;
import com.bravano.vvportal.viewer.pdfviewer.mediacontroll.ui.PageLinkBox;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The media of the pages in view, read from the book's downloaded media data (links, media files,
 * page and book music): one MediaGroup per page, in the order the pages show, and the book's music
 * for them. Pages load on the app's executor; the result is applied on the main thread, which then
 * hears "...viewer.media.data.load.complete".
 */
public class MediaQueueManager {

	public static final String ACTION_LOAD_COMPLETE = "com.bravano.vvportal.viewer.media.data.load.complete";

	public final HashMap<Integer, MediaGroup> groups = new HashMap<>();
	/** The pages in view, in their order. */
	public final ArrayList<Integer> pages = new ArrayList<>();
	/** The book's music for the pages in view (not bound to one page). */
	public final ArrayList<MediaItem> bgmItems = new ArrayList<>();
	/** The pages whose media the last load added. */
	public final HashSet<Integer> changedPages = new HashSet<>();

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private BookState bookState;
	private ArrayList<PageBGM> pageBgms = new ArrayList<>();
	private BookInfo bookInfo;
	private HighlightStyle linkStyle;
	/** Bumped by clear and release, so a load begun before is dropped. */
	private int generation;

	public void setBookState(BookState bookState) {
		this.bookState = bookState;
	}

	/**
	 * Loads the media of the pages not loaded yet. visible is the pages in view, in order; the
	 * book's music that plays source is kept first; addToHead puts the new pages before the others.
	 */
	public void addPages(HashSet<Integer> selected, ArrayList<Integer> visible, final String source,
						 final boolean addToHead, final boolean isChangePage) {
		if (bookState == null) return;
		final int bookId = bookState.bookId;
		final ArrayList<Integer> toLoad = new ArrayList<>();
		if (selected != null) {
			for (Integer page : selected) if (!groups.containsKey(page)) toLoad.add(page);
		}
		final ArrayList<Integer> order = visible == null ? new ArrayList<>() : new ArrayList<>(visible);
		final boolean first = groups.isEmpty();
		final int gen = generation;
		MyApplication.instance.executorService.execute(() -> {
			final HashMap<Integer, MediaGroup> loaded = new HashMap<>();
			try {
				if (bookInfo == null) {
					bookInfo = ViewerDAO.getInstance().getBookInfoById(bookId);
					pageBgms = ViewerDAO.getInstance().getPageBGMsByBookId(bookId);
					linkStyle = findStyle(ViewerDAO.getInstance().getLinkSetting(bookId));
				}
				for (Integer page : toLoad) loaded.put(page, loadGroup(bookId, page));
			} catch (Exception e) {
				LogTool.error(e);
			}
			mainHandler.post(() -> {
				if (gen != generation) return;
				changedPages.clear();
				for (Integer page : loaded.keySet()) {
					groups.put(page, loaded.get(page));
					changedPages.add(page);
				}
				if (bookInfo != null && bookState != null) {
					bookState.bgmLoop = bookInfo.bookBgmLoop;
					bookState.bgmGroupLoop = bookInfo.bookPageBgmLoop;
				}
				ArrayList<Integer> newOrder = new ArrayList<>();
				for (Integer page : order) if (groups.containsKey(page)) newOrder.add(page);
				if (addToHead) {
					for (Integer page : pages) if (!newOrder.contains(page) && groups.containsKey(page)) newOrder.add(page);
				}
				setPages(newOrder, source);
				Intent intent = new Intent(ACTION_LOAD_COMPLETE);
				intent.putExtra("KEY_MEDIA_FIRST_CHANGE", isChangePage);
				intent.putExtra("KEY_MEDIA_FIRST_CREATE_VIEW", first);
				intent.putExtra("KEY_MEDIA_LOOP_CHANGE", false);
				BroadcastRegistry.send(intent);
			});
		});
	}

	public void retainPages(HashSet<Integer> keep) {
		if (keep == null) return;
		groups.keySet().retainAll(keep);
		pages.retainAll(keep);
	}

	public boolean isAllLoaded(ArrayList<Integer> list) {
		if (list == null) return true;
		for (Integer page : list) if (!groups.containsKey(page)) return false;
		return true;
	}

	/** The pages in view become list (those loaded), and the book's music is chosen for them again. */
	public void refresh(ArrayList<Integer> list) {
		ArrayList<Integer> newOrder = new ArrayList<>();
		if (list != null) for (Integer page : list) if (groups.containsKey(page)) newOrder.add(page);
		setPages(newOrder, null);
	}

	public boolean hasBgmGroups() {
		for (Integer page : pages) {
			MediaGroup g = groups.get(page);
			if (g != null && !g.bgmItems.isEmpty()) return true;
		}
		return false;
	}

	/** All items of a mode's kind over the pages in view (the book's music for modes 4 and 9). */
	public ArrayList<MediaItem> getItems(int mode) {
		if (mode == 4 || mode == 9) return bgmItems;
		ArrayList<MediaItem> list = new ArrayList<>();
		for (int i = 0; i < pages.size(); i++) list.addAll(getGroupItems(i, mode));
		return list;
	}

	/** The items of a mode's kind on the page at groupIndex of the pages in view. */
	public ArrayList<MediaItem> getGroupItems(int groupIndex, int mode) {
		ArrayList<MediaItem> list = new ArrayList<>();
		if (groupIndex < 0 || groupIndex >= pages.size()) return list;
		MediaGroup g = groups.get(pages.get(groupIndex));
		if (g == null) return list;
		switch (mode) {
			case 2:
			case 5:
			case 10:
				list.addAll(g.bgmItems);
				break;
			case 6:
			case 11:
				for (MediaItem item : g.linkItems) if (item.mediaType == 4) list.add(item);
				break;
			default:
				for (MediaItem item : g.linkItems) if (item.mediaType == 2) list.add(item);
				break;
		}
		return list;
	}

	/**
	 * The first playable item (its file is there) of the mode's kind from groupIndex, itemIndex on:
	 * {1, group, item}; none: {0, groupIndex, itemIndex}.
	 */
	public int[] findNext(int groupIndex, int itemIndex, int mode) {
		for (int g = Math.max(groupIndex, 0); g < pages.size(); g++) {
			ArrayList<MediaItem> items = getGroupItems(g, mode);
			for (int i = g == groupIndex ? itemIndex : 0; i < items.size(); i++) {
				if (items.get(i).file != null) return new int[]{1, g, i};
			}
		}
		return new int[]{0, groupIndex, itemIndex};
	}

	/** Items bound to a page (the page's music) are highlighted in the style of the book's audio links. */
	public HighlightStyle getHighlightStyle(int mode) {
		return mode == 5 ? linkStyle : null;
	}

	public ArrayList<MediaItem> getPageItems(int pageIndex) {
		MediaGroup g = groups.get(pageIndex);
		if (g == null) return null;
		ArrayList<MediaItem> list = new ArrayList<>(g.linkItems);
		list.addAll(g.bgmItems);
		return list;
	}

	public boolean containsPage(int pageIndex) {
		return groups.containsKey(pageIndex);
	}

	public void clear() {
		generation++;
		groups.clear();
		pages.clear();
		bgmItems.clear();
		changedPages.clear();
	}

	public void release() {
		clear();
		bookState = null;
		bookInfo = null;
	}

	private void setPages(ArrayList<Integer> order, String source) {
		pages.clear();
		pages.addAll(order);
		bgmItems.clear();
		if (pages.isEmpty() || bookState == null) return;
		int page = pages.get(0);
		ArrayList<Integer> mediaIds = new ArrayList<>();
		for (PageBGM bgm : pageBgms) {
			if (bgm.bgmBookPage > 0) continue;
			int start = MediaManager.parseInt(bgm.bgmStart);
			int end = TextUtils.isEmpty(bgm.bgmEnd) ? start : MediaManager.parseInt(bgm.bgmEnd);
			if (start > 0 && page >= start && page <= end && !mediaIds.contains(bgm.bgmMediaId)) mediaIds.add(bgm.bgmMediaId);
		}
		if (mediaIds.isEmpty() && bookInfo != null && bookInfo.bookBgm > 0) {
			int start = Math.max(MediaManager.parseInt(bookInfo.bookBgmStart), 1);
			int end = MediaManager.parseInt(bookInfo.bookBgmEnd) <= 0 ? Integer.MAX_VALUE : MediaManager.parseInt(bookInfo.bookBgmEnd);
			if (page >= start && page <= end) mediaIds.add(bookInfo.bookBgm);
		}
		for (Integer mediaId : mediaIds) {
			MediaItem item = newItem(bookState.bookId, page, 0, mediaId, 1, 3);
			if (source != null && source.equals(item.file)) {
				bgmItems.add(0, item);
			} else {
				bgmItems.add(item);
			}
		}
	}

	private MediaGroup loadGroup(int bookId, int page) throws Exception {
		MediaGroup group = new MediaGroup(page);
		for (BookLink link : ViewerDAO.getInstance().getBookLinksByPage(bookId, page)) {
			if (link.linkEventType == PageLinkBox.EVENT_AUDIO && !TextUtils.isEmpty(link.linkEventValue)) {
				String[] parts = link.linkEventValue.split("\\|");
				for (int i = 0; i < parts.length; i++) {
					String[] seg = parts[i].split("_");
					if (seg.length == 0 || TextUtils.isEmpty(seg[0])) continue;
					MediaItem item = newItem(bookId, page, link.linkId, MediaManager.parseInt(seg[0]), 2, 2);
					item.segment = i;
					item.title = link.linkShowValue;
					item.startMs = seg.length > 1 ? MediaManager.secondsToMs(seg[1]) : 0;
					item.endMs = seg.length > 2 ? MediaManager.secondsToMs(seg[2]) : 0;
					group.linkItems.add(item);
				}
			} else if (link.linkEventType == PageLinkBox.EVENT_VIDEO) {
				MediaItem item = newItem(bookId, page, link.linkId, MediaManager.parseInt(link.linkEventValue), 3, 4);
				item.title = link.linkShowValue;
				group.linkItems.add(item);
			}
		}
		for (PageBGM bgm : pageBgms) {
			if (bgm.bgmBookPage == page) {
				MediaItem item = newItem(bookId, page, 0, bgm.bgmMediaId, 1, 3);
				item.grouped = true;
				group.bgmItems.add(item);
			}
		}
		return group;
	}

	/** An item with its local file; a missing file makes it a load failure ("page&qiuheti&url&qiuheti&mediaId"). */
	private static MediaItem newItem(int bookId, int page, int linkId, int mediaId, int mediaType, int actionType) {
		MediaItem item = new MediaItem();
		item.pageIndex = page;
		item.linkId = linkId;
		item.mediaId = mediaId;
		item.mediaType = mediaType;
		item.actionType = actionType;
		String url = null;
		try {
			BookMedia media = ViewerDAO.getInstance().getBookMediaById(bookId, mediaId);
			if (media != null && !TextUtils.isEmpty(media.mediaUrl)) {
				url = media.mediaUrl;
				File file = FileTool.getBookDirFileByFileName(media.mediaBookId, FileTool.getDownloadFileName(media.mediaUrl));
				if (file.isFile() && file.length() > 0) item.file = file.getAbsolutePath();
			}
		} catch (Exception e) {
			LogTool.error(e);
		}
		if (item.file == null) {
			item.actionType = 10;
			item.actionValue = page + "&qiuheti&" + url + "&qiuheti&" + mediaId;
		}
		return item;
	}

	private static HighlightStyle findStyle(ArrayList<LinkSetting> settings) {
		for (LinkSetting s : settings) {
			if (s.linkType == PageLinkBox.EVENT_AUDIO) {
				return new HighlightStyle(s.linkBorderColor, s.linkFillColor, s.linkBorderOpacity, s.linkFillOpacity, s.linkBlink == 1);
			}
		}
		return null;
	}

}
