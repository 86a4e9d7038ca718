package com.bravano.vvportal.entity;

import com.bravano.vvportal.R;

import java.io.Serializable;

/**
 * The member's canvasser standing: status 1 an approved canvasser (qrParam names the QR code),
 * 2 applied and waiting, anything else none.
 */
public class CanvasserInfo implements Serializable {

	public int status;
	public String qrParam;

	/** The message shown instead of the QR code. */
	public int getErrorMessageRes() {
		if (status == 1) return R.string.canvasser_qr_failed;
		if (status == 2) return R.string.canvasser_pending;
		return R.string.canvasser_none;
	}
}
