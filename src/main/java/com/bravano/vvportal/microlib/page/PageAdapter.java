/*
 * Turns a page's blocks into rows: a block of type 1 becomes a logo search with the common
 * keywords, and any other block becomes a search bar. setData replaces or appends blocks and
 * writes the page's block count into the shared pageStates. While paused, every refresh is held
 * back by the changed flag and replayed as one full refresh on resume. A change to the keywords
 * alone rebinds only the logo rows, through a payload.
 */
package com.bravano.vvportal.microlib.page;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.callback.BookCallback;
import com.bravano.vvportal.callback.HostCallback;
import com.bravano.vvportal.callback.NavCallback;
import com.bravano.vvportal.callback.PageCallback;
import com.bravano.vvportal.entity.CateRequest;
import com.bravano.vvportal.microlib.model.SearchHistoryRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The blocks of a library page: a block of type 1 is the logo search (ChannelSearchImgHolder with
 * the common keywords), any other a search bar (ChannelSearchSearchHolder) in the theme colour.
 * While paused (the page hidden) changes are kept and shown on resume.
 */
public class PageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final int TYPE_IMG = 1;
	private static final int TYPE_SEARCH = 2;
	/** A change of the common keywords alone: the logo search's chips are refreshed, the block not bound again. */
	private static final Object PAYLOAD_HOT = "hot";

	private final LayoutInflater inflater;
	private final HostCallback host;
	/**
	 * Maps a page id to its block count. setData fills it, and it may be null.
	 */
	private final SparseIntArray pageStates;
	private final String tag;
	private List<CateRequest> data = new ArrayList<>();
	private List<SearchHistoryRecord> hotItems;
	private int themeColor;
	private int pageId;
	private boolean paused;
	private boolean changed;

	public PageAdapter(Context context, HostCallback host, BookCallback book, PageCallback page, NavCallback nav,
			SparseIntArray pageStates, int pageId, int bookId, String bookIdf, String bookCidf) {
		this.inflater = LayoutInflater.from(context);
		this.host = host;
		this.pageStates = pageStates;
		this.pageId = pageId;
		// For bookId 12 the tag is "TAG_PAGE_12", and every logo-search holder gets it.
		this.tag = "TAG_PAGE_" + bookId;
	}

	public List<CateRequest> getData() {
		return data;
	}

	/** The blocks of the page; append adds them after the ones shown. The page's block count is kept. */
	public void setData(List<CateRequest> requests, boolean append, int pageId) {
		// Without append a fresh list takes the place of the old one, so a list handed out earlier
		// by getData keeps the old blocks.
		if (!append) data = new ArrayList<>();
		if (requests != null) data.addAll(requests);
		this.pageId = pageId;
		// For example, with 3 blocks shown, appending 2 more stores 5 for this pageId.
		if (pageStates != null) pageStates.put(pageId, data.size());
		changed();
	}

	public void setHotItems(List<SearchHistoryRecord> hotItems) {
		this.hotItems = hotItems;
		// The keywords are stored anyway, so the full rebind on resume shows them.
		if (paused) {
			changed = true;
			return;
		}
		for (int i = 0; i < data.size(); i++) {
			// The payload makes onBindViewHolder redo only the chips of these rows.
			if (data.get(i).type == 1) notifyItemChanged(i, PAYLOAD_HOT);
		}
	}

	public void setThemeColor(int themeColor) {
		this.themeColor = themeColor;
		changed();
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
		// However many changes came while paused, they are replayed here as a single full refresh.
		if (changed) changed();
	}

	private void changed() {
		// A refresh stays pending only while paused. Otherwise it runs at once, and the flag is
		// cleared.
		changed = paused;
		if (!paused) notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return data.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Every type other than 1 is drawn as a search bar.
		return data.get(position).type == 1 ? TYPE_IMG : TYPE_SEARCH;
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		if (viewType == TYPE_IMG) {
			// The holder keeps the pageId that is current when it is made.
			return new ChannelSearchImgHolder(inflater.inflate(R.layout.holder_channel_search_img, parent, false), pageId, null, tag);
		}
		return new ChannelSearchSearchHolder(inflater.inflate(R.layout.holder_channel_search_search, parent, false));
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
		// Without the payload, or for a search-bar row, the full bind below runs.
		if (payloads.contains(PAYLOAD_HOT) && holder instanceof ChannelSearchImgHolder) {
			((ChannelSearchImgHolder) holder).updateHistory(hotItems);
		} else {
			onBindViewHolder(holder, position);
		}
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		// A theme colour of 0 counts as unset, so search bars take the host's colour. Logo rows
		// get the current keywords on every full bind.
		CateRequest item = data.get(position);
		if (holder instanceof ChannelSearchImgHolder) {
			((ChannelSearchImgHolder) holder).bind(item);
			((ChannelSearchImgHolder) holder).updateHistory(hotItems);
		} else {
			((ChannelSearchSearchHolder) holder).bind(item, themeColor != 0 ? themeColor : host.getThemeColor());
		}
	}
}
