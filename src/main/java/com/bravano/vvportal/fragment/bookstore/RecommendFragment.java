package com.bravano.vvportal.fragment.bookstore;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.fragment.data.DataFragment;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.interfaces.OnBookItemClickListener;
import com.bravano.vvportal.interfaces.OnOpenMoreListener;
import com.bravano.vvportal.interfaces.OnRecommendPageSelectedListener;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.personal.PersonalPageActivity;
import com.bravano.vvportal.recyclerview.adapter.store.StoreRecAdapter;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.BookSetWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.FragmentWorker;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.worker.QRCodeWorker;
import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The store's recommend page. It shows the recommend channels the store holds in its data fragment
 * (one row per channel, drawn by the holder of its type) and keeps an inner stack of detail pages over them:
 * book details opened from a row or from a scanned code (a series' detail opens over the store).
 * While a detail page is stacked, the primary pager does not swipe.
 */
public class RecommendFragment extends Fragment implements OnRecommendPageSelectedListener {

	private static final String TAG_DETAIL = "frag_tag_rec_detail";

	private PullRefreshRecyclerView ptr;
	private StoreRecAdapter adapter;
	private BroadcastReceiver dataReceiver;

	public static RecommendFragment newInstance() {
		return new RecommendFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The store calls the page listeners without null checks, so the page registers at once.
		if (activity instanceof BookStoreActivity)
			((BookStoreActivity) activity).setOnRecommendPageSelectedListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_store_recommend, container, false);
		ptr = (PullRefreshRecyclerView) view.findViewById(R.id.ptr_store_recommend);
		adapter = ChannelRows.setAdapter(this, ptr);
		setScan(this, view.findViewById(R.id.btn_store_recommend_scan));
		return view;
	}

	/** The page's scan button, shown as the shelf's is; a code scanned from the page opens its book or series page. */
	static void setScan(final Fragment page, View btnScan) {
		QRCodeWorker.setBtnScanVisible(btnScan);
		btnScan.setOnClickListener(v -> {
			if (page.getActivity() instanceof BookStoreActivity) ((BookStoreActivity) page.getActivity()).startScan();
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getRecDataFromDataFragment(true, false, false);
		dataReceiver = registerChannelReceiver(this, BookSetWorker.PAGE_TYPE_STORE_RECOMMEND);
		readChannelsFromDb(this, BookSetWorker.PAGE_TYPE_STORE_RECOMMEND);
	}

	@Override
	public void onDestroy() {
		if (dataReceiver != null) BroadcastTool.unregisterLocalReceiver(dataReceiver);
		MyApplication.instance.mRequestQueue.cancelAll(VOLLEY_TAG);
		super.onDestroy();
	}

	@Override
	public void onRecommendPageSelected() {
		setPagerScrollByStack();
		// Each time the page is shown, its channels are asked of the portal again.
		BookSetWorker.requestBookSetData(VOLLEY_TAG, BookSetWorker.PAGE_TYPE_STORE_RECOMMEND);
	}

	static final String VOLLEY_TAG = "volley_tag_book_store_pages";

	/**
	 * The portal's answer for the page type: saved channels are read again from the database; a
	 * failure keeps what the page shows and says so. After a member change the page asks again,
	 * so its books show as the member now signed in may open them.
	 */
	static BroadcastReceiver registerChannelReceiver(final Fragment page, final int pageType) {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().startsWith("action_")) {
					BookSetWorker.requestBookSetData(VOLLEY_TAG, pageType);
					return;
				}
				if (intent.getIntExtra("key_worker_data", -1) != pageType || page.getActivity() == null) return;
				if ("book_set_data_success".equals(intent.getAction())) readChannelsFromDb(page, pageType);
				else Toast.makeText(page.getActivity(), R.string.error_text_net_error, Toast.LENGTH_SHORT).show();
			}
		};
		IntentFilter filter = new IntentFilter("book_set_data_success");
		filter.addAction("book_set_data_fail");
		filter.addAction("action_login_success");
		filter.addAction("action_logout_success");
		BroadcastTool.registerLocalReceiver(receiver, filter);
		return receiver;
	}

	/**
	 * Reads the page's channels from the database into the store's data fragment, then has the
	 * store refresh the page from it.
	 */
	static void readChannelsFromDb(final Fragment page, final int pageType) {
		final View view = page.getView();
		if (view == null) return;
		MyApplication.instance.executorService.execute(() -> {
			final ArrayList<Channel> channels;
			try {
				channels = BookStoreAndSetDAO.getInstance().getBookSetData(pageType);
			} catch (Exception e) {
				LogTool.error(e);
				return;
			}
			view.post(() -> {
				Activity activity = page.getActivity();
				if (!(activity instanceof BookStoreActivity) || activity.isFinishing()) return;
				BookStoreActivity store = (BookStoreActivity) activity;
				if (pageType == BookSetWorker.PAGE_TYPE_STORE_RECOMMEND) {
					store.getDataFragment().putRecChannels(channels);
					store.refreshRecDataFromDb();
				} else {
					store.getDataFragment().putPopChannels(channels);
					store.refreshPopDataFromDb();
				}
			});
		});
	}

	/**
	 * Reads the recommend channels from the store's data fragment again.
	 *
	 * @param refreshView redraw the channel rows
	 * @param scrollToTop scroll the rows back to the first one
	 * @param popToTop    close every stacked detail page first
	 */
	public void getRecDataFromDataFragment(boolean refreshView, boolean scrollToTop, boolean popToTop) {
		if (getView() == null) return;
		if (popToTop) popToRec();
		if (refreshView) {
			ArrayList<Channel> channels = null;
			Activity activity = getActivity();
			if (activity instanceof BookStoreActivity) {
				DataFragment dataFragment = ((BookStoreActivity) activity).getDataFragment();
				if (dataFragment != null) channels = dataFragment.getRecChannels();
			}
			adapter.refreshData(channels);
		}
		if (scrollToTop) ptr.getRecyclerView().scrollToPosition(0);
	}

	/** A scanned book's detail page, with the portal's information on the book. */
	public void addBookDetailFragment(int itemId, int companyId, String companyIdentifier, String itemIdentifier) {
		pushDetail(ItemDetailPage.newBook(itemId, companyId, companyIdentifier, itemIdentifier));
	}

	public void addSeriesFrag(int seriesId, String seriesIdentifier, String seriesName) {
		openSeriesDetail(getActivity(), seriesId, seriesIdentifier, seriesName);
	}

	/** A scanned series' detail page, over the store; such a series belongs to the store's own company. */
	static void openSeriesDetail(Activity activity, int seriesId, String seriesIdentifier, String seriesName) {
		Series series = new Series();
		series.id = seriesId;
		series.identifier = seriesIdentifier;
		series.name = seriesName;
		series.companyId = MyApplication.instance.appInfo.companyId;
		series.companyIdentifier = MyApplication.instance.appInfo.companyIdentifier;
		PersonalPageActivity.startSeries(activity, series);
	}

	void pushDetail(Fragment detail) {
		FragmentWorker.pushChildFragment(this, R.id.container_store_recommend_child, detail, TAG_DETAIL);
		setPagerScrollByStack();
	}

	/**
	 * Back to the page's root: every stacked detail page is closed.
	 */
	public void popToRec() {
		FragmentWorker.popAllChildFragments(this);
		setPagerScrollByStack();
	}

	/**
	 * Closes the top detail page. Returns true when none was open (the page is at its top).
	 */
	public boolean popRecFrag() {
		boolean isTop = FragmentWorker.popChildFragment(this);
		setPagerScrollByStack();
		return isTop;
	}

	private void setPagerScrollByStack() {
		Activity activity = getActivity();
		if (activity instanceof BookStoreActivity && ((BookStoreActivity) activity).curFakePage == 0)
			((BookStoreActivity) activity).setPagerScroll(FragmentWorker.isTopOfRecDis(this));
	}

	/**
	 * The channel rows of a store page, drawn by the store adapter; a tapped book opens its detail
	 * page over the page, a row's "more" its first series' detail page over the store. On the
	 * bookshelf page a book opens and a series' "more" opens its dialog.
	 */
	static class ChannelRows implements BookSetChannelClickListener, BookSetChannelPageChangeListener,
			OnOpenMoreListener, OnBookItemClickListener {

		private final Fragment page;
		private final SparseIntArray pagePositionArray = new SparseIntArray();

		private ChannelRows(Fragment page) {
			this.page = page;
		}

		static StoreRecAdapter setAdapter(Fragment page, PullRefreshRecyclerView ptr) {
			ChannelRows rows = new ChannelRows(page);
			StoreRecAdapter adapter = new StoreRecAdapter(page.getActivity(), ptr,
					page.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE,
					rows, rows, rows.pagePositionArray, rows, rows);
			ptr.getRecyclerView().setAdapter(adapter);
			// The page asks the portal each time it is shown, not on a pull.
			ptr.setEnabled(false);
			return adapter;
		}

		@Override
		public void onPageSelected(int pagePosition, int holderPosition) {
			pagePositionArray.put(holderPosition, pagePosition);
		}

		@Override
		public void onClickToLogin() {
			if (page.getActivity() instanceof BookStoreActivity) ((BookStoreActivity) page.getActivity()).showLoginDialog();
		}

		@Override
		public void onClickToPay(int id, int itemType, int bookType, String name, String companyIdentifier,
								 String identifier, int companyId, String cover) {
			if (!(page.getActivity() instanceof BookStoreActivity)) return;
			BookStoreActivity store = (BookStoreActivity) page.getActivity();
			if (RequestWorker.networkIsAvailable())
				store.showPayFragment(id, itemType, bookType, name, companyIdentifier, identifier, companyId, cover);
			else
				store.networkErrorToast();
		}

		@Override
		public void onClickBookDetail(Book book) {
			if (page instanceof RecommendFragment) ((RecommendFragment) page).pushDetail(ItemDetailPage.newBook(book));
			else if (page instanceof DiscoverFragment) ((DiscoverFragment) page).pushDetail(ItemDetailPage.newBook(book));
			// The bookshelf's books open as their detail page opens them.
			else if (page.getActivity() instanceof BookStoreActivity) ((BookStoreActivity) page.getActivity()).openBook(book);
		}

		@Override
		public void onBookItemClick(Book book) {
			onClickBookDetail(book);
		}

		@Override
		public void onOpenMore(Channel channel) {
			if (channel.seriesList.isEmpty()) return;
			Series series = channel.seriesList.get(0);
			if (page instanceof BookshelfFragment) ((BookshelfFragment) page).openSeries(series.id);
			else PersonalPageActivity.startSeries(page.getActivity(), series);
		}
	}

	/**
	 * A book's detail page stacked on a store page: its name, cover and intro (the row's book, or
	 * the portal's for a scanned code), a button that opens it behind the store's gates, and one that
	 * adds it to the member's bookshelf.
	 */
	public static class ItemDetailPage extends Fragment implements View.OnClickListener {

		private static final String KEY_BOOK = "key_book";
		private static final String KEY_ASK_PORTAL = "key_ask_portal";

		private Book book;
		private TextView tvTitle;
		private TextView tvIntro;
		private NetworkImageView ivCover;
		private View btnOpen;

		static ItemDetailPage newBook(Book book) {
			ItemDetailPage page = new ItemDetailPage();
			Bundle args = new Bundle();
			args.putSerializable(KEY_BOOK, book);
			page.setArguments(args);
			return page;
		}

		/** A book known only by its ids: the page asks the portal for the rest. */
		static ItemDetailPage newBook(int bookId, int companyId, String companyIdentifier, String identifier) {
			Book book = new Book();
			book.id = bookId;
			book.companyId = companyId;
			book.companyIdentifier = companyIdentifier;
			book.identifier = identifier;
			ItemDetailPage page = newBook(book);
			page.getArguments().putBoolean(KEY_ASK_PORTAL, true);
			return page;
		}

		/** After a sign-in or sign-out the page asks the portal again, for the member now signed in. */
		private final BroadcastReceiver memberReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				getArguments().putBoolean(KEY_ASK_PORTAL, true);
				if (getView() == null) return;
				btnOpen.setVisibility(View.INVISIBLE);
				requestBook();
			}
		};

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			IntentFilter filter = new IntentFilter("action_login_success");
			filter.addAction("action_logout_success");
			BroadcastTool.registerLocalReceiver(memberReceiver, filter);
		}

		@Override
		public void onDestroy() {
			BroadcastTool.unregisterLocalReceiver(memberReceiver);
			super.onDestroy();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_store_item_detail, container, false);
			tvTitle = (TextView) view.findViewById(R.id.tv_store_item_detail_title);
			tvIntro = (TextView) view.findViewById(R.id.tv_store_item_detail_intro);
			ivCover = (NetworkImageView) view.findViewById(R.id.iv_store_item_detail_cover);
			btnOpen = view.findViewById(R.id.btn_store_item_detail_open);
			book = (Book) getArguments().getSerializable(KEY_BOOK);
			if (getArguments().getBoolean(KEY_ASK_PORTAL)) {
				btnOpen.setVisibility(View.INVISIBLE);
				requestBook();
			} else {
				showBook();
			}

			view.findViewById(R.id.btn_store_item_detail_return).setOnClickListener(this);
			view.findViewById(R.id.btn_store_item_detail_add).setOnClickListener(this);
			btnOpen.setOnClickListener(this);
			// The page covers the one below it: touches must not fall through.
			view.setClickable(true);
			return view;
		}

		private void showBook() {
			tvTitle.setText(book.name);
			tvIntro.setText(book.intro);
			ImageTool.setImageUrl(ivCover, ImageTool.getBookCoverUrl(book.type, book.companyIdentifier, book.identifier, book.cover, 3), true);
			btnOpen.setVisibility(View.VISIBLE);
		}

		/**
		 * The portal's information on the book, as the member may open it; it is stored as the
		 * store's lists store theirs, so the bookshelf shows the book once it is added.
		 */
		private void requestBook() {
			Map<String, String> params = new HashMap<>();
			if (MyApplication.instance.member != null)
				params.put("userId", String.valueOf(MyApplication.instance.member.id));
			params.put("itemId", String.valueOf(book.id));
			params.put("itemType", "1");
			params.put("companyId", String.valueOf(book.companyId));
			RequestWorker.post(VOLLEY_TAG, "getItem", params, new VVPRequestCallback() {
				@Override
				public void onResponse(String s) {
					try {
						JSONObject json = new JSONObject(s);
						if (json.optInt("status") != 1) throw new JSONException(json.optString("message"));
						final Book known = book = QRCodeWorker.parseBook(json.getJSONObject("book"));
						MyApplication.instance.executorService.execute(() -> {
							try {
								BookStoreAndSetDAO.getInstance().saveBook(known);
							} catch (Exception e) {
								LogTool.error(e);
							}
						});
						if (getView() != null) showBook();
					} catch (JSONException e) {
						onError();
					}
				}

				@Override
				public void onError() {
					if (getActivity() != null) Toast.makeText(getActivity(), R.string.error_text_net_error, Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_store_item_detail_return) {
				Fragment parent = getParentFragment();
				if (parent instanceof RecommendFragment) ((RecommendFragment) parent).popRecFrag();
				else if (parent instanceof DiscoverFragment) ((DiscoverFragment) parent).popDisFrag();
			} else if (v.getId() == R.id.btn_store_item_detail_add) {
				addToBookshelf();
			} else if (v.getId() == R.id.btn_store_item_detail_open && getActivity() instanceof BookStoreActivity) {
				((BookStoreActivity) getActivity()).openBook(book);
			}
		}

		private void addToBookshelf() {
			Activity activity = getActivity();
			if (!(activity instanceof BookStoreActivity) || MyApplication.instance.member == null) return;
			DatabaseWorker.addCollAsync(MyApplication.instance.member.id, book.id, 1, book.companyId, book.companyIdentifier,
					book.identifier, null);
			Toast.makeText(activity, R.string.store_detail_added, Toast.LENGTH_SHORT).show();
		}
	}
}
