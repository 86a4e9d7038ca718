package com.bravano.vvportal.fragment.bookstore;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.activity.VVPBookshelfActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.interfaces.OnBookshelfPageSelectedListener;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.recyclerview.adapter.PriRecBaseAdapter;
import com.bravano.vvportal.recyclerview.adapter.store.StoreRecAdapter;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.QRCodeWorker;

import java.util.ArrayList;

/**
 * The store's bookshelf page: the member's collected books and series, newest first, each a row
 * of the store's (a book with its cover, intro and price; a series with its books and a "more"
 * that opens the series dialog). The collection is read again each time the page is shown, an
 * item is added, or a member logs in or out. When the store switches here with a series to open
 * (a series just added from a detail page), the series dialog opens.
 */
public class BookshelfFragment extends Fragment implements OnBookshelfPageSelectedListener {

	private PullRefreshRecyclerView ptr;
	private View tvEmpty;
	private StoreRecAdapter adapter;
	private BroadcastReceiver collReceiver;

	public static BookshelfFragment newInstance() {
		return new BookshelfFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The store calls the page listeners without null checks, so the page registers at once.
		if (activity instanceof BookStoreActivity)
			((BookStoreActivity) activity).setOnBookshelfPageSelectedListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_store_bookshelf, container, false);
		ptr = (PullRefreshRecyclerView) view.findViewById(R.id.ptr_store_bookshelf);
		tvEmpty = view.findViewById(R.id.tv_store_bookshelf_empty);
		adapter = RecommendFragment.ChannelRows.setAdapter(this, ptr);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (collReceiver != null) BroadcastTool.unregisterLocalReceiver(collReceiver);
		collReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// After a member change, the books are asked of the portal again for the member now signed in.
				readColl(!"series_detail_add_coll_success".equals(intent.getAction()));
			}
		};
		IntentFilter filter = new IntentFilter("action_login_success");
		filter.addAction("action_logout_success");
		filter.addAction("series_detail_add_coll_success");
		BroadcastTool.registerLocalReceiver(collReceiver, filter);
		readColl(false);
	}

	@Override
	public void onDestroy() {
		if (collReceiver != null) BroadcastTool.unregisterLocalReceiver(collReceiver);
		super.onDestroy();
	}

	/** Reads the member's collection and shows it, one row an item; with ask, its books as the portal answers for the member. */
	private void readColl(final boolean ask) {
		if (getView() == null || MyApplication.instance.member == null) return;
		final int memberId = MyApplication.instance.member.id;
		MyApplication.instance.executorService.execute(() -> {
			final ArrayList<ShelfItem> items;
			try {
				items = BookStoreAndSetDAO.getInstance().getColl(memberId);
				if (ask) for (ShelfItem item : items) if (item.type == 1) item.goods = QRCodeWorker.requestBook(memberId, (Book) item.goods);
			} catch (Exception e) {
				LogTool.error(e);
				return;
			}
			ptr.post(() -> {
				if (getView() == null) return;
				ArrayList<Channel> rows = new ArrayList<>();
				for (ShelfItem item : items) {
					Channel row = new Channel();
					row.pageLineCount = 1;
					Series series;
					if (item.type == 1) {
						row.type = PriRecBaseAdapter.TYPE_BIG_IMG;
						series = new Series();
						series.mBooks.add((Book) item.goods);
					} else {
						row.type = PriRecBaseAdapter.TYPE_BANNER_SLIDER;
						series = (Series) item.goods;
						row.name = series.name;
						row.showInClient = true;
					}
					row.seriesList.add(series);
					rows.add(row);
				}
				adapter.refreshData(rows);
				tvEmpty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
				ptr.setVisibility(rows.isEmpty() ? View.GONE : View.VISIBLE);
			});
		});
	}

	/** A collected series' "more": its dialog. */
	void openSeries(int seriesId) {
		Activity activity = getActivity();
		if (activity instanceof VVPBookshelfActivity && !activity.isFinishing())
			((VVPBookshelfActivity) activity).openSeriesDialog(seriesId, MyApplication.instance.appInfo.appType);
	}

	@Override
	public void onBookshelfPageSelected(boolean openSeries, int id, int payed) {
		if (ptr != null) ptr.getRecyclerView().scrollToPosition(0);
		readColl(false);
		if (openSeries) openSeries(id);
	}

	@Override
	public void onBookshelfPageNotSelected() {
		Activity activity = getActivity();
		// A series dialog belongs to the bookshelf page: leaving the page closes it.
		if (activity instanceof VVPBookshelfActivity) {
			Fragment seriesDialog = ((VVPBookshelfActivity) activity).fragmentManager.findFragmentByTag("frag_tag_series_dialog");
			if (seriesDialog instanceof android.app.DialogFragment)
				((android.app.DialogFragment) seriesDialog).dismissAllowingStateLoss();
		}
	}
}
