package com.bravano.vvportal.fragment.dialog.login;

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
import android.widget.EditText;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.LoginWorker;

/**
 * The VVP account login dialog: account and password, a login button and a close button. The
 * login itself goes to LoginWorker; its answer comes back as a local broadcast: success is handled
 * by the host (which closes this dialog), an account signed in on too many devices is handed to
 * the host to release a device, and a failure shows the portal's message here.
 */
public class LoginDialog extends DialogFragment implements View.OnClickListener {

	private EditText etAccount;
	private EditText etPassword;
	private TextView btnLogin;
	private TextView tvError;

	private LoginDialogCallback loginDialogCallback;
	private LoginReceiver loginReceiver;
	private String volleyTag;
	private boolean logging;

	public static LoginDialog newInstance() {
		return new LoginDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		volleyTag = "frag_login_dialog" + System.currentTimeMillis();
		loginReceiver = new LoginReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_worker_login_success");
		filter.addAction("action_worker_login_kick");
		filter.addAction("action_worker_login_fail");
		BroadcastTool.registerLocalReceiver(loginReceiver, filter);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_login, container, false);
		etAccount = (EditText) view.findViewById(R.id.et_login_account);
		etPassword = (EditText) view.findViewById(R.id.et_login_password);
		btnLogin = (TextView) view.findViewById(R.id.btn_login_vvp);
		tvError = (TextView) view.findViewById(R.id.tv_login_error);
		btnLogin.setOnClickListener(this);
		view.findViewById(R.id.btn_login_close).setOnClickListener(this);

		// A guest shows an empty form; a VVP member finds the account already filled in.
		Member member = MyApplication.instance.member;
		if (savedInstanceState == null && member != null && member.type == 1 && member.account != null)
			etAccount.setText(member.account);
		return view;
	}

	@Override
	public void onDestroy() {
		BroadcastTool.unregisterLocalReceiver(loginReceiver);
		MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
		super.onDestroy();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (loginDialogCallback != null) loginDialogCallback.loginDialogDismiss(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_login_vvp) {
			login();
		} else if (v.getId() == R.id.btn_login_close) {
			if (loginDialogCallback != null) loginDialogCallback.loginDialogDismiss(this);
			else dismissAllowingStateLoss();
		}
	}

	private void login() {
		if (logging) return;
		String account = etAccount.getText().toString().trim();
		String password = etPassword.getText().toString();
		if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
			showError(getString(R.string.login_empty));
			return;
		}
		if (!RequestWorker.networkIsAvailable()) {
			showError(getString(R.string.error_text_net_error));
			return;
		}
		setLogging(true);
		tvError.setVisibility(View.GONE);
		if (loginDialogCallback != null) loginDialogCallback.vvpLoginBegin();
		LoginWorker.login(volleyTag, account, password);
	}

	private void setLogging(boolean logging) {
		this.logging = logging;
		if (btnLogin != null) {
			btnLogin.setEnabled(!logging);
			btnLogin.setText(logging ? R.string.login_logging : R.string.login_btn);
		}
	}

	private void showError(String message) {
		if (tvError == null) return;
		tvError.setText(TextUtils.isEmpty(message) ? getString(R.string.login_fail) : message);
		tvError.setVisibility(View.VISIBLE);
	}

	public void setLoginDialogCallback(LoginDialogCallback loginDialogCallback) {
		this.loginDialogCallback = loginDialogCallback;
	}

	class LoginReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the answer to a login sent from this dialog concerns it.
			if (!logging) return;
			setLogging(false);
			switch (intent.getAction()) {
				case "action_worker_login_kick":
					if (loginDialogCallback != null)
						loginDialogCallback.vvpLoginKickMember(intent.getStringExtra("key_worker_data"),
								intent.getStringExtra("key_worker_data_2"));
					break;
				case "action_worker_login_fail":
					showError(intent.getStringExtra("key_worker_data"));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The host's side of the login dialog: closing it, the VVP login and its device limit, and the
	 * third-party login and registration steps.
	 */
	public interface LoginDialogCallback {
		void loginDialogDismiss(LoginDialog loginDialog);

		void thirdLoginKickMember(Member member);

		void registerOneReturnClick(int regType);

		void registerOneDismissClick(int regType);

		void thirdLoginFail();

		void thirdLoginBegin();

		void vvpLoginBegin();

		void vvpLoginKickMember(String kickAccount, String kickPass);
	}
}
