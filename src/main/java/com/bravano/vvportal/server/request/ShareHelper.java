/*
 * Shows a small confirm dialog for sharing a book or a series, then sends a title and text as
 * plain text through the system chooser. Both share methods build the title and text and pass them
 * to show. show keeps them in the fragment's arguments under one tag, and dismissDialogs finds the
 * dialog by that tag.
 */
package com.bravano.vvportal.server.request;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.tools.image.ImageTool;

/**
 * Sharing a book or a series from the newer screens: a dialog that hands its name and cover address
 * to the apps that can send text.
 */
public class ShareHelper {

	private static final String TAG_SHARE = "DIALOG_SHARE";

	public static void share(FragmentManager fm, Book book) {
		// The text is the book's name, a space and the book's cover address from ImageTool.
		show(fm, book.name, book.name + " " + ImageTool.getBookCoverUrl(book.type, book.companyIdentifier, book.identifier, book.cover, 1));
	}

	/** A series: its name and cover. */
	public static void share(FragmentManager fm, Series series) {
		show(fm, series.name, series.name + " " + series.cover);
	}

	private static void show(FragmentManager fm, String title, String text) {
		ShareDialog dialog = new ShareDialog();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("text", text);
		// The title and text go into the arguments rather than fields because the system restores
		// a fragment's arguments when it recreates the dialog.
		dialog.setArguments(args);
		dialog.show(fm, TAG_SHARE);
	}

	/** Closes the share dialogs shown in fm. */
	public static void dismissDialogs(FragmentManager fm) {
		Fragment f = fm.findFragmentByTag(TAG_SHARE);
		// dismissAllowingStateLoss does not throw when the activity's state has already been
		// saved.
		if (f instanceof DialogFragment) {
			((DialogFragment) f).dismissAllowingStateLoss();
		}
	}

	public static class ShareDialog extends DialogFragment {
		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle args = requireArguments();
			return new AlertDialog.Builder(requireContext())
					.setTitle(args.getString("title"))
					.setPositiveButton(R.string.mm_share, (d, which) -> {
						Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
								.putExtra(Intent.EXTRA_TEXT, args.getString("text"));
						startActivity(Intent.createChooser(send, args.getString("title")));
					})
					.setNegativeButton(android.R.string.cancel, null)
					.create();
		}
	}
}
