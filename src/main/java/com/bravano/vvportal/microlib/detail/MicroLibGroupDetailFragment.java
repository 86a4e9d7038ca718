/*
 * Shows one group's detail screen: a title bar, a cover image, intro text and a two-tab ViewPager
 * fed by GroupDetailPagerAdapter. A group that already has items is bound at once. Otherwise a
 * request runs on the application's executor and its response is stored through CateCache, and
 * data to show arrives as GroupDetailDataEvent on the main thread. A SearchMoreEvent tagged
 * "TAG_GROUP" advances page and requests again, and the new items are appended through the menu
 * list's adapter, which is reached via the activity. The group, page, loadMore and the current tab
 * survive state saving.
 */
package com.bravano.vvportal.microlib.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.android.volley.toolbox.NetworkImageView;
import com.flyco.tablayout.SlidingTabLayout;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.callback.MicroLibActivityCallback;
import com.bravano.vvportal.customview.StickyHeaderLayout;
import com.bravano.vvportal.customview.commontitlebar.SuperTitleBar;
import com.bravano.vvportal.customview.commontitlebar.TitleClickListener;
import com.bravano.vvportal.course.ColumnUtils;
import com.bravano.vvportal.image.ImageLoader2;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.microlib.event.GroupDetailDataEvent;
import com.bravano.vvportal.microlib.model.BookItem;
import com.bravano.vvportal.microlib.model.MicroLibGroup;
import com.bravano.vvportal.microlib.search.MicroLibSearchAdapter;
import com.bravano.vvportal.network.CateCache;
import com.bravano.vvportal.network.DataCallback;
import com.bravano.vvportal.network.NetworkUtil;
import com.bravano.vvportal.search.view.SearchMoreEvent;
import com.bravano.vvportal.util.TextViewUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

public class MicroLibGroupDetailFragment extends BaseFragment {
    private Unbinder unbinder;
    private MicroLibActivity activity;
    private MicroLibActivityCallback callback;
    private MicroLibGroup group;

    @BindDimen(R.dimen.height_title_bar)
    public int titleHeight;
    @BindView(R.id.group_detail_title)
    SuperTitleBar stb;
    @BindView(R.id.iv_group_cover)
    NetworkImageView ivCover;
    @BindView(R.id.tv_group_intro)
    TextView tvIntro;
    @BindView(R.id.tab_group)
    View tabGroup;
    @BindView(R.id.stl_group)
    SlidingTabLayout stl;
    @BindView(R.id.vp_group_detail)
    ViewPager pager;
    @BindView(R.id.nsll_group_detail)
    StickyHeaderLayout nsll;

    private int curPageIndex;
    private GroupDetailPagerAdapter pagerAdapter;

    /**
     * 1-based page number sent with each request; only onSearchMoreClick increases it.
     */
    public int page;
    /**
     * Whether more pages may exist; cleared once a page comes back shorter than pageLimit.
     */
    public boolean loadMore;
    /**
     * False until the first bindGroup; decides whether an incoming group replaces the screen or is
     * appended to it.
     */
    private boolean hasData;

    public static MicroLibGroupDetailFragment newInstance(MicroLibGroup group) {
        Bundle args = new Bundle();
        args.putSerializable("KEY_ITEM", group);
        MicroLibGroupDetailFragment fragment = new MicroLibGroupDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onContextAttached(Context context) {
        activity = (MicroLibActivity) getActivity();
        callback = (MicroLibActivityCallback) getActivity();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_micro_lib_group_detail, container, false);
        unbinder = ButterKnife.bind(this, view);
        initTitleBar();
        // Registered here and unregistered in onDestroyView so events reach only a live view; keep
        // the pair matched, since EventBus rejects registering the same subscriber twice.
        EventBus.getDefault().register(this);
        // A group that already carries items is shown without a request; a missing or empty item
        // list triggers a fetch.
        if (group != null && group.items != null && !group.items.isEmpty()) {
            bindGroup(group);
        } else {
            loadGroupDetail();
        }
        // consume touches so they do not reach the views underneath
        view.setOnTouchListener((v, event) -> true);
        return view;
    }

    private void loadGroupDetail() {
        // The request runs off the main thread on the application's executor.
        MyApplication.instance.executorService.execute(this::fetchGroupData);
    }

    private void fetchGroupData() {
        try {
            NetworkUtil.requestGroupDetail(null, new DataCallback() {
                @Override
                public void onSuccess(String s, Map<String, String> headers) {
                    // Success only stores the response; this class updates the screen only from
                    // GroupDetailDataEvent.
                    CateCache.saveGroupDetail(s, activity.bookId, activity.bookIdf);
                }

                @Override
                public void onError(Throwable throwable) {
                    activity.onLoadFailed();
                }
            }, String.valueOf(activity.bookId), page, activity.pageLimit, String.valueOf(group.id), group.code, "");
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            activity.onLoadFailed();
        }
    }

    private void initTitleBar() {
        stb.setTitleClickListener(new TitleClickListener() {
            @Override
            public void onBackClick() {
                callback.popCurrentFragment();
            }
        });
        stb.setTitleBg(activity.themeColor);
        stb.setTitleTextColor(Color.WHITE);

        // Sizes the cover from ColumnUtils before layout, truncating the float to whole pixels.
        float coverHeight = ColumnUtils.getCoverHeight();
        ivCover.getLayoutParams().height = (int) coverHeight;
    }

    private void bindGroup(MicroLibGroup group) {
        if (group == null)
            return;

        if (hasData) {
            // a further page arrived: append its items to the ones already shown
            this.group.items.addAll(group.items);
            // The newest group takes over the merged list, so its title, intro and cover are shown
            // with every item so far; 20 shown items plus a page of 12 give 32.
            group.items = this.group.items;
            this.group = group;

            MicroLibSearchAdapter searchAdapter = getSearchAdapter();
            // Without an attached menu fragment or its adapter, the merged items are kept only in
            // this.group.
            if (searchAdapter != null) {
                searchAdapter.setItems(group.items, loadMore);
            }
        } else {
            this.group = group;
            hasData = true;

            // Only the first result builds the pager; later pages never reset it, so the open tab
            // stays put.
            pagerAdapter = new GroupDetailPagerAdapter(getChildFragmentManager(), this.group);
            pager.setAdapter(pagerAdapter);
            stl.setViewPager(pager, new String[]{
                    getString(R.string.sts_11034), getString(R.string.sts_11042)
            });
            // Opens the tab stored in curPageIndex, which is 1 on a fresh start, without a scroll
            // animation.
            pager.setCurrentItem(curPageIndex, false);
            tabGroup.setVisibility(View.VISIBLE);
        }

        stb.setTitle(this.group.title);
        TextViewUtils.setText(tvIntro, this.group.intro);

        // this.group and group are the same object here; the URL combines the app's speedUrl, the
        // cover path, the group code and the activity's bookIdf.
        String coverUrl = ImageLoader2.buildCoverUrl(MyApplication.instance.appInfo.speedUrl, this.group.coverPath, group.code, activity.bookIdf);
        ImageLoader2.load(ivCover, coverUrl, activity.bookType);
    }

    private MicroLibSearchAdapter getSearchAdapter() {
        // The menu fragment sits in activity.groupDetailMenu only while attached, so null means
        // there is no list to append to.
        if (activity.groupDetailMenu != null) {
            return activity.groupDetailMenu.getSearchAdapter();
        }
        return null;
    }

    private void restoreState(Bundle bundle) {
        // A fresh start opens the second tab (index 1) at page 1 with loading enabled; a restore
        // uses the same defaults for any missing key.
        if (bundle == null) {
            curPageIndex = 1;
            page = 1;
            loadMore = true;
        } else {
            group = (MicroLibGroup) bundle.getSerializable(KEY_MLG);
            curPageIndex = bundle.getInt(KEY_CUR_PAGE_INDEX, 1);
            page = bundle.getInt(KEY_PAGE, 1);
            loadMore = bundle.getBoolean(KEY_LOAD_MORE, true);
        }
    }

    private static final String KEY_MLG = "KEY_MLG";
    private static final String KEY_CUR_PAGE_INDEX = "KEY_CUR_PAGE_INDEX";
    private static final String KEY_LOAD_MORE = "KEY_LOAD_MORE";
    private static final String KEY_PAGE = "KEY_PAGE";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            group = (MicroLibGroup) args.getSerializable("KEY_ITEM");
        }
        // Runs after the arguments are read, so a saved group holding appended items replaces the
        // original one.
        restoreState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_MLG, group);
        // The pager is read only while the view exists; otherwise the last remembered index is
        // saved.
        if (pager != null && pagerAdapter != null) {
            curPageIndex = pager.getCurrentItem();
        }
        outState.putInt(KEY_CUR_PAGE_INDEX, curPageIndex);
        outState.putBoolean(KEY_LOAD_MORE, loadMore);
        outState.putInt(KEY_PAGE, page);
    }

    @Override
    public void onDestroyView() {
        unbinder.unbind();
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGroupDetailData(GroupDetailDataEvent event) {
        // Failed results leave the screen unchanged.
        if (!event.success)
            return;

        List<BookItem> books = event.group.items;
        // Paging stops when the result holds fewer than pageLimit
        // items. With a limit of 20, a result of 12 items ends loading.
        if (books.size() < activity.pageLimit) {
            loadMore = false;
        }

        bindGroup(event.group);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchMoreClick(SearchMoreEvent event) {
        // activity is null until the fragment is attached, and then no request is made.
        if (activity == null)
            return;

        // Only events carrying "TAG_GROUP", the tag given to the menu list's adapter, page this
        // group; events from other lists are ignored.
        if (!event.tag.equals("TAG_GROUP")) {
            return;
        }
        // Advanced before the request so the fetch asks for the next page; page 1 becomes 2.
        page++;
        loadGroupDetail();
    }
}
