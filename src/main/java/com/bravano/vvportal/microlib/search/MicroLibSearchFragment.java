/*
 * Drives the micro-library search screen: a keyword field, a search history list, and either
 * category tabs in a ViewPager or a single raw container that holds one all-results child
 * fragment. The fragment talks to result pages only through EventBus. It posts
 * MicroLibSearchEvent, ClearSearchEvent and SearchPageSelectedEvent, and it reacts to page
 * switches, history refreshes and "search more" clicks whose tag matches its own. keyword,
 * showResult, isRaw, onlyRaw, curIndex, lastIndex and tag are saved in the bundle, while the tab
 * list and cached results live in the host activity's FragmentStateStore. onCreate reads the
 * arguments, onCreateView restores state, binds views, builds tabs and then registers on the bus,
 * and onDestroyView undoes these steps in reverse.
 */
package com.bravano.vvportal.microlib.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.customview.VVPSlidingTabLayout;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.fragment.state.FragmentStateStore;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.microlib.db.dao.MicroLibHistoryDao;
import com.bravano.vvportal.microlib.event.RefreshItemHistoryEvent;
import com.bravano.vvportal.microlib.model.MicroLibComponent;
import com.bravano.vvportal.microlib.page.SearchHistoryAdapter;
import com.bravano.vvportal.network.NetworkUtil;
import com.bravano.vvportal.search.view.SearchMoreEvent;
import com.bravano.vvportal.util.ClickUtils;
import com.bravano.vvportal.util.CollectionUtil;
import com.bravano.vvportal.util.TextViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MicroLibSearchFragment extends BaseFragment {
    private static final String KEY_COMPONENT = "KEY_COMPONENT";
    private static final String KEY_KEYWORD = "KEY_KEYWORD";
    private static final String KEY_SHOW_RESULT = "KEY_SHOW_RESULT";

    private static final String KEY_IS_RAW = "KEY_IS_RAW";
    private static final String KEY_ONLY_RAW = "KEY_ONLY_RAW";
    private static final String KEY_TAG = "KEY_TAG";
    /**
     * Child-fragment tag for the raw container's fragment; initTabs looks it up so that a child
     * restored by the fragment manager is reused instead of being added a second time.
     */
    private static final String TAG_RAW_FRAG = "TAG_RAW_FRAG";
    /**
     * Serves as both name and key of allTab, the tab that raw-mode searches are sent under.
     */
    private static final String ALL = "全部";
    /**
     * Bundle keys for the two page indices; restoreState reads them with getInt, which gives 0
     * when a key is absent.
     */
    private static final String KEY_LAST_INDEX = "KEY_LAST_INDEX";
    private static final String KEY_CUR_INDEX = "KEY_CUR_INDEX";
    @BindView(R.id.tab_layout_micro_lib_search)
    VVPSlidingTabLayout tabLayout;
    @BindView(R.id.group_micro_lib_search_title)
    View groupTitle;
    @BindView(R.id.group_micro_lib_search_item_history)
    View groupHistory;
    @BindView(R.id.rv_micro_lib_search_item_history)
    RecyclerView rvHistory;
    @BindView(R.id.tv_micro_lib_search_history_hint)
    TextView tvHistoryHint;
    @BindView(R.id.tv_micro_lib_search_history_clear)
    View btnHistoryClear;
    @BindView(R.id.et_micro_lib_search)
    EditText editText;
    @BindView(R.id.btn_micro_lib_search_delete)
    View btnDel;
    @BindView(R.id.btn_micro_lib_search_return)
    View btnReturn;
    @BindView(R.id.root_micro_lib_search)
    ViewGroup root;
    @BindView(R.id.vp_micro_lib_search)
    ViewPager viewPager;
    @BindView(R.id.btn_micro_lib_search_adv)
    View btnAdv;
    @BindView(R.id.container_micro_lib_search_raw)
    View containerRaw;
    @BindView(R.id.container_micro_lib_search_content)
    View content;
    private Unbinder unbinder;

    /**
     * Set in onContextAttached by casting the host activity. Most methods here dereference it
     * without a null check.
     */
    private MicroLibActivity activity;
    private MicroLibComponent component;

    private String keyword;
    /**
     * Keyword of the last submitted search. Together with lastIndex it lets submitSearch skip an
     * exact repeat, and resetSearch nulls it so the next search always goes out.
     */
    private String lastKeyword;

    // 显示结果,动态改变
    public boolean showResult;

    // 是否进入原书搜索模式
    private boolean isRaw;

    // 是否只有原书搜索模式
    private boolean onlyRaw;

    // 当前页面的标识,用于区分事件
    private String tag;
    /**
     * Category tabs built from the current search component's categoryKeys. onSaveInstanceState
     * puts them in the activity's state store rather than the bundle.
     */
    private List<SearchItem> searchTabs;

    /**
     * Holds 56 dp converted to pixels for the current display, computed in initTabs.
     */
    private float tabHeight;

    private io.reactivex.disposables.CompositeDisposable disposables;

    /**
     * Created in onCreate on the thread that runs it. Runnables posted here run after the current
     * message finishes, and onDestroyView removes any that are still pending.
     */
    private Handler handler;

    private SearchHistoryAdapter historyAdapter;

    /**
     * Rebuilt on each initTabs call with ALL as both name and key; raw-mode searches and
     * postAllTabEvent use it.
     */
    private SearchItem allTab;

    // current page selected index
    private int curIndex;
    // page index of the last search
    private int lastIndex;

    /**
     * Stores component and keyword as arguments, which onCreate reads back. A null keyword leaves
     * the field empty and starts in history mode.
     */
    public static MicroLibSearchFragment newInstance(MicroLibComponent component, String keyword) {
        Bundle args = new Bundle();
        MicroLibSearchFragment fragment = new MicroLibSearchFragment();
        args.putSerializable(KEY_COMPONENT, component);
        args.putString(KEY_KEYWORD, keyword);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Nulls the cached result maps, this fragment's tagged result and the saved tab list in the
     * activity's state store, so the next search screen does not show old results. Does nothing
     * when the activity has no store.
     */
    private void clearResultCache() {
        FragmentStateStore fssHelper = activity.getStateStore();
        if (fssHelper != null) {
            fssHelper.setResultMap((Map) null);
            fssHelper.setTagResult(null, tag);
            fssHelper.setAdvResultMap((Map) null);
            fssHelper.setSearchTabs((List) null);
        }
    }

    /**
     * Deletes the stored history for the book and the current member. onHisClear runs it on the
     * application executor, off the main thread.
     */
    private static void clearHistory(int bookId, String bookIdf) {
        MicroLibHistoryDao.getInstance().clearHistory(bookId, bookIdf, MyApplication.instance.member.id);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs first so that tag, keyword, showResult, the indices and searchTabs are set before
        // initViews reads them.
        restoreState(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_micro_search, container, false);
        unbinder = ButterKnife.bind(this, view);
        disposables = new io.reactivex.disposables.CompositeDisposable();

        initViews(savedInstanceState);

        // Registered only after the views are bound, because the handlers touch them. onDestroyView
        // unregisters before unbinding.
        EventBus.getDefault().register(this);
        // Registration comes after initViews, so historyAdapter exists by the time
        // onRefreshItemHistory can call refreshHistory.
        activity.refreshLibList(false);
        view.setOnTouchListener((v, event) -> consumeTouch(v, event));
        return view;
    }

    /**
     * Reads component and keyword from the bundle returned by getArguments(). Without one, keyword is null
     * and component stays unset. restoreState later overrides keyword from saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            component = (MicroLibComponent) args.getSerializable(KEY_COMPONENT);
            keyword = args.getString(KEY_KEYWORD);
        } else {
            // Without arguments, keyword is null and component stays unset; restoreState can still
            // replace keyword from saved state.
            keyword = null;
        }

        handler = new Handler();
    }

    @Override
    protected void onContextAttached(Context context) {
        // Throws ClassCastException if the host is not a MicroLibActivity.
        activity = (MicroLibActivity) getActivity();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_KEYWORD, keyword);
        outState.putBoolean(KEY_SHOW_RESULT, showResult);
        outState.putBoolean(KEY_ONLY_RAW, onlyRaw);
        outState.putBoolean(KEY_IS_RAW, isRaw);
        outState.putString(KEY_TAG, tag);
        outState.putInt(KEY_CUR_INDEX, curIndex);
        outState.putInt(KEY_LAST_INDEX, lastIndex);
        // The tab list is stored in the activity's state store rather than the bundle.
        // restoreState reads it back only when a saved bundle exists and the store is non-null.
        FragmentStateStore fssHelper = activity.getStateStore();
        if (fssHelper != null) {
            fssHelper.setSearchTabs(searchTabs);
        }
    }

    @Override
    public void onDestroyView() {
        // Pending subscriptions and handler runnables are dropped first because they touch views.
        // The bus is unregistered before unbinding, so no event handler runs against null view
        // fields.
        disposables.clear();
        handler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
        unbinder.unbind();
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSwitchPageDoSearch(PageSwitchEvent event) {
        // Acts only on events with this fragment's tag, and only while results are shown for a
        // non-empty keyword. For example, with tag matching, keyword "abc" and showResult true, it
        // reruns "abc" under event.key with the flag false, whereas onSearchMoreClick passes true.
        if (event.tag.equals(tag) && !TextUtils.isEmpty(keyword) && showResult) {
            // Stops without posting anything when the activity reports reading as blocked.
            if (activity.isReadBlocked(true)) return;
            EventBus.getDefault().post(new MicroLibSearchEvent(event.key, keyword, activity.getCurrentSearch(), false, tag));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshItemHistory(RefreshItemHistoryEvent event) {
        refreshHistory();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchMoreClick(SearchMoreEvent event) {
        // Drops rapid repeat clicks; the activity null check lets a late event pass without a
        // crash.
        if (ClickUtils.isFastClick()) return;
        if (activity != null) {
            if (activity.isReadBlocked(true)) return;
            EventBus.getDefault().post(new MicroLibSearchEvent(event.key, keyword, activity.getCurrentSearch(), true, tag));
        }
    }

    @OnClick(R.id.btn_micro_lib_search_return)
    public void onBtnReturnClick() {
        if (ClickUtils.isFastClick()) return;
        // resetSearch clears the stored search and posts ClearSearchEvent before the cached
        // results are wiped and the screen is popped.
        resetSearch();
        clearResultCache();
        activity.onBackPressed();
    }

    @OnClick(R.id.btn_micro_lib_search_delete)
    public void onDelClick() {
        if (ClickUtils.isFastClick()) return;
        // Clearing the text also fires the text watcher, which for empty input calls showHistory
        // as well.
        editText.getText().clear();
        showHistory();
    }

    @OnClick(R.id.tv_micro_lib_search_history_clear)
    public void onHisClear() {
        // The ids are copied to locals because the lambda runs later on the executor.
        int bId = activity.bookId;
        String bIdf = activity.bookIdf;
        // The in-memory list, the adapter and the hint are cleared at once, while the database
        // delete finishes in the background.
        activity.userSearchHistory = null;
        historyAdapter.setData(null, null);
        updateHistoryHint(0);
        MyApplication.instance.executorService.execute(() -> clearHistory(bId, bIdf));
    }

    @OnClick(R.id.btn_micro_lib_search_adv)
    public void onAdvClick() {
        // Toggles between raw and tab mode. Passing false makes setRawMode choose the 300 ms
        // timeout instead of 0.
        isRaw = !isRaw;
        setRawMode(false);
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard is hidden for every editor action, but only the search action submits and
        // returns true to consume the event.
        ClickUtils.hideSoftInput(activity);
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            submitSearch();
            return true;
        }
        return false;
    }

    // swallow touches so they don't reach the views below
    private static boolean consumeTouch(View v, MotionEvent event) {
        return true;
    }

    private void initViews(Bundle savedInstanceState) {
        // initTabs runs first because it sets onlyRaw, allTab and possibly isRaw.
        // restoreSearchState fills the field before setupSearchInput attaches the watcher, so
        // restoring the keyword does not trigger onSearchTextChanged.
        initTabs();
        // Without a history list, the count is 0, which hides the hint and the clear button.
        updateHistoryHint(activity.userSearchHistory == null ? 0 : activity.userSearchHistory.size());
        restoreSearchState();
        requestFocusIfNeeded(savedInstanceState);

        groupTitle.setBackgroundColor(activity.themeColor);

        setupSearchInput();

        historyAdapter = new SearchHistoryAdapter(getActivity(), null);
        rvHistory.setHasFixedSize(true);
        rvHistory.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvHistory.setAdapter(historyAdapter);
    }

    private void restoreState(Bundle savedInstanceState) {
        // With a saved bundle, the tabs come from the state store; if there is no store, the
        // method returns with searchTabs still null, and initTabs rebuilds the list.
        FragmentStateStore fssHelper = activity.getStateStore();
        if (savedInstanceState != null) {
            tag = savedInstanceState.getString(KEY_TAG);
            keyword = savedInstanceState.getString(KEY_KEYWORD);
            showResult = savedInstanceState.getBoolean(KEY_SHOW_RESULT, false);
            curIndex = savedInstanceState.getInt(KEY_CUR_INDEX);
            lastIndex = savedInstanceState.getInt(KEY_LAST_INDEX);
            onlyRaw = savedInstanceState.getBoolean(KEY_ONLY_RAW);
            isRaw = savedInstanceState.getBoolean(KEY_IS_RAW);
            if (fssHelper == null) return;
            searchTabs = fssHelper.getSearchTabs();
        } else {
            // A fresh tag such as "MicroLibSearchFragment_" plus the current milliseconds
            // separates this instance's events from those of other search fragments.
            tag = this.getClass().getSimpleName() + "_" + System.currentTimeMillis();
            showResult = false;
            // set to 0 means first page
            curIndex = 0;
            // -1 never equals a page index, so the first submit cannot look like a repeat of the
            // previous search.
            lastIndex = -1;
            // A new screen starts in raw mode; the adv button switches to tabs.
            isRaw = true;
            searchTabs = new ArrayList<>();
        }
    }

    private void requestFocusIfNeeded(Bundle savedInstanceState) {
        // Focus is requested only on a fresh creation that is not showing results. The keyboard
        // opens 500 ms later through the edit text's message queue.
        if (!showResult && savedInstanceState == null && !editText.isFocused()) {
            editText.requestFocus();
            editText.postDelayed(() -> showKeyboard(), 500);
        }
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) MyApplication.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void updateHistoryHint(int size) {
        if (size == 0) {
            tvHistoryHint.setVisibility(View.GONE);
            btnHistoryClear.setVisibility(View.GONE);
        } else {
            // The hint string is formatted with the history count, for example 5 entries give the
            // s0044 text with 5.
            String text = getString(R.string.s0044, size);
            TextViewUtils.setText(tvHistoryHint, text);

            tvHistoryHint.setVisibility(View.VISIBLE);
            btnHistoryClear.setVisibility(View.VISIBLE);
        }
    }

    private void setupSearchInput() {
        // The hint comes from the current search component when there is one.
        if (activity.getCurrentSearch() != null) editText.setHint(activity.getCurrentSearch().searchHint);
        editText.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onSearchTextChanged();
            }
        });
    }

    private void onSearchTextChanged() {
        // Input is trimmed, so "  " counts as empty and returns to history. A non-empty value only
        // updates keyword; nothing is searched until the search action.
        String input = editText.getText().toString().trim();
        if (TextUtils.isEmpty(input)) {
            hideDeleteButton();
            showHistory();
        } else {
            showDeleteButton();
            keyword = input;
        }
    }

    private void restoreSearchState() {
        boolean hasKeyword = !TextUtils.isEmpty(keyword);
        // A keyword or a shown result restores result mode. The field is cleared first, so setText
        // replaces any text instead of adding to it.
        if (hasKeyword || showResult) {
            showDeleteButton();
            hideHistory();
            if (hasKeyword) {
                editText.getText().clear();
                editText.setText(keyword);
            }
        } else {
            hideDeleteButton();
            showHistory();
        }
    }

    /**
     * Leaving result mode also resets the search, which nulls keyword and posts ClearSearchEvent.
     */
    private void showHistory() {
        showResult = false;
        groupHistory.setVisibility(View.VISIBLE);
        resetSearch();
    }

    private void hideHistory() {
        showResult = true;
        groupHistory.setVisibility(View.GONE);
    }

    /**
     * Nulling lastKeyword guarantees the next submit is not skipped as a duplicate.
     */
    private void resetSearch() {
        activity.getStateStore().clearSearch();
        keyword = null;
        lastKeyword = null;
        postClearEvent();
    }

    private void postClearEvent() {
        EventBus.getDefault().post(new ClearSearchEvent());
    }

    private void showDeleteButton() {
        btnDel.setVisibility(View.VISIBLE);
    }

    private void hideDeleteButton() {
        btnDel.setVisibility(View.INVISIBLE);
    }

    /**
     * Order of checks: empty keyword shows a toast, no network shows an error, blocked reading
     * stops, and an identical repeat stops. Otherwise the search is recorded and sent.
     */
    private void submitSearch() {
        editText.clearFocus();
        if (TextUtils.isEmpty(keyword)) {
            activity.showToast(R.string.sts_19004);
        } else {
            // 提交搜索后
            if (NetworkUtil.isNetworkAvailable()) {
                if (activity.isReadBlocked(true)) return;

                // For example, if keyword and lastKeyword are both "abc" and lastIndex and
                // curIndex are both 2, nothing is sent; changing the tab or the keyword sends a
                // new search.
                if (keyword.equals(lastKeyword) && lastIndex == curIndex) return;

                hideHistory();
                lastKeyword = keyword;
                lastIndex = curIndex;
                // lastIndex was just set to curIndex, so tab mode searches under the selected tab.
                // Raw mode or raw-only mode uses allTab.
                SearchItem item = isRaw || onlyRaw ? allTab : searchTabs.get(lastIndex);
                // ClearSearchEvent is posted first, so subscribers see the clear before the new
                // search event.
                postClearEvent();
                EventBus.getDefault().post(new MicroLibSearchEvent(item.key, keyword, activity.getCurrentSearch(), false, tag));
            } else {
                activity.showNetworkError();
            }
        }
    }

    private void refreshHistory() {
        // Shows the activity's current history list and its count.
        historyAdapter.setData(activity.userSearchHistory, null);
        updateHistoryHint(activity.userSearchHistory.size());
    }

    private void initTabs() {
        tabHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, ScreenUtil.getDisplayMetrics());
        // onlyRaw is recomputed here, which replaces any value restored from the bundle.
        onlyRaw = activity.bookExtend != null && !activity.bookExtend.isEnabled();
        tabLayout.setThemeColor(activity.themeColor);
        // Tabs are built only when none were restored; each category key becomes a tab named by
        // the categoryNames lookup.
        if (!CollectionUtil.isNotEmpty(searchTabs)) {
            searchTabs = new ArrayList<>();
            MicroLibComponent component = activity.getCurrentSearch();

            for (String key : component.categoryKeys) {
                String name = component.categoryNames.get(key);
                searchTabs.add(new SearchItem(name, key));
            }

            // Raw-only also applies when the component has no categories. This keeps the division
            // below from running with zero tabs.
            if ((activity.bookExtend != null && !activity.bookExtend.isEnabled()) || searchTabs.size() == 0) {
                // bookExtend 不可用或者没有分类时,只有原书搜索
                onlyRaw = true;
            }
        }

        // A new allTab is made each time, even when the child fragment is reused.
        allTab = new SearchItem(ALL, ALL);

        if (!onlyRaw) {
            SearchPagerAdapter adapter = new SearchPagerAdapter(getChildFragmentManager(), searchTabs, tag);
            viewPager.setAdapter(adapter);
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    selectTab(position);
                }
            });

            // Tabs share the screen width evenly, given in dp. For example, 1080 px with 3 tabs at
            // density 3 gives 360 px per tab, which is 120 dp.
            int width = ScreenUtil.getScreenWidth() / searchTabs.size();
            float dp = width / ScreenUtil.getDisplayMetrics().density;
            tabLayout.setTabWidth(dp);
            tabLayout.setViewPager(viewPager);

            tabLayout.setVisibility(View.VISIBLE);
            btnAdv.setVisibility(View.VISIBLE);
        } else {
            tabLayout.setVisibility(View.GONE);
            btnAdv.setVisibility(View.GONE);
        }

        // Reuses a child the fragment manager restored under TAG_RAW_FRAG; otherwise it creates a
        // new result fragment for allTab with this fragment's tag.
        androidx.fragment.app.Fragment tagFrag = findRawFragment();
        if (tagFrag == null) {
            tagFrag = MicroLibAdvResultFragment.newInstance(allTab, tag);
        }

        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.container_micro_lib_search_raw, tagFrag, TAG_RAW_FRAG)
                .show(tagFrag)
                .commit();
        // Raw-only forces raw mode whatever isRaw was. setRawMode(true) then shows the matching
        // views with a 0 timeout.
        if (onlyRaw) isRaw = true;
        setRawMode(true);
    }

    private androidx.fragment.app.Fragment findRawFragment() {
        return getChildFragmentManager().findFragmentByTag(TAG_RAW_FRAG);
    }

    private void setRawMode(boolean noAnim) {
        // The timeout is 300 ms for the button toggle and 0 during setup.
        long timeout = 300;
        if (noAnim) timeout = 0;
        if (isRaw) {
            showRawContainer(timeout);
        } else {
            showTabLayout(timeout);
        }
    }

    private void showRawContainer(long timeout) {
        tabLayout.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        containerRaw.setVisibility(View.VISIBLE);
        // The allTab event is posted through the handler, so it goes out after the current message
        // finishes, for example after the child transaction above.
        handler.post(() -> postAllTabEvent());
    }

    private void postAllTabEvent() {
        EventBus.getDefault().post(new SearchPageSelectedEvent(allTab));
    }

    private void showTabLayout(long timeout) {
        tabLayout.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);
        containerRaw.setVisibility(View.GONE);
        scheduleCurrentTab();
    }

    private void scheduleCurrentTab() {
        // -1 means no page selected, so no tab event is posted.
        if (curIndex != -1) {
            handler.post(() -> selectCurrentTab());
        }
    }

    private void selectCurrentTab() {
        selectTab(curIndex);
    }

    /**
     * Records the page as curIndex, which submitSearch compares against lastIndex, and announces
     * that page's tab. The ViewPager listener and scheduleCurrentTab both call it.
     */
    private void selectTab(int index) {
        curIndex = index;
        SearchItem item = searchTabs.get(index);
        EventBus.getDefault().post(new SearchPageSelectedEvent(item));
    }
}
