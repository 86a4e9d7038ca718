/*
 * Sets up and holds the state the whole process shares, reached from anywhere through the static
 * instance. onCreate runs its steps in a fixed order: it assigns instance first, then resolves the
 * market flag and the version names into appInfo, builds the theme, then the executor, image
 * caches and Volley queue, prepares directories and screen metrics, and last hands two cleanup
 * jobs to the executor. Those jobs need executorService, so initGlobalVariable must stay before
 * them. Server-derived appInfo fields are filled in later through the public setters, which all
 * expect onCreate to have created appInfo.
 */
package com.bravano.vvportal;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.entity.AppInfo;
import com.bravano.vvportal.entity.AppSetting;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.entity.ThemeConfig;
import com.bravano.vvportal.fragment.dialog.AdLinkDialog;
import com.bravano.vvportal.logs.CrashHandler;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.image.ImageDiskCache;
import com.bravano.vvportal.tools.image.ImageMemoryCache;
import com.bravano.vvportal.tools.image.ImageVolleyCache;
import com.bravano.vvportal.worker.FileWorker;
import com.bravano.vvportal.worker.PrefsWorker;
import com.bravano.vvportal.worker.network.VVPRequestString;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MyApplication extends Application{
	
	public static MyApplication instance;
	
	public RequestQueue mRequestQueue;
	
	public ImageLoader mImageLoader;
	
	public ImageMemoryCache mMemoryCache;
	
	public ImageDiskCache mDiskCache;
	
	public float density;
	
	public int densityDpi;
	
	public float mYdpi;

	public float  mYdp;
	
	public float  mXdpi;
	
	public float  mXdp;

	public int windowShortPixels;
	
	public int windowLongPixels;
	
	public int windowShortPixelsSubStatusBar;
	
	public int windowLongPixelsSubStatusBar;
	
	public int statusBarHeight;
	
	public boolean isPad;
	
	public boolean requestSSL;
	
	public int clickAbleTime;
	
	public long serverTime;
	
	public Member member;
	
	public boolean recOrHomePageRefreshing;
	
	public boolean notShowNoWifiDialog;
	
	public AppInfo appInfo;
	
	// The portal's switches for the title bars' message and scan buttons.
	public AppSetting setting = new AppSetting();
	
	// The theme colour and title style; set up from the resources in onCreate.
	public ThemeConfig themeConfig;
	
	public ExecutorService executorService;
	/** The newer PDF viewer's media service is playing page media. */
	public boolean pdfMediaActive;
	
	// The link of the ad the user tapped, offered by the next page once the ad page has closed.
	public AdLinkDialog adLinkDialog;
	
	public boolean mobileDownloadChecked;
	
	public boolean mobileDownload;
	
	public String marketFlag;
	
	public boolean inViewer = false;

	public int inViewerBookId = -1;

	/** The book a viewer was left by its exit command, and that it was. */
	public int closedBookId = -1;

	public boolean bookClosed;

	/** Set when a screen left for login or purchase: the list beneath reloads when shown again. */
	public boolean needRefresh;
	public boolean needRefreshPay;

	/** Leaving a viewer: no book is open in a viewer any more. */
	public void clearBookState() {
		inViewer = false;
		inViewerBookId = -1;
	}

	public boolean appNotSleep = false;
	
	public boolean forceGetService = false;
	
	public boolean viewerLoginClickFlag = false;
	
	public boolean viewerLoginSuccess = false;
	
	public boolean viewerPayClickFlag = false;
	
	public boolean viewerPaySuccess = false;
	
	public int viewerPayId = -1;
	
	public boolean viewerCollBookSuccess = false;
	
	public int viewerCollBookId = -1;

	/** The course player streams its video (a no-wifi refusal stops it). */
	public boolean streaming;

	/** Keys of the course lessons played since the player started. */
	public final java.util.Set<String> playedKeys = java.util.Collections.synchronizedSet(new java.util.HashSet<>());
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Assigned before every other step, so code run during the later steps can already reach
		// this object through instance.
		instance = this;

		initMarketFlag();

		initAppInfo();

		themeConfig = new ThemeConfig(this);

		initGlobalVariable();

		FileWorker.initFileDirectory();

		DeviceInfoTool.initScreen();

		CrashHandler.getInstanceAndInit();
		
		checkVersion2_2();
		
		deleteOldData();
		
		changeAllDownloadingToPause();
	}
	
	/**
	 * Checks the preference first, then the APK, then falls back to "1". The result is stored only
	 * when the preference was empty, so later launches skip reading the APK.
	 */
	private void initMarketFlag() {
		marketFlag = PrefsWorker.getMarketFlag();
		if(TextUtils.isEmpty(marketFlag)) {
			marketFlag = FileTool.readMarketFlagFromApk();
			if(TextUtils.isEmpty(marketFlag))
				marketFlag = "1";
			PrefsWorker.putMarketFlag(marketFlag);
		}
	}
	
	private void initAppInfo() {
		appInfo = new AppInfo();
		
		appInfo.packageName = getPackageName();
		
		appInfo.osId = 902;
		
		appInfo.osVersion = Build.MODEL + "_" + Build.VERSION.RELEASE;

		initVersionName();

		initLastSrcVersion();
	}

	/**
	 * Detects an upgrade by comparing the installed versionName with the stored current one. On
	 * first launch both stored names become the installed one. Example: stored "1.0" and installed
	 * "1.1" gives oldVersionName "1.0" and stores "1.1" as current. When they match, the stored
	 * old name is kept. If the package lookup fails, "0" is used as the installed name.
	 */
	private void initVersionName() {
		// get old version name and current version name
		String realCurVersion = "0";
		try {
			PackageManager pm = getPackageManager();
			PackageInfo info = pm.getPackageInfo(appInfo.packageName, 0);
			realCurVersion = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LogTool.error(e);
		}

		String lastCurVersion = PrefsWorker.getCurVersionName();
		if (TextUtils.isEmpty(lastCurVersion)) {
			PrefsWorker.putOldVersionName(realCurVersion);
			PrefsWorker.putCurVersionName(realCurVersion);
			appInfo.oldVersionName = realCurVersion;
		} else {
			if (!lastCurVersion.equals(realCurVersion)) {
				PrefsWorker.putOldVersionName(lastCurVersion);
				PrefsWorker.putCurVersionName(realCurVersion);
				appInfo.oldVersionName = lastCurVersion;
			} else {
				appInfo.oldVersionName = PrefsWorker.getOldVersionName();
			}
		}
		appInfo.curVersionName = realCurVersion;
	}

	/**
	 * appInfo keeps whatever non-empty value was stored for this run, while the preference is
	 * always left holding "2.7.1". A stored "2.6" is therefore seen once, and the next launch
	 * reads "2.7.1".
	 */
	private void initLastSrcVersion() {
		appInfo.lastSrcVersion = PrefsWorker.getLastSrcVersion();
		if(TextUtils.isEmpty(appInfo.lastSrcVersion)) {
			appInfo.lastSrcVersion = "2.7.1";
			PrefsWorker.putLastSrcVersion("2.7.1");
		}
		else if(!appInfo.lastSrcVersion.equals("2.7.1")) {
			PrefsWorker.putLastSrcVersion("2.7.1");
		}
	}

	private void initGlobalVariable() {
		requestSSL = PrefsWorker.getIsRequestSSL();

		clickAbleTime = getResources().getInteger(R.integer.clickable_time);

		serverTime = PrefsWorker.getServerTime();

		// The cached pool creates threads on demand, so the background jobs queued in onCreate run
		// at once and in parallel.
		executorService = Executors.newCachedThreadPool();

		mMemoryCache = new ImageMemoryCache();

		mDiskCache = new ImageDiskCache();

		mRequestQueue = Volley.newRequestQueue(this);

		// The loader shares the queue above, so image fetches go through the same queue as API
		// requests.
		mImageLoader = new ImageLoader(mRequestQueue, new ImageVolleyCache());
	}

	public void setRestOfAppInfoFields(int companyId, String companyIdentifier, String appIdentifier, String coinName, String speedUrl, String shareUrl) {
		appInfo.appIdentifier = appIdentifier;
		appInfo.companyId = companyId;
		appInfo.companyIdentifier = companyIdentifier;
		appInfo.coinName = coinName;
		appInfo.shareUrl = shareUrl;
		appInfo.speedUrl = speedUrl;
	}
	
	public void setAppType(int appType) {
		appInfo.appType = appType;
	}
	
	public void setScanShowState(int scanShowState) {
		appInfo.scanShowState = scanShowState;
	}
	
	public void setAppToken(String deviceToken, String appToken) {
		appInfo.deviceToken = deviceToken;
		appInfo.appToken = appToken;
	}
	
	/**
	 * Runs the scan only while the flag is unset. If a database named "vvportal_2_2.db" is
	 * present, it returns without setting the flag, so the check repeats next launch until that
	 * database is gone.
	 */
	private void checkVersion2_2() {
		if (!PrefsWorker.getIsNotVersion2_2()) {
			String[] databaseArray = databaseList();
			if (databaseArray != null) {
				for (String database : databaseArray) {
					if (database.equals("vvportal_2_2.db")) return;
				}
			}
			
			PrefsWorker.putIsNotVersion2_2(true);
		}
	}
	
	public void addRequest(VVPRequestString request) {
		// Timeout 30000 ms with one retry. Volley grows the timeout by itself times the
		// multiplier, so the retry waits 60000 ms.
		request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
		mRequestQueue.add(request);
	}

	/** Cancels the requests sent under the tag (a page that goes). */
	public void cancelRequests(String tag) {
		mRequestQueue.cancelAll(tag);
	}
	
	/**
	 * Runs on a pool thread. oldDatabaseDeleted is recorded before the files are cleared, and the
	 * directories are set up again afterwards. An exception thrown before the flag is written
	 * leaves it unset, so the whole job runs again on the next launch.
	 */
	private void deleteOldData() {
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if(!PrefsWorker.isOldDatabaseDelete()) {
						deleteDatabase("startiadownload.db");
						deleteDatabase("vvportal_2_2.db");
						PrefsWorker.oldDatabaseDeleted();
						FileWorker.clearAllOldData();
						FileWorker.initFileDirectory();
					}
				} catch (Exception e) {
					LogTool.error(e);
				}
			}
		});
	}
	
	private void changeAllDownloadingToPause() {
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Runs on a pool thread right after startup, putting books the database
					// records as downloading into the stopped state.
					ViewerDAO.getInstance().changeAllDownloadingBookToStop();
				} catch (Exception e) {
					LogTool.error(e);
				}
			}
		});
	}
}
