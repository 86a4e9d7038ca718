/*
 * Shows one tab of search results: the category searchItem.name under keyTag. A
 * MicroLibSearchEvent starts doSearch on the executor; it sets the page number in the activity's
 * state store and calls the network, and a fresh reply is recorded in history and stored through
 * CateCache. A ResultReadyEvent then appends the page to the adapter and saves the list, hasMore
 * and the page number in store maps keyed by category. Code touching the page number or hasMore
 * locks on the state store, and lastPage stops one page from being appended twice. onCreate reads
 * the arguments set by newInstance.
 */
package com.bravano.vvportal.microlib.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.microlib.model.BookItem;
import com.bravano.vvportal.microlib.model.MicroLibComponent;
import com.bravano.vvportal.microlib.model.SearchHistoryRecord;
import com.bravano.vvportal.microlib.data.repository.SearchHistoryRepository;
import com.bravano.vvportal.microlib.event.ResultReadyEvent;
import com.bravano.vvportal.microlib.event.SearchDoneEvent;
import com.bravano.vvportal.network.CateCache;
import com.bravano.vvportal.network.DataCallback;
import com.bravano.vvportal.network.NetworkUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

public class MicroLibAdvResultFragment extends BaseFragment {
    @BindView(R.id.tv_micro_lib_search_result)
    TextView tvHint;

    @BindView(R.id.rv_micro_lib_search_result)
    RecyclerView rv;

    private Unbinder unbinder;
    private MicroLibActivity activity;
    private MicroLibSearchAdapter resultAdapter;
    private SearchItem searchItem;
    private String keyTag;
    /**
     * The last page appended to the adapter. It is saved across recreation and reset to 0 by each
     * new search.
     */
    private int lastPage;
    /** The keyword searched for last: the answer to an earlier search is dropped. */
    private String askedKeyword;

    /**
     * Both values are read back in onCreate under the same keys.
     */
    public static MicroLibAdvResultFragment newInstance(SearchItem searchItem, String keyTag) {
        Bundle args = new Bundle();
        args.putSerializable("KEY_DATA", searchItem);
        args.putString("KEY_TAG", keyTag);
        MicroLibAdvResultFragment fragment = new MicroLibAdvResultFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initRecyclerView needs the bound rv, so binding comes first.
        View view = inflater.inflate(R.layout.fragment_micro_lib_adv_result, container, false);
        unbinder = ButterKnife.bind(this, view);
        initRecyclerView();
        EventBus.getDefault().register(this);

        // The root consumes every touch that reaches it, so those touches go no further.
        view.setOnTouchListener((v, e) -> consumeTouch(v, e));
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Assumes arguments exist, which newInstance guarantees.
        searchItem = (SearchItem) args.getSerializable("KEY_DATA");
        keyTag = args.getString("KEY_TAG");
        if (savedInstanceState != null) {
            // Restoring it keeps a page appended before recreation from being appended again.
            lastPage = savedInstanceState.getInt("KEY_LAST_PAGE");
        }
    }

    @Override
    protected void onContextAttached(Context context) {
        activity = (MicroLibActivity) getActivity();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("KEY_LAST_PAGE", lastPage);
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        unbinder.unbind();
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchPageSelected(SearchPageSelectedEvent e) {
        // Only the tab whose category matches reacts. With no stored list it shows 0 and posts
        // PageSwitchEvent; otherwise it shows the stored count.
        if (e.item.name.equals(searchItem.name)) {
            List<BookItem> list = getResultList();
            if (list == null) {
                showResultCount(0);
                EventBus.getDefault().post(new PageSwitchEvent(searchItem.name, keyTag));
            }
            else {
                showResultCount(list.size());
            }
        }
    }

    private void initRecyclerView() {
        // The stored list may be null. The method is called again for each page-1 result, which
        // replaces the adapter.
        List<BookItem> list = getResultList();
        boolean hasMore = hasMore();

        resultAdapter = new MicroLibSearchAdapter(getActivity(), list, false, true, hasMore, searchItem.name);
        resultAdapter.setBookInfo(activity.bookId, activity.bookIdf);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setAdapter(resultAdapter);
    }

    private void saveResultList(List<BookItem> list) {
        // Results are stored per keyTag and then per category; null clears the entry.
        Map<String, List<BookItem>> data = activity.getStateStore().getResultMap(keyTag);
        data.put(searchItem.name, list);
    }

    private void setHasMore(boolean b) {
        // This map is keyed by category only, not by keyTag.
        Map<String, Boolean> data = activity.getStateStore().getHasMoreMap();
        data.put(searchItem.name, b);
    }

    private void searchRemote(boolean isLoadMore, String keyword, MicroLibComponent searchComponent) {
        // Moves the network call off the main thread.
        MyApplication.instance.executorService.execute(() -> doSearch(isLoadMore, keyword, searchComponent));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDoReqEvent(MicroLibSearchEvent event) {
        if (event.category.equals(searchItem.name) && event.tag.equals(keyTag)) {
            // Set on the main thread before the background search starts, so a newer event
            // replaces it before an older reply is checked.
            askedKeyword = event.keyword;
            searchRemote(event.loadMore, event.keyword, event.component);
        }
    }

    // 消费所有触摸事件
    private static boolean consumeTouch(View unused, MotionEvent event) {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResultReady(ResultReadyEvent e) {
        // Only this tab's own results count: another tab's page must not set this tab's lastPage or hasMore.
        if (e.tag.equals(keyTag) && e.category.equals(searchItem.name)) {
            String assignedTag = e.category;
            if (e.results != null) {
                synchronized (activity.getStateStore()) {
                    int currentPage = getCurrentPage();
                    // For example, with pageLimit 20, page 3 returning 12 results means no more
                    // pages; so does currentPage reaching pageCount. This branch only ever sets
                    // false.
                    if (e.pageCount == currentPage || e.results.size() < activity.pageLimit) {
                        setHasMore(false);
                    }
                    boolean hasMore = hasMore();
                    // For example, with lastPage 2 and currentPage 2, a repeated event is not
                    // appended.
                    if (assignedTag.equals(searchItem.name) && lastPage != currentPage) {
                        if (currentPage == 1) {
                            // Page 1 starts a new search from an empty list.
                            saveResultList(null);
                            // Rebuilds the adapter from the now-cleared list before the first page
                            // is appended.
                            initRecyclerView();
                        }
                        resultAdapter.appendData(e.results, hasMore);
                        // Stores a copy, so the store does not share the adapter's list.
                        List<BookItem> list = new ArrayList<>(resultAdapter.getData());
                        showResultCount(list.size());
                        saveResultList(list);
                    }
                    // Updated even when the append was skipped.
                    lastPage = currentPage;
                }
            }
            else {
                // A null result shows 0 and leaves the page state as it was.
                showResultCount(0);
            }
        }
    }

    private int getCurrentPage() {
        Integer page = activity.getStateStore().getPageMap().get(searchItem.name);
        // A missing entry counts as page 1.
        return page == null ? 1 : page;
    }

    private void setCurrentPage(int page) {
        Map<String, Integer> pages = activity.getStateStore().getPageMap();
        pages.put(searchItem.name, page);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void resetResultPageState(ClearSearchEvent event) {
        if (resultAdapter != null) {
            boolean hasMore = hasMore();
            resultAdapter.setHasMore(hasMore);
        }
        if (activity.getStateStore() != null) {
            saveResultList(null);
        }
        showResultCount(0);
    }

    private List<BookItem> getResultList() {
        Map<String, List<BookItem>> data = activity.getStateStore().getResultMap(keyTag);
        return data.get(searchItem.name);
    }

    private void recordSearch(String keyword) {
        // History is written on the executor, not on the network callback's thread.
        MyApplication.instance.executorService.execute(() -> saveSearchHistory(keyword));
    }

    /**
     * Runs on the executor. The page is chosen under the store lock. For example, a load-more at
     * page 2 requests and stores page 3, while a new search stores page 1, resets lastPage and
     * sets hasMore.
     */
    private void doSearch(boolean isLoadMore, String keyword, MicroLibComponent searchComponent) {
        try {
            int realPageIndex;
            synchronized (activity.getStateStore()) {
                if (isLoadMore) {
                    int currentPage = getCurrentPage();
                    realPageIndex = currentPage + 1;
                }
                else {
                    realPageIndex = 1;
                    lastPage = 0;
                    setHasMore(true);
                }
                setCurrentPage(realPageIndex);
            }
            // The category "全部" uses searchAll with no category argument; every other category
            // passes its name to searchInCategory.
            if (searchItem.name.equals("全部")) {
                NetworkUtil.searchAll(null, new DataCallback() {
                    @Override
                    public void onSuccess(String response, Map<String, String> updates) {
                        // History is recorded for every success, even when the reply is then
                        // dropped as stale.
                        recordSearch(keyword);
                        if (!keyword.equals(askedKeyword)) return;
                        CateCache.saveSearchResult(response,
                                activity.bookId,
                                activity.bookIdf,
                                keyword,
                                keyTag,
                                searchItem.name);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed load-more puts the page back, so the next load-more asks for
                        // the same page again.
                        rollBackPage(isLoadMore, realPageIndex);
                        activity.onLoadFailed();
                    }
                }, String.valueOf(activity.bookId), searchComponent.searchKey, keyword, realPageIndex, activity.pageLimit, searchComponent.id);
            }
            else {
                NetworkUtil.searchInCategory(null, new DataCallback() {
                    @Override
                    public void onSuccess(String response, Map<String, String> updates) {
                        recordSearch(keyword);
                        if (!keyword.equals(askedKeyword)) return;
                        CateCache.saveSearchResult(response,
                                activity.bookId,
                                activity.bookIdf,
                                keyword,
                                keyTag,
                                searchItem.name);
                    }

                    @Override
                    public void onError(Throwable e) {
                        rollBackPage(isLoadMore, realPageIndex);
                        activity.onLoadFailed();
                    }
                }, String.valueOf(activity.bookId), searchComponent.searchKey, keyword, realPageIndex, activity.pageLimit, searchComponent.id, searchItem.name);
            }
        }
        catch (JSONException | UnsupportedEncodingException e) {
            // Here the page number set above is not rolled back.
            e.printStackTrace();
            activity.onLoadFailed();
        }
    }

    private void saveSearchHistory(String keyword) {
        List<SearchHistoryRecord> list = new ArrayList<>();
        // The timestamp is in epoch seconds.
        long epochSecond = System.currentTimeMillis() / 1000;
        list.add(new SearchHistoryRecord(-1, keyword, -1, epochSecond, activity.bookId, activity.bookCompanyId, MyApplication.instance.member.id, 0));
        SearchHistoryRepository.getInstance().insertHistory(list, activity.bookId, activity.bookIdf);
        // Posted only after the insert returns.
        EventBus.getDefault().post(new SearchDoneEvent(true, 0));
    }

    private void rollBackPage(boolean isLoadMore, int page) {
        synchronized (activity.getStateStore()) {
            // The page is undone only if it still equals the failed page. For example, failed page
            // 3 with current 3 becomes 2, but if a new search has set page 1, it stays 1.
            if (isLoadMore && getCurrentPage() == page) {
                setCurrentPage(page - 1);
            }
        }
    }

    private boolean hasMore() {
        Boolean hasMore = activity.getStateStore().getHasMoreMap().get(searchItem.name);
        // A missing entry counts as true, so a new tab offers more results.
        return hasMore != null ? hasMore : true;
    }

    private void showResultCount(int count) {
        // Needs the bound tvHint, so this may only run while the view exists.
        tvHint.setText(getString(R.string.s0021, count));
    }

}
