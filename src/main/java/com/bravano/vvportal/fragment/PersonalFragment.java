package com.bravano.vvportal.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Group;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BookSetActivity;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.activity.VVPBookshelfActivity;
import com.bravano.vvportal.activity.VVPTokenActivity;
import com.bravano.vvportal.customview.commontitlebar.SuperTitleBar;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.fragment.dialog.VVPAlertDialog;
import com.bravano.vvportal.interfaces.OnPersonalPageSelectedListener;
import com.bravano.vvportal.personal.PersonalButton;
import com.bravano.vvportal.personal.PersonalPageActivity;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.uiworker.FragmentWorker;
import com.bravano.vvportal.worker.uiworker.LoginWorker;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * The personal page of the bookshelf and store screens: the member's head and account, and the
 * personal buttons. A guest's account button logs in; activate scans an activation code; purchases
 * opens the member's purchase records; favorites go to the member's shelf; service opens the portal's
 * service page; study report opens the member's report page; a member's account button logs
 * out; promotion and recharge open the member's promo and recharge pages. The buttons of the newer
 * screens (messages, settings, China Mobile activation) have no screen in this generation and stay hidden. The page follows logins and
 * logouts, and reads the member again each time it is shown or pulled.
 */
public class PersonalFragment extends Fragment implements OnPersonalPageSelectedListener, VVPAlertDialog.OnAlertBtnClickListener {

	private static final String TAG_LOGOUT_DIALOG = "frag_tag_personal_logout";
	private static final String LOGOUT_VOLLEY_TAG = "volley_tag_personal_logout";

	SuperTitleBar stb;
	NetworkImageView ivUserLogo;
	ImageView ivUserLogoCam;
	ImageView ivBg;
	TextView btnAccountLogin;
	PersonalButton btnMessage;
	PersonalButton btnService;
	PersonalButton btnActivate;
	PersonalButton btnActivateChinaMobile;
	PersonalButton btnPurchase;
	PersonalButton btnSetting;
	PersonalButton btnFavorite;
	PersonalButton btnPromo;
	PersonalButton btnStudyReport;
	PersonalButton btnRecharge;
	Group groupRecharge;
	SmartRefreshLayout srl;
	int yueColor;

	private Unbinder unbinder;
	private PersonalReceiver personalReceiver;

	public static PersonalFragment newInstance() {
		return new PersonalFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The screens call the personal listener without null checks, so the page registers at once.
		if (activity instanceof VVPBookshelfActivity)
			((VVPBookshelfActivity) activity).setOnPersonalPageSelectedListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		personalReceiver = new PersonalReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_login_success");
		filter.addAction("action_logout_success");
		filter.addAction("action_logout_fail");
		BroadcastTool.registerLocalReceiver(personalReceiver, filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_personal, container, false);
		unbinder = ButterKnife.bind(this, view);

		btnMessage.setVisibility(View.GONE);
		btnSetting.setVisibility(View.GONE);
		btnActivateChinaMobile.setVisibility(View.GONE);
		btnPromo.setText(R.string.personal_promo);
		btnStudyReport.setText(R.string.personal_study_report);
		btnRecharge.setText(R.string.personal_recharge);
		btnService.setText(R.string.personal_service);
		btnActivate.setText(R.string.personal_activate);
		btnPurchase.setText(R.string.personal_purchase);
		btnFavorite.setText(R.string.personal_favorite);
		ivUserLogo.setDefaultImageResId(R.mipmap.ic_launcher);

		srl.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(@NonNull RefreshLayout refreshLayout) {
				refreshData();
			}
		});
		refreshData();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (unbinder != null) unbinder.unbind();
		unbinder = null;
	}

	@Override
	public void onDestroy() {
		BroadcastTool.unregisterLocalReceiver(personalReceiver);
		super.onDestroy();
	}

	@Override
	public void onPersonalPageSelected() {
		refreshData();
	}

	@Override
	public void onPersonalPageNotSelected() {
		if (srl != null) srl.finishRefresh();
	}

	/**
	 * Shows the member again: a guest (or no member) sees the login button, a VVP member the
	 * account name.
	 */
	public void refreshData() {
		if (btnAccountLogin == null) return;
		Member member = MyApplication.instance.member;
		if (isGuest(member)) {
			btnAccountLogin.setText(R.string.personal_login);
		} else {
			btnAccountLogin.setText(!TextUtils.isEmpty(member.nickName) ? member.nickName : member.account);
		}
		srl.finishRefresh();
	}

	/**
	 * Closes the page's top child page. Returns true when none was open (the page is at its top).
	 */
	public boolean popChildFragment() {
		if (getActivity() == null) return true;
		return FragmentWorker.popChildFragment(this);
	}

	private static boolean isGuest(Member member) {
		return member == null || member.type == 2;
	}

	private void showLogin() {
		Activity activity = getActivity();
		if (activity instanceof VVPTokenActivity) ((VVPTokenActivity) activity).showLoginDialog();
	}

	void onUserHeadClick() {
		onAccountClick();
	}

	/** A guest logs in; a member is asked whether to log out. */
	void onAccountClick() {
		Member member = MyApplication.instance.member;
		Activity activity = getActivity();
		if (isGuest(member)) {
			showLogin();
		} else if (activity instanceof VVPBookshelfActivity) {
			VVPAlertDialog dialog = VVPAlertDialog.newInstance(TAG_LOGOUT_DIALOG, getString(R.string.personal_logout),
					getString(R.string.personal_logout_cancel), getString(R.string.personal_logged_in, member.account),
					getString(R.string.personal_logout_title), true, true);
			dialog.setPosBtnListener(this);
			dialog.show(((VVPBookshelfActivity) activity).fragmentManager, TAG_LOGOUT_DIALOG);
		}
	}

	@Override
	public void onAlertPosClick(String tag, View v) {
		if (TAG_LOGOUT_DIALOG.equals(tag)) LoginWorker.logout(LOGOUT_VOLLEY_TAG);
	}

	@Override
	public void onAlertNegClick(String tag, View v) {
	}

	void onActivateClick() {
		Activity activity = getActivity();
		if (activity instanceof VVPBookshelfActivity) ((VVPBookshelfActivity) activity).startScan();
	}

	/** The member's purchase records; the page asks a guest to log in first. */
	void onPurchaseClick() {
		PersonalPageActivity.start(getActivity(), PersonalPageActivity.PAGE_PURCHASE);
	}

	void onFavoriteClick() {
		Activity activity = getActivity();
		if (activity instanceof BookSetActivity) {
			((BookSetActivity) activity).onHomePageClick();
		} else if (activity instanceof BookStoreActivity) {
			View btnBookshelf = activity.findViewById(R.id.btn_bookshelf);
			if (btnBookshelf != null) btnBookshelf.performClick();
		}
	}

	void onMessageClick() {
		showNotAvailable();
	}

	/** The portal's service page, with the member. */
	void onServiceClick() {
		Activity activity = getActivity();
		if (activity instanceof VVPTokenActivity)
			((VVPTokenActivity) activity).openServiceActivity(getString(R.string.personal_service_url),
					getResources().getInteger(R.integer.personal_service_id), getResources().getInteger(R.integer.personal_service_type));
	}

	void onChinaMobileClick() {
		showNotAvailable();
	}

	void onSettingClick() {
		showNotAvailable();
	}

	void onPromoClick() {
		PersonalPageActivity.start(getActivity(), PersonalPageActivity.PAGE_PROMO);
	}

	void onStudyReportClick() {
		PersonalPageActivity.start(getActivity(), PersonalPageActivity.PAGE_REPORT);
	}

	void onRechargeClick() {
		PersonalPageActivity.start(getActivity(), PersonalPageActivity.PAGE_RECHARGE);
	}

	private void showNotAvailable() {
		Toast.makeText(getActivity(), R.string.personal_not_available, Toast.LENGTH_SHORT).show();
	}

	class PersonalReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
				case "action_login_success":
				case "action_logout_success":
					refreshData();
					break;
				case "action_logout_fail":
					if (getActivity() instanceof VVPTokenActivity) ((VVPTokenActivity) getActivity()).networkErrorToast();
					break;
				default:
					break;
			}
		}
	}
}
