package com.bravano.vvportal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Base of the newer dialog pages (androidx), with BaseFragment's attach hooks.
 */
public abstract class BaseDialogFragment extends DialogFragment {

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		onContextAttached(context);
		onAttachContext(context);
	}

	protected void onContextAttached(Context context) {
	}

	protected void onAttachContext(Context context) {
	}
}
