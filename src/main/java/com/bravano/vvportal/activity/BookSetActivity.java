/*
 * Hosts the top screen for app type 2 or 4. Two fragments, a primary page and a personal page,
 * share one container, and the inherited curFakePage (0 primary, 1 personal) decides which is
 * shown. The title bar's menu opens a MenuFragment dialog whose callbacks switch pages and notify
 * the registered listeners. For type 4 a switch button flips bookPackagePage between cover (0) and
 * content (1); the value is saved in preferences and the state bundle and pushed to the registered
 * listener. Requests made under volleyTag die with the activity, and back needs two presses within
 * two seconds to quit.
 */
package com.bravano.vvportal.activity;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.fragment.PersonalFragment;
import com.bravano.vvportal.fragment.bookset.BookSetPrimaryPageFragment;
import com.bravano.vvportal.fragment.bookset.MenuFragment;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.PrefsWorker;
import com.bravano.vvportal.worker.QRCodeWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

public class BookSetActivity extends VVPBookshelfActivity implements View.OnClickListener, MenuFragment.OnMenuClickListener {

	private final static String TAG_FRAG_MENU = "frag_menu";
	
	private final static String TAG_FRAG_BOOK_SET_PRIMARY_PAGE = "frag_book_set_primary_page";
	
	private final static String TAG_FRAG_PERSONAL_PAGE = "frag_personal_page";
	
	private OnPackageSwitchClickListener packageSwitchClickListener;
	
	private OnHomePageSelectedListener homePageSelectedListener;
	
	private final static String KEY_PACKAGE_PAGE = "key_package_page";
	
	/**
	 * 0 shows packages as covers, 1 as content; read from preferences or the saved state.
	 */
	public int bookPackagePage;
	
	private boolean isPackage;
	
	private boolean isBookSet;
	
	private View rlTitle;
	private ImageView btnPackageSwitch;
	private View btnMenu;
	private View btnScan;
	
	/**
	 * Tags this screen's Volley requests; it survives recreation through the state bundle, so
	 * requests sent before recreation are still cancelled in onDestroy.
	 */
	public String volleyTag;
	
	@Override
	protected void onDestroy() {
		if (volleyTag != null) MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
		super.onDestroy();
	}
	
	@Override
	protected void onRestoreInstanceState(final @NonNull Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(final @NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString("key_frag_volley_tag", volleyTag);
		outState.putInt(KEY_PACKAGE_PAGE, bookPackagePage);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// restoreData must run before setViews, which reads bookPackagePage, and getViews before
		// setViews and setListeners, which use the views.
		super.onCreate(savedInstanceState);
		
		isPackage = MyApplication.instance.appInfo.appType == 4;
		isBookSet = MyApplication.instance.appInfo.appType == 2;
		
		setContentView(R.layout.activity_book_set);

		restoreData(savedInstanceState);
		
		getViews();

		setViews();

		initFragment();

		initTitleBG();

		setListeners();

	}

	private void restoreData(Bundle savedInstanceState) {
		if(savedInstanceState == null) {
			// A fresh screen gets "act_book_set" followed by the current time in milliseconds,
			// keeping its tag apart from other screens.
			volleyTag = "act_book_set" + System.currentTimeMillis();
			bookPackagePage = PrefsWorker.getPackagePage();
		}
		else {
			volleyTag = savedInstanceState.getString("key_frag_volley_tag");
			bookPackagePage = savedInstanceState.getInt(KEY_PACKAGE_PAGE);
		}
	}

	private void getViews() {
		btnMenu = findViewById(R.id.btn_book_set_menu);
		btnScan = findViewById(R.id.btn_book_set_scan);
		rlTitle = findViewById(R.id.rl_book_set_title);
		btnPackageSwitch = (ImageView) findViewById(R.id.btn_book_package_switch);
	}
	
	private void setViews() {

		// QRCodeWorker sets the scan button's starting visibility; hideMenuBtn and showMenuBtn
		// change it later only when scanShowState is 1.
		QRCodeWorker.setBtnScanVisible(btnScan);

		// The switch is visible only on the primary page; INVISIBLE keeps its space in the title
		// bar, while other app types drop it with GONE. Its icon matches the current page: cover
		// for 0, content for 1.
		if (isPackage) {
			if (curFakePage == 0) btnPackageSwitch.setVisibility(View.VISIBLE);
			else btnPackageSwitch.setVisibility(View.INVISIBLE);
			if (bookPackagePage == 0) btnPackageSwitch.setImageResource(R.mipmap.btn_book_package_switch_cover);
			else btnPackageSwitch.setImageResource(R.mipmap.btn_book_package_switch_content);
		} else {
			btnPackageSwitch.setVisibility(View.GONE);
		}
	}

	private void setListeners() {
		resetMenuFragmentListener();
		btnMenu.setOnClickListener(this);
		btnScan.setOnClickListener(this);
		btnPackageSwitch.setOnClickListener(this);
	}

	/**
	 * A menu dialog the FragmentManager restored after recreation is a new object without a
	 * listener, so this activity registers itself on it again.
	 */
	private void resetMenuFragmentListener() {
		MenuFragment menuFragment = (MenuFragment) fragmentManager.findFragmentByTag(TAG_FRAG_MENU);
		if(menuFragment != null) menuFragment.setOnMenuClickListener(this);
	}

	/**
	 * Fragments are looked up by tag first, so after recreation the restored ones are reused
	 * instead of being added a second time to the container.
	 */
	private void initFragment() {

		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		BookSetPrimaryPageFragment primaryPageFragment = (BookSetPrimaryPageFragment) fragmentManager.findFragmentByTag(TAG_FRAG_BOOK_SET_PRIMARY_PAGE);
		PersonalFragment personalPageFragment = (PersonalFragment) fragmentManager.findFragmentByTag(TAG_FRAG_PERSONAL_PAGE);

		if(primaryPageFragment == null) {
			primaryPageFragment = BookSetPrimaryPageFragment.newInstance();
			fragmentTransaction.add(R.id.container_book_set_fragment, primaryPageFragment, TAG_FRAG_BOOK_SET_PRIMARY_PAGE);
		}
		if(personalPageFragment == null) {
			personalPageFragment = PersonalFragment.newInstance();
			fragmentTransaction.add(R.id.container_book_set_fragment, personalPageFragment, TAG_FRAG_PERSONAL_PAGE);
		}

		initPageVisible(fragmentTransaction, primaryPageFragment, personalPageFragment);
	}
	
	/**
	 * Only the book-set type gets the translucent blue bar, and only on the primary page; every
	 * other case is transparent.
	 */
	private void initTitleBG() {
		if(!isBookSet)
			rlTitle.setBackgroundColor(getResources().getColor(R.color.transparent));
		else {
			if (curFakePage == 0)
				rlTitle.setBackgroundColor(getResources().getColor(R.color.bg_title_blue_trans));
			else
				rlTitle.setBackgroundColor(getResources().getColor(R.color.transparent));
		}
	}

	/**
	 * Commits the transaction built in initFragment. The personal-page listener is checked for
	 * null because it may not be registered yet at creation.
	 */
	private void initPageVisible(FragmentTransaction fragmentTransaction, BookSetPrimaryPageFragment primaryPageFragment, PersonalFragment personalPageFragment) {
		if(curFakePage == 0) {
			fragmentTransaction.show(primaryPageFragment).hide(personalPageFragment).commit();
			if(onPersonalPageSelectedListener != null)
				onPersonalPageSelectedListener.onPersonalPageNotSelected();
		}
		else {
			fragmentTransaction.hide(primaryPageFragment).show(personalPageFragment).commit();
			if(onPersonalPageSelectedListener != null)
				onPersonalPageSelectedListener.onPersonalPageSelected();
		}		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_book_set_scan:
			startScan();
			break;
			
		case R.id.btn_book_set_menu:
			showMenu();
			break;
			
		case R.id.btn_book_package_switch:
			bookPackageSwitch();
			break;
		}
		
	}
	
	/**
	 * Toggles 0↔1, updating the icon before telling the listener. It expects
	 * packageSwitchClickListener to have been registered. The new page is written to preferences
	 * so the next launch starts on it.
	 */
	public void bookPackageSwitch() {
		if(bookPackagePage == 0) {
			btnPackageSwitch.setImageResource(R.mipmap.btn_book_package_switch_content);
			bookPackagePage = 1;
			packageSwitchClickListener.onPackageChangeToContent();
		}
		else {
			btnPackageSwitch.setImageResource(R.mipmap.btn_book_package_switch_cover);
			bookPackagePage = 0;
			packageSwitchClickListener.onPackageChangeToCover();
		}
		PrefsWorker.setPackagePage(bookPackagePage);
	}

	private void showMenu() {
		// Shown under TAG_FRAG_MENU so resetMenuFragmentListener can find it after recreation.
		MenuFragment menuFragment = MenuFragment.getInstance();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		menuFragment.setOnMenuClickListener(this);
		menuFragment.show(fragmentTransaction, TAG_FRAG_MENU);
	}

	@Override
	public void onHomePageClick() {
		// Acts only on a real change of page. Both listeners are called without a null check, so
		// they must be registered before the menu is used.
		if(curFakePage != 0) {
			curFakePage = 0;
			showPrimaryPage();
			showPackageSwitchBtn();
			onPersonalPageSelectedListener.onPersonalPageNotSelected();
			homePageSelectedListener.onHomePageSelected();
		}
	}

	@Override
	public void onPersonalPageClick() {
		if(curFakePage != 1) {
			curFakePage = 1;
			showPersonalPage();
			hidePackageSwitchBtn();
			onPersonalPageSelectedListener.onPersonalPageSelected();
		}
	}

	private void showPrimaryPage() {
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		BookSetPrimaryPageFragment primaryPageFragment = (BookSetPrimaryPageFragment) fragmentManager.findFragmentByTag(TAG_FRAG_BOOK_SET_PRIMARY_PAGE);
		PersonalFragment personalPageFragment = (PersonalFragment) fragmentManager.findFragmentByTag(TAG_FRAG_PERSONAL_PAGE);
		
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		fragmentTransaction.show(primaryPageFragment).hide(personalPageFragment).commit();

		if(isBookSet)
			rlTitle.setBackgroundColor(getResources().getColor(R.color.bg_title_blue_trans));
	}

	private void showPersonalPage() {
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		BookSetPrimaryPageFragment primaryPageFragment = (BookSetPrimaryPageFragment) fragmentManager.findFragmentByTag(TAG_FRAG_BOOK_SET_PRIMARY_PAGE);
		PersonalFragment personalPageFragment = (PersonalFragment) fragmentManager.findFragmentByTag(TAG_FRAG_PERSONAL_PAGE);
		
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		fragmentTransaction.hide(primaryPageFragment).show(personalPageFragment).commit();

		if(isBookSet)
			rlTitle.setBackgroundColor(getResources().getColor(R.color.transparent));
	}
	
	/**
	 * The scan button follows the menu button only when scanShowState is 1; otherwise its
	 * visibility is left as it was.
	 */
	public void hideMenuBtn() {
		btnMenu.setVisibility(View.INVISIBLE);
		if(MyApplication.instance.appInfo.scanShowState == 1)
			btnScan.setVisibility(View.INVISIBLE);
	}
	
	public void showMenuBtn() {
		btnMenu.setVisibility(View.VISIBLE);
		if(MyApplication.instance.appInfo.scanShowState == 1)
			btnScan.setVisibility(View.VISIBLE);
	}
	
	public void hidePackageSwitchBtn() {
		if (isPackage) btnPackageSwitch.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Hiding is immediate, but showing is posted to the button's queue to happen 300 ms later.
	 */
	public void showPackageSwitchBtn() {
		if (isPackage) btnPackageSwitch.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				btnPackageSwitch.setVisibility(View.VISIBLE);
			}
		}, 300);
	}

	@Override
	public void onBackPressed() {
		// With entries on the back stack, the press is passed on only when UITool.loginDialogIsTop
		// returns true; otherwise it is dropped.
		final int count = fragmentManager.getBackStackEntryCount();
		if(count == 0)
			whetherCheckQuit();
		else
			//对话框返回处理
			if (UITool.loginDialogIsTop(fragmentManager)) super.onBackPressed();
	}

	private void whetherCheckQuit() {
		// On the primary page the press always goes to the quit check. On the personal page, a
		// false result from popChildFragment ends the press there.
		boolean onTopOfPersonalPage = true;
		if(curFakePage == 1) {
			//如果在个人页，检测个人页上的子fragment
			PersonalFragment personalFragment = (PersonalFragment)fragmentManager.findFragmentByTag(TAG_FRAG_PERSONAL_PAGE);
			if(personalFragment != null)
				onTopOfPersonalPage = personalFragment.popChildFragment();
		}
		if (onTopOfPersonalPage) checkQuitTime();
	}

	private void checkQuitTime() {
		final long curTime = System.currentTimeMillis();
		// Example: with backKeyTouchTime at t, a press at t+1500 quits, while one at t+2500 only
		// shows the hint again and restarts the window from t+2500. Quitting stops every download
		// first.
		if((curTime - backKeyTouchTime) > 2000L) {
			showToast(R.string.primary_back_key);
			backKeyTouchTime = curTime;
		}
		else {
			BookViewerWorker.getInstance().stopDownloadAll();
			super.onBackPressed();
		}
	}
	
	public void alipay(int bookId, int type, int bookType, String name, String companyIdentifier, String identifier, int companyId, String cover) {
		// The payment fragment opens only when RequestWorker reports a network; otherwise the
		// network-error toast is shown.
		if(RequestWorker.networkIsAvailable())
			showPayFragment(bookId, type, bookType, name, companyIdentifier, identifier, companyId, cover);
		else
			networkErrorToast();
		
	}
	
	public void setOnPackageSwitchClickListener(OnPackageSwitchClickListener packageSwitchClickListener) {
		this.packageSwitchClickListener = packageSwitchClickListener;
	}
	
	public interface OnPackageSwitchClickListener {
		void onPackageChangeToCover();
		
		void onPackageChangeToContent();
	}
	
	public void setOnHomePageSelectedListener(OnHomePageSelectedListener homePageSelectedListener) {
		this.homePageSelectedListener = homePageSelectedListener;
	}
	
	public interface OnHomePageSelectedListener {
		void onHomePageSelected();
	}
}
