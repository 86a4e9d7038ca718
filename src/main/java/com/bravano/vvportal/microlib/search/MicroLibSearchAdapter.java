package com.bravano.vvportal.microlib.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.microlib.event.ItemFavEvent;
import com.bravano.vvportal.microlib.favorite.FavoriteHolder;
import com.bravano.vvportal.microlib.model.BookItem;
import com.bravano.vvportal.search.view.SearchMoreEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Items of the library as FavoriteHolder rows (search results, a group's menu, the favourites);
 * while more can be loaded a last row asks for the next page (SearchMoreEvent with the list's tag).
 */
public class MicroLibSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_MORE = 1;

	private final LayoutInflater inflater;
	private final boolean showAction;
	private final boolean useCustomTitle;
	private final String tag;
	private boolean hasMore;
	private List<BookItem> items;
	private int bookId;
	private String bookIdf;

	public MicroLibSearchAdapter(Context context, List<BookItem> items, boolean showAction, boolean useCustomTitle,
			boolean hasMore, String tag) {
		this.inflater = LayoutInflater.from(context);
		this.items = items == null ? new ArrayList<>() : new ArrayList<>(items);
		this.showAction = showAction;
		this.useCustomTitle = useCustomTitle;
		this.hasMore = hasMore;
		this.tag = tag;
	}

	public void setBookInfo(int bookId, String bookIdf) {
		this.bookId = bookId;
		this.bookIdf = bookIdf;
	}

	public List<BookItem> getData() {
		return items;
	}

	public void setData(List<BookItem> data, boolean hasMore) {
		items = data == null ? new ArrayList<>() : new ArrayList<>(data);
		this.hasMore = hasMore;
		notifyDataSetChanged();
	}

	/** The list as a whole (e.g. a group's items merged so far). */
	public void setItems(List<BookItem> data, boolean hasMore) {
		setData(data, hasMore);
	}

	public void appendData(List<BookItem> data, boolean hasMore) {
		if (data != null) items.addAll(data);
		this.hasMore = hasMore;
		notifyDataSetChanged();
	}

	/** The search was cleared: the list starts over empty, the next page to come as told (its only caller, a result page on ClearSearchEvent). */
	public void setHasMore(boolean hasMore) {
		items = new ArrayList<>();
		this.hasMore = hasMore;
		notifyDataSetChanged();
	}

	/** An item became a favourite or stopped being one (in any list): its row follows. */
	public void onItemFav(ItemFavEvent event) {
		for (int i = 0; i < items.size(); i++) {
			BookItem item = items.get(i);
			if (item.id == event.itemId && item.groupId == event.groupId) {
				item.favStatus = item.favorite = event.fav ? 1 : 0;
				notifyItemChanged(i);
			}
		}
	}

	@Override
	public int getItemCount() {
		return items.size() + (hasMore ? 1 : 0);
	}

	@Override
	public int getItemViewType(int position) {
		return position < items.size() ? TYPE_ITEM : TYPE_MORE;
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		if (viewType == TYPE_MORE) {
			View view = inflater.inflate(R.layout.holder_micro_lib_more, parent, false);
			view.setOnClickListener(v -> EventBus.getDefault().post(new SearchMoreEvent(tag, tag)));
			return new RecyclerView.ViewHolder(view) {
			};
		}
		int userId = MyApplication.instance.member == null ? -1 : MyApplication.instance.member.id;
		return new FavoriteHolder(inflater.inflate(R.layout.holder_favorite, parent, false), showAction, useCustomTitle,
				bookId, bookIdf, userId);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof FavoriteHolder) ((FavoriteHolder) holder).bind(items.get(position));
	}
}
