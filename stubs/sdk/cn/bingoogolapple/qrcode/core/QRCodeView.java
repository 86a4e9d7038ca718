/*
 * Stand-in for the BGA QR-code scanner view (cn.bingoogolapple.qrcode.core.QRCodeView): the camera
 * is a device that can't be had here. What the camera would see is the text in seenText (set by
 * whoever drives the app: a test or the start); while the view spots, a seen text is reported to
 * the delegate as the scanner does, on the main thread. With cameraAvailable false, opening the
 * camera fails as on a device without one. Decoding a picture (decodeQRCode) is real work, done
 * by the subclass.
 */
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class QRCodeView extends RelativeLayout {

	/** What the camera sees; null is a frame without a code. */
	public static String seenText;

	/** False on a device whose camera can't be opened. */
	public static boolean cameraAvailable = true;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	protected Delegate mDelegate;
	private boolean cameraOpen;
	private boolean spotting;

	public QRCodeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public QRCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}

	public void startCamera() {
		if (cameraOpen) return;
		if (!cameraAvailable) {
			if (mDelegate != null) mDelegate.onScanQRCodeOpenCameraError();
			return;
		}
		cameraOpen = true;
		spot();
	}

	public void stopCamera() {
		stopSpot();
		cameraOpen = false;
	}

	public void startSpot() {
		spotting = true;
		spot();
	}

	public void startSpotAndShowRect() {
		startSpot();
	}

	public void stopSpot() {
		spotting = false;
	}

	public void onDestroy() {
		stopCamera();
		mDelegate = null;
	}

	/** Decodes the picture's code and reports its text (null when it holds none). */
	public void decodeQRCode(Bitmap bitmap) {
		final String result = processBitmapData(bitmap);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mDelegate != null) mDelegate.onScanQRCodeSuccess(result);
			}
		});
	}

	protected abstract String processBitmapData(Bitmap bitmap);

	/** A spotting camera reports the code it sees, once, as a frame comes in. */
	private void spot() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				String text = seenText;
				if (cameraOpen && spotting && text != null && mDelegate != null) {
					spotting = false;
					mDelegate.onScanQRCodeSuccess(text);
				}
			}
		});
	}

	public interface Delegate {
		void onScanQRCodeSuccess(String result);

		void onCameraAmbientBrightnessChanged(boolean isDark);

		void onScanQRCodeOpenCameraError();
	}
}
