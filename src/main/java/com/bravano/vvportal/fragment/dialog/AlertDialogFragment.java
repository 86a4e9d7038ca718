package com.bravano.vvportal.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * The newer screens' alert (androidx): a title, a message and a positive button, with an optional
 * negative one. Its texts live in the arguments, so a dialog restored after recreation shows the same.
 */
public class AlertDialogFragment extends DialogFragment {

	private static final String KEY_TAG = "key_alert_tag";
	private static final String KEY_POS = "key_alert_pos";
	private static final String KEY_TITLE = "key_alert_title";
	private static final String KEY_CONTENT = "key_alert_content";
	private static final String KEY_NEG = "key_alert_neg";
	private static final String KEY_CANCEL_OUTSIDE = "key_alert_cancel_outside";

	/**
	 * @param posText text of the positive button; null shows the system's "OK"
	 * @param negText text of the negative button; null shows none
	 */
	public static AlertDialogFragment newInstance(String tag, String posText, String title, String content, String negText,
												  boolean cancelable, boolean cancelOnTouchOutside) {
		AlertDialogFragment dialog = new AlertDialogFragment();
		Bundle args = new Bundle();
		args.putString(KEY_TAG, tag);
		args.putString(KEY_POS, posText);
		args.putString(KEY_TITLE, title);
		args.putString(KEY_CONTENT, content);
		args.putString(KEY_NEG, negText);
		args.putBoolean(KEY_CANCEL_OUTSIDE, cancelOnTouchOutside);
		dialog.setArguments(args);
		dialog.setCancelable(cancelable);
		return dialog;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = requireArguments();
		String pos = args.getString(KEY_POS);
		AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
				.setTitle(args.getString(KEY_TITLE))
				.setMessage(args.getString(KEY_CONTENT))
				.setPositiveButton(pos != null ? pos : getString(android.R.string.ok), null);
		if (args.getString(KEY_NEG) != null) {
			builder.setNegativeButton(args.getString(KEY_NEG), null);
		}
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(args.getBoolean(KEY_CANCEL_OUTSIDE));
		return dialog;
	}
}
