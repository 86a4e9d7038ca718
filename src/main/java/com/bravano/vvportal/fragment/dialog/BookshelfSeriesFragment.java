/*
 * Shows the books of one shelf series in a three-column grid inside a dialog. When the view is
 * built, loadSeries searches the stored book-set pages on the app executor and hands the match
 * back to the UI thread. If nothing matched, requestSeries asks the portal for the first page
 * type, waits for its local broadcast, and then searches the store again without asking a second
 * time. The receiver and the request tag are kept in fields so onDestroy can unregister the
 * receiver and cancel the request if the dialog goes first. Login, pay and book taps in the grid
 * are forwarded to the host only when it is a VVPTokenActivity.
 */
package com.bravano.vvportal.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.VVPTokenActivity;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.recyclerview.adapter.bookset.BookSetPackageContentRVAdapter;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.BookSetWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

/**
 * The dialog of one series on the shelf, opened over the bookshelf page: the series' books as the
 * book-set page stored them, each opened (or asking for a login or payment) as on the shelf. A
 * series not stored yet is asked of the portal once. It closes with its close button, or when the
 * screen is told to close it (a login, a logout, an explicit close).
 */
public class BookshelfSeriesFragment extends DialogFragment implements View.OnClickListener, BookSetChannelClickListener {

	private static final String KEY_SERIES_ID = "key_series_id";
	private static final String KEY_EDITION = "key_edition";

	/**
	 * Columns of the grid; also passed to the adapter so its cell layout matches the layout
	 * manager's.
	 */
	private static final int SPAN_COUNT = 3;

	private TextView tvTitle;
	private TextView tvEmpty;
	private RecyclerView rvBooks;
	/**
	 * Non-null only while a portal answer is awaited; cleared once the answer arrives so onDestroy
	 * doesn't unregister it a second time.
	 */
	private BroadcastReceiver receiver;
	/**
	 * Tag of the last portal request, which onDestroy cancels in the shared request queue.
	 */
	private String volleyTag;

	/**
	 * @param id      the series
	 * @param edition the app type of the screen that opened it
	 */
	public static BookshelfSeriesFragment getInstance(int id, int edition) {
		BookshelfSeriesFragment fragment = new BookshelfSeriesFragment();
		Bundle args = new Bundle();
		args.putInt(KEY_SERIES_ID, id);
		args.putInt(KEY_EDITION, edition);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_bookshelf_series, container, false);
		tvTitle = (TextView) view.findViewById(R.id.tv_bookshelf_series_title);
		// Until the series is found, the title shows its id through a format string; showSeries
		// replaces it with the series name.
		tvTitle.setText(getString(R.string.bookshelf_series_title, getArguments().getInt(KEY_SERIES_ID)));
		tvEmpty = (TextView) view.findViewById(R.id.tv_bookshelf_series_empty);
		rvBooks = (RecyclerView) view.findViewById(R.id.rv_bookshelf_series);
		rvBooks.setLayoutManager(new GridLayoutManager(getActivity(), SPAN_COUNT));
		view.findViewById(R.id.btn_bookshelf_series_close).setOnClickListener(this);
		// With askPortal true, the portal may be asked once if the store has no match.
		loadSeries(true);
		return view;
	}

	@Override
	public void onDestroy() {
		if (receiver != null) BroadcastTool.unregisterLocalReceiver(receiver);
		if (volleyTag != null) MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
		super.onDestroy();
	}

	/** Reads the series off the main thread; when it isn't stored and askPortal, its first page is asked for again. */
	private void loadSeries(final boolean askPortal) {
		final int seriesId = getArguments().getInt(KEY_SERIES_ID);
		MyApplication.instance.executorService.execute(new Runnable() {
			@Override
			public void run() {
				Series found = null;
				try {
					// Every page type, channel and series is scanned without stopping early, so
					// when the same id appears more than once the last match wins. An exception
					// ends the scan and keeps whatever was found before it.
					for (int pageType : pageTypes()) {
						for (Channel channel : BookStoreAndSetDAO.getInstance().getBookSetData(pageType)) {
							for (Series series : channel.seriesList) {
								if (series.id == seriesId) found = series;
							}
						}
					}
				} catch (Exception e) {
					LogTool.error(e);
				}
				final Series series = found;
				Activity activity = getActivity();
				// The fragment may have been detached while the scan ran; then the result is
				// dropped.
				if (activity == null) return;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Checked again on the UI thread because the view may have gone between
						// posting and running.
						if (getActivity() == null || rvBooks == null) return;
						// With askPortal false, a missing series reaches showSeries as null and
						// only the empty text is shown, so each lookup asks the portal at most
						// once.
						if (series == null && askPortal) requestSeries();
						else showSeries(series);
					}
				});
			}
		});
	}

	private void requestSeries() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Answers for other page types are ignored. Only the first page type is requested,
				// so for app types 3 and 5 only the recommend page is refreshed, though both pages
				// are searched afterwards.
				if (intent.getIntExtra("key_worker_data", -1) != pageTypes()[0]) return;
				BroadcastTool.unregisterLocalReceiver(this);
				receiver = null;
				if ("book_set_data_success".equals(intent.getAction())) {
					loadSeries(false);
				} else {
					showSeries(null);
					if (getActivity() instanceof VVPTokenActivity) ((VVPTokenActivity) getActivity()).networkErrorToast();
				}
			}
		};
		IntentFilter filter = new IntentFilter("book_set_data_success");
		filter.addAction("book_set_data_fail");
		BroadcastTool.registerLocalReceiver(receiver, filter);
		// The timestamp makes the tag specific to this request, so cancelling it leaves other
		// screens' requests alone.
		volleyTag = "frag_bookshelf_series" + System.currentTimeMillis();
		BookSetWorker.requestBookSetData(volleyTag, pageTypes()[0]);
	}

	/** The pages whose series the dialog shows: the store's (app type 3 or 5) recommend and discover pages, else the book set's. */
	private int[] pageTypes() {
		int edition = getArguments().getInt(KEY_EDITION);
		return edition == 3 || edition == 5
				? new int[]{BookSetWorker.PAGE_TYPE_STORE_RECOMMEND, BookSetWorker.PAGE_TYPE_STORE_DISCOVER}
				: new int[]{BookSetWorker.PAGE_TYPE_BOOK_SET};
	}

	private void showSeries(Series series) {
		// A found series with no books also shows the empty text, but its name and the empty grid
		// are still set.
		boolean empty = series == null || series.mBooks.isEmpty();
		tvEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
		if (series == null) return;
		tvTitle.setText(series.name);
		Resources res = getResources();
		rvBooks.setAdapter(new BookSetPackageContentRVAdapter(getActivity(), series.mBooks,
				res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE, SPAN_COUNT,
				res.getDimension(R.dimen.bookshelf_series_book_width), res.getDimension(R.dimen.bookshelf_series_book_width) * 4 / 3,
				res.getDimension(R.dimen.ui_margin_small), res.getDimension(R.dimen.ui_margin_small), series, this));
	}

	@Override
	public void onClick(View v) {
		// Only the close button uses this listener. State loss is allowed so a tap after the host
		// has saved its state doesn't throw.
		dismissAllowingStateLoss();
	}

	@Override
	public void onClickToLogin() {
		// With any other host, the login tap is ignored.
		if (getActivity() instanceof VVPTokenActivity) ((VVPTokenActivity) getActivity()).showLoginDialog();
	}

	@Override
	public void onClickToPay(int id, int itemType, int bookType, String name, String companyIdentifier,
							 String identifier, int companyId, String cover) {
		if (!(getActivity() instanceof VVPTokenActivity)) return;
		VVPTokenActivity activity = (VVPTokenActivity) getActivity();
		// Without network the pay dialog is never opened, only a toast is shown.
		if (RequestWorker.networkIsAvailable())
			activity.showPayFragment(id, itemType, bookType, name, companyIdentifier, identifier, companyId, cover);
		else
			activity.networkErrorToast();
	}

	@Override
	public void onClickBookDetail(Book book) {
		BookViewerWorker.getInstance().openBookLoadingAct(getActivity(), book.id, false, book.companyId,
				book.companyIdentifier, book.identifier, book.type);
	}
}
