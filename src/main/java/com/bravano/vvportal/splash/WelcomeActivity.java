/*
 * Shows the welcome image and then hands off to the app's start activity. When no SD card is
 * available, it shows instead an error dialog whose button ends the process. checkAndEnterApp
 * chooses between the login page and entering. Both login outcomes set the skipped flag and enter.
 * Entry goes through scheduleEnterApp, which keeps the screen up for at least 500 ms from
 * startTime. enterApp does nothing once onDestroy has set destroyed, so a delayed entry posted
 * earlier cannot start an activity after this one is gone.
 */
package com.bravano.vvportal.splash;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.bugfix.BugFixManager;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.entity.CateRequest;
import com.bravano.vvportal.entity.BookSource;
import com.bravano.vvportal.fragment.dialog.AlertDialogFragment;
import com.bravano.vvportal.listener.DialogListener;
import com.bravano.vvportal.preference.PreferenceHelper;
import com.bravano.vvportal.user.helper.UserHelper;
import com.bravano.vvportal.util.DeviceChecker;

public class WelcomeActivity extends BaseActivity2 {

    /**
     * Written in onDestroy and read by enterApp, which may run later from a handler post.
     */
    private boolean destroyed;
    /**
     * Created anew in each onCreate, because a dialog fragment the FragmentManager restores after
     * recreation is found by tag but needs this instance's listener.
     */
    private AlertDismissListener alertListener;

    private Handler handler;

    private void initDefaults(Bundle bd) {
        // Only a fresh start, with no saved state, turns a stored display mode of 0 into 2; a
        // restored activity keeps the stored mode.
        if (bd == null && PreferenceHelper.getDisplayMode() == 0) {
            PreferenceHelper.setDisplayMode(2);
        }
    }

    private void attachAlertListener() {
        FragmentManager fm = getSupportFragmentManager();
        // The tag must match the one used in showSdCardErrorDialog, or a restored dialog would
        // keep no listener.
        AlertDialogFragment dialogFragment = (AlertDialogFragment) fm.findFragmentByTag("ALERT_SD_CARD_ERROR");
        if (dialogFragment != null) dialogFragment.setListener(alertListener);
    }

    private void showSdCardErrorDialog() {
        FragmentManager fm = getSupportFragmentManager();
        AlertDialogFragment dialogFragment = (AlertDialogFragment) fm.findFragmentByTag("ALERT_SD_CARD_ERROR");
        // Shows the dialog only if none is already attached, so recreation does not stack a second
        // copy; the listener is set in both cases.
        if (dialogFragment == null) {
            Resources res = getResources();
            dialogFragment = AlertDialogFragment.newInstance(
                    "ALERT_SD_CARD_ERROR",
                    null,
                    res.getString(R.string.sts_14001),
                    res.getString(R.string.sts_14020),
                    null, false, false);
            dialogFragment.show(fm, "ALERT_SD_CARD_ERROR");
        }
        dialogFragment.setListener(alertListener);
    }

    private void scheduleEnterApp() {
        long now = System.currentTimeMillis();
        // keep the welcome screen visible for at least 500 ms
        if (now - startTime < 500) {
            // For example, with startTime at 0 and now at 200 ms, entry is posted 300 ms later; at
            // 700 ms it runs at once.
            handler.postDelayed(this::enterApp, 500 - (now - startTime));
        } else {
            enterApp();
        }
    }

    private void enterApp() {
        if (destroyed) return;
        Intent intent = new Intent();
        // configStartActivity fills in the target; any data URI the welcome screen was launched
        // with is passed on together with START_FROM_QR.
        MyApplication.instance.configStartActivity(intent);
        Uri uri = getIntent().getData();
        if (uri != null) {
            intent.setData(uri);
            intent.putExtra("START_FROM_QR", true);
        }
        startActivity(intent);
        // This activity finishes before BugFixManager.apply runs on the application.
        finish();
        BugFixManager.apply(getApplication());
    }

    @Override
    protected void registerReceivers() {

    }

    @Override
    protected void openCategory(CateRequest req, BookSource source) {

    }

    @Override
    public void onLoginConfirm() {
        closeLoginPage();
        enterApp();
        PreferenceHelper.setLoginSkipped(true);
    }

    @Override
    public void onLoginSkip() {
        PreferenceHelper.setLoginSkipped(true);
        enterApp();
    }

    @Override
    protected void onPageResumed() {

    }

    @Override
    protected void onPagePaused() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Without an SD card only the listener and the error dialog are set up. The layout and
        // handler are created only on the other branch.
        if (!DeviceChecker.isSdCardAvailable()) {
            super.onCreate(savedInstanceState);
            alertListener = new AlertDismissListener();
            showSdCardErrorDialog();
        } else {
            super.onCreate(savedInstanceState);
            handler = new Handler();
            setContentView(R.layout.activity_welcome);
            ImageView ivWel = (ImageView) findViewById(R.id.iv_wel);
            ivWel.setImageResource(ScreenUtil.isLandscape() ? R.mipmap.bg_welcome_land : R.mipmap.bg_welcome);
            initDefaults(savedInstanceState);
            alertListener = new AlertDismissListener();
            attachAlertListener();
        }
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public void refreshView() {

    }

    public void checkAndEnterApp() {
        // The login page appears only for site type 2 when the user is not logged in and is not a
        // guest who skipped before. A guest with the skipped flag enters directly; a non-guest who
        // is not logged in sees the login page even if the flag is set.
        if (MyApplication.instance.portalConfig.siteType == 2 &&
                !UserHelper.isLoggedIn() && !(UserHelper.isGuest() && PreferenceHelper.isLoginSkipped())) {
            showLoginPage(true);
        } else {
            scheduleEnterApp();
        }
    }

    /**
     * Any button on the SD card error dialog exits the process with status 0; other tags are
     * ignored.
     */
    class AlertDismissListener extends DialogListener {

        @Override
        public void onButtonClick(String tag, View view) {
            if (tag.equals("ALERT_SD_CARD_ERROR")) {
                System.exit(0);
            }
        }
    }
}
