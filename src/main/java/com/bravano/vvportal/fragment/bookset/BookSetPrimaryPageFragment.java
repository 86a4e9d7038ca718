/*
 * Shows the book-set channel rows and keeps them current. onCreate registers a local receiver and
 * a request tag that last until onDestroy. onCreateView builds the adapter, shows the stored rows
 * and asks the portal. A success broadcast stops the refresh spinner and reads the stored rows
 * again, while a failure only stops it and shows a toast. The adapter's gallery runs only while
 * the page is resumed and not hidden. The screen's title and menu reach the page through the
 * listeners it sets in onAttach.
 */
package com.bravano.vvportal.fragment.bookset;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BookSetActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.recyclerview.adapter.bookset.BookSetRecAdapter;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BookPackageCoverHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.BookSetWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

import java.util.ArrayList;

/**
 * The bookshelf screen's home page: the book sets and packages the portal offers the member, in
 * channel rows. The rows stored last time show at once; the portal is asked again on creation, on
 * a pull, and after a login, logout or payment. A package app (appType 4) shows its package as
 * cover or contents, switched by the title's package button or a tap on the cover.
 */
public class BookSetPrimaryPageFragment extends Fragment implements BookSetActivity.OnHomePageSelectedListener,
		BookSetActivity.OnPackageSwitchClickListener, BookSetChannelClickListener, BookSetChannelPageChangeListener,
		BookPackageCoverHolder.PackageCoverClickListener, SwipeRefreshLayout.OnRefreshListener {

	private PullRefreshRecyclerView ptr;
	private BookSetRecAdapter adapter;
	/**
	 * Maps each row's holder position to the page its inner pager shows. The same instance is
	 * handed to the adapter, and onPageSelected writes it, so the two share one record.
	 */
	private final SparseIntArray pagePositionArray = new SparseIntArray();
	private BookSetReceiver receiver;
	/**
	 * The name plus the creation millisecond count makes the tag differ between instances, so
	 * cancelAll in onDestroy reaches only requests sent with this page's tag.
	 */
	private String volleyTag;

	public static BookSetPrimaryPageFragment newInstance() {
		return new BookSetPrimaryPageFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The screen calls both listeners without null checks, so the page registers at once.
		if (activity instanceof BookSetActivity) {
			((BookSetActivity) activity).setOnHomePageSelectedListener(this);
			((BookSetActivity) activity).setOnPackageSwitchClickListener(this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		volleyTag = "frag_book_set_primary" + System.currentTimeMillis();
		receiver = new BookSetReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("book_set_data_success");
		filter.addAction("book_set_data_fail");
		filter.addAction("action_login_success");
		filter.addAction("action_logout_success");
		filter.addAction("series_pay_success");
		// Registered here and unregistered in onDestroy, so the receiver outlives view recreation;
		// onReceive drops broadcasts that come before the first view exists.
		BroadcastTool.registerLocalReceiver(receiver, filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_book_set_primary, container, false);
		ptr = (PullRefreshRecyclerView) view.findViewById(R.id.ptr_book_set);
		Activity activity = getActivity();
		// The orientation is read once per view; the adapter is built again when the view is
		// recreated.
		boolean isLand = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// The adapter starts on the screen's package state, 0 for the cover and 1 for the
		// contents, so the rows match the title's switch; it is 0 outside BookSetActivity.
		int packagePage = activity instanceof BookSetActivity ? ((BookSetActivity) activity).bookPackagePage : 0;
		adapter = new BookSetRecAdapter(activity, ptr, isLand, this, this, pagePositionArray,
				MyApplication.instance.appInfo.appType == 4, this, packagePage);
		ptr.getRecyclerView().setAdapter(adapter);
		ptr.setOnRefreshListener(this);
		// Stored rows are drawn first so the page is not empty while the request runs; the success
		// broadcast reads the database again afterwards.
		loadStoredData();
		onRefresh();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume also runs for a hidden fragment, so the gallery starts here only when visible;
		// a later show starts it in onHiddenChanged.
		if (adapter != null && !isHidden()) adapter.startGallery();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (adapter != null) adapter.stopGallery();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (adapter == null) return;
		if (hidden) adapter.stopGallery();
		else adapter.startGallery();
	}

	@Override
	public void onDestroyView() {
		// The adapter's banner data is released with the view; onCreateView builds a new adapter
		// next time.
		if (adapter != null) adapter.releaseBigBannerData();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		BroadcastTool.unregisterLocalReceiver(receiver);
		// Requests still queued under this page's tag are cancelled as the page goes away.
		MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
		super.onDestroy();
	}

	@Override
	public void onRefresh() {
		// The flag stays true until a success or failure broadcast reaches refreshFinished.
		MyApplication.instance.recOrHomePageRefreshing = true;
		ptr.setRefreshing(true);
		BookSetWorker.requestBookSetData(volleyTag, BookSetWorker.PAGE_TYPE_BOOK_SET);
	}

	/** Shows the channels stored for the page (read off the main thread). */
	private void loadStoredData() {
		MyApplication.instance.executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Read on the executor thread; any exception is logged and the rows shown stay
					// as they were.
					final ArrayList<Channel> channels = BookStoreAndSetDAO.getInstance().getBookSetData(BookSetWorker.PAGE_TYPE_BOOK_SET);
					Activity activity = getActivity();
					// The fragment may have been detached while the read ran.
					if (activity == null) return;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Checked again on the UI thread, since the page can detach between
							// posting and running.
							if (adapter != null && getActivity() != null) adapter.refreshData(channels);
						}
					});
				} catch (Exception e) {
					LogTool.error(e);
				}
			}
		});
	}

	private void refreshFinished() {
		MyApplication.instance.recOrHomePageRefreshing = false;
		// ptr can be null if no view has been created yet.
		if (ptr != null) ptr.setRefreshing(false);
	}

	@Override
	public void onHomePageSelected() {
		if (ptr != null) ptr.getRecyclerView().scrollToPosition(0);
	}

	@Override
	public void onPackageChangeToCover() {
		// 0 and 1 are the same values as the screen's bookPackagePage, read in onCreateView and
		// onPackageCoverClick.
		if (adapter != null) adapter.setPackagePage(0);
	}

	@Override
	public void onPackageChangeToContent() {
		if (adapter != null) adapter.setPackagePage(1);
	}

	@Override
	public void onPackageCoverClick() {
		Activity activity = getActivity();
		// A cover tap switches only while the cover is shown; a tap while the contents show does
		// nothing.
		if (activity instanceof BookSetActivity && ((BookSetActivity) activity).bookPackagePage == 0)
			((BookSetActivity) activity).bookPackageSwitch();
	}

	@Override
	public void onPageSelected(int page, int holderPosition) {
		// A later selection for the same holder position overwrites the earlier one.
		pagePositionArray.put(holderPosition, page);
	}

	@Override
	public void onClickToLogin() {
		Activity activity = getActivity();
		if (activity instanceof BookSetActivity) ((BookSetActivity) activity).showLoginDialog();
	}

	@Override
	public void onClickToPay(int id, int itemType, int bookType, String name, String companyIdentifier,
							 String identifier, int companyId, String cover) {
		Activity activity = getActivity();
		if (activity instanceof BookSetActivity)
			((BookSetActivity) activity).alipay(id, itemType, bookType, name, companyIdentifier, identifier, companyId, cover);
	}

	/** The bookshelf has no detail pages: a book's detail is the book itself, behind its login or payment. */
	@Override
	public void onClickBookDetail(Book book) {
		// The result picks the path: 2 goes to payment with item type 1, 1 opens the login dialog,
		// and any other value opens the book at once.
		int freeType = UITool.openAction(book);
		if (freeType == 2) {
			onClickToPay(book.id, 1, book.type, book.name, book.companyIdentifier, book.identifier, book.companyId, book.cover);
			return;
		}
		if (freeType == 1) {
			onClickToLogin();
			return;
		}
		BookViewerWorker.getInstance().openBookLoadingAct(getActivity(), book.id, false, book.companyId,
				book.companyIdentifier, book.identifier, book.type);
	}

	class BookSetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// ptr is null until the first onCreateView, so broadcasts that arrive earlier are
			// ignored.
			if (ptr == null) return;
			switch (intent.getAction()) {
				case "book_set_data_success":
					refreshFinished();
					// The worker has stored the new rows, so they are read back from the database
					// rather than taken from the broadcast.
					loadStoredData();
					break;
				case "book_set_data_fail":
					refreshFinished();
					Activity activity = getActivity();
					// On failure the rows already shown are kept.
					if (activity instanceof BookSetActivity) ((BookSetActivity) activity).networkErrorToast();
					break;
				// Covers login, logout and series payment: what the member may open has changed,
				// so the data is asked for again.
				default:
					// What the member may open has changed.
					onRefresh();
					break;
			}
		}
	}
}
