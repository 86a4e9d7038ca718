/*
 * Lets the user pay for one item and reports the outcome to the host through PayDialogCallback.
 * All item data travels in the arguments, which pay hands to AlipayWorker. The answer arrives as a
 * local broadcast caught by PayReceiver, which is registered in onCreate and unregistered in
 * onDestroy, so it also runs while the view is absent. The paying flag, set through setPaying,
 * blocks a second order until a result comes and decides whether a failure broadcast belongs to
 * this dialog. Without a callback set by the host, the dialog dismisses itself on close and on
 * success, and login taps do nothing.
 */
package com.bravano.vvportal.fragment.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.alipay.AlipayWorker;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.ToastWorker;
import com.bravano.vvportal.worker.network.RequestWorker;

/**
 * The pay dialog of one book (itemType 1), series (itemType 2) or lessons of a course book
 * (itemType 3, the order naming the lessons by their ids): the item's name and kind, a pay
 * button, a login button for guests, and a close button. Paying goes through AlipayWorker; the
 * result comes back as a local broadcast: paid (or paid before) closes the dialog through the
 * host, a failure shows the reason here.
 */
public class PayFragment extends DialogFragment implements View.OnClickListener {

	private static final String KEY_VOLLEY_TAG = "key_pay_volley_tag";
	private static final String KEY_PROGRESS_TAG = "key_pay_progress_tag";
	private static final String KEY_ITEM_ID = "key_pay_item_id";
	private static final String KEY_ITEM_TYPE = "key_pay_item_type";
	private static final String KEY_BOOK_TYPE = "key_pay_book_type";
	private static final String KEY_NAME = "key_pay_name";
	private static final String KEY_COMPANY_ID = "key_pay_company_id";
	private static final String KEY_COMPANY_IDENTIFIER = "key_pay_company_identifier";
	private static final String KEY_IDENTIFIER = "key_pay_identifier";
	private static final String KEY_COVER = "key_pay_cover";
	private static final String KEY_LESSON_IDS = "key_pay_lesson_ids";

	/**
	 * Set by the host after creation. It is not kept in the arguments, so a recreated dialog has
	 * none until it is set again; each use checks for null.
	 */
	private PayDialogCallback payDialogCallback;
	private PayReceiver payReceiver;
	private TextView btnPay;
	private TextView tvMessage;
	/**
	 * True from the start of an order until its success or failure broadcast.
	 */
	private boolean paying;

	public static PayFragment newInstance(String volleyTag, String progressTag, int itemId, int itemType, int bookType,
										  String name, int companyId, String companyIdentifier, String identifier, String cover, String lessonIds) {
		PayFragment fragment = new PayFragment();
		Bundle args = new Bundle();
		args.putString(KEY_VOLLEY_TAG, volleyTag);
		args.putString(KEY_PROGRESS_TAG, progressTag);
		args.putInt(KEY_ITEM_ID, itemId);
		args.putInt(KEY_ITEM_TYPE, itemType);
		args.putInt(KEY_BOOK_TYPE, bookType);
		args.putString(KEY_NAME, name);
		args.putInt(KEY_COMPANY_ID, companyId);
		args.putString(KEY_COMPANY_IDENTIFIER, companyIdentifier);
		args.putString(KEY_IDENTIFIER, identifier);
		args.putString(KEY_COVER, cover);
		args.putString(KEY_LESSON_IDS, lessonIds);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		payReceiver = new PayReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("series_pay_success");
		filter.addAction("action_pay_fail");
		BroadcastTool.registerLocalReceiver(payReceiver, filter);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Only outside touches are blocked; the back key still cancels and reaches onCancel.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_pay, container, false);
		Bundle args = getArguments();

		TextView tvName = (TextView) view.findViewById(R.id.tv_pay_name);
		TextView tvType = (TextView) view.findViewById(R.id.tv_pay_type);
		tvMessage = (TextView) view.findViewById(R.id.tv_pay_message);
		btnPay = (TextView) view.findViewById(R.id.btn_pay_alipay);
		TextView btnLogin = (TextView) view.findViewById(R.id.btn_pay_login);

		tvName.setText(args.getString(KEY_NAME));
		// Item type 1 reads as a book, 3 as lessons, and any other value as a series.
		tvType.setText(args.getInt(KEY_ITEM_TYPE) == 1 ? R.string.pay_type_book
				: args.getInt(KEY_ITEM_TYPE) == 3 ? R.string.pay_type_lessons : R.string.pay_type_series);

		// A guest pays only after logging in.
		btnLogin.setVisibility(isGuest() ? View.VISIBLE : View.GONE);

		btnPay.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		view.findViewById(R.id.btn_pay_close).setOnClickListener(this);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// An item without id cannot be paid: the host is told and the dialog closes.
		if (getArguments().getInt(KEY_ITEM_ID) <= 0) {
			if (payDialogCallback != null) payDialogCallback.payDataError();
			dismissAllowingStateLoss();
		}
	}

	@Override
	public void onDestroy() {
		BroadcastTool.unregisterLocalReceiver(payReceiver);
		super.onDestroy();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// A back press reaches the host the same way as the close button.
		if (payDialogCallback != null) payDialogCallback.payDialogDismiss();
	}

	private static boolean isGuest() {
		Member member = MyApplication.instance.member;
		// Having no member at all, or a member of type 2, counts as a guest.
		return member == null || member.type == 2;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_pay_close) {
			// With a host, closing is left to it; otherwise the dialog closes itself.
			if (payDialogCallback != null) payDialogCallback.payDialogDismiss();
			else dismissAllowingStateLoss();
		} else if (id == R.id.btn_pay_login) {
			if (payDialogCallback != null) payDialogCallback.payDialogLoginClick();
		} else if (id == R.id.btn_pay_alipay) {
			pay();
		}
	}

	private void pay() {
		// Ignores taps while an order is running.
		if (paying) return;
		if (isGuest()) {
			if (payDialogCallback != null) payDialogCallback.payDialogLoginClick();
			return;
		}
		if (!RequestWorker.networkIsAvailable()) {
			showMessage(getString(R.string.error_text_net_error));
			return;
		}
		Bundle args = getArguments();
		// Set before the call, so the button is already disabled and a quick second tap returns
		// early.
		setPaying(true);
		AlipayWorker.pay(getActivity(), args.getString(KEY_VOLLEY_TAG), args.getInt(KEY_ITEM_ID), args.getInt(KEY_ITEM_TYPE),
				args.getInt(KEY_BOOK_TYPE), args.getString(KEY_NAME), args.getInt(KEY_COMPANY_ID),
				args.getString(KEY_COMPANY_IDENTIFIER), args.getString(KEY_IDENTIFIER), args.getString(KEY_LESSON_IDS));
	}

	private void setPaying(boolean paying) {
		this.paying = paying;
		// The flag may change while no view exists, since the receiver outlives the view, so the
		// button is updated only when present.
		if (btnPay != null) {
			btnPay.setEnabled(!paying);
			btnPay.setText(paying ? R.string.pay_paying : R.string.pay_alipay);
		}
	}

	private void showMessage(String message) {
		if (tvMessage == null) return;
		// A failure without a reason (null or empty) shows the generic failure text.
		tvMessage.setText(TextUtils.isEmpty(message) ? getString(R.string.pay_fail) : message);
		tvMessage.setVisibility(View.VISIBLE);
	}

	public void setPayDialogCallback(PayDialogCallback payDialogCallback) {
		this.payDialogCallback = payDialogCallback;
	}

	class PayReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
				// The id extra defaults to -1, and a dialog with an id of 0 or less closes in
				// onStart, so a success broadcast without an id never matches.
				case "series_pay_success":
					// Paid now or before: only this dialog's item closes it.
					if (intent.getIntExtra("KEY_DETAIL_ITEM_ID", -1) == getArguments().getInt(KEY_ITEM_ID)) {
						setPaying(false);
						ToastWorker.showPayToast(MyApplication.instance, getString(R.string.pay_success), true);
						if (payDialogCallback != null) payDialogCallback.paySuccessOrDuplicate();
						else dismissAllowingStateLoss();
					}
					break;
				case "action_pay_fail":
					// Failure broadcasts carry no item id. Only a dialog with an order running
					// takes them, so an idle dialog ignores another dialog's failure.
					if (paying) {
						setPaying(false);
						// The reason comes in key_worker_data; showMessage falls back to the
						// generic text when it is empty.
						showMessage(intent.getStringExtra("key_worker_data"));
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The host's side of the pay dialog.
	 */
	public interface PayDialogCallback {
		/**
		 * Called by the close button and on cancel; the host decides how to close the dialog.
		 */
		void payDialogDismiss();

		/**
		 * Called by the login button and when a guest taps pay.
		 */
		void payDialogLoginClick();

		/**
		 * Called when a success broadcast names this dialog's item, after the success toast has
		 * been shown.
		 */
		void paySuccessOrDuplicate();

		/**
		 * Called from onStart when the item id is zero or less; the dialog then dismisses itself.
		 */
		void payDataError();
	}
}
