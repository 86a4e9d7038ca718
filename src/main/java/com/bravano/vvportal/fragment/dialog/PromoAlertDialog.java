/*
 * Shows the promotion help as a plain alert with a title, message and one OK button.
 */
package com.bravano.vvportal.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bravano.vvportal.R;

/** The promotion page's help: how income is earned and paid out. */
public class PromoAlertDialog extends DialogFragment {

	public static PromoAlertDialog newInstance() {
		return new PromoAlertDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The OK button has a null listener, so a click only dismisses the dialog. Built from
		// requireContext(), so it must not run before the fragment is attached.
		return new AlertDialog.Builder(requireContext()).setTitle(R.string.promo_help)
				.setMessage(R.string.promo_help_text).setPositiveButton(android.R.string.ok, null).create();
	}
}
