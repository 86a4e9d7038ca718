/*
 * Base activity for the bookshelf screens that drives QR scanning, handles QR results, reacts when
 * the book viewer is closed and listens for a set of local broadcasts. Most setup steps return
 * early when actType is 0, so the receivers, the data fragment, crash-log upload and launch-intent
 * QR handling only run for other types. A scan starts at startScan, which asks for camera
 * permission if needed and then opens QRCodeActivity. Its result, or a URI in the launch intent,
 * reaches handleQRIntentData, which parses on the app executor and hands the result to
 * QRCodeWorker; outcomes return as the qr_worker_success and qr_worker_fail broadcasts handled by
 * BookshelfBaseReceiver. The last handled QR intent is kept in DataFragment across recreation so
 * it is not replayed.
 */
package com.bravano.vvportal.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.alipay.AlipayWorker;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.QRResult;
import com.bravano.vvportal.fragment.data.DataFragment;
import com.bravano.vvportal.fragment.dialog.BookshelfSeriesFragment;
import com.bravano.vvportal.fragment.dialog.VVPAlertDialog;
import com.bravano.vvportal.interfaces.OnPersonalPageSelectedListener;
import com.bravano.vvportal.logs.CrashLogIntentService;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.receiver.GlobalReceiver;
import com.bravano.vvportal.statistic.StatisticWorker;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.QRCodeWorker;
import com.bravano.vvportal.worker.ToastWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.DialogFragmentWorker;
import com.bravano.vvportal.worker.uiworker.LoginWorker;

import java.sql.SQLException;

public class VVPBookshelfActivity extends VVPTokenActivity {

    protected static final int EXIT_WAIT_TIME = 2000;
    /**
     * Static, so one value is shared by every instance and subclass.
     */
    protected static long backKeyTouchTime = 0;

    /**
     * Result codes returned by QRCodeActivity for the REQ_CODE_QR request.
     */
    public static final int REQ_CODE_QR = 1;
    public static final int RES_CODE_QR_ACTION = 1;
    public static final int RES_CODE_QR_URL = 2;
    public static final int RES_CODE_QR_ERROR = 3;

    /**
     * Request code for the camera permission prompt, matched in onRequestPermissionsResult.
     */
    public static final int REQ_CODE_PERMISSION_CAMERA = 202;

    protected OnPersonalPageSelectedListener onPersonalPageSelectedListener;
    /**
     * Saved in onSaveInstanceState and read back in restorePageAndIntent under the same bundle
     * key.
     */
    public int curFakePage;

    private BookshelfBaseReceiver bookshelfBaseReceiver;
    private GlobalReceiver globalReceiver;

    private DataFragment dataFragment;

    /**
     * The intent whose QR data was last taken; handleThirdQRScanner compares it by reference so
     * one launch intent is handled once.
     */
    private Intent lastIntent;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("bundle_key_vvp_shelf_cur_page", curFakePage);

        // The QR intent is stored on the data fragment rather than in the bundle; dataFragment is
        // null when actType is 0, so nothing is kept then.
        if (dataFragment != null) {
            dataFragment.putQRIntent(lastIntent);
        }

    }

    /**
     * Must run after initDataFrag, so that dataFragment has already been found again by tag and
     * still holds the intent stored before recreation.
     */
    private void restorePageAndIntent(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            curFakePage = savedInstanceState.getInt("bundle_key_vvp_shelf_cur_page");

            if (dataFragment != null) {
                lastIntent = dataFragment.getQRIntent();
            }

        }

    }

    @Override
    protected void onDestroy() {
        // Both unregister helpers skip when actType is 0, matching the registrations that onCreate
        // skipped for that type.
        unregisterGlobalReceiver();

        unregisterReceiver();

        // Removes pending posts, including the delayed QR handling, so none run after the activity
        // is gone.
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created first because later steps, such as the delayed QR handling and the viewer-quit
        // broadcasts, post to it.
        mHandler = new Handler();

        initGlobalReceiver();

        initReceiver();

        // initDataFrag has to come before restorePageAndIntent, which reads the saved QR intent
        // from the fragment.
        initDataFrag();

        restorePageAndIntent(savedInstanceState);

        sendErrLog();

        // Runs last so lastIntent is already restored when the reference comparison decides
        // whether the launch intent is new.
        handleThirdQRScanner();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }


    private void handleThirdQRScanner() {
        if (actType == 0) {
            return;
        }

        Intent newIntent = getIntent();

        // Reference comparison: only a different Intent object counts as new, so one launch intent
        // is handled once.
        if (lastIntent != newIntent) {
            lastIntent = newIntent;

            final Uri data = lastIntent.getData();

            if (data != null) {
                // Handling waits 1000 ms; onDestroy clears the runnable if the activity goes away
                // first.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handleQRIntentData(data.toString());
                    }
                }, 1000);

            }

        }

    }



    private void sendErrLog() {
        if (actType == 0) {
            return;
        }

        // Crash logs are uploaded only when getWifiStatus returns 2.
        if (RequestWorker.getWifiStatus() == 2) {
            startService(new Intent(this, CrashLogIntentService.class));
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        StatisticWorker.appStart(actType);

    }

    @Override
    protected void onStop() {
        super.onStop();

        StatisticWorker.appStop(actType);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }



    private void initGlobalReceiver() {
        if (actType == 0) {
            return;
        }

        globalReceiver = new GlobalReceiver();
        IntentFilter globalFilter = new IntentFilter();
        // A system receiver for connectivity changes, paired with unregisterGlobalReceiver in
        // onDestroy.
        globalFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(globalReceiver, globalFilter);
    }

    private void unregisterGlobalReceiver() {
        if (actType == 0) {
            return;
        }

        unregisterReceiver(globalReceiver);

    }

    private void unregisterReceiver() {

        if (actType == 0) {
            return;
        }

        BroadcastTool.unregisterLocalReceiver(bookshelfBaseReceiver);

    }

    protected void initDataFrag() {

        if (actType == 0) {
            return;
        }

        // An existing fragment is looked up by tag first, so after recreation the same
        // DataFragment, with the QR intent in it, is reused instead of a new empty one.
        dataFragment = (DataFragment) fragmentManager.findFragmentByTag("frag_tag_data_holder");

        if (dataFragment == null) {
            dataFragment = new DataFragment();

            // Added without a view under the tag that findFragmentByTag searches; the field holds
            // the reference at once even though the commit runs later.
            fragmentManager.beginTransaction()
                    .add(dataFragment, "frag_tag_data_holder")
                    .commit();

        }

    }

    /**
     * With camera permission held the scanner opens directly; otherwise the answer comes back
     * through onRequestPermissionsResult.
     */
    public void startScan() {

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {

            openScanActivity();

        }
        else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    REQ_CODE_PERMISSION_CAMERA);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQ_CODE_PERMISSION_CAMERA) {

            // An empty grantResults array is treated like a denial and shows the alert.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                openScanActivity();

            }
            else {

                VVPAlertDialog cameraDenyDialog = VVPAlertDialog.newInstance("permission_camera",
                        getString(R.string.alert_dialog_ok),
                        null,
                        getString(R.string.camera_permission_deny_content),
                        getString(R.string.camera_permission_deny_title),
                        true,
                        true);

                cameraDenyDialog.show(fragmentManager, "permission_camera");

            }

        }
        else {
            // Other request codes go on to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    private void openScanActivity() {

        Intent intent = new Intent(this, QRCodeActivity.class);
        // The scanner answers in onActivityResult under REQ_CODE_QR.
        startActivityForResult(intent, VVPBookshelfActivity.REQ_CODE_QR);

    }

    public DataFragment getDataFragment() {
        return dataFragment;
    }


    private void onViewerQuit() {
        if (actType == 0) {
            return;
        }

        // The checks run on the app executor; they only post broadcasts to mHandler, and any
        // exception is logged, not thrown.
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    whetherSendPayLoginBroadcast();

                }
                catch (Exception e) {
                    LogTool.error(e);
                }

            }
        });

    }

    /**
     * Order matters: the three checks read the viewer flags and ids from MyApplication before
     * setViewerGlobalVarDefault resets them, so each success is broadcast at most once per viewer
     * quit.
     */
    private void whetherSendPayLoginBroadcast() {

        // 判断是否需要发出登录广播
        viewerLoginSuccess();

        // 判断是否需要发出支付广播
        viewerPaySuccess(MyApplication.instance.viewerPayId);

        // 判断是否需要发出收藏广播
        viewerCollectSuccess(MyApplication.instance.viewerCollBookId);

        // 全局临时变量还原
        setViewerGlobalVarDefault();
    }

    private void viewerLoginSuccess() {
        if (MyApplication.instance.viewerLoginSuccess) {

            // Posts to mHandler, built in onCreate, so the broadcast is sent on that thread rather
            // than on the executor.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoginWorker.sendLoginBroadcast();
                }
            });

        }
    }

    /**
     * The id arrives as a parameter so the posted runnable keeps its value after the global is
     * reset to -1.
     */
    private void viewerPaySuccess(final int viewerPayId) {
        if (MyApplication.instance.viewerPaySuccess) {

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BroadcastTool.sendPaySuccessBroadcast(viewerPayId, 1);
                }
            });

        }
    }

    private void viewerCollectSuccess(final int viewerCollBookId) {
        if (MyApplication.instance.viewerCollBookSuccess) {

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BroadcastTool.sendBookAddCollToDetail(viewerCollBookId);
                }
            });

        }
    }

    /**
     * Every viewer flag goes back to false and both ids to -1.
     */
    private void setViewerGlobalVarDefault() {
        MyApplication.instance.viewerLoginClickFlag = false;
        MyApplication.instance.viewerLoginSuccess = false;

        MyApplication.instance.viewerPayClickFlag = false;
        MyApplication.instance.viewerPaySuccess = false;
        MyApplication.instance.viewerPayId = -1;

        MyApplication.instance.viewerCollBookSuccess = false;
        MyApplication.instance.viewerCollBookId = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQ_CODE_QR) {
            // result starts as "error" and stays so when the scanner returns no intent; an intent
            // without a "data" extra gives null instead.
            String result = "error";

            if (data != null) {
                result = data.getStringExtra("data");
            }

            switch (resultCode) {

                // 活动处理
                case RES_CODE_QR_ACTION:
                    handleQRIntentData(result);
                    break;

                // 打开网页
                case RES_CODE_QR_URL:
                    openUrl(result);
                    break;

                // 扫码错误
                case RES_CODE_QR_ERROR:
                    qrCodeError(null, -1);
                    break;

                // Other result codes, e.g. a cancelled scan with RESULT_CANCELED, are ignored.
                default:
                    break;
            }

        }

    }

    /**
     * 处理扫码返回的二维码数据
     */
    private void handleQRIntentData(final String result) {
        // Nothing happens without a logged-in member, since parsing uses the member id.
        if (MyApplication.instance.member != null) {
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // A null parse result and an SQLException from handling both end in the plain
                    // QR error.
                    QRResult qrResult = QRCodeWorker.parseQRResult(result, MyApplication.instance.member.id);
                    if (qrResult != null) {
                        try {
                            handleQRResult(qrResult);
                        } catch (SQLException e) {
                            qrCodeError(null,-1);
                        }
                    } else {
                        qrCodeError(null,-1);
                    }
                }
            });
        }
    }

    private void handleQRResult(final QRResult qrResult) throws SQLException {
        // Open types 0 to 4 go on to the activation check; any other value is reported as a QR
        // error.
        switch (qrResult.openType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                QRCodeWorker.qrActionWhetherActivate(qrResult);
                break;

            default:
                qrCodeError(null,-1);
                break;
        }
    }

    /**
     * With code 4005 the error toast is skipped and, when the result has payStatus 1,
     * AlipayWorker.getBuyList runs for its user; any other code shows the qr_error toast. A
     * non-null result is then still passed to qrActionWithItemExistCheck with false. For example,
     * (null, -1) only shows the toast.
     */
    private void qrCodeError(QRResult qrResult, int code) {

        int strId = R.string.qr_error;

        if (code == 4005) {
            strId = -1;
            if (qrResult != null) {
                if (qrResult.payStatus == 1) {
                    AlipayWorker.getBuyList(qrResult.userId);
                }
            }

        }

        if (strId != -1) {
            ToastWorker.showPayToast(this, getString(R.string.qr_error),false);
        }

        if (qrResult != null) {
            QRCodeWorker.qrActionWithItemExistCheck(qrResult, false);
        }

    }

    /**
     * Registered as a local receiver; every action here is dispatched in
     * BookshelfBaseReceiver.onReceive.
     */
    private void initReceiver() {

        if (actType == 0) {
            return;
        }

        bookshelfBaseReceiver = new BookshelfBaseReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_been_kick");
        filter.addAction("action_close_series_dialog");
        filter.addAction("action_logout_success");
        filter.addAction("action_login_success");
        filter.addAction("quit_viewer");
        filter.addAction("qr_worker_fail");
        filter.addAction("qr_worker_success");
        filter.addAction("action_open_series");
        BroadcastTool.registerLocalReceiver(bookshelfBaseReceiver, filter);

    }

    private void handleQRSuccess(Intent intent) {
        // A missing entity makes the whole method do nothing.
        final QRResult qrResult = (QRResult) intent.getSerializableExtra("bundle_key_qr_entity");

        if (qrResult != null) {
            // The activation toast comes before the open type is checked, so it shows for every
            // type.
            if (qrResult.activateSuccess) {
                ToastWorker.showPayToast(this, getString(R.string.qr_activate_success),true);
            }

            // Type 2 adds the item to the shelf, which only actType 1, handled as
            // BookStoreActivity, does; other screens report a QR error.
            if (qrResult.openType == 2) {
                if (actType == 1) {
                    ((BookStoreActivity) this).qrAddShelf(qrResult);
                }
                else {
                    qrCodeError(null,-1);
                }

                return;
            }

            if (qrResult.openType == 1) {
                Book book = (Book) intent.getSerializableExtra("bundle_key_qr_data");
                if (book != null) {
                    // Only books with trialPage 0 are checked: charge 3 with payed 1 shows the pay
                    // dialog, and charge 2 with payed 1 for a member of type 2 shows the login
                    // dialog. Anything else, e.g. charge 3 with payed 0, opens the book with the
                    // QR result's ids and the book's type. A null book opens nothing.
                    if (book.trialPage == 0) {
                        if (book.charge == 3) {
                            // 弹出购买框
                            if (book.payed == 1) {
                                showPayFragment(book.id, 1, book.type,
                                        book.name, book.companyIdentifier, book.identifier, book.companyId, book.cover);
                                return;
                            }
                        }
                        if (book.charge == 2) {
                            // 弹出提示登陆对话框
                            if (book.payed == 1 && MyApplication.instance.member != null && MyApplication.instance.member.type == 2) {
                                showLoginDialog();
                                return;
                            }
                        }
                    }
                    BookViewerWorker.getInstance().openBookLoadingAct(this,
                            qrResult.itemId, false, qrResult.companyId,
                            qrResult.companyIdentifier, qrResult.itemIdentifier, book.type);

                }
            }

            // Types 3 and 4 open the detail page through mHandler; again only actType 1 can,
            // others get a QR error.
            if (qrResult.openType == 3
                    || qrResult.openType == 4) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (actType == 1) {
                            ((BookStoreActivity) VVPBookshelfActivity.this).qrOpenDetail(qrResult);
                        }
                        else {
                            qrCodeError(null,-1);
                        }

                    }
                });
            }
        }
    }

    /**
     * Shown under the tag that closeSeriesDialog looks up.
     */
    public void openSeriesDialog(int id, int edition) {

        BookshelfSeriesFragment seriesFrag = BookshelfSeriesFragment.getInstance(id, edition);
        seriesFrag.show(fragmentManager, "frag_tag_series_dialog");

    }

    private void closeSeriesDialog() {

        BookshelfSeriesFragment frag = (BookshelfSeriesFragment) fragmentManager.findFragmentByTag("frag_tag_series_dialog");
        if (frag != null) {
            // dismissAllowingStateLoss lets the dialog close even when the broadcast arrives after
            // the state was saved.
            frag.dismissAllowingStateLoss();
        }

    }

    public void setOnPersonalPageSelectedListener(OnPersonalPageSelectedListener mListener) {
        onPersonalPageSelectedListener = mListener;
    }

    class BookshelfBaseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // BroadcastTool decides first whether the broadcast must be delayed; when it returns
            // true this call handles nothing.
            boolean needDelay = BroadcastTool.sendLocalBroadcastDelay(VVPBookshelfActivity.this, intent);

            if (!needDelay) {
                String action = intent.getAction();

                switch (action) {

                    case "qr_worker_fail":
                        QRResult qrResult = (QRResult) intent.getSerializableExtra("bundle_key_qr_entity");
                        // The error code travels under the data key and is 0 when absent, which
                        // gives the plain error toast.
                        int code = intent.getIntExtra("bundle_key_qr_data", 0);
                        qrCodeError(qrResult, code);
                        break;

                    case "qr_worker_success":
                        handleQRSuccess(intent);
                        break;

                    case "action_close_series_dialog":
                    // Login, logout and an explicit close request all dismiss the series dialog.
                    case "action_login_success":
                    case "action_logout_success":
                        closeSeriesDialog();
                        break;

                    case "action_been_kick":
                        DialogFragmentWorker.showBeenKickedDialog(getResources(), fragmentManager, "frag_tag_been_kick");
                        // Being kicked shows the kicked dialog and also closes any pay dialog.
                        closePayFragment();
                        break;

                    case "quit_viewer":
                        onViewerQuit();
                        break;

                    // A series' detail page over the store opens the series on its bookshelf page.
                    case "action_open_series":
                        // Missing extras fall back to item id -1, payed 1 and company id 0.
                        if (actType == 1) {
                            ((BookStoreActivity) VVPBookshelfActivity.this).travelPageToBookshelfAndAddColl(
                                    intent.getIntExtra("KEY_DETAIL_ITEM_ID", -1), intent.getIntExtra("key_series_payed", 1),
                                    intent.getStringExtra("key_identifier"), intent.getIntExtra("key_company_id", 0),
                                    intent.getStringExtra("key_company_identifier"));
                        }
                        break;

                    default:
                        break;
                }
            }

        }

    }

}
