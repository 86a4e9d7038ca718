/*
 * Shows a paged list of books for one category, 50 per page. loadPage requests a page on an io
 * thread, onPageLoaded parses it with CateCache and posts a CateLoadEvent, and onGetData receives
 * any such event on the main thread and either appends it or replaces the list. The page counter
 * is raised before a load-more request and lowered again on failure, so the next attempt asks for
 * the same page. isInner marks an instance embedded in the category browser, with its title hidden
 * and the instance not retained. setCate lets the parent point an existing instance at another
 * category.
 */
package com.bravano.vvportal.microlib.cate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.microlib.MicroLibCateItemAdapter;
import com.bravano.vvportal.microlib.event.CateBookSelectEvent;
import com.bravano.vvportal.microlib.model.BookItem;
import com.bravano.vvportal.microlib.model.CateItem;
import com.bravano.vvportal.network.CateCache;
import com.bravano.vvportal.network.CateLoadEvent;
import com.bravano.vvportal.network.NetworkUtil;
import com.bravano.vvportal.util.ClickUtils;
import com.bravano.vvportal.util.TextViewUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MicroLibCateItemFragment extends BaseFragment {

    @BindView(R.id.rv_micro_lib_cate_item)
    RecyclerView rv;
    @BindView(R.id.tv_micro_lib_cate_item)
    TextView tvTitle;
    @BindView(R.id.srl_micro_lib_item)
    SmartRefreshLayout srl;
    @BindView(R.id.group_micro_lib_cate_item_title)
    View groupTitle;

    private MicroLibActivity activity;
    private MicroLibCateItemAdapter adapter;
    private Unbinder unbinder;

    /**
     * Books loaded so far; null means the first page has not arrived, and setupContent uses that
     * to decide whether to fetch.
     */
    private List<BookItem> items;

    private CateItem cate;

    /**
     * 1-based page number of the last page requested.
     */
    private int page;
    private boolean hasMore = true;

    private boolean isInner;

    public static MicroLibCateItemFragment newInstance(CateItem cate, boolean isInner) {
        Bundle args = new Bundle();
        args.putSerializable("KEY_DATA", cate);
        args.putBoolean("KEY_INNER", isInner);
        MicroLibCateItemFragment fragment = new MicroLibCateItemFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_micro_lib_cate_item, container, false);

        unbinder = ButterKnife.bind(this, root);

        // Consuming every touch keeps taps from reaching views underneath.
        root.setOnTouchListener((v, event) -> true);

        setupContent();

        // Registration follows setupContent, so the first request's CateLoadEvent is only caught
        // if it is delivered after this point, which the main-thread hop ensures.
        EventBus.getDefault().register(this);
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cate = (CateItem) getArguments().getSerializable("KEY_DATA");
        isInner = getArguments().getBoolean("KEY_INNER");
        page = 1;

        // Only standalone instances are retained; Android does not allow retaining a fragment
        // nested in another fragment, which is how inner instances are added.
        if (!isInner) {
            setRetainInstance(true);
        }
    }

    @Override
    protected void onContextAttached(Context context) {
        activity = (MicroLibActivity) getActivity();
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        unbinder.unbind();

        super.onDestroyView();
    }

    /**
     * The paging state is reset and the argument rewritten, so a recreated fragment also shows the
     * new category; setupContent then rebuilds the adapter and loads page 1, so the view must
     * already be bound.
     */
    public void setCate(CateItem cate) {
        this.cate = cate;

        items = null;
        hasMore = true;
        page = 1;

        getArguments().putSerializable("KEY_DATA", cate);

        setupContent();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetData(CateLoadEvent e) {

        // A null refresh layout means the view has been destroyed, so the event is dropped.
        if (srl == null) {
            return;
        }

        if (e.success) {
            // A page of fewer than 50 items is treated as the last one: 37 items disables
            // load-more, while a full page of 50 leaves it enabled, and the next request may
            // return nothing.
            boolean allLoaded = (e.list.size() < 50);
            srl.setEnableLoadMore(!allLoaded);
            hasMore = !allLoaded;

            if (e.loadMore) {
                // If items is the adapter's own data list, addData already appends to it and
                // adding here would duplicate the books; otherwise items is updated separately.
                if (items != adapter.getData()) {
                    items.addAll(e.list);
                }
                adapter.addData(e.list);

            } else {
                items = e.list;
                adapter.replaceData(e.list);
            }
        } else {
            activity.onLoadFailed();
            if (e.loadMore) {
                // The page that failed is given back, so the next load-more asks for it again.
                page--;
            }
        }

        // Always called, so the load-more indicator stops after success and failure alike.
        srl.finishLoadMore();
    }

    private void setupViews() {
        if (isInner) {
            groupTitle.setVisibility(View.GONE);
        } else {
            groupTitle.setVisibility(View.VISIBLE);
            groupTitle.setBackgroundColor(activity.themeColor);
        }

        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(activity));

        // The adapter is built from the retained items, which may be null before the first page.
        adapter = new MicroLibCateItemAdapter(items);
        rv.setAdapter(adapter);

        if (cate != null) {
            TextViewUtils.setText(tvTitle, cate.name);
        }

        // The load-more setting is restored from hasMore, so a recreated view does not offer more
        // pages after the last one.
        if (hasMore) {
            srl.setEnableLoadMore(true);
        } else {
            srl.setEnableLoadMore(false);
        }

        srl.setOnLoadMoreListener((com.scwang.smart.refresh.layout.listener.OnLoadMoreListener) layout -> onLoadMore(layout));
        adapter.setOnItemClickListener((adapter, view, position) -> onItemClick(adapter, view, position));
    }

    private void onLoadMore(com.scwang.smart.refresh.layout.api.RefreshLayout refreshLayout) {
        // Worked example: after page 2, load-more raises page to 3 and requests it; if that fails,
        // onGetData or onLoadMoreFailed lowers it back to 2.
        page++;
        loadPage(true);
    }

    private void setupContent() {
        setupViews();

        if (items == null) {
            loadPage(false);
        } else {
            adapter.replaceData(items);
        }
    }

    @SuppressLint("CheckResult")
    private void loadPage(boolean autoAppend) {

        // With no network, the failure is reported at once and a load-more request has its page
        // rolled back.
        if (!NetworkUtil.isNetworkAvailable()) {
            activity.onLoadFailed();
            onLoadMoreFailed(autoAppend);
            return;
        }

        try {
            String bId = String.valueOf(activity.bookId);
            String bookType = String.valueOf(1449227997);
            int cateId;

            // A category with a parent id loads its parent's books; for example, parentId 12
            // requests category 12, matching the case where the browser shows the list for a
            // single child.
            if (cate.hasParentId()) {
                cateId = cate.parentId;
            } else {
                cateId = cate.id;
            }

            String cId = String.valueOf(cateId);
            String pageIndex = String.valueOf(page);
            String pageSize = "50";

            NetworkUtil.getCateBooks(bId, bookType, cId, pageIndex, pageSize)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(pair -> onPageLoaded(autoAppend, pair), throwable -> {
                        onLoadError(throwable);
                        activity.runOnUiThread(() -> onLoadMoreFailed(autoAppend));
                    });

        } catch (Exception e) {
            e.printStackTrace();
            activity.onLoadFailed();
            onLoadMoreFailed(autoAppend);
        }
    }

    private void onLoadMoreFailed(boolean autoAppend) {
        // Only load-more failures roll back the page; a failed first load leaves page at 1.
        if (autoAppend) {
            page--;
            if (srl != null) {
                srl.finishLoadMore();
            }
        }
    }

    private void onLoadError(Throwable throwable) {
        ErrorLogger.log(throwable);
        activity.onLoadFailed();
    }

    private void onPageLoaded(boolean autoAppend, Pair pair) {
        // Parsing happens on the io thread; the posted event reaches onGetData on the main thread
        // because of its ThreadMode.MAIN subscription.
        CateLoadEvent e = CateCache.parseBooks((String) pair.first, activity.bookId, activity.bookIdf);
        e.loadMore = autoAppend;
        EventBus.getDefault().post(e);
    }

    /**
     * Static because it needs no instance state; the chosen book leaves this fragment only as a
     * CateBookSelectEvent.
     */
    private static void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (ClickUtils.isFastClick()) return;

        Object item = adapter.getItem(position);

        if (item instanceof BookItem) {
            BookItem bookItem = (BookItem) item;
            EventBus.getDefault().post(new CateBookSelectEvent(bookItem));
        }
    }

    @OnClick(R.id.btn_return_micro_lib_cate_item)
    public void onReturnClick() {
        activity.onBackPressed();
    }
}
