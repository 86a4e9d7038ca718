package com.bravano.vvportal.promo.event;

import android.graphics.Bitmap;

/** The canvasser's QR code (with the name shown under it), or a failed load. */
public class CanvasserEvent {

	public final boolean success;
	public final Bitmap bitmap;
	public final String dName;

	public CanvasserEvent(boolean success, Bitmap bitmap, String dName) {
		this.success = success;
		this.bitmap = bitmap;
		this.dName = dName;
	}
}
