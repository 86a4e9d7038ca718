package com.bravano.vvportal.fragment.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.bravano.vvportal.R;

/**
 * The app's alert dialog: an optional title, a message and one or two buttons. A click dismisses
 * the dialog and is passed, with the dialog's tag and the clicked button, to the listener set for
 * that button. Texts, tag and button tags live in the arguments, so a dialog restored after
 * recreation shows the same; its listeners must be set again by the host.
 */
public class VVPAlertDialog extends DialogFragment implements View.OnClickListener {

	private static final String KEY_TAG = "key_alert_tag";
	private static final String KEY_POS = "key_alert_pos";
	private static final String KEY_NEG = "key_alert_neg";
	private static final String KEY_CONTENT = "key_alert_content";
	private static final String KEY_TITLE = "key_alert_title";
	private static final String KEY_CANCELABLE = "key_alert_cancelable";
	private static final String KEY_CANCEL_OUTSIDE = "key_alert_cancel_outside";
	private static final String KEY_RELEASE_TYPE = "key_alert_release_type";
	private static final String KEY_RELEASE_ACCOUNT = "key_alert_release_account";
	private static final String KEY_RELEASE_TOKEN = "key_alert_release_token";
	private static final String KEY_RELEASE_PASSWORD = "key_alert_release_password";

	private OnAlertBtnClickListener posBtnListener;
	private OnAlertBtnClickListener negBtnListener;

	/**
	 * @param tag        passed back to the listeners, to tell dialogs apart
	 * @param posText    text of the positive button
	 * @param negText    text of the negative button; null shows no negative button
	 * @param content    the message
	 * @param title      the title; null shows no title
	 * @param cancelable whether the back key closes the dialog
	 * @param cancelOnTouchOutside whether a touch outside closes the dialog
	 */
	public static VVPAlertDialog newInstance(String tag, String posText, String negText, String content, String title,
											 boolean cancelable, boolean cancelOnTouchOutside) {
		VVPAlertDialog dialog = new VVPAlertDialog();
		Bundle args = new Bundle();
		args.putString(KEY_TAG, tag);
		args.putString(KEY_POS, posText);
		args.putString(KEY_NEG, negText);
		args.putString(KEY_CONTENT, content);
		args.putString(KEY_TITLE, title);
		args.putBoolean(KEY_CANCELABLE, cancelable);
		args.putBoolean(KEY_CANCEL_OUTSIDE, cancelOnTouchOutside);
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * Puts the release-device data on the positive button as view tags (R.id.release_device_*),
	 * where the kick-member handler reads them from the clicked view.
	 */
	public void setReleaseDeviceTags(String account, String password, int userType, String loginToken) {
		Bundle args = getArguments();
		args.putInt(KEY_RELEASE_TYPE, userType);
		args.putString(KEY_RELEASE_ACCOUNT, account);
		args.putString(KEY_RELEASE_TOKEN, loginToken);
		args.putString(KEY_RELEASE_PASSWORD, password);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(getArguments().getBoolean(KEY_CANCELABLE));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(getArguments().getBoolean(KEY_CANCEL_OUTSIDE));
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_vvp_alert, container, false);
		Bundle args = getArguments();

		TextView tvTitle = (TextView) view.findViewById(R.id.tv_vvp_alert_title);
		TextView tvContent = (TextView) view.findViewById(R.id.tv_vvp_alert_content);
		TextView btnPos = (TextView) view.findViewById(R.id.btn_vvp_alert_pos);
		TextView btnNeg = (TextView) view.findViewById(R.id.btn_vvp_alert_neg);

		String title = args.getString(KEY_TITLE);
		if (TextUtils.isEmpty(title)) tvTitle.setVisibility(View.GONE);
		else tvTitle.setText(title);

		tvContent.setText(args.getString(KEY_CONTENT));

		String pos = args.getString(KEY_POS);
		btnPos.setText(TextUtils.isEmpty(pos) ? getString(R.string.alert_dialog_ok) : pos);
		btnPos.setOnClickListener(this);

		String neg = args.getString(KEY_NEG);
		if (neg == null) {
			btnNeg.setVisibility(View.GONE);
		} else {
			btnNeg.setText(neg);
			btnNeg.setOnClickListener(this);
		}

		if (args.containsKey(KEY_RELEASE_TYPE)) {
			btnPos.setTag(R.id.release_device_user_type, args.getInt(KEY_RELEASE_TYPE));
			btnPos.setTag(R.id.release_device_login_account, args.getString(KEY_RELEASE_ACCOUNT));
			btnPos.setTag(R.id.release_device_login_token, args.getString(KEY_RELEASE_TOKEN));
			btnPos.setTag(R.id.release_device_login_password, args.getString(KEY_RELEASE_PASSWORD));
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		String tag = getArguments().getString(KEY_TAG);
		dismissAllowingStateLoss();
		if (v.getId() == R.id.btn_vvp_alert_pos) {
			if (posBtnListener != null) posBtnListener.onAlertPosClick(tag, v);
		} else if (v.getId() == R.id.btn_vvp_alert_neg) {
			if (negBtnListener != null) negBtnListener.onAlertNegClick(tag, v);
		}
	}

	public void setPosBtnListener(OnAlertBtnClickListener listener) {
		this.posBtnListener = listener;
	}

	public void setNegBtnListener(OnAlertBtnClickListener listener) {
		this.negBtnListener = listener;
	}

	public interface OnAlertBtnClickListener {
		void onAlertPosClick(String tag, View v);

		void onAlertNegClick(String tag, View v);
	}
}
