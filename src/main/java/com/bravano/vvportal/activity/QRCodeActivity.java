/*
 * Runs a QR scanner that reads codes from the live camera or from a picked album image and returns
 * the outcome to its caller. The camera runs from onStart to onStop, and the ZXingView reports
 * through the Delegate callbacks; a success or a camera error finishes the activity. An album pick
 * starts a request with code 1. The returned image is decoded off the main thread into a
 * downscaled bitmap and handed to the same view for decoding. disposables is created in onCreate
 * and disposed in onDestroy, which cancels any decode still pending.
 */
package com.bravano.vvportal.activity;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;

import java.io.InputStream;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.image.ImageLoader2;

/**
 * Scans with the camera or from an album image. Success returns the text under the "data" extra,
 * with the bookshelf's result codes: 2 for a web address (or no text), 1 for any other code. A
 * camera or decode failure returns 3.
 */
public class QRCodeActivity extends BaseActivity implements QRCodeView.Delegate {
    @BindView(R.id.zxingview)
    ZXingView zXingView;

    private CompositeDisposable disposables;

    @Override
    protected void setupLayout() {
    }

    @Override
    protected void setupListeners() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches onAlbumClick; a canceled pick or a missing uri does nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            Uri uri = data.getData();
            if (uri != null) {
                scanAlbumImage(uri);
            }
        }
    }

    private void scanAlbumImage(Uri uri) {
        // The decode runs on an io thread and its outcome is observed on the main thread.
        // Completion needs no further step, while any error finishes with result code 3.
        disposables.add(
                Completable.create(emitter -> decodeBitmap(uri, emitter))
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(QRCodeActivity::doNothing, this::onDecodeError)
        );
    }

    private void decodeBitmap(Uri uri, CompletableEmitter emitter) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image size. The stream is then opened again, because
            // the first one has been consumed.
            options.inJustDecodeBounds = true;
            try (InputStream in = MyApplication.instance.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }

            int height = options.outHeight;
            int width = options.outWidth;

            // The sample size comes from the larger of the two ratios to 400 pixels. For example,
            // a height of 1200 and a width of 900 give max(3, 2) = 3. Images under 400 on both
            // sides give 0, which the decoder treats as 1.
            int scale = Math.max(height / 400, width / 400);

            options.inJustDecodeBounds = false;
            options.inSampleSize = scale;

            Bitmap scanBitmap;
            try (InputStream in = MyApplication.instance.getContentResolver().openInputStream(uri)) {
                scanBitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (scanBitmap != null) {
                zXingView.decodeQRCode(scanBitmap);
                emitter.onComplete();
            } else {
                // An image that cannot be decoded and any exception both take the error path.
                // tryOnError does not throw if the subscription is already disposed.
                emitter.tryOnError(new Exception("decode scan bitmap err"));
            }
        } catch (Exception e) {
            emitter.tryOnError(new Exception("decode scan bitmap err"));
        }
    }

    private void onDecodeError(Throwable throwable) {
        finishWithError();
    }

    private void finishWithError() {
        // Result code 3 carries no data intent.
        setResult(3, null);
        finish();
    }

    private static void doNothing() {
    }

    @OnClick(R.id.btn_scan_album)
    public void onAlbumClick() {
        startActivityForResult(ImageLoader2.getPickImageIntent(), 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);
        ButterKnife.bind(this);

        disposables = new CompositeDisposable();

        zXingView.setDelegate(this);
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        zXingView.onDestroy();
        super.onDestroy();
    }

    @OnClick(R.id.btn_return_qr_code)
    public void onReturnClick() {
        finish();
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        finishWithError();
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        vibrate();
        // Recognition is stopped so no further result arrives before finishing.
        zXingView.stopSpot();

        Intent data = new Intent();
        data.putExtra("data", result);
        boolean webAddress = result == null || result.startsWith("http://") || result.startsWith("https://");
        setResult(webAddress ? 2 : 1, data);
        finish();
    }

    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // Vibrates for 100 milliseconds as feedback for a successful scan.
            vibrator.vibrate(100);
        }
    }

    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The camera and recognition start in onStart and the camera stops in onStop, so the
        // camera runs only while the activity is visible.
        zXingView.startCamera();
        zXingView.startSpotAndShowRect();
    }

    @Override
    protected void onStop() {
        zXingView.stopCamera();
        super.onStop();
    }

}
