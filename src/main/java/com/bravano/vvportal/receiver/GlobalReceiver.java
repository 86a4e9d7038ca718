/*
 * Listens for connectivity-change broadcasts and reads RequestWorker.getWifiStatus(). Status 0
 * shows an error toast and stops all book downloads. Status 1 stops only the running download
 * thread, and only while a download is active and whetherSendNoWifiNotify(-1) returns true. Any
 * other status, or any other action, changes nothing.
 */
package com.bravano.vvportal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Toast;

import com.bravano.vvportal.R;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.worker.network.RequestWorker;

public class GlobalReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // Any other broadcast action is ignored.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

            int status = RequestWorker.getWifiStatus();

            switch (status) {
                case 0:
                    Toast.makeText(context, R.string.error_text_detail_error, Toast.LENGTH_SHORT).show();
                    //no network ,stop all thread
                    DownloadManager.getInstance().stopAllDownloadBook(true);
                    break;
                case 1:
                    //mobile network
                    if (DownloadManager.getInstance().isDownloading()
                            && RequestWorker.whetherSendNoWifiNotify(-1)) {
                        DownloadManager.getInstance().stopDownloadThread();
                    }
                    break;
            }
        }
    }
}
