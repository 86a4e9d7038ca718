package com.bravano.vvportal;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.bravano.vvportal.entity.AdInfo;
import com.bravano.vvportal.fragment.dialog.AdLinkDialog;
import com.bravano.vvportal.fragment.dialog.AppAdActivity;

/**
 * Base of the newer screens (androidx). It holds the portal's full-screen ad: while the ad page
 * is open (adShowing) the ad's link waits; the first page resumed after it offers the link.
 */
public abstract class AppBaseActivity extends AppCompatActivity {

	/** True from showAd until the ad page closes, however it closes. */
	public static boolean adShowing;

	/** Opens the ad page over the caller with the ad's data. */
	public static void showAd(Context context, AdInfo adInfo) {
		adShowing = true;
		Intent intent = new Intent(context, AppAdActivity.class);
		intent.putExtra("KEY_DATA", adInfo);
		if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AdLinkDialog adLinkDialog = MyApplication.instance.adLinkDialog;
		if (!adShowing && adLinkDialog != null) {
			MyApplication.instance.adLinkDialog = null;
			adLinkDialog.show(getSupportFragmentManager(), "frag_tag_ad_link");
		}
	}
}
