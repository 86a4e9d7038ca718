package com.bravano.vvportal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bravano.vvportal.AppBaseActivity;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.config.AppConfig;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.fragment.dialog.PayFragment;
import com.bravano.vvportal.fragment.dialog.VVPAlertDialog;
import com.bravano.vvportal.fragment.dialog.login.LoginDialog;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.DialogFragmentWorker;
import com.bravano.vvportal.worker.uiworker.LoginWorker;

/**
 * Base of the newer screens that show pages (androidx fragments) over their content: it opens
 * and closes those pages, and holds the gates: a guest is asked to log in (the app's login
 * dialog) before what needs a member, and a purchase goes through the app's pay dialog.
 */
public abstract class BaseActivity2 extends AppBaseActivity implements LoginDialog.LoginDialogCallback,
		PayFragment.PayDialogCallback, VVPAlertDialog.OnAlertBtnClickListener {

	public static final String VOLLEY_TAG = "volley_tag_base_activity2";
	private static final String TAG_LOGIN = "frag_tag_login_dialog";
	private static final String TAG_KICK = "frag_tag_kick_member";
	private static final String TAG_PAY = "frag_tag_pay";

	/** The view the pages are added to. */
	protected int containerId = android.R.id.content;

	private boolean loginPageShown;

	private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The bookshelf beneath, if any, tells the app; here only this screen's dialog closes.
			if (loginPageShown && AppConfig.isLoggedIn()) {
				closeLoginPage();
				onLoginConfirm();
				org.greenrobot.eventbus.EventBus.getDefault().post(new com.bravano.vvportal.multimedia.event.NotifyLoginEvent());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_login_success");
		filter.addAction("action_worker_login_success");
		filter.addAction("action_worker_third_login_success");
		BroadcastTool.registerLocalReceiver(loginReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		BroadcastTool.unregisterLocalReceiver(loginReceiver);
		MyApplication.instance.mRequestQueue.cancelAll(VOLLEY_TAG);
		super.onDestroy();
	}

	public FragmentManager fragmentManager() {
		return getSupportFragmentManager();
	}

	protected void initContainer(int id) {
		containerId = id;
	}

	/** Shows the page over the screen; popFragment (or back) closes it again. */
	public void openPage(Fragment page, String tag) {
		fragmentManager().beginTransaction().add(containerId, page, tag).addToBackStack(tag).commit();
	}

	/** Closes the top page; when no page is left, the screen closes. */
	public void popFragment() {
		FragmentManager fm = fragmentManager();
		if (fm.getBackStackEntryCount() > 0) fm.popBackStack();
		else finish();
	}

	public int getPageThemeColor() {
		return MyApplication.instance.themeConfig.themeColor;
	}

	public void showToast(int resId) {
		showToast(resId, false);
	}

	public void showToast(int resId, boolean longTime) {
		Toast.makeText(MyApplication.instance, resId, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	public void showNetworkError() {
		showToast(R.string.error_text_net_error);
	}

	/** The login gate: true for a member; a guest gets the login dialog and false. */
	public boolean checkLogin() {
		if (AppConfig.isLoggedIn()) return true;
		showLoginPage();
		return false;
	}

	public void showLoginPage() {
		loginPageShown = true;
		DialogFragmentWorker.showLoginDialog(getFragmentManager(), TAG_LOGIN, this, this);
	}

	public void closeLoginPage() {
		loginPageShown = false;
		DialogFragmentWorker.closeLoginDialog(getFragmentManager(), this);
	}

	/** A member logged in through this screen's login dialog. */
	protected void onLoginConfirm() {
	}

	/** The pay gate: a member gets the pay dialog for the whole book; a guest logs in first. */
	public void payWholeBook(Book book, String source) {
		if (!checkLogin()) return;
		UITool.setScreenPortAtPad(this);
		DialogFragmentWorker.showPayFragment(getFragmentManager(), VOLLEY_TAG, "frag_tag_pay_progress", TAG_PAY,
				book.id, 1, book.type, book.name, book.companyId, book.companyIdentifier, book.identifier, book.cover, this);
	}

	/** The pay gate for a whole series (item type 2); a guest logs in first. */
	public void buyBook(Series series, String source) {
		if (!checkLogin()) return;
		UITool.setScreenPortAtPad(this);
		DialogFragmentWorker.showPayFragment(getFragmentManager(), VOLLEY_TAG, "frag_tag_pay_progress", TAG_PAY,
				series.id, 2, -1, series.name, series.companyId, series.companyIdentifier, series.identifier, series.thumb, this);
	}

	/**
	 * Opens a book as the shelf does: without trial pages, a paid book not bought goes to the pay
	 * gate and a members' book asks a guest to log in; any other book goes to its loading screen.
	 */
	public void openBook(Book book) {
		int freeType = UITool.openAction(book);
		if (freeType == 2) payWholeBook(book, "");
		else if (freeType == 1) showLoginPage();
		else BookViewerWorker.getInstance().openBookLoadingAct(this, book.id, false, book.companyId,
					book.companyIdentifier, book.identifier, book.type);
	}

	/**
	 * The pay gate for lessons of a course book: a member gets the pay dialog for the book's
	 * lessons (item type 3, named by the lessons, the order naming their ids); a guest logs in first.
	 */
	public void payLessons(Book book, java.util.ArrayList<com.bravano.vvportal.multimedia.model.Lesson> lessons) {
		if (lessons == null || lessons.isEmpty() || !checkLogin()) return;
		StringBuilder name = new StringBuilder(book.name).append(':');
		StringBuilder ids = new StringBuilder();
		for (com.bravano.vvportal.multimedia.model.Lesson lesson : lessons) {
			name.append(' ').append(lesson.name);
			ids.append(ids.length() == 0 ? "" : ",").append(lesson.id);
		}
		UITool.setScreenPortAtPad(this);
		DialogFragmentWorker.showPayFragment(getFragmentManager(), VOLLEY_TAG, "frag_tag_pay_progress", TAG_PAY,
				book.id, 3, book.type, name.toString(), book.companyId, book.companyIdentifier, book.identifier, book.cover, ids.toString(), this);
	}

	/** The lesson picker's choice: the picker closes and the chosen lessons go to the pay gate. */
	public void onLessonsSelected(Book book, java.util.ArrayList<com.bravano.vvportal.multimedia.model.Lesson> lessons) {
		closeLessonSelect();
		payLessons(book, new java.util.ArrayList<>(lessons));
	}

	/** Closes the page shown inside the top page (the lesson picker inside the pay panel). */
	public void closeLessonSelect() {
		java.util.List<Fragment> pages = fragmentManager().getFragments();
		for (int i = pages.size() - 1; i >= 0; i--) {
			FragmentManager child = pages.get(i).getChildFragmentManager();
			if (child.getBackStackEntryCount() > 0) {
				child.popBackStack();
				return;
			}
		}
	}

	/** A tap beside the pay panel closes it. */
	public void onGoodsPayOutsideClick() {
		popFragment();
	}

	/** A course detail page on top may use the back press itself (to fold its lesson list). */
	@Override
	public void onBackPressed() {
		Fragment top = fragmentManager().findFragmentById(containerId);
		if (top instanceof com.bravano.vvportal.fragment.BaseMultimediaFragment
				&& ((com.bravano.vvportal.fragment.BaseMultimediaFragment) top).onBackPressed()) return;
		super.onBackPressed();
	}

	/** A page closes itself (a course detail with nothing to show). */
	public void closeCurrentPage() {
		popFragment();
	}

	/**
	 * A page shows its own bottom buttons (a course detail's buy and bookcase), or hides them; a
	 * host with a bottom bar of its own makes room for them.
	 */
	public void onBottomGroupShown() {
	}

	public void onBottomGroupHidden() {
	}

	/** A page's title back closes the page. */
	public void closePopup() {
		popFragment();
	}

	/** A result for the user; a failure stays longer on screen. */
	public void showMessage(int resId, boolean success) {
		showToast(resId, !success);
	}

	public void showResultToast(int resId, boolean success) {
		showMessage(resId, success);
	}

	@Override
	public void payDialogDismiss() {
		UITool.resetScreenAtPad(this);
		DialogFragmentWorker.onPayDismissClick(getFragmentManager(), this);
	}

	@Override
	public void payDialogLoginClick() {
		UITool.resetScreenAtPad(this);
		DialogFragmentWorker.onPayLoginClick(getFragmentManager(), this);
		showLoginPage();
	}

	@Override
	public void paySuccessOrDuplicate() {
		UITool.resetScreenAtPad(this);
		DialogFragmentWorker.onPaySuccessOrDuplicate(getFragmentManager(), this);
	}

	@Override
	public void payDataError() {
		UITool.resetScreenAtPad(this);
	}

	@Override
	public void loginDialogDismiss(LoginDialog loginDialog) {
		loginPageShown = false;
		DialogFragmentWorker.loginDialogDismiss(getFragmentManager(), this, loginDialog);
		UITool.resetScreenAtPad(this);
	}

	@Override
	public void thirdLoginKickMember(Member member) {
		DialogFragmentWorker.showKickMemberDialog(getResources(), getFragmentManager(), TAG_KICK, this,
				member.account, "", member.type, member.loginToken);
		UITool.resetScreenAtPad(this);
	}

	@Override
	public void vvpLoginKickMember(String kickAccount, String kickPass) {
		DialogFragmentWorker.showKickMemberDialog(getResources(), getFragmentManager(), TAG_KICK, this,
				kickAccount, kickPass, 1, "");
		UITool.resetScreenAtPad(this);
	}

	@Override
	public void registerOneReturnClick(int regType) {
		if (regType == 3) UITool.resetScreenAtPad(this);
	}

	@Override
	public void registerOneDismissClick(int regType) {
		if (regType == 3) UITool.resetScreenAtPad(this);
	}

	@Override
	public void thirdLoginFail() {
		UITool.resetScreenAtPad(this);
	}

	@Override
	public void thirdLoginBegin() {
		UITool.setScreenPortAtPad(this);
	}

	@Override
	public void vvpLoginBegin() {
		UITool.resetScreenAtPad(this);
	}

	/** The kick dialog's confirm: the other device is released and the account logs in here. */
	@Override
	public void onAlertPosClick(String fragmentTag, View v) {
		if (!TAG_KICK.equals(fragmentTag)) return;
		int type = (Integer) v.getTag(R.id.release_device_user_type);
		final String account = (String) v.getTag(R.id.release_device_login_account);
		final String token = (String) v.getTag(R.id.release_device_login_token);
		final String pass = (String) v.getTag(R.id.release_device_login_password);
		RequestWorker.releaseDevice(VOLLEY_TAG, new VVPRequestCallback() {
			@Override
			public void onResponse(String s) {
				LoginWorker.parseLogin(s, account, pass, false);
			}

			@Override
			public void onError() {
				showNetworkError();
			}
		}, account, pass, type, token);
	}

	@Override
	public void onAlertNegClick(String fragmentTag, View v) {
	}
}
