/*
 * Draws a package's first series as a cover page: its name, the first book's cover as the package
 * image, and an action button whose kind UITool.setPackageBtnAction sets and returns. The cover
 * and the button share one click handler and are told apart by view id. The cover calls the
 * package listener, and the button asks to pay only when its stored kind is 2.
 */
package com.bravano.vvportal.recyclerview.viewholder.bookset;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;

/**
 * The cover page of a book package: the package's cover and name, and its buy button while it is
 * for sale. A tap on the cover turns to the package's contents.
 */
public class BookPackageCoverHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

	private final BookSetChannelClickListener channelClickListener;
	private final PackageCoverClickListener packageCoverClickListener;

	private final NetworkImageView ivCover;
	private final TextView tvName;
	private final ImageView btnAction;

	/**
	 * Null when the channel has no series, which makes every tap do nothing.
	 */
	private Series series;
	/**
	 * The button kind from the last bind that had a series; it is left unchanged when the channel
	 * has none.
	 */
	private int btnActionType;

	public interface PackageCoverClickListener {
		void onPackageCoverClick();
	}

	public BookPackageCoverHolder(View itemView, boolean screenIsLand, BookSetChannelClickListener channelClickListener,
								  float ivRealHeight, float ivRealWidth, PackageCoverClickListener packageCoverClickListener) {
		super(itemView);
		this.channelClickListener = channelClickListener;
		this.packageCoverClickListener = packageCoverClickListener;
		ivCover = itemView.findViewById(R.id.iv_package_cover);
		tvName = itemView.findViewById(R.id.tv_package_cover_name);
		btnAction = itemView.findViewById(R.id.btn_package_cover_action);

		ViewGroup.LayoutParams lp = ivCover.getLayoutParams();
		lp.height = (int) ivRealHeight;
		// The cover's size is set once per holder from the given real width and height, each
		// truncated to int.
		lp.width = (int) ivRealWidth;
		ivCover.setLayoutParams(lp);

		ivCover.setOnClickListener(this);
		btnAction.setOnClickListener(this);
	}

	public void bindModel(Channel channel) {
		if (channel.seriesList.isEmpty()) {
			series = null;
			// The cover image and button keep whatever a recycled holder showed before.
			tvName.setText("");
			return;
		}
		series = channel.seriesList.get(0);
		TextTool.setText(tvName, series.name);
		// The package shows its first book's cover.
		if (!series.mBooks.isEmpty()) {
			// Only a series with books changes the cover; otherwise the image stays as it was.
			Book first = series.mBooks.get(0);
			ImageTool.setImageUrl(ivCover, ImageTool.getBookCoverUrl(first.type, first.companyIdentifier, first.identifier, first.cover, 3), true);
		}
		btnActionType = UITool.setPackageBtnAction(series, btnAction);
	}

	@Override
	public void onClick(View v) {
		// A tap while UITool.quickClick() returns true is ignored.
		if (series == null || UITool.quickClick()) return;
		if (v.getId() == R.id.iv_package_cover) {
			if (packageCoverClickListener != null) packageCoverClickListener.onPackageCoverClick();
		} else if (btnActionType == 2) {
			// Pays for the package's series with the same arguments the contents page uses.
			channelClickListener.onClickToPay(series.id, 2, -1, series.name, series.companyIdentifier, series.identifier, series.companyId, series.thumb);
		}
	}
}
