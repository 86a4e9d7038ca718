/*
 * Shows a three-level category browser: a title naming the selected top category, a list of its
 * second-level categories, and a list of the chosen category's third-level children. When the
 * chosen category has no children, or has exactly one child that carries a parent id, the third
 * list is replaced by an embedded book list fragment. fetchCates runs requestCates on the
 * application executor. That path either fetches categories over the network and saves them with
 * CateCache, or calls reloadCates, which reads the top categories from CateManager on an RxJava io
 * thread and then applies them on the UI thread through postUpdateUi and applyCates. The instance
 * is retained, so the loaded categories and both selected indices survive recreation of the view.
 */
package com.bravano.vvportal.microlib.cate;



import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.CateRequest;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.microlib.CateSelectEvent;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.microlib.cate.event.CateTopSelectEvent;
import com.bravano.vvportal.microlib.data.dao.CateManager;
import com.bravano.vvportal.microlib.event.CateDataEvent;
import com.bravano.vvportal.microlib.model.CateItem;
import com.bravano.vvportal.microlib.model.MicroLibCate;
import com.bravano.vvportal.network.CateCache;
import com.bravano.vvportal.network.NetworkUtil;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.util.ClickUtils;
import com.bravano.vvportal.util.CollectionUtil;
import com.bravano.vvportal.util.TextViewUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

public class MicroLibCateFragment extends BaseFragment {

    /**
     * Index into topCates of the top category that is shown; it is reset only by onTopLevelSelect.
     */
    private int selectedTopIndex = 0;

    /**
     * Index into currentTopCate.children of the highlighted second-level row; it is set back to 0
     * whenever the top category changes.
     */
    private int selectedSecondIndex = 0;

    private CateItem currentCate;

    private MicroLibCate currentTopCate;

    /**
     * Written on an io thread in loadTopCates and read on the UI thread in applyCates, which runs
     * only after postUpdateUi hops to that thread; null means nothing has been loaded yet.
     */
    private ArrayList<MicroLibCate> topCates;

    private MicroLibCateSecondAdapter secondAdapter;

    private MicroLibCateThirdAdapter thirdAdapter;

    /**
     * Created once in onCreate and only cleared, never disposed, in onDestroyView, so a retained
     * instance can keep adding subscriptions after its view is rebuilt.
     */
    private io.reactivex.disposables.CompositeDisposable disposables;

    private CateRequest cateRequest;

    @BindView(R.id.srl_micro_lib_cate)
    SmartRefreshLayout srl;
    @BindView(R.id.tv_micro_lib_cate)
    TextView tv;
    @BindView(R.id.rv_micro_lib_level2)
    RecyclerView rvLevel2;
    @BindView(R.id.rv_micro_lib_level3)
    RecyclerView rvLevel3;
    @BindView(R.id.group_micro_lib_cate_title)
    View titleView;
    @BindView(R.id.btn_cate_micro_lib_cate)
    View btnTopCate;

    private Unbinder unbinder;

    private MicroLibActivity activity;

    public static MicroLibCateFragment newInstance(CateRequest request) {
        Bundle args = new Bundle();
        args.putSerializable("KEY_DATA", request);
        MicroLibCateFragment fragment = new MicroLibCateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must come from newInstance; a fragment built any other way has no
        // arguments, and this line would throw.
        cateRequest = (CateRequest) getArguments().getSerializable("KEY_DATA");
        disposables = new io.reactivex.disposables.CompositeDisposable();
        // Retaining the instance keeps topCates and the selection indices across configuration
        // changes, which lets onCreateView skip the reload.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_micro_lib_cate, container, false);

        unbinder = ButterKnife.bind(this, root);

        // Consuming every touch on the root keeps taps from passing through to views stacked
        // underneath this fragment.
        root.setOnTouchListener((v, event) -> true);

        initViews();

        // Registering after initViews ensures that the adapters exist before any event handler
        // such as onTopLevelSelect can use them.
        EventBus.getDefault().register(this);

        // A null list means first creation, so categories are fetched without forcing the network;
        // a retained instance only re-applies the data it already holds to the new views.
        if (topCates == null) {
            fetchCates(false);
        } else {
            postUpdateUi();
        }

        return root;
    }

    @Override
    protected void onContextAttached(Context context) {
        // The host must be a MicroLibActivity; the theme colour, book ids and navigation calls all
        // come from it.
        activity = (MicroLibActivity) getActivity();
    }

    @Override
    public void onDestroyView() {
        // Clearing the subscriptions stops pending requests from reaching views that are about to
        // be unbound.
        disposables.clear();

        EventBus.getDefault().unregister(this);
        unbinder.unbind();

        super.onDestroyView();
    }

    private void initViews() {
        titleView.setBackgroundColor(activity.themeColor);

        final float bottomPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 2, ScreenUtil.getDisplayMetrics());
        ViewCompat.setElevation(titleView, bottomPx);

        srl.setOnRefreshListener((OnRefreshListener) layout -> onRefresh(layout));

        rvLevel2.setLayoutManager(new LinearLayoutManager(activity));
        rvLevel3.setLayoutManager(new LinearLayoutManager(activity));

        // The adapter starts empty but with the current second-level index, so a retained
        // selection is highlighted again after the view is recreated.
        secondAdapter = new MicroLibCateSecondAdapter(null, selectedSecondIndex, activity.themeColor);
        thirdAdapter = new MicroLibCateThirdAdapter(null);

        rvLevel2.setAdapter(secondAdapter);
        rvLevel3.setAdapter(thirdAdapter);
        secondAdapter.setOnItemClickListener((adapter, view, position) -> onSecondItemClick(adapter, view, position));
        thirdAdapter.setOnItemClickListener((adapter, view, position) -> onThirdItemClick(adapter, view, position));
    }

    private void onRefresh(com.scwang.smart.refresh.layout.api.RefreshLayout layout) {
        fetchCates(true);
    }

    private void fetchCates(boolean force) {
        // Without request data there is no category id to query, so the fragment asks the activity
        // to remove it.
        if (cateRequest == null || cateRequest.data == null) {
            finishHost();
            return;
        }
        // requestCates may make a network call, so it runs on the application's executor and not
        // on the UI thread.
        MyApplication.instance.executorService.execute(() -> requestCates(force));
    }

    private void loadTopCates(io.reactivex.CompletableEmitter emitter) {
        topCates = CateManager.getInstance().getTopCates(activity.bookId, activity.bookIdf);
        emitter.onComplete();
    }

    private void showCurrentCate() {
        // A missing child list is replaced with an empty one, so the adapter and the checks below
        // never see null.
        if (currentCate.children == null) {
            currentCate.children = new ArrayList<>();
        }
        thirdAdapter.replaceData(currentCate.children);

        // An empty child list, or a single child with a parent id, means there is nothing to drill
        // into, so the book list is shown for currentCate itself; for example, three children keep
        // the third list visible and remove any book list fragment.
        if (currentCate.children.isEmpty() || (currentCate.children.size() == 1 && currentCate.children.get(0).hasParentId())) {
            showItemFragment(currentCate);
        } else {
            removeItemFragment();
        }
    }

    private void removeItemFragment() {
        androidx.fragment.app.FragmentManager fm = getChildFragmentManager();
        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();

        final MicroLibCateItemFragment itemFragment = (MicroLibCateItemFragment) fm.findFragmentByTag("TAG_CATE_ITEM");

        if (itemFragment != null) {
            // The commit is asynchronous, so the fragment is removed on a later pass and not at
            // once.
            ft.remove(itemFragment).commit();
        }
    }

    private void applyCates() {
        // The refresh indicator is stopped before any early return, so a pull-to-refresh ends even
        // when no data loaded.
        srl.finishRefresh();

        if (topCates == null) {
            return;
        }

        int count = topCates.size();

        // The top-category picker button only makes sense with at least two top categories.
        btnTopCate.setVisibility(count > 1 ? View.VISIBLE : View.GONE);

        // An index that is out of range, for example 3 with only two categories, keeps the
        // previous currentTopCate; if there was none, the method returns below without showing
        // anything.
        if (selectedTopIndex < count) {
            currentTopCate = topCates.get(selectedTopIndex);
        }

        if (currentTopCate == null) {
            return;
        }

        TextViewUtils.setText(tv, currentTopCate.name);

        if (CollectionUtil.isNotEmpty(currentTopCate.children)) {
            secondAdapter.replaceData(currentTopCate.children);

            // The second-level index is checked the same way; if it is out of range, the list is
            // updated but the third level and the book list stay as they were.
            if (selectedSecondIndex < currentTopCate.children.size()) {
                currentCate = currentTopCate.children.get(selectedSecondIndex);
                showCurrentCate();
            }
        }
    }

    private void onSecondItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (ClickUtils.isFastClick()) return;

        if (currentTopCate == null || currentTopCate.children == null) {
            return;
        }

        // Tapping the row that is already selected does nothing, which avoids reloading the same
        // category.
        if (selectedSecondIndex == position) {
            return;
        }

        currentCate = currentTopCate.children.get(position);
        selectedSecondIndex = position;
        secondAdapter.setSelectedPosition(selectedSecondIndex);
        // A full refresh is used because both the old and the new highlighted rows must be
        // redrawn.
        secondAdapter.notifyDataSetChanged();
        showCurrentCate();
    }

    private void onThirdItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (ClickUtils.isFastClick()) return;

        Object item = adapter.getItem(position);

        // Rows that are not CateItem instances are ignored.
        if (item instanceof CateItem) {
            onCateItemClick((CateItem) item);
        }
    }

    private void onCateItemClick(CateItem item) {
        postCateEvent(item);
    }

    private void requestCates(boolean force) {
        try {
            // force is true for pull-to-refresh and bypasses the NetworkUtil.shouldRequest check;
            // otherwise that check decides whether to go to the network or read the stored
            // categories.
            if (force || NetworkUtil.shouldRequest(null, 4, 0, 1449227997,
                    activity.bookId, activity.bookIdf, true)) {
                io.reactivex.disposables.Disposable disposable = NetworkUtil.getMicroLibCates(String.valueOf(activity.bookId), String.valueOf(cateRequest.data.id))
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .subscribe(pair -> saveCacheData(pair), throwable -> onLoadError(throwable));
                disposables.add(disposable);
            } else {
                // When no network request is needed, the categories are read straight from local
                // storage.
                reloadCates();
            }
        } catch (Exception e) {
            // Any failure while deciding or starting the request still ends in a local reload, so
            // the screen is filled whenever stored data exists.
            ErrorLogger.log(e);
            reloadCates();
        }
    }

    private void saveCacheData(Pair pair) throws JSONException {
        // Only the first element of the pair, treated as a String, is stored; on success the UI is
        // not refreshed here, which is left to a CateDataEvent, whose handler reloads.
        CateCache.saveCates(activity.bookId, activity.bookIdf, (String) pair.first);
    }

    private void onLoadError(Throwable throwable) {
        ErrorLogger.log(throwable);
        reloadCates();
    }

    @SuppressLint("CheckResult")
    private void reloadCates() {
        // loadTopCates runs on an io thread; on completion postUpdateUi moves applyCates onto the
        // UI thread, because the views cannot be touched from io.
        disposables.add(io.reactivex.Completable.create(emitter -> loadTopCates(emitter))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(() -> postUpdateUi(), e -> ErrorLogger.log(e)));
    }

    private void postUpdateUi() {
        activity.runOnUiThread(() -> applyCates());
    }

    /**
     * The child fragment is looked up by tag, so at most one is added; later calls only swap its
     * category through setCate.
     */
    public void showItemFragment(CateItem item) {
        androidx.fragment.app.FragmentManager fm = getChildFragmentManager();
        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();

        MicroLibCateItemFragment itemFragment = (MicroLibCateItemFragment) fm.findFragmentByTag("TAG_CATE_ITEM");

        if (itemFragment == null) {
            itemFragment = MicroLibCateItemFragment.newInstance(item, true);
            // Passing true puts the item fragment in embedded mode, which hides its own title bar
            // and is not retained.
            ft.add(R.id.container_micro_lib_cate_inner_item, itemFragment, "TAG_CATE_ITEM");
            ft.show(itemFragment).commit();
        } else {
            itemFragment.setCate(item);
        }
    }

    @OnClick(R.id.btn_return_micro_lib_cate)
    public void onReturnClick() {
        activity.onBackPressed();
    }

    private void finishHost() {
        activity.popCurrentFragment();
    }

    @OnClick(R.id.btn_cate_micro_lib_cate)
    public void onCateClick() {
        if (ClickUtils.isFastClick()) return;

        // The whole top list and the current index go out on the bus; the user's choice comes back
        // as a CateTopSelectEvent.
        EventBus.getDefault().post(new CateSelectEvent(topCates, selectedTopIndex));
    }

    private void postCateEvent(CateItem item) {
        EventBus.getDefault().post(new CateItemEvent(item));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMicroLibCateDataEvent(CateDataEvent e) {
        // Delivered on the main thread; the reload itself still reads the data on an io thread.
        reloadCates();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTopLevelSelect(CateTopSelectEvent e) {
        // Choosing the top category already shown does nothing.
        if (e.position == selectedTopIndex) {
            return;
        }

        selectedTopIndex = e.position;
        // The new top category has a different child list, so the second-level selection restarts
        // at its first row.
        selectedSecondIndex = 0;
        secondAdapter.setSelectedPosition(selectedSecondIndex);
        // The new indices are applied through postUpdateUi before the activity's back handling
        // runs.
        postUpdateUi();
        activity.onBackPressed();
    }
}
