/*
 * Runs the in-reader text search panel: a query box, a result list and, on tablets, a floating
 * panel with a triangle aimed at the host's search button. A query goes to the EPubXHost through
 * searchChapter for one chapter per request. Each answer returns as a SearchCompleteEvent on the
 * main thread, which sets or extends the adapter. Scrolling to either end of the list asks for the
 * next or previous chapter. startChapter and endChapter bound the loaded chapters, the keyword
 * lives in the shared EPubXState, and the search state is saved to and restored from the instance
 * Bundle.
 */
package com.bravano.vvportal.epubx.search;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BaseActivity3;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.epubx.activity.EPubXHost;
import com.bravano.vvportal.epubx.activity.state.EPubXState;
import com.bravano.vvportal.epubx.event.SearchCompleteEvent;
import com.bravano.vvportal.epubx.event.SearchHighLightEvent;
import com.bravano.vvportal.epubx.search.SearchContract.SearchListener;
import com.bravano.vvportal.epubx.search.SearchContract.SearchResultData;
import com.bravano.vvportal.epubx.search.model.SearchItem;
import com.bravano.vvportal.util.ClickUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EPubXSearchFragment extends BaseFragment implements SearchListener {
    @BindView(R.id.viewer_search_triangle)
    public View mTriangleView;

    @BindView(R.id.group_epubx_search_content)
    public View mGroupSearchContent;

    @BindView(R.id.btn_search_cancel_epubx)
    public TextView mBtnCancelSearch;

    @BindView(R.id.et_search_epubx)
    public EditText mEditTextSearch;

    @BindView(R.id.btn_search_delete_epubx)
    public View mBtnDel;

    @BindView(R.id.rv_epubx_search)
    public RecyclerView mSearchResultView;

    /**
     * Set only through onResultData and released in onDestroyView.
     */
    private SearchResultData resultsListener;
    private SearchResultAdapter searchAdapter;
    private EPubXState epubState;
    /**
     * True from the moment loadNextResults or loadPreviousResults sends a request until
     * onSearchComplete runs; resetSearch also clears it.
     */
    private boolean searching;
    /**
     * startChapter and endChapter bound the chapters whose results the list holds.
     * onSearchComplete sets both again from the adapter after each answer.
     */
    private int startChapter;
    private int endChapter;
    /**
     * host and readerActivity are the same activity cast to two types. Both are taken in
     * onContextAttached and cleared in onDetach.
     */
    private BaseActivity3 host;
    private EPubXHost readerActivity;

    private Unbinder unbinder;

    public static EPubXSearchFragment newInstance(EPubXState epubState) {
        EPubXSearchFragment f = new EPubXSearchFragment();

        Bundle args = new Bundle();
        args.putSerializable("KEY_EPUBX_STATE", epubState);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onDestroy() {
        // SearchCompleteEvent is received only between the EventBus call in onCreate and this
        // one.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.viewer_layout_search_epubx, container, false);

        unbinder = ButterKnife.bind(this, v);

        // When the state says the panel is hidden, this commits a hide transaction on the fragment
        // itself right away. It does nothing if host is still null.
        if (!epubState.searchVisible)
            hideSearchDialog();

        // 搜索功能相关view
        setupSearchViews();
        // Must follow setupSearchViews, because restored results are written into searchAdapter,
        // which that method creates.
        restoreState(savedInstanceState);

        // 触发区域
        mGroupSearchContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        return v;
    }

    /**
     * 隐藏查询框
     */
    public void hideSearchDialog() {
        showSearchDialog(false);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are read without a null check, so the fragment has to be created through
        // newInstance.
        epubState = (EPubXState) getArguments().getSerializable("KEY_EPUBX_STATE");

        // The presenter made below is not kept in any field. resultsListener is filled only when
        // onResultData is called.
        EventBus.getDefault().register(this);

        // 创建查询presenter
        new SearchPresenter(this);
    }

    @Override
    public void onResultData(SearchResultData data) {
        this.resultsListener = data;
    }

    /**
     * 显示或隐藏查询框
     */

    public void showSearchDialog(boolean isStart) {
        // Without a host or fragment manager nothing happens: the panel stays as it is and
        // searchVisible is left untouched.
        if (host != null && host.getSupportFragmentManager() != null) {
            FragmentTransaction fragmentTransaction = host.getSupportFragmentManager().beginTransaction();

            // true removes the fragment; false only hides it, so its views and results remain for
            // a later show. Either way searchVisible becomes false and the host is told through
            // onSearchHidden.
            if (isStart)
                fragmentTransaction.remove(EPubXSearchFragment.this);
            else
                fragmentTransaction.hide(EPubXSearchFragment.this);

            fragmentTransaction.commit();
            epubState.searchVisible = false;

            hideKeyboard();
            host.onSearchHidden();
        }
    }

    @OnClick({R.id.back_search_epubx_layout})
    public void clickHideSearchDialog() {
        // A fast repeat click is ignored. Otherwise the panel is hidden only when
        // ScreenUtil.isTablet() is true.
        if (ClickUtils.isFastClick()) {
            return;
        }
        if (ScreenUtil.isTablet()) {
            hideSearchDialog();
        }
    }

    @Override
    protected void onContextAttached(Context context) {
        this.host = (BaseActivity3) getActivity();
        this.readerActivity = (EPubXHost) getActivity();
    }

    @Override
    public void onDetach() {
        host = null;
        readerActivity = null;
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These five values are exactly the ones restoreState reads back. The result list goes in
        // as a Serializable, so its items must serialize when the Bundle is written out.
        outState.putBoolean("KEY_SEARCH_STATE", searching);
        outState.putInt("KEY_SEARCH_START_CHAPTER_NUM", startChapter);
        outState.putInt("KEY_SEARCH_END_CHAPTER_NUM", endChapter);
        outState.putString("KEY_SEARCH_STRING", epubState.searchKeyword);
        outState.putSerializable("KEY_SEARCH_RESULTS", searchAdapter.getResults());
    }

    // 隐藏软键盘
    private void hideKeyboard() {
        //隐藏软件盘
        ClickUtils.hideKeyboard(host);
    }

    // 清空输入框
    private void clearInput() {
        if (mEditTextSearch != null)
            mEditTextSearch.setText("");
    }

    /**
     * 设置搜索界面响应
     */
    private void setupSearchViews() {
        setupResultList();
        // host supplies the adapter's context, so onContextAttached must have run before
        // onCreateView.
        searchAdapter = new SearchResultAdapter(host);
        mSearchResultView.setAdapter(searchAdapter);

        mEditTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard is hidden for any editor action, but only IME_ACTION_SEARCH is
                // consumed and starts a search.
                ClickUtils.hideKeyboard(host);
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The query is trimmed, so one made only of spaces counts as empty and
                    // performSearch shows the toast.
                    String query = mEditTextSearch.getText().toString().trim();
                    performSearch(query);
                    return true;
                }

                return false;
            }
        });

        mEditTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The delete button shows only while the box holds text; INVISIBLE keeps its space
                // in the layout.
                mBtnDel.setVisibility(TextUtils.isEmpty(mEditTextSearch.getText().toString()) ? View.INVISIBLE : View.VISIBLE);
            }
        });

        // 设置滚动监听
        setupScrollListener();
    }

    /**
     * 设置滚动搜索
     */
    private void setupScrollListener() {
        mSearchResultView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager manager = (LinearLayoutManager) layoutManager;

                    // On an empty list findLastVisibleItemPosition gives -1, so the +1 below
                    // yields 0 and matches an item count of 0.
                    int lastPosition = manager.findLastVisibleItemPosition();
                    int firstPosition = manager.findFirstVisibleItemPosition();

                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        lastPosition += 1;
                        // Adding one turns the last visible index into a count. With 20 items and
                        // item 19 on screen, 19+1 equals 20 and the next chapter is requested.
                        if (lastPosition == searchAdapter.getItemCount()) {
                            loadNextResults();
                        }
                    }

                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // When the whole list fits on screen, this check and the one above both
                        // pass on the same idle event. If loadNextResults has just sent a request,
                        // its searching flag keeps this call from sending another.
                        if (firstPosition == 0) {
                            loadPreviousResults();
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * 恢复搜索状态
     */
    private void restoreState(Bundle icicle) {
        if (icicle != null) {
            searching = icicle.getBoolean("KEY_SEARCH_STATE", false);
            // 设置搜索起始位置(章节序号)
            startChapter = icicle.getInt("KEY_SEARCH_START_CHAPTER_NUM", 0);
            // 设置搜索结束位置(章节序号)
            endChapter = icicle.getInt("KEY_SEARCH_END_CHAPTER_NUM", 0);
            // 设置查询字符串
            epubState.searchKeyword = icicle.getString("KEY_SEARCH_STRING", "");
            ArrayList<SearchItem> savedResults = (ArrayList<SearchItem>) icicle.getSerializable("KEY_SEARCH_RESULTS");

            // 根据旋转屏幕恢复后数据
            if (savedResults != null && !savedResults.isEmpty()) {
                // A missing or empty list leaves the adapter as it is; the keyword has been
                // restored either way.
                searchAdapter.setResults(savedResults, epubState.searchKeyword);
            }
        }
    }

    /**
     * 清空结果
     */
    public void clearSearch() {
        resetSearch();
        clearInput();
    }

    /**
     * 查询
     */
    private void performSearch(String query) {
        // 清楚输入框焦点
        mEditTextSearch.clearFocus();

        // 判断搜索条件
        if (TextUtils.isEmpty(query)) {
            host.showToast(R.string.sts_19004);
            mEditTextSearch.getText().clear();
        } else {
            // hasChanged is true when the query equals the current keyword. In that case nothing
            // is sent, so repeating the same search neither restarts it nor clears its results.
            boolean hasChanged = query.equals(epubState.searchKeyword);
            if (!query.equals("") && !hasChanged) {
                resetSearch();

                //记录当前章节
                startChapter = epubState.currentChapter;
                endChapter = epubState.currentChapter;

                // The search starts at the chapter being read, with start and end both set to it.
                // It passes true,false, where loadNextResults sends false,false and
                // loadPreviousResults false,true.
                readerActivity.searchChapter(startChapter, query, true, false);
                epubState.searchKeyword = query;
            }
        }
    }

    /**
     * 重新放弃搜索状态
     */
    private void resetSearch() {
        if (searchAdapter != null)
            searchAdapter.clear();

        searching = false;
        // Blanking searchKeyword turns loadNextResults and loadPreviousResults into no-ops until
        // performSearch sets a new keyword. The SearchHighLightEvent goes to every subscriber on
        // the default bus.
        epubState.searchKeyword = "";
        epubState.highlightKeyword = "";
        startChapter = 0;
        endChapter = 0;

        EventBus.getDefault().post(new SearchHighLightEvent(true));
    }

    /**
     * 加载下一章节搜索列表
     */
    public void loadNextResults() {
        // 判断是否已经查询
        if (!epubState.searchKeyword.isEmpty()) {
            // endChapter advances even when no request follows, because a search is running or the
            // last chapter is passed; each onSearchComplete sets it again from the adapter.
            // Example: with endChapter 7 and lastChapter 8, chapter 8 is requested; a later call
            // moves it to 9, which fails the check.
            endChapter += 1;

            // 没到最后一章并且没在查询过程中
            if ((endChapter <= epubState.lastChapter) && !searching) {
                searching = true;
                readerActivity.searchChapter(endChapter, epubState.searchKeyword, false, false);
                mEditTextSearch.clearFocus();
            }
        }
    }

    /**
     * 加载上一章节搜索列表
     */
    public void loadPreviousResults() {
        // 判断是否已经开始查询
        if (!epubState.searchKeyword.isEmpty()) {
            // 更新开始章节
            startChapter -= 1;

            // 没到第一章并且没在查询过程中
            if (startChapter > 0 && !searching) {
                // Reached only for chapter numbers above 0: with startChapter at 1 the decrement
                // gives 0 and no request goes out. As in loadNextResults, the decrement happens
                // even when nothing is sent.
                searching = true;
                readerActivity.searchChapter(startChapter, epubState.searchKeyword, false, true);
                mEditTextSearch.clearFocus();
            }
        }
    }

    /**
     * 查询后显示完成广播
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchComplete(SearchCompleteEvent resultEvent) {
        // Cleared first so the next scroll to an end can request another chapter.
        searching = false;

        ArrayList<SearchItem> results = resultEvent.getResults();

        // A new search replaces the list. Otherwise the scroll target is picked before the results
        // are added. Example: 3 results from a previous chapter give index 2, while next-chapter
        // results added to a list of 10 give index 10.
        if (resultEvent.isNewSearch()) {
            searchAdapter.setResults(results, epubState.searchKeyword);
        } else {
            int position;

            if (resultEvent.isPrevious()) {
                position = results.size() - 1;
            } else {
                position = searchAdapter.getItemCount();
            }

            mSearchResultView.scrollToPosition(position);
            searchAdapter.addResults(resultEvent.isPrevious(), results);
        }

        // 更新起始结束章节位置
        startChapter = searchAdapter.getStartChapter();
        endChapter = searchAdapter.getEndChapter();
    }

    /**
     * 设置查询返回布局
     */
    private void setupResultList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(host);
        mSearchResultView.setHasFixedSize(true);
        mSearchResultView.setLayoutManager(layoutManager);

        if (ScreenUtil.isTablet()) {
            int resViewMaxWidth = getResources().getDimensionPixelSize(R.dimen.viewer_search_view_width);
            int resHeaderBarHeight = getResources().getDimensionPixelSize(R.dimen.viewer_header_bar_height);
            int resFragMargin = getResources().getDimensionPixelSize(R.dimen.viewer_search_group_padding);
            int resBottomMargin = getResources().getDimensionPixelSize(R.dimen.viewer_search_group_padding_bot);
            int resFooterBarHeight = getResources().getDimensionPixelSize(R.dimen.viewer_footer_bar_height);

            // hide back arrow
            mBtnCancelSearch.setVisibility(View.GONE);

            //resize recycler view
            RelativeLayout.LayoutParams rvLayout = (RelativeLayout.LayoutParams) mSearchResultView.getLayoutParams();
            rvLayout.height = RelativeLayout.LayoutParams.WRAP_CONTENT;

            mSearchResultView.setLayoutParams(rvLayout);

            //resize fragment container
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mGroupSearchContent.getLayoutParams();
            // On tablets the panel floats at a fixed width against the right edge. The padding
            // dimensions keep it clear of the header bar above and the footer bar below.
            params.topMargin = resHeaderBarHeight + resFragMargin;
            params.rightMargin = resFragMargin;
            params.bottomMargin = resBottomMargin + resFooterBarHeight;
            params.width = resViewMaxWidth;
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mGroupSearchContent.setLayoutParams(params);

            //wait full width view load, then do triangle position
            mTriangleView.post(() -> {
                positionTriangle(resHeaderBarHeight);
            });
        }
    }

    private void positionTriangle(int headerBarHeight) {
        // get position
        int[] xywh = host.getSearchButtonBounds();
        // Only a five-element array is used; null or any other length leaves the triangle where
        // the layout put it. The left margin is index 0 plus half of index 2, minus half the
        // triangle's width: 900, 60 and a width of 20 give 900+30-10=920.
        if (xywh != null && xywh.length == 5) {
            RelativeLayout.LayoutParams sp = (RelativeLayout.LayoutParams) mTriangleView.getLayoutParams();

            int actualMarginLeft = xywh[0] + xywh[2] / 2 - sp.width / 2;
            int actualMarginTop = headerBarHeight;

            sp.setMargins(actualMarginLeft, actualMarginTop, 0, 0);
            mTriangleView.requestLayout();
        }
    }

    @Override
    public void onDestroyView() {
        // Both calls assume earlier steps ran: unbinder comes from onCreateView, and
        // resultsListener must have been set through onResultData.
        unbinder.unbind();

        // 放弃查询监听者
        resultsListener.release();
        super.onDestroyView();
    }

    @OnClick({R.id.btn_search_cancel_epubx})
    public void onCancelBtnClick() {
        if (ClickUtils.isFastClick()) {
            return;
        }

        hideSearchDialog();
    }

    @OnClick({R.id.btn_search_delete_epubx})
    public void onDelClick() {
        if (ClickUtils.isFastClick()) {
            return;
        }

        // The text is cleared first so the TextWatcher hides the delete button. clearSearch then
        // resets the results, the highlight and the chapter range.
        mEditTextSearch.getText().clear();
        clearSearch();
    }
}
