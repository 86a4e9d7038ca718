/*
 * Shows a canvasser QR code with a name, or an error message, for the CanvasserInfo given to
 * newInstance. When the view is created the fragment registers on EventBus and calls loadQr, which
 * either shows a QR result cached from earlier, starts a background request, or shows the error
 * group. A successful response is parsed on the shared executor with its own database session, and
 * CanvasserEvent objects delivered on the main thread update qrData and the views. Because the
 * instance is retained, a cached result lets a rebuilt view skip the network. The save button
 * writes the cached bitmap into the public Pictures folder as a JPEG and asks the media scanner to
 * index it.
 */
package com.bravano.vvportal.promo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.callback.MicroLibActivityCallback;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.database.helper.session.DbSession;
import com.bravano.vvportal.database.helper.session.DbSessionManager;
import com.bravano.vvportal.entity.CanvasserInfo;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.network.CateCache;
import com.bravano.vvportal.network.DataCallback;
import com.bravano.vvportal.network.NetworkUtil;
import com.bravano.vvportal.promo.event.CanvasserEvent;
import com.bravano.vvportal.util.TextViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CanvasserFragment extends BaseFragment {

    public static CanvasserFragment newInstance(CanvasserInfo data){
        Bundle args =new Bundle();
        // Stored as Serializable under the same key that onCreate reads back.
        args.putSerializable("KEY_DATA", data);

        CanvasserFragment fragment = new CanvasserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @BindView(R.id.pft_canvasser)
    PopupFragmentTitle pft;

    @BindView(R.id.group_canvasser_err)
    View groupErr;
    @BindView(R.id.group_canvasser_success)
    View groupSuccess;

    @BindView(R.id.tv_err_canvasser)
    TextView tvErr;

    @BindView(R.id.tv_canvasser_d_name)
    TextView tvDName;
    @BindView(R.id.iv_canvasser_qr)
    ImageView ivQR;

    private BaseActivity2 activity;

    private Unbinder unbinder;

    private MicroLibActivityCallback listener;

    private CanvasserInfo canvasserData;
    /**
     * Holds the last successful event; it outlives view rebuilds because the instance is retained,
     * so loadQr can show it without a request.
     */
    private CanvasserEvent qrData;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_canvasser, container, false);
        unbinder = ButterKnife.bind(this, v);
        // Consume touches so they do not reach the views underneath
        v.setOnTouchListener((view, motionEvent) -> true);

        // Registered before loadQr starts any request, and unregistered in onDestroyView().
        EventBus.getDefault().register(this);

        loadQr();

        return v;
    }

    private void loadQr() {
        setupTitle();

        // Only status 1 leads to a QR code; null data or any other status shows the error group.
        if (canvasserData != null && canvasserData.status == 1) {
            if (qrData != null) {
                showQrCode(qrData.bitmap, qrData.dName);
            } else {
                // Without a connection no request starts and only the activity's network error is
                // shown.
                if (NetworkUtil.isConnected())
                    MyApplication.instance.executorService.execute(this::requestQr);
                else
                    activity.showNetworkError();
            }
        } else {
            showError();
        }
    }

    private void showQrCode(Bitmap bitmap, String dName) {
        groupSuccess.setVisibility(View.VISIBLE);
        groupErr.setVisibility(View.GONE);

        TextViewUtils.setText(tvDName, dName);
        ivQR.setImageBitmap(bitmap);
    }

    private void setupTitle() {
        // Light style is used only when the host is a MicroLibActivity, with the colour taken from
        // the host's page theme.
        pft.setLightStyle(activity instanceof MicroLibActivity, activity.getPageThemeColor());
        pft.setPTFLis(this::closeFragment);
    }

    private void closeFragment() {
        listener.onFragmentClose();
    }

    private void requestQr() {
        try {
            NetworkUtil.requestCanvasserQr(new DataCallback() {
                @Override
                public void onSuccess(String url, Map<String, String> cookies) {
                    // Parsing, which needs a database session, runs as a separate task on the
                    // shared executor.
                    MyApplication.instance.executorService.execute(() -> handleCanvasserResponse(url, cookies));
                }

                @Override
                public void onError(Throwable e) {
                    showError();
                }
            }, canvasserData.qrParam);
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    private void showError() {
        groupSuccess.setVisibility(View.GONE);
        groupErr.setVisibility(View.VISIBLE);

        // With no data, tvErr keeps the text it already has and only the group visibility changes.
        if (canvasserData != null) {
            int errRes = canvasserData.getErrorMessageRes();
            tvErr.setText(errRes);
        }
    }

    private void handleCanvasserResponse(final String url, Map<String, String> cookies) {
        // A session is opened per response and always closed in finally; parse failures are only
        // printed.
        DbSession dbSession = DbSessionManager.getInstance().openSession();
        try {

            CateCache.parseCanvasserResponse(dbSession, url, cookies);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbSessionManager.getInstance().closeSession();
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Bundle args = getArguments();
        if (args != null)
            canvasserData = (CanvasserInfo) args.getSerializable("KEY_DATA");
        // Retaining keeps canvasserData and qrData across configuration changes.
        setRetainInstance(true);
    }

    @Override
    protected void onAttachContext(Context context) {
        activity = (BaseActivity2) getActivity();
        // Both casts throw ClassCastException unless the host is a BaseActivity2 that also
        // implements MicroLibActivityCallback.
        listener = (MicroLibActivityCallback) getActivity();
    }

    @Override
    public void onDestroyView() {
        unbinder.unbind();
        // Pairs with the register call in onCreateView, so each created view registers exactly
        // once; EventBus throws if the same subscriber registers twice.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * ThreadMode.MAIN delivers the event on the UI thread, where the view updates below run.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCavnasserRequest(CanvasserEvent e) {
        if (e.success) {
            qrData = e;
            showQrCode(e.bitmap, e.dName);
        } else {
            showError();
        }
    }

    @OnClick(R.id.tv_canvasser_save_qr)
    public void onSaveQRClick(){
        // Nothing can be saved until a successful event has cached a bitmap.
        if (qrData == null || qrData.bitmap == null)
            return;

        File file = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // A random UUID in the name gives each save its own file, so earlier saves are never
        // overwritten.
        File out = new File(file, getString(R.string.app_name) + "_" + UUID.randomUUID().toString() + ".jpg");
        try {
            // The result of mkdirs is not checked; if the folder cannot be made, opening the
            // stream throws an IOException and the failure toast is shown.
            if (!file.exists()) {
                file.mkdirs();
            }
            FileOutputStream fos = new FileOutputStream(out);
            // The inner finally closes the stream even when compress or flush throws, and the
            // exception then reaches the outer catch.
            try {
                // A quality of 100 is the highest JPEG quality, the least lossy.
                qrData.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }

            // Scanning adds the new file to the media store so gallery apps can list it; the
            // completion callback does nothing.
            MediaScannerConnection.scanFile(getActivity().getApplicationContext(), new String[]{out.toString()}, null, CanvasserFragment::onScanCompleted);

            activity.showToast(R.string.s0051, true);
        } catch (IOException e) {
            activity.showToast(R.string.s0050, true);
        }
    }

    // Nothing to do once the media scan has finished
    private static void onScanCompleted(String path, Uri uri) {
    }

}
