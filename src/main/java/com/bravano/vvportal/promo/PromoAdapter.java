/*
 * Shows StickyItemInfo rows in a RecyclerView and picks one of two holder layouts by each row's
 * itemType. setData swaps the whole list and redraws it, and getItem gives callers bounds-checked
 * access to a row.
 */
package com.bravano.vvportal.promo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.stickyitemdecoration.StickyItemInfo;
import com.bravano.vvportal.promo.model.PromoInfo;

import java.util.ArrayList;
import java.util.List;

/** The promo list: month headers (PromoInfo.TYPE_HEADER) and records. */
public class PromoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final LayoutInflater inflater;
	private final List<StickyItemInfo<PromoInfo>> items = new ArrayList<>();

	public PromoAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setData(List<StickyItemInfo<PromoInfo>> data) {
		// The rows are copied into the adapter's own list, so later changes to the caller's list
		// do not show until setData is called again.
		items.clear();
		items.addAll(data);
		notifyDataSetChanged();
	}

	/** The row at the position, or null. */
	public StickyItemInfo<PromoInfo> getItem(int position) {
		// Out-of-range positions, such as -1 or size(), return null instead of throwing.
		return position >= 0 && position < items.size() ? items.get(position) : null;
	}

	@Override
	public int getItemViewType(int position) {
		// The StickyItemInfo's own itemType picks the layout; only PromoInfo.TYPE_HEADER gets a
		// header holder, and any other value gets a record holder.
		return items.get(position).itemType;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == PromoInfo.TYPE_HEADER) {
			return new PromoStickyHeaderHolder(inflater.inflate(R.layout.holder_promo_sticky_header, parent, false));
		}
		return new PromoHolder(inflater.inflate(R.layout.holder_promo, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast follows the holder kind that onCreateViewHolder made for this row's view type.
		if (holder instanceof PromoStickyHeaderHolder) ((PromoStickyHeaderHolder) holder).bindItem(items.get(position));
		else ((PromoHolder) holder).bind(items.get(position));
	}

	@Override
	public int getItemCount() {
		return items.size();
	}
}
