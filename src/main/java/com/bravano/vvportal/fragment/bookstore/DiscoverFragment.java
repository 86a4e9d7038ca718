/*
 * Draws the popular channels held in the store's data fragment, with the row adapter and scan
 * button shared with RecommendFragment. onActivityCreated shows what the data fragment holds at
 * once, then registers the channel receiver and reads the database, which refills the data
 * fragment and redraws through the store. Each selection asks the portal again. Pushing or popping
 * a detail page goes through FragmentWorker, and afterwards setPagerScrollByStack sets whether the
 * store's pager may swipe.
 */
package com.bravano.vvportal.fragment.bookstore;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.fragment.data.DataFragment;
import com.bravano.vvportal.interfaces.OnDiscoverPageSelectedListener;
import com.bravano.vvportal.recyclerview.adapter.store.StoreRecAdapter;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.BookSetWorker;
import com.bravano.vvportal.worker.uiworker.FragmentWorker;

import java.util.ArrayList;

/**
 * The store's discover page (not in the light store). It shows the popular channels the store
 * holds in its data fragment and, like the recommend page, keeps an inner stack of book detail
 * pages; while one is stacked, the primary pager does not swipe.
 */
public class DiscoverFragment extends Fragment implements OnDiscoverPageSelectedListener {

	/**
	 * The tag under which every stacked detail page is added to the child container.
	 */
	private static final String TAG_DETAIL = "frag_tag_dis_detail";

	private StoreRecAdapter adapter;
	private BroadcastReceiver dataReceiver;

	public static DiscoverFragment newInstance() {
		return new DiscoverFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof BookStoreActivity)
			((BookStoreActivity) activity).setOnDiscoverPageSelectedListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_store_discover, container, false);
		// The shared setup disables pull-to-refresh, so a fresh request only comes from
		// onDiscoverPageSelected.
		adapter = RecommendFragment.ChannelRows.setAdapter(this, (PullRefreshRecyclerView) view.findViewById(R.id.ptr_store_discover));
		RecommendFragment.setScan(this, view.findViewById(R.id.btn_store_discover_scan));
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Drawn first from the data fragment, so rows show before the database read finishes.
		refreshPopDataFromDb();
		// Kept so onDestroy can unregister it.
		dataReceiver = RecommendFragment.registerChannelReceiver(this, BookSetWorker.PAGE_TYPE_STORE_DISCOVER);
		RecommendFragment.readChannelsFromDb(this, BookSetWorker.PAGE_TYPE_STORE_DISCOVER);
	}

	@Override
	public void onDestroy() {
		if (dataReceiver != null) BroadcastTool.unregisterLocalReceiver(dataReceiver);
		super.onDestroy();
	}

	@Override
	public void onDiscoverPageSelected() {
		// The swipe state is set again on selection, since the stack may have changed while
		// another page was shown.
		setPagerScrollByStack();
		BookSetWorker.requestBookSetData(RecommendFragment.VOLLEY_TAG, BookSetWorker.PAGE_TYPE_STORE_DISCOVER);
	}

	/**
	 * Redraws the popular channel rows from the store's stored data.
	 */
	public void refreshPopDataFromDb() {
		// Before onCreateView the adapter does not exist, so a call from the store then does
		// nothing.
		if (getView() == null) return;
		ArrayList<Channel> channels = null;
		Activity activity = getActivity();
		if (activity instanceof BookStoreActivity) {
			DataFragment dataFragment = ((BookStoreActivity) activity).getDataFragment();
			if (dataFragment != null) channels = dataFragment.getPopChannels();
		}
		// channels stays null when the activity is not the store or has no data fragment, and is
		// passed to the adapter as null.
		adapter.refreshData(channels);
	}

	public void addBookDetailFragment(int itemId, int companyId, String companyIdentifier, String itemIdentifier) {
		pushDetail(RecommendFragment.ItemDetailPage.newBook(itemId, companyId, companyIdentifier, itemIdentifier));
	}

	public void addSeriesFrag(int seriesId, String seriesIdentifier, String seriesName) {
		// The series detail opens over the store, not in this page's stack, so the pager's swipe
		// state is left alone.
		RecommendFragment.openSeriesDetail(getActivity(), seriesId, seriesIdentifier, seriesName);
	}

	void pushDetail(Fragment detail) {
		FragmentWorker.pushChildFragment(this, R.id.container_store_discover_child, detail, TAG_DETAIL);
		// After each push the pager swipe is set again; with a detail page stacked it is not at
		// its top.
		setPagerScrollByStack();
	}

	public void popToDis() {
		FragmentWorker.popAllChildFragments(this);
		setPagerScrollByStack();
	}

	/**
	 * Closes the top detail page. Returns true when none was open (the page is at its top).
	 */
	public boolean popDisFrag() {
		// Returns true when there was nothing to pop, so the caller can handle back itself.
		boolean isTop = FragmentWorker.popChildFragment(this);
		setPagerScrollByStack();
		return isTop;
	}

	private void setPagerScrollByStack() {
		Activity activity = getActivity();
		// Acts only while the store's current page value is 101; swiping is allowed just when the
		// stack is at its top.
		if (activity instanceof BookStoreActivity && ((BookStoreActivity) activity).curFakePage == 101)
			((BookStoreActivity) activity).setPagerScroll(FragmentWorker.isTopOfRecDis(this));
	}
}
