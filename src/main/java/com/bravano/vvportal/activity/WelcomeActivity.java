/*
 * Launch screen. With no SD card mounted it shows only a quit dialog whose button exits the
 * process, and the base class skips its token check. Otherwise it runs the base start-up and shows
 * the welcome layout.
 */
package com.bravano.vvportal.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.fragment.dialog.VVPAlertDialog;
import com.bravano.vvportal.tools.FileTool;

public class WelcomeActivity extends VVPBookshelfActivity implements VVPAlertDialog.OnAlertBtnClickListener {
    private static final String TAG_DIALOG_ALERT = "dialog_alert";

    @Override
    public void onAlertPosClick(String fragmentTag, View v) {
        // Every positive click, whatever the tag, exits the process.
        System.exit(0);
    }

    @Override
    public void onAlertNegClick(String fragmentTag, View v) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle bundle) {

        if(!FileTool.sdCardIsMounted()) {
            super.onCreate(bundle);
            // A dialog already restored under the tag is reused rather than shown twice, and its
            // listener is set again either way.
            VVPAlertDialog d = (VVPAlertDialog) getFragmentManager().findFragmentByTag(TAG_DIALOG_ALERT);
            if (d == null) {
                Resources res = getResources();
                d = VVPAlertDialog.newInstance(TAG_DIALOG_ALERT, res.getString(R.string.quit), null, res.getString(R.string.sd_card_error), null, false, false);
                d.show(getFragmentManager(), TAG_DIALOG_ALERT);
            }
            d.setPosBtnListener(this);
            return;
        }

        super.onCreate(bundle);

        // Mobile-download flags are reset only on a fresh launch, not when the activity is
        // recreated from saved state.
        if(bundle == null) {
            MyApplication.instance.mobileDownload = false;
            MyApplication.instance.mobileDownloadChecked = false;
        }

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_welcome);
    }
}
