/*
 * Base activity that makes sure the app has its device and app tokens and a loaded member before a
 * screen goes on, then sends the welcome screen to the book store or book set screen. onCreate
 * sets actType from the concrete subclass, registers a local receiver and calls checkToken.
 * Start-up results arrive as local broadcasts in VVPReceiver, which links the steps: token success
 * leads to the member check, member success to the app-info fetch, and any app-info result to
 * navigation. The same activity hosts the pay, login, kick-member and permission dialogs and
 * reattaches their callbacks after recreation. Any start-up failure shows an error toast and ends
 * the process four seconds later.
 */
package com.bravano.vvportal.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.alipay.AlipayWorker;
import com.bravano.vvportal.database.tool.DatabaseConnectionTool;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.fragment.dialog.PayFragment;
import com.bravano.vvportal.fragment.dialog.VVPAlertDialog;
import com.bravano.vvportal.fragment.dialog.login.LoginDialog;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.viewer.activity.ViewerBaseActivity;
import com.bravano.vvportal.worker.ToastWorker;
import com.bravano.vvportal.worker.TokenWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.DialogFragmentWorker;
import com.bravano.vvportal.worker.uiworker.LoginWorker;

import java.io.IOException;
import java.sql.SQLException;

public class VVPTokenActivity extends VVPNoWifiActivity implements VVPAlertDialog.OnAlertBtnClickListener,
        PayFragment.PayDialogCallback, LoginDialog.LoginDialogCallback {

    //存储权限请求码
    private static final int REQ_CODE_PERMISSION_EXTERNAL = 201;

    //Volley请求队列名称
    public static final String VOLLEY_TAG = "volley_tag_vvp_base_activity";

    //开启应用的时间
    private long initTime;

    //广播接收
    private VVPReceiver vvpReceiver;

    //判断当前页面类型(启动页,书架,书城,阅读器)
    protected int actType;

    //Volley网络请求队列Tag
    private String volleyTag;

    /**
     * Runs delayed navigation and the delayed exit; onDestroy removes everything still pending on
     * it.
     */
    protected Handler mHandler;

    //打开链接
    public void openUrl(final String url) {
        // Only http and https links go to the system viewer; null, empty or other schemes show an
        // error toast instead.
        if(TextUtils.isEmpty(url) || !(url.startsWith("http://") || url.startsWith("https://"))) {
            showToast(R.string.open_url_error);
        } else {
            Uri uri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
        }
    }

    //打开服务页面
    public void openServiceActivity(String url, int serviceId, int serviceType) {
        if(TextUtils.isEmpty(url) || !(url.startsWith("http://") || url.startsWith("https://"))) {
            showToast(R.string.open_url_error);
        } else {
            // Service pages open in ServiceWebActivity, with URL, id and type passed as extras
            // under these keys.
            Intent it = new Intent(this, ServiceWebActivity.class);
            it.putExtra("bundle_key_service_url", url);
            it.putExtra("bundle_key_service_id", serviceId);
            it.putExtra("bundle_key_service_type", serviceType);
            startActivity(it);
        }
    }

    //购买/订阅结果提示
    public void showPayToast(final boolean success, final String text) {
        // Callable from worker threads; the toast is always posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastWorker.showPayToast(MyApplication.instance, text, success);
            }
        });
    }

    /**
     * One centred toast built in initToast and reused for every message from showToast.
     */
    private Toast commonToast;
    public void showToast(final int resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                commonToast.setText(resId);
                commonToast.show();
            }
        });
    }

    public void networkErrorToast() {
        showToast(R.string.error_text_net_error);
    }

    //发送退出阅读器广播
    protected void sendQuitViewerBroadcast() {
        BroadcastTool.sendQuitViewer();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the close in onStop, so the database connection is open only while the
        // activity is started.
        DatabaseConnectionTool.getInstance().openDatabaseConnectionAsync();
    }

    @Override
    protected void onStop() {
        super.onStop();
        DatabaseConnectionTool.getInstance().closeDatabaseConnectionAsync();
    }

    @Override
    protected void onDestroy() {
        // Removing the receiver and pending handler work stops broadcasts, delayed navigation and
        // the delayed exit from acting on a destroyed activity.
        BroadcastTool.unregisterLocalReceiver(vvpReceiver);
        mHandler.removeCallbacksAndMessages(null);
        //取消volley请求
        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Fragment manager, actType and receiver are ready before super.onCreate runs, so they are
        // already set while the superclass creates the activity.
        initFragmentManager();

        initActType();
        initReceiver();

        super.onCreate(bundle);

        UITool.setScreenPortAtPhone(this);

        //读取PayFragment刷新PayDialogCallback
        //读取LoginDialog刷新LoginDialogCallback
        resetDialogFragmentListener();

        initToast();

        initTime = System.currentTimeMillis();
        // The tag is "vvp_token_activity" followed by the start time in milliseconds.
        volleyTag = "vvp_token_activity" + initTime;

        mHandler = new Handler();
        // Failures thrown while the check runs on this thread end in appError, the same as
        // failures that arrive later by broadcast.
        try {
            // The welcome screen without a mounted SD card shows only its quit dialog.
            if(actType != 0 || FileTool.sdCardIsMounted())
                checkToken();
        } catch (Exception e) {
            LogTool.error(e);
            appError();
        }

    }

    /**
     * The first matching instanceof wins; a subclass matching none keeps the default 0.
     */
    private void initActType() {
        if(this instanceof WelcomeActivity) {
            actType = 0;
        }else if(this instanceof BookSetActivity) {
            actType = 2;
        }else if(this instanceof BookStoreActivity) {
            actType = 1;
        } else if(this instanceof ViewerBaseActivity) {
            actType = 3;
        }
    }

    private void initToast() {
        commonToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        commonToast.setGravity(Gravity.CENTER, 0, 0);
        commonToast.setDuration(Toast.LENGTH_SHORT);
    }

    /**
     * Dialogs that the fragment manager restores after recreation have their listeners set again
     * so they reach this instance; missing tags are skipped.
     */
    private void resetDialogFragmentListener() {
        LoginDialog loginDialog = (LoginDialog) fragmentManager.findFragmentByTag("frag_tag_login_dialog");

        PayFragment payFragment = (PayFragment) fragmentManager.findFragmentByTag("frag_tag_pay");

        VVPAlertDialog kickMemberDialog = (VVPAlertDialog) fragmentManager.findFragmentByTag("frag_tag_kick_member");
        VVPAlertDialog permissionDialog = (VVPAlertDialog) fragmentManager.findFragmentByTag("permission_sd_card");

        if(loginDialog != null) {
            loginDialog.setLoginDialogCallback(this);
        }
        if(payFragment != null) {
            payFragment.setPayDialogCallback(this);
        }
        if(kickMemberDialog != null) {
            kickMemberDialog.setPosBtnListener(this);
        }
        if(permissionDialog != null) {
            permissionDialog.setPosBtnListener(this);
        }
    }

    /**
     * 检查Token
     * @throws SQLException 数据库异常
     * @throws IOException IO异常
     */
    private void checkToken() throws SQLException, IOException {
        // If either token is empty, initToken runs on the app executor and its exceptions lead to
        // appError there. When both are present the flow goes straight to the member check.
        if(TextUtils.isEmpty(MyApplication.instance.appInfo.deviceToken) || TextUtils.isEmpty(MyApplication.instance.appInfo.appToken)) {
            //获取token
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        TokenWorker.initToken(volleyTag, actType);
                    } catch (Exception e) {
                        LogTool.error(e);
                        appError();
                    }
                }
            });
        } else {
            //检查member
            checkMember();
        }
    }

    /**
     * With no cached member, initUser loads one. With a member already present, only the welcome
     * screen reports success itself, so its chain still reaches the app-info step. Other screens
     * stop here.
     */
    private void checkMember() throws SQLException {
        if(MyApplication.instance.member == null) {
            TokenWorker.initUser(volleyTag, actType);
        }else if(actType == 0){
            TokenWorker.sendInitUserSuccess(actType);
        }
    }

    /**
     * 关闭支付Dialog
     */
    public void closePayFragment() {
        PayFragment payFragment = (PayFragment) fragmentManager.findFragmentByTag("frag_tag_pay");
        if (payFragment != null) {
            // Allowing state loss lets the dialog close even after the activity has saved its
            // state.
            payFragment.dismissAllowingStateLoss();
        }
    }

    /**
     * 显示支付Dialog
     */
    public void showPayFragment(int itemId, int itemType, int bookType, String name, String companyIdentifier,
                                String identifier, int companyId, String cover) {
        // The pad screen is fixed to portrait while paying; each pay callback below resets it.
        UITool.setScreenPortAtPad(this);
        DialogFragmentWorker.showPayFragment(fragmentManager, VOLLEY_TAG, "frag_tag_pay_progress",
                "frag_tag_pay", itemId, itemType, bookType, name, companyId,
                companyIdentifier, identifier, cover, this);
    }

    @Override
    public void payDialogDismiss() {
        UITool.resetScreenAtPad(this);
        DialogFragmentWorker.onPayDismissClick(fragmentManager, this);
    }

    @Override
    public void payDialogLoginClick() {
        UITool.resetScreenAtPad(this);
        // Leaving the pay flow through its login button opens the login dialog in its place.
        DialogFragmentWorker.onPayLoginClick(fragmentManager, this);
        showLoginDialog();
    }

    @Override
    public void paySuccessOrDuplicate() {
        UITool.resetScreenAtPad(this);
        DialogFragmentWorker.onPaySuccessOrDuplicate(fragmentManager, this);
    }

    @Override
    public void payDataError() {
        UITool.resetScreenAtPad(this);
    }

    /**
     * 登录弹窗
     */
    public void showLoginDialog() {
        DialogFragmentWorker.showLoginDialog(fragmentManager, "frag_tag_login_dialog",
                this, this);
    }

    @Override
    public void loginDialogDismiss(LoginDialog loginDialog) {
        DialogFragmentWorker.loginDialogDismiss(fragmentManager, this, loginDialog);
        UITool.resetScreenAtPad(this);
    }

    @Override
    public void thirdLoginKickMember(Member member) {
        // A third-party kick passes an empty password with the member's type and login token. The
        // own-account kick at vvpLoginKickMember passes the password, type 1 and an empty token.
        DialogFragmentWorker.showKickMemberDialog(getResources(),
                fragmentManager,
                "frag_tag_kick_member",
                this, member.account, "", member.type, member.loginToken);
        UITool.resetScreenAtPad(this);
    }

    @Override
    public void registerOneReturnClick(int regType) {
        // Only registration type 3 restores the pad screen setting.
        if(regType == 3) {
            UITool.resetScreenAtPad(this);
        }
    }

    @Override
    public void registerOneDismissClick(int regType) {
        if(regType == 3) {
            UITool.resetScreenAtPad(this);
        }
    }

    @Override
    public void thirdLoginFail() {
        UITool.resetScreenAtPad(this);
    }

    @Override
    public void thirdLoginBegin() {
        UITool.setScreenPortAtPad(this);
    }

    @Override
    public void vvpLoginBegin() {
        UITool.resetScreenAtPad(this);
    }

    @Override
    public void vvpLoginKickMember(String kickAccount,String kickPass) {
        DialogFragmentWorker.showKickMemberDialog(getResources(),
                fragmentManager,
                "frag_tag_kick_member",
                this,
                kickAccount,
                kickPass,
                1, "");
        UITool.resetScreenAtPad(this);
    }

    @Override
    public void onAlertPosClick(String fragmentTag, View v) {
        // Positive clicks are routed by dialog tag. A denied storage permission has no way
        // forward, so its button ends the app. Unknown tags go to the superclass.
        if (fragmentTag.equals("frag_tag_kick_member")) {
            handleKickMemberClick(v);
        }else if(fragmentTag.equals("permission_sd_card")){
            appError();
        }else{
            super.onAlertPosClick(fragmentTag, v);
        }
    }

    @Override
    public void onAlertNegClick(String fragmentTag, View v) {
        super.onAlertNegClick(fragmentTag, v);
    }

    /**
     * Alert对话框踢人的按钮
     */
    private void handleKickMemberClick(final View v) {
        // The kick dialog stores these values as view tags. The type tag must be present, because
        // it is unboxed from Integer.
        int type = (Integer) v.getTag(R.id.release_device_user_type);
        final String kickAccount = (String) v.getTag(R.id.release_device_login_account);
        final String token = (String) v.getTag(R.id.release_device_login_token);
        final String kickPass = (String) v.getTag(R.id.release_device_login_password);
        // After the device is released, the reply is parsed as a login with the same credentials.
        // A network failure only shows a toast.
        RequestWorker.releaseDevice(null, new VVPRequestCallback() {
            @Override
            public void onResponse(String s) {
                LoginWorker.parseLogin(s, kickAccount, kickPass, false);
            }

            @Override
            public void onError() {
                networkErrorToast();
            }
        }, kickAccount, kickPass, type, token);
    }

    class VVPReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // When sendLocalBroadcastDelay returns true, this intent is not handled in this call.
            if(BroadcastTool.sendLocalBroadcastDelay(VVPTokenActivity.this, intent))
                return;

            switch (intent.getAction()) {
                case "action_worker_third_login_success":

                    // The welcome screen ignores login results.
                    if(actType == 0)
                        return;

                    thirdLoginSuccess(intent);

                    break;

                case "action_worker_login_success":

                    if(actType == 0)
                        return;

                    loginSuccess(intent);

                    break;

                case "app_init_net_fail":
                case "app_init_server_fail":
                    appError();
                    break;

                // Token success moves on to the member step, with the same appError path as in
                // onCreate.
                case "app_init_token_success":
                    try {
                        checkMember();
                    } catch (SQLException e) {
                        LogTool.error(e);
                        appError();
                    }
                    break;

                case "app_init_member_success":
                    // The welcome screen goes on to fetch app info. Store and book set screens
                    // check for an earlier purchase error. The viewer does nothing.
                    if(actType == 0) {//init at welcome act
                        TokenWorker.getAppInfo(null, actType);
                    }else if(actType == 2 ||
                            actType == 1) {
                        AlipayWorker.checkBuyError();
                    }
                    break;

                case "app_get_app_info_success":
                case "app_get_app_info_fail":
                    // Success and failure both let the welcome screen go on, so navigation never
                    // waits on app info succeeding.
                    if(actType == 0) {
                        handleInitUserSuccessInWelcomeAct();
                    }
                    break;

                case "app_init_token_check_permission":
                    handleCheckPermission();
                    break;
            }
        }
    }

    private void initReceiver() {
        vvpReceiver = new VVPReceiver();

        // These nine actions match the switch cases in VVPReceiver; a new case also needs its
        // action added here.
        IntentFilter filter = new IntentFilter();

        filter.addAction("action_worker_third_login_success");
        filter.addAction("action_worker_login_success");

        filter.addAction("app_init_net_fail");
        filter.addAction("app_init_server_fail");
        filter.addAction("app_init_member_success");
        filter.addAction("app_init_token_success");

        filter.addAction("app_get_app_info_success");
        filter.addAction("app_get_app_info_fail");
        filter.addAction("app_init_token_check_permission");
        BroadcastTool.registerLocalReceiver(vvpReceiver, filter);
    }

    private void handleCheckPermission() {
        // When the permission is already granted the flow goes straight on. Otherwise it continues
        // in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            handleDBTokenIsEmptyWithPermission();
        }else{
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},REQ_CODE_PERMISSION_EXTERNAL);
        }
    }

    private void handleDBTokenIsEmptyWithPermission(){
        try {
            long clearTime = System.currentTimeMillis();
            TokenWorker.handleDBTokenIsEmpty(volleyTag, actType, clearTime);
        } catch (Exception e) {
            LogTool.error(e);
            appError();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQ_CODE_PERMISSION_EXTERNAL) {
            // 存储权限申请回应
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                handleDBTokenIsEmptyWithPermission();
            } else {
                VVPAlertDialog d = VVPAlertDialog.newInstance("permission_sd_card",
                        getString(R.string.alert_dialog_ok), null,
                        getString(R.string.sd_card_permission_deny_content),
                        getString(R.string.camera_permission_deny_title),
                        true,
                        true);
                d.show(fragmentManager, "permission_sd_card");
                // The listener is set here and, after recreation, again by
                // resetDialogFragmentListener using the same tag.
                d.setPosBtnListener(this);
            }
        }
    }

    private void loginSuccess(Intent intent) {
        //vvp登录
        int type = intent.getIntExtra("key_worker_data", -1);

        // Only login results of type 1 are acted on; a missing extra reads as -1 and is ignored.
        if(type != 1) {
            return;
        }

        loginSuccessBiz();
    }

    private void thirdLoginSuccess(Intent intent) {
        int type = intent.getIntExtra("key_worker_data", -1);
        boolean kickMember = intent.getBooleanExtra("key_worker_data_4", false);

        // A login that kicked another member counts only for type 1; without a kick any type
        // counts. The pad screen is reset in every case.
        if(kickMember){
            if(type == 1) {
                loginSuccessBiz();
            }
        }else{
            loginSuccessBiz();
        }

        UITool.resetScreenAtPad(this);
    }

    private void loginSuccessBiz() {
        boolean show = true;

        // On store and book set screens, a login started from the viewer skips the toast,
        // broadcast and dialog close here.
        if(actType == 1 ||
         actType == 2) {
            Boolean viewerLoginClickFlag = MyApplication.instance.viewerLoginClickFlag;
            if(viewerLoginClickFlag) {
                show = false;
            }
        }

        if(show) {
            showToast(R.string.login_success);

            LoginWorker.sendLoginBroadcast();

            DialogFragmentWorker.closeLoginDialog(fragmentManager, this);
        }
    }

    /**
     * 进入应用
     */
    private void handleInitUserSuccessInWelcomeAct() {
        //过渡页显示不能小于2.5秒
        long ct = System.currentTimeMillis();
        // The welcome screen stays up for at least 2500 ms. For example, at 900 ms elapsed,
        // navigation is posted 1600 ms later; at 3000 ms it runs at once.
        if(ct - initTime < 2500) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startAppPrimaryActivity();
                }
            }, 2500 - (ct - initTime));
        } else {
            startAppPrimaryActivity();
        }
    }

    /**
     * Any data URI from the launch intent is passed on. App types 3 and 5 open the store and all
     * others the book set. The welcome screen then finishes, so Back does not return to it.
     */
    private void startAppPrimaryActivity() {
        Intent startIntent = getIntent();
        Uri data = startIntent.getData();

        Intent primary = new Intent();
        primary.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(data != null) {
            primary.setData(data);
        }

        if (MyApplication.instance.appInfo.appType == 3 ||
                MyApplication.instance.appInfo.appType == 5) {
            primary.setClass(VVPTokenActivity.this, BookStoreActivity.class);
        } else {
            primary.setClass(VVPTokenActivity.this, BookSetActivity.class);
        }

        startActivity(primary);

        finish();
    }

    private void appError() {
        showToast(R.string.app_error);

        // The 4 s delay leaves the toast visible before exit. If the activity is destroyed first,
        // onDestroy removes this callback and the exit never runs.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                System.exit(0);
            }
        }, 4000);
    }
}
