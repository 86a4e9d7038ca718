package com.bravano.vvportal.tools.image;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;

/**
 * Cover addresses on the portal's file server, and loading them into image views.
 */
public class ImageTool {

	/**
	 * A book's cover: &lt;speedUrl&gt;/files/&lt;company&gt;/&lt;pdf|epub&gt;/&lt;book&gt;/cover/&lt;size&gt;/&lt;cover&gt;;
	 * size 1 phone, 2 pad, 3 list.
	 */
	public static String getBookCoverUrl(int bookType, String companyIdentifier, String identifier, String cover, int size) {
		return MyApplication.instance.appInfo.speedUrl + "/files/" + companyIdentifier + "/" + (bookType == 1 ? "epub" : "pdf")
				+ "/" + identifier + "/cover/" + size + "/" + cover;
	}

	/** Loads url into view; clearFirst drops the image a recycled view still shows. */
	public static void setImageUrl(NetworkImageView view, String url, boolean clearFirst) {
		if (clearFirst) view.setImageBitmap(null);
		view.setImageUrl(url, MyApplication.instance.mImageLoader);
	}
}
