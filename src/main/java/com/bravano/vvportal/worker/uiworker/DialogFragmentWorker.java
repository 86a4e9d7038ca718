package com.bravano.vvportal.worker.uiworker;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.fragment.dialog.PayFragment;
import com.bravano.vvportal.fragment.dialog.VVPAlertDialog;
import com.bravano.vvportal.fragment.dialog.login.LoginDialog;
import com.bravano.vvportal.statistic.StatisticWorker;
import com.bravano.vvportal.tools.UITool;

/**
 * Shows and closes the OLD screens' dialogs (android.app fragments): alerts, the pay dialog, the
 * login dialog and the share dialog. A dialog already shown under its tag is not shown twice.
 */
public class DialogFragmentWorker {

	private static final String TAG_LOGIN_DIALOG = "frag_tag_login_dialog";
	private static final String TAG_PAY_DIALOG = "frag_tag_pay";

	private static boolean isShowing(FragmentManager fm, String tag) {
		return fm.findFragmentByTag(tag) != null;
	}

	/**
	 * Asks whether to go on downloading over the mobile network: positive downloads, negative
	 * stops the downloads; both answers go to the listener.
	 */
	public static void showNoWifiDialog(Resources res, FragmentManager fm, String tag, VVPAlertDialog.OnAlertBtnClickListener listener) {
		if (isShowing(fm, tag)) return;
		VVPAlertDialog dialog = VVPAlertDialog.newInstance(tag,
				res.getString(R.string.no_wifi_dialog_pos),
				res.getString(R.string.no_wifi_dialog_neg),
				res.getString(R.string.no_wifi_dialog_content),
				res.getString(R.string.no_wifi_dialog_title),
				false, false);
		dialog.setPosBtnListener(listener);
		dialog.setNegBtnListener(listener);
		dialog.show(fm, tag);
	}

	/**
	 * Shows the pay dialog of one book (itemType 1) or series (itemType 2).
	 */
	public static void showPayFragment(FragmentManager fm, String volleyTag, String progressTag, String payTag,
									   int itemId, int itemType, int bookType, String name, int companyId,
									   String companyIdentifier, String identifier, String cover,
									   PayFragment.PayDialogCallback callback) {
		showPayFragment(fm, volleyTag, progressTag, payTag, itemId, itemType, bookType, name, companyId,
				companyIdentifier, identifier, cover, null, callback);
	}

	/** Shows the pay dialog of lessons of a course book (itemType 3; lessonIds names them, comma-separated). */
	public static void showPayFragment(FragmentManager fm, String volleyTag, String progressTag, String payTag,
									   int itemId, int itemType, int bookType, String name, int companyId,
									   String companyIdentifier, String identifier, String cover, String lessonIds,
									   PayFragment.PayDialogCallback callback) {
		if (isShowing(fm, payTag)) return;
		PayFragment payFragment = PayFragment.newInstance(volleyTag, progressTag, itemId, itemType, bookType, name,
				companyId, companyIdentifier, identifier, cover, lessonIds);
		payFragment.setPayDialogCallback(callback);
		payFragment.show(fm, payTag);
	}

	private static void dismissPayFragment(FragmentManager fm) {
		PayFragment payFragment = (PayFragment) fm.findFragmentByTag(TAG_PAY_DIALOG);
		if (payFragment != null) payFragment.dismissAllowingStateLoss();
	}

	/** The pay dialog was closed by the user. */
	public static void onPayDismissClick(FragmentManager fm, Activity activity) {
		UITool.hideInput(activity);
		dismissPayFragment(fm);
	}

	/** The pay dialog asks to log in first: it closes, the host shows the login dialog. */
	public static void onPayLoginClick(FragmentManager fm, Activity activity) {
		UITool.hideInput(activity);
		dismissPayFragment(fm);
	}

	/** The item is paid (or was paid already): the pay dialog closes. */
	public static void onPaySuccessOrDuplicate(FragmentManager fm, Activity activity) {
		UITool.hideInput(activity);
		dismissPayFragment(fm);
	}

	/**
	 * Shows the login dialog on the back stack under the tag, so the back key and
	 * UITool.loginDialogIsTop see it.
	 */
	public static void showLoginDialog(FragmentManager fm, String tag, LoginDialog.LoginDialogCallback callback, Activity activity) {
		LoginDialog loginDialog = (LoginDialog) fm.findFragmentByTag(tag);
		if (loginDialog != null) {
			loginDialog.setLoginDialogCallback(callback);
			return;
		}
		UITool.setScreenPortAtPad(activity);
		loginDialog = LoginDialog.newInstance();
		loginDialog.setLoginDialogCallback(callback);
		FragmentTransaction ft = fm.beginTransaction();
		ft.addToBackStack(tag);
		loginDialog.show(ft, tag);
	}

	/** The user closed the login dialog. */
	public static void loginDialogDismiss(FragmentManager fm, Activity activity, LoginDialog loginDialog) {
		UITool.hideInput(activity);
		if (loginDialog != null) loginDialog.dismissAllowingStateLoss();
	}

	/** Closes the login dialog after a login, with everything stacked on it. */
	public static void closeLoginDialog(FragmentManager fm, Activity activity) {
		UITool.hideInput(activity);
		LoginDialog loginDialog = (LoginDialog) fm.findFragmentByTag(TAG_LOGIN_DIALOG);
		if (loginDialog != null) loginDialog.dismissAllowingStateLoss();
		if (!fm.isDestroyed()) fm.popBackStack(TAG_LOGIN_DIALOG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/** Closes what is stacked on the login dialog, so the login dialog is on top again. */
	public static void popLoginToTop(FragmentManager fm) {
		if (isShowing(fm, TAG_LOGIN_DIALOG)) fm.popBackStack(TAG_LOGIN_DIALOG, 0);
	}

	/**
	 * Asks to release a device of the account (signed in on too many devices). The account data
	 * travels on the positive button's tags to the listener's release request.
	 */
	public static void showKickMemberDialog(Resources res, FragmentManager fm, String tag, VVPAlertDialog.OnAlertBtnClickListener listener,
											String account, String pass, int type, String token) {
		VVPAlertDialog old = (VVPAlertDialog) fm.findFragmentByTag(tag);
		if (old != null) old.dismissAllowingStateLoss();
		VVPAlertDialog dialog = VVPAlertDialog.newInstance(tag,
				res.getString(R.string.kick_member_dialog_pos),
				res.getString(R.string.kick_member_dialog_neg),
				res.getString(R.string.kick_member_dialog_content),
				res.getString(R.string.kick_member_dialog_title),
				true, false);
		dialog.setReleaseDeviceTags(account, pass, type, token);
		dialog.setPosBtnListener(listener);
		dialog.show(fm, tag);
	}

	/** Tells the member that the account was signed in elsewhere and this device signed out. */
	public static void showBeenKickedDialog(Resources res, FragmentManager fm, String tag) {
		if (isShowing(fm, tag)) return;
		VVPAlertDialog dialog = VVPAlertDialog.newInstance(tag,
				res.getString(R.string.alert_dialog_ok), null,
				res.getString(R.string.been_kicked_dialog_content),
				res.getString(R.string.been_kicked_dialog_title),
				false, false);
		dialog.show(fm, tag);
	}

	/**
	 * Offers to share the book (its name and intro) to Weibo; the positive button records the share
	 * statistic and opens the share screen with the intro and the cover.
	 */
	public static void showShareDialog(final String coverUrl, final String intro, String name, FragmentManager fm,
									   int bookId, int companyId, int pageOrSection, long serialNo) {
		String tag = "frag_tag_share_" + bookId;
		if (isShowing(fm, tag)) return;
		Resources res = MyApplication.instance.getResources();
		VVPAlertDialog dialog = VVPAlertDialog.newInstance(tag,
				res.getString(R.string.share_dialog_pos),
				res.getString(R.string.share_dialog_neg),
				TextUtils.isEmpty(intro) ? res.getString(R.string.share_dialog_content) : intro,
				name, true, true);
		dialog.setPosBtnListener(new VVPAlertDialog.OnAlertBtnClickListener() {
			@Override
			public void onAlertPosClick(String tag, View v) {
				StatisticWorker.share(bookId, companyId, pageOrSection, serialNo, StatisticWorker.SHARE_WEIBO);
				Intent intent = new Intent();
				// The share screen is named, not linked, so the dialog does not depend on the
				// Weibo SDK classes.
				intent.setClassName(MyApplication.instance, "com.bravano.vvportal.activity.ShareActivity");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("intro", intro);
				intent.putExtra("cover", coverUrl);
				MyApplication.instance.startActivity(intent);
			}

			@Override
			public void onAlertNegClick(String tag, View v) {
			}
		});
		dialog.show(fm, tag);
	}
}
