/*
 * Shows one book's pages in a list with pull-to-refresh, and picks for each load whether to fetch
 * from the network or read stored data. On a fresh start, onCreateView calls loadPages(false). On
 * an io thread, that asks NetworkUtil.shouldRequest whether to fetch, then goes on to loadData (a
 * network request that saves its reply with CateCache) or to loadFromLocal (reads
 * PageInfoRepository and PageRequestFactory on io, then calls showPageData on the main thread).
 * EventBus handlers carry the chain on: PageInfoEvent sets currentPageInfo and requests that
 * page's detail, and PageDataEvent reloads from local data. The fragment shares bookExtend,
 * themeColor and the state store with the activity, so onContextAttached and onCreate must run
 * before onCreateView.
 */
package com.bravano.vvportal.microlib.page;


import io.reactivex.ObservableEmitter;


import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.config.AppConfig;
import com.bravano.vvportal.database.helper.session.DbSession;
import com.bravano.vvportal.database.helper.session.DbSessionManager;
import com.bravano.vvportal.fragment.state.FragmentStateStore;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.microlib.bean.PageInfo;
import com.bravano.vvportal.microlib.data.PageRequestFactory;
import com.bravano.vvportal.microlib.data.repository.PageConfigRepository;
import com.bravano.vvportal.microlib.data.repository.PageInfoRepository;
import com.bravano.vvportal.microlib.event.KeywordReadyEvent;
import com.bravano.vvportal.microlib.event.PageDataEvent;
import com.bravano.vvportal.microlib.event.PageInfoEvent;
import com.bravano.vvportal.microlib.event.SearchImgBindEvent;
import com.bravano.vvportal.entity.CateRequest;
import com.bravano.vvportal.network.CateCache;
import com.bravano.vvportal.network.DataCallback;
import com.bravano.vvportal.network.NetworkUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

public class MicroLibPageFragment extends BaseFragment {

    @BindView(R.id.rv_micro_lib_page)
    public RecyclerView rv;

    @BindView(R.id.srl_view_micro_lib_page)
    RefreshLayout refreshLayout;

    /**
     * Taken from the activity's state store in initSparseArray and handed to the adapter, so the
     * adapter and the store hold one instance; onSaveInstanceState writes it back.
     */
    protected SparseIntArray pageStates;

    /**
     * Starts at 1 and is never changed in this class; it is passed as-is to shouldRequest and
     * savePageDetail.
     */
    private int pageIndex = 1;
    /**
     * The same code goes to requestPageList, shouldRequest and both CateCache saves, so the stored
     * entries and the cache check match.
     */
    private int requestCode = 1449227997;
    private io.reactivex.disposables.CompositeDisposable disposables;
    private Unbinder unbinder;
    private MicroLibActivity activity;
    /**
     * Written on an io thread in emitPageInfo and on the main thread in onPageInfoEvent, and read
     * on the executor in requestNextPage; volatile makes each write visible across these threads.
     */
    private volatile PageInfo currentPageInfo;
    private PageAdapter adapter;
    private boolean autoRefresh;

    public static MicroLibPageFragment newInstance() {
        Bundle args = new Bundle();
        MicroLibPageFragment fragment = new MicroLibPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // 从本地读取页面信息，有数据时才发送页面列表
    private void emitPageInfo(io.reactivex.ObservableEmitter<List<CateRequest>> e) {
        // Runs on the io thread as the source of loadFromLocal and uses only the first stored
        // page. If the list is empty or its first entry is null, nothing is emitted, so
        // showPageData does not run and the refresh indicator is not finished.
        List<PageInfo> pages = PageInfoRepository.getInstance().getPageInfos(activity.bookId, activity.bookIdf);
        if (!pages.isEmpty()) {
            // Setting this here gives later shouldRequest calls, requestNextPage and
            // adapter.setData this page's id.
            currentPageInfo = pages.get(0);
            if (currentPageInfo != null) {
                // Stored on the activity before the requests are built, because isSinglePage picks
                // their shape here and showPageData reads bookExtend again.
                activity.bookExtend = PageConfigRepository.getInstance().getPageConfig(activity.bookId);
                List<CateRequest> requests = PageRequestFactory.getInstance().getPageRequests(activity.bookId, activity.bookIdf, currentPageInfo.id, activity.bookExtend.isSinglePage());
                e.onNext(requests);
            }
        }
    }

    /**
     * Pull-to-refresh only hands over to the activity; the indicator is finished only in
     * showPageData.
     */
    private void onRefresh(RefreshLayout refreshLayout) {
        activity.reloadData();
    }

    /**
     * loadPages has no observeOn, so this runs on the io thread, and loadData or loadFromLocal
     * start there.
     */
    private void onQueryResult(Boolean needRequest) {
        if (needRequest) {
            loadData();
        }
        else {
            loadFromLocal();
        }
    }

    /**
     * Runs on the main thread when loadFromLocal delivers it, and directly from onCreateView for a
     * restored list. The first request sets the theme color, which is 0 when it has no detail, and
     * its first item.
     */
    private void showPageData(List<CateRequest> requests) {
        if (!requests.isEmpty()) {
            CateRequest cr = requests.get(0);
            activity.themeColor = cr.detail != null ? cr.detail.themeColor : 0;
            adapter.setThemeColor(activity.themeColor);
            if (cr.items != null && !cr.items.isEmpty()) {
                activity.showItem(cr.items.get(0));
            }
            if (cr.detail != null && activity.bookExtend != null) {
                activity.applyDetail(cr);
                // 只保留第一个页面
                if (activity.bookExtend.isSinglePage()) {
                    requests.clear();
                    requests.add(cr);
                }
            }
        }
        // With no current page the id defaults to 1, as in initRecyclerView. An empty list still
        // goes to setData.
        adapter.setData(requests, false, currentPageInfo == null ? 1 : currentPageInfo.id);
        // unbind sets this field to null, so a result that arrives after onDestroyView skips
        // finishRefresh.
        if (null != refreshLayout) {
            refreshLayout.finishRefresh();
        }
    }

    private void queryPageList(boolean remote, io.reactivex.ObservableEmitter<Boolean> e) {
        // The session is only for the shouldRequest check. finally closes it through the manager,
        // whether the check returns or throws.
        DbSession pageDbSession = DbSessionManager.getInstance().openSession();
        try {
            // 是否需要从网络获取
            e.onNext(remote || NetworkUtil.shouldRequest(pageDbSession,
                       pageIndex,
                       currentPageInfo == null ? 0 : currentPageInfo.id,
                       requestCode,
                       activity.bookId,
                       activity.bookIdf,
                       true));
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // After an exception the emitter gets no value and onQueryResult does not run, so the
            // local load is the only fallback.
            loadFromLocal();
        }
        finally {
            DbSessionManager.getInstance().closeSession();
        }
    }

    /**
     * When there is no network, the code goes straight to stored data.
     */
    private void loadData() {
        if (NetworkUtil.isNetworkAvailable()) {
            requestFirstPage();
        }
        else {
            loadFromLocal();
        }
        // Runs in both branches right after they return. It goes through notifyDataChanged because
        // loadData is reached on the io thread.
        notifyDataChanged();
    }

    /**
     * Success only stores the reply in CateCache and shows nothing itself. A request error, or a
     * JSON or encoding exception while building the request, falls back to stored data.
     */
    private void requestFirstPage() {
        try {
            NetworkUtil.requestPageList(null, String.valueOf(requestCode), String.valueOf(activity.bookId), new DataCallback() {
                @Override
                public void onSuccess(String response, Map<String, String> updates) {
                    CateCache.savePageList(response, activity.bookId, activity.bookIdf, requestCode);
                }

                @Override
                public void onError(Throwable e) {
                    loadFromLocal();
                }
            });
        }
        catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            loadFromLocal();
        }
    }

    /**
     * Runs on the application executor, started from onPageInfoEvent.
     */
    private void requestNextPage() {
        try {
            // The local copy keeps the null check and the id saved in the callback on one
            // PageInfo, even if currentPageInfo is reassigned meanwhile.
            final PageInfo pageInfo = currentPageInfo;
            if (pageInfo != null) {
                NetworkUtil.requestPageDetail(null, String.valueOf(pageInfo.id), String.valueOf(activity.bookId), new DataCallback() {
                    @Override
                    public void onSuccess(String response, Map<String, String> updates) {
                        CateCache.savePageDetail(response,
                                activity.bookId,
                                activity.bookIdf,
                                pageIndex,
                                pageInfo.id,
                                requestCode);
                    }

                    @Override
                    public void onError(Throwable e) {
                        loadFromLocal();
                    }
                });
            }
            else {
                loadFromLocal();
            }
        }
        catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            loadFromLocal();
        }
    }

    private void notifyDataChanged() {
        // Callers run both on the io thread (loadData) and on the main thread (event handlers);
        // runOnUiThread runs at once on the UI thread and posts otherwise.
        activity.runOnUiThread(() -> refreshAdapterData());
    }

    /**
     * Reads stored data on io, shows it on the main thread, and sends errors to ErrorLogger.
     */
    private void loadFromLocal() {
        // The subscription goes into disposables, which is created in onCreate; that method must
        // have run first.
        disposables.add(io.reactivex.Observable.create((io.reactivex.ObservableOnSubscribe<List<CateRequest>>) this::emitPageInfo)
                           .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                           .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                           .subscribe(requests -> showPageData(requests), ErrorLogger::log));
    }

    /**
     * Needs pageStates, so initSparseArray must run first, and rv and refreshLayout must already
     * be bound. The activity fills four of the adapter's constructor parameters.
     */
    private void initRecyclerView() {
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        int defaultPageId = currentPageInfo == null ? 1 : currentPageInfo.id;
        adapter = new PageAdapter(getActivity(), activity, activity, activity, activity, pageStates, defaultPageId, activity.bookId, activity.bookIdf, activity.bookCompanyIdf);
        rv.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(layout -> onRefresh(layout));
    }

    // 刷新列表notify
    private void refreshAdapterData() {
        // The only adapter update notifyDataChanged makes is this list from
        // activity.commonSearchHistory.
        adapter.setHotItems(activity.commonSearchHistory);
    }

    /**
     * Passing true skips the shouldRequest check and always goes to loadData.
     */
    @SuppressLint("CheckResult")
    public void loadPages(boolean remote) {
        io.reactivex.Observable.create((io.reactivex.ObservableOnSubscribe<Boolean>) e -> queryPageList(remote, e))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(b -> onQueryResult(b), ErrorLogger::log);
    }

    public void initSparseArray() {
        // Needs activity, so onContextAttached must have run; an empty array is used when the
        // store has none.
        pageStates = activity.getStateStore().getPageStates();
        if (pageStates == null) pageStates = new SparseIntArray();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binding must come before initRecyclerView, which uses rv and refreshLayout.
        View view = inflater.inflate(R.layout.fragment_micro_lib, container, false);
        unbinder = ButterKnife.bind(this, view);
        EventBus.getDefault().register(this);
        initSparseArray();
        initRecyclerView();

        FragmentStateStore fragmentStateStore = activity.getStateStore();
        // A fresh start loads pages. A recreation shows the list saved in onSaveInstanceState
        // without any load.
        if (savedInstanceState == null) {
            loadPages(false);
            //移除已实例化的页面结构
            if (fragmentStateStore != null) {
                fragmentStateStore.setPageList((List) null);
            }
        }
        else {
            //添加已执行过的页面结构
            if (fragmentStateStore != null) {
                List<CateRequest> cateRequestList = fragmentStateStore.getPageList();
                if (cateRequestList != null) {
                    // currentPageInfo is not restored, so here the adapter gets page id 1. In
                    // single-page mode the stored list is trimmed in place.
                    showPageData(cateRequestList);
                }
            }
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadFromLocal adds to this, so it must exist before any load starts.
        disposables = new io.reactivex.disposables.CompositeDisposable();
        autoRefresh = AppConfig.isAutoRefresh();
    }

    @Override
    protected void onContextAttached(Context context) {
        // Every other method reads activity, so the host must be a MicroLibActivity; any other
        // host makes this cast throw ClassCastException.
        activity = (MicroLibActivity) getActivity();
    }

    /**
     * Forces the network path through loadPages(true).
     */
    public void reloadPages() {
        loadPages(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != adapter) {
            // The adapter is null until onCreateView has run, hence the check here and in onPause.
            adapter.resume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != adapter) {
            adapter.pause();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by initSparseArray. The adapter data saved below is read back in the
        // recreation branch of onCreateView.
        activity.getStateStore().setPageStates(pageStates);
        FragmentStateStore fragmentStateStore = activity.getStateStore();
        if (fragmentStateStore != null) {
            if (adapter != null) {
                fragmentStateStore.setPageList(adapter.getData());
            }
        }
    }

    @Override
    public void onDestroyView() {
        // After this, rv and refreshLayout are null and no events are delivered.
        unbinder.unbind();
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Disposes the pending local loads, so showPageData does not run for a destroyed fragment.
        disposables.clear();
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeywordReady(KeywordReadyEvent e) {
        notifyDataChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPageDataEvent(PageDataEvent e) {
        loadFromLocal();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPageInfoEvent(PageInfoEvent e) {
        // For example, a successful event with two pages makes the first current and fetches its
        // detail on the executor. A failure or an empty list loads stored data instead.
        if (e.success && !e.pageInfos.isEmpty()) {
            currentPageInfo = e.pageInfos.get(0);
            MyApplication.instance.executorService.execute(() -> requestNextPage());
        }
        else {
            loadFromLocal();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchImgViewHolderBind(SearchImgBindEvent e) {
        notifyDataChanged();
    }

}
