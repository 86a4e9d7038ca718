package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.R;

/**
 * The one row of a channel list that has no channels: a hint that there is nothing to show yet.
 */
public class ChannelNoneHolder extends RecyclerView.ViewHolder {

	public ChannelNoneHolder(View itemView) {
		super(itemView);
	}

	public void bindModel() {
		((TextView) itemView).setText(R.string.channel_none);
	}
}
