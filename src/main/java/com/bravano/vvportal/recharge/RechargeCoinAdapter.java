/*
 * Turns a list of recharge amounts into price tiles: each row inflates holder_recharge_coin into a
 * RechargeCoinHolder and hands it the coin at its position.
 */
package com.bravano.vvportal.recharge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.R;

import java.util.List;

/** The recharge amounts as price tiles. */
public class RechargeCoinAdapter extends RecyclerView.Adapter<RechargeCoinHolder> {

	private final LayoutInflater inflater;
	/**
	 * Held by reference, not copied, so the row count follows the caller's list; the caller must
	 * notify this adapter after changing it.
	 */
	private final List<RechargeCoin> coins;

	public RechargeCoinAdapter(Context context, List<RechargeCoin> coins) {
		this.inflater = LayoutInflater.from(context);
		this.coins = coins;
	}

	@Override
	public RechargeCoinHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RechargeCoinHolder(inflater.inflate(R.layout.holder_recharge_coin, parent, false));
	}

	@Override
	public void onBindViewHolder(RechargeCoinHolder holder, int position) {
		holder.bindCoin(coins.get(position));
	}

	@Override
	public int getItemCount() {
		return coins.size();
	}
}
