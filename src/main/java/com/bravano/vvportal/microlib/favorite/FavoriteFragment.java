/*
 * Shows the signed-in member's favorite books for the host activity's current book in a list,
 * inside a popup with a title bar. onCreate makes the request tag and the disposable set.
 * onCreateView restores any saved list, builds the adapter and subscribes to favorite-change
 * events. On a fresh start it queries the favorites on a background thread and hands them to the
 * adapter on the main thread. The list is kept across recreation through the activity's state
 * store, not through the Bundle.
 */
package com.bravano.vvportal.microlib.favorite;


import io.reactivex.ObservableEmitter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.callback.MicroLibActivityCallback;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.fragment.state.FragmentStateStore;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.microlib.database.dao.FavoriteDao;
import com.bravano.vvportal.microlib.event.ItemFavEvent;
import com.bravano.vvportal.microlib.model.BookItem;
import com.bravano.vvportal.microlib.search.MicroLibSearchAdapter;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FavoriteFragment extends BaseFragment {

    @BindView(R.id.pft_favorite)
    public PopupFragmentTitle pft;

    @BindView(R.id.rv_favorite)
    public RecyclerView rv;

    /**
     * Optional listener told when the popup's back control is used; stays null unless setCallback
     * is called.
     */
    private MicroLibActivityCallback callback;

    private LinearLayoutManager layoutManager;

    private Unbinder unbinder;

    private MicroLibSearchAdapter adapter;

    /**
     * List restored from the state store, or null, and passed to the adapter when it is built;
     * null on a fresh start, when the adapter's data comes from loadFavorites instead.
     */
    private List<BookItem> favorites;

    private io.reactivex.disposables.CompositeDisposable disposables;

    /**
     * Unique per instance, so onDestroy cancels only this fragment's queued requests.
     */
    private String tag;

    /**
     * Set in onAttachContext and cleared in onDetach; every method that reads it assumes the
     * fragment is attached.
     */
    private MicroLibActivity activity;

    public static FavoriteFragment newInstance() {
        return new FavoriteFragment();
    }

    /**
     * Runs on the io scheduler chosen in loadFavorites and emits one list, filtered by the
     * activity's two book ids and the current member id.
     */
    private void subscribeFavorites(io.reactivex.ObservableEmitter<List<BookItem>> emitter) {
        emitter.onNext(FavoriteDao.getInstance().getFavorites(activity.bookId, activity.bookIdf, MyApplication.instance.member.id));
    }

    private void showFavorites(List<BookItem> data) {
        adapter.setData(data, false);
    }

    // Consumes all touches so they do not reach the views below.
    private static boolean consumeTouch(View v, MotionEvent event) {
        return true;
    }

    private void onPopupBack() {
        if (callback != null) callback.onFavoriteClose();
    }

    private void loadFavorites() {
        // Keeping the subscription in disposables lets onDestroy drop a query still in flight, so
        // showFavorites never runs after the fragment is destroyed; errors go to ErrorLogger
        // instead of crashing.
        disposables.add(io.reactivex.Observable.create(this::subscribeFavorites)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::showFavorites, ErrorLogger::log));
    }

    private void setupViews() {
        rv.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(activity);
        rv.setLayoutManager(layoutManager);
        // Must run after restoreFavorites, because the adapter takes its first data from
        // favorites.
        adapter = new MicroLibSearchAdapter(getActivity(), favorites, true, false, false, "TAG_FAV");
        adapter.setBookInfo(activity.bookId, activity.bookIdf);
        rv.setAdapter(adapter);

        pft.setLightStyle(activity instanceof MicroLibActivity, activity.getPageThemeColor());

        pft.setPTFLis(this::onPopupBack);
    }

    /**
     * On recreation, takes the list the last onSaveInstanceState put in the activity's store. On a
     * fresh start, clears the store so a list left by an earlier instance is not picked up later.
     */
    private void restoreFavorites(Bundle savedInstanceState) {
        FragmentStateStore stateStore = activity.getStateStore();
        if (savedInstanceState != null) {
            favorites = null;
            if (stateStore != null) {
                favorites = stateStore.getDataList();
            }
        } else {
            if (stateStore != null) stateStore.setDataList(null);
        }
    }

    @Override
    public void onDestroy() {
        MyApplication.instance.mRequestQueue.cancelAll(tag);
        disposables.clear();
        super.onDestroy();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        restoreFavorites(savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_favorite, container, false);
        rootView.setOnTouchListener(FavoriteFragment::consumeTouch);
        unbinder = ButterKnife.bind(this, rootView);

        setupViews();

        EventBus.getDefault().register(this);

        // A recreated fragment already has its restored list in the adapter, so the database is
        // queried only on a fresh start.
        if (savedInstanceState == null) {
            loadFavorites();
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The class name followed by the creation time in milliseconds.
        tag = getClass().getSimpleName() + System.currentTimeMillis();

        disposables = new io.reactivex.disposables.CompositeDisposable();
    }

    public void setCallback(MicroLibActivityCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onAttachContext(Context context) {
        // The host must be a MicroLibActivity, or this cast throws ClassCastException.
        activity = (MicroLibActivity) getActivity();
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        FragmentStateStore stateStore = activity.getStateStore();
        // Saves whatever the adapter shows now, including event-driven changes, for
        // restoreFavorites to read back.
        if (stateStore != null && adapter != null)
            stateStore.setDataList(adapter.getData());
    }

    @Override
    public void onDestroyView() {
        // Pairs with the register call in onCreateView, so a view recreated in the same fragment
        // can register again without error.
        EventBus.getDefault().unregister(this);
        unbinder.unbind();
        super.onDestroyView();
    }

    /**
     * Delivered on the main thread, so the adapter can update its rows directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onItemFavEvent(ItemFavEvent event) {
        adapter.onItemFav(event);
    }
}
