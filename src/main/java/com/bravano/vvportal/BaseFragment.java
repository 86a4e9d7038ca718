package com.bravano.vvportal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Base of the newer pages (androidx). When the page is attached to its host, the subclass takes
 * its host in one of the two hooks (both are called, in this order).
 */
public abstract class BaseFragment extends Fragment {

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
