/*
 * Base activity that, while started, reacts to two local broadcasts: a no-wifi warning shown as a
 * dialog that asks whether downloads may use mobile data, and a book-invalid notice shown as a
 * centred custom toast. The receiver is registered in onStart and unregistered in onStop, and
 * showNoWifiAlert tracks the same window. ViewerLoadingActivity subclasses show the toast on every
 * notice and the dialog unless the intent's show flag is false; other screens react only while
 * notShowNoWifiDialog is false and showNoWifiAlert is true. The dialog buttons store the choice in
 * MyApplication and either stop all book downloads or continue with the next one.
 */
package com.bravano.vvportal.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.fragment.dialog.VVPAlertDialog;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.viewer.activity.ViewerLoadingActivity;
import com.bravano.vvportal.worker.uiworker.DialogFragmentWorker;

public class VVPNoWifiActivity extends Activity implements VVPAlertDialog.OnAlertBtnClickListener{

    public FragmentManager fragmentManager;
    private VVPNoWifiReceiver vvpNoWifiDialogReceiver;
    private boolean showNoWifiAlert;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // fragmentManager is set before super.onCreate; initFragmentManager is protected so
        // subclasses can supply their own.
        initFragmentManager();
        super.onCreate(savedInstanceState);

        // A no-wifi dialog found again after recreation gets its button listeners set to this new
        // instance.
        VVPAlertDialog noWifi = (VVPAlertDialog) fragmentManager.findFragmentByTag("frag_tag_not_wifi");
        if (noWifi != null) {
            noWifi.setNegBtnListener(this);
            noWifi.setPosBtnListener(this);
        }
    }

    protected void initFragmentManager() {
        fragmentManager = getFragmentManager();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // True only between onStart and onStop; non-viewer screens check it before showing
        // anything.
        showNoWifiAlert = true;

        initWifiReceiver();

    }

    @Override
    protected void onStop() {
        super.onStop();

        showNoWifiAlert = false;

        // A new receiver is registered in each onStart, so each start is paired with this removal.
        BroadcastTool.unregisterLocalReceiver(vvpNoWifiDialogReceiver);

    }

    private void initWifiReceiver() {
        vvpNoWifiDialogReceiver = new VVPNoWifiReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_net_connection_no_wifi");
        filter.addAction("book_invalid");
        BroadcastTool.registerLocalReceiver(vvpNoWifiDialogReceiver, filter);
    }

    @Override
    public void onAlertNegClick(String dialogTag, View v) {
        if (dialogTag.equals("frag_tag_not_wifi")) {
            // Records that mobile downloading was declined, stops all book downloads and calls
            // finishLoadingNotOpenBook with -1.
            MyApplication.instance.mobileDownloadChecked = true;
            MyApplication.instance.mobileDownload = false;
            DownloadManager dm = DownloadManager.getInstance();
            dm.stopAllDownloadBook(true);
            BroadcastTool.finishLoadingNotOpenBook(-1);
        }
    }

    @Override
    public void onAlertPosClick(String dialogTag, View v) {
        if (dialogTag.equals("frag_tag_not_wifi")) {
            // Records that mobile downloading is allowed and moves on to the next download.
            MyApplication.instance.mobileDownloadChecked = true;
            MyApplication.instance.mobileDownload = true;
            DownloadManager dm = DownloadManager.getInstance();
            dm.downloadNext();
        }
    }

    private void showBookInvalidToast() {
        // A custom layout is centred on screen with no offset and shown briefly.
        Toast bookValidToast = new Toast(this);

        LayoutInflater inflater = getLayoutInflater();
        View toastView = inflater.inflate(R.layout.layout_toast_book_invalid, null);

        bookValidToast.setGravity(Gravity.CENTER, 0, 0);
        bookValidToast.setDuration(Toast.LENGTH_SHORT);
        bookValidToast.setView(toastView);
        bookValidToast.show();
    }

    class VVPNoWifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "action_net_connection_no_wifi":

                    // In ViewerLoadingActivity the dialog shows unless the broadcast sets the flag
                    // to false, whatever showNoWifiAlert and notShowNoWifiDialog hold.
                    if (VVPNoWifiActivity.this instanceof ViewerLoadingActivity
                            && intent.getBooleanExtra("bundle_key_no_wifi_dialog_show", true)) {
                        DialogFragmentWorker.showNoWifiDialog(
                                getResources(),
                                fragmentManager,
                                "frag_tag_not_wifi",
                                VVPNoWifiActivity.this);
                    }
                    else if (!(VVPNoWifiActivity.this instanceof ViewerLoadingActivity)) {
                        // Other screens need notShowNoWifiDialog false and the activity started.
                        if (!MyApplication.instance.notShowNoWifiDialog && showNoWifiAlert) {
                            DialogFragmentWorker.showNoWifiDialog(
                                    getResources(),
                                    fragmentManager,
                                    "frag_tag_not_wifi",
                                    VVPNoWifiActivity.this);
                        }
                    }

                    break;

                case "book_invalid":
                    // The viewer loading screen always shows the toast; other screens use the same
                    // two checks as the no-wifi case.
                    if (VVPNoWifiActivity.this instanceof ViewerLoadingActivity) {
                        showBookInvalidToast();
                    }
                    else {
                        if (!MyApplication.instance.notShowNoWifiDialog && showNoWifiAlert) {
                            showBookInvalidToast();
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
