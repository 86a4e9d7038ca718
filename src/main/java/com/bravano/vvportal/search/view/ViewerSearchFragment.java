package com.bravano.vvportal.search.view;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindColor;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.search.PageHits;
import com.bravano.vvportal.search.model.SearchResult;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.fragment.data.ViewerDataFragment;
import com.bravano.vvportal.viewer.pdfviewer.search.entity.SearchListItem;
import com.bravano.vvportal.viewer.pdfviewer.variables.ViewerBookState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Search panel over the book viewer. Results are kept in the activity's ViewerDataFragment so they
 * outlive this fragment, and are shown PAGE_SIZE rows at a time.
 */
public class ViewerSearchFragment extends Fragment
        implements SearchTask.SearchTaskListener {

    /**
     * The first display and each "more" tap add at most this many rows.
     */
    private static final int PAGE_SIZE = 20;

    private static final String KEY_SEARCH_STATE = "KEY_SEARCH_STATE";
    private static final String KEY_SEARCH_DATA_SIZE = "KEY_SEARCH_DATA_SIZE";
    private static final String KEY_SEARCH_START_PAGE_NO = "KEY_SEARCH_START_PAGE_NO";

    private ViewerBookState book;

    private BookActivity activity;
    private ViewerSearchListener callback;


    ///////////////////////////record search state///////////////////////////
    private boolean searchActive;
    //page start of search
    private int startPage;
    //page end of search
    private int maxPage;
    //count of data loaded by search task
    private int loadedCount;

    //running search task, kept to rebind its listener
    private SearchTask searchTask;

    ///////////////////////////views///////////////////////////

    @BindView(R.id.viewer_search_triangle)
    public View triangleView;

    //background, hide search view when it's clicked
    @BindView(R.id.background_viewer_search)
    public View background;

    @BindView(R.id.group_viewer_search_content)
    public RelativeLayout groupContent;

    @BindView(R.id.btn_viewer_search_cancel)
    public TextView btnCancel;

    @BindView(R.id.et_viewer_search)
    public EditText et;

    @BindView(R.id.btn_viewer_search_delete)
    public ImageView btnDelete;

    @BindView(R.id.rv_viewer_search)
    public RecyclerView rv;

    @BindColor(R.color.search_list_highlight)
    public int highlightColor;

    private ViewerSearchAdapter adapter;
    private LinearLayoutManager layoutManager;

    private Unbinder unbinder;

    public static ViewerSearchFragment newInstance() {
        return new ViewerSearchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewer_fragment_search, container, false);
        unbinder = ButterKnife.bind(this, view);

        // The toolbar sets searchBarVisible before it shows this fragment.
        book = ViewerBookState.getInstance();

        // Hiding also clears searchBarVisible (see setFragmentShown).
        if (!book.searchBarVisible)
            hideSearch();

        //restore search
        restoreState(savedInstanceState);

        // restoreState must run before setupViews, because limitResults there reads the restored
        // loadedCount. maxPage is set here, before any search can start.
        initMaxPage();

        //set views
        setupViews();

        //register eventBus
        EventBus.getDefault().register(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * load more data from list which generate from search task
     *
     * @param query query
     * @param data  data
     */
    private void loadNextPage(String query, List<SearchResult> data) {
        int currentIndex;
        if ((currentIndex = loadedCount) < 0)
            return;

        // Example with 45 results and loadedCount 20: 25 remain, which is more than 20, so rows
        // 20..39 are appended and the footer stays. If the adapter then reports 40, only 5 remain,
        // so rows 40..44 are appended and the footer goes. Exactly 20 remaining also ends the
        // list.
        int lastIndex = currentIndex + PAGE_SIZE;

        List<SearchResult> sub;
        boolean canLoadMore;

        int size = data.size();

        if (size - currentIndex > PAGE_SIZE) {
            sub = data.subList(currentIndex, lastIndex);
            canLoadMore = true;
        } else {
            sub = data.subList(currentIndex, size);
            canLoadMore = false;
        }

        appendPage(query, sub, canLoadMore);
    }

    /**
     * limit size of search result to PAGE_SIZE to fit footer
     *
     * @param query   query
     * @param results search result
     */
    private void limitResults(String query, List<SearchResult> results, boolean hasBeforeResults) {
        int size = results.size();

        boolean forShow;
        // Shows loadedCount rows, or PAGE_SIZE when nothing is loaded yet, so a recreated view
        // shows as many rows as before. For example, 45 results show 20 on a new search and 40
        // after a restore with loadedCount 40; forShow stays true in both cases. With 20 or fewer
        // results all of them are shown and there is no footer.
        if (size > PAGE_SIZE) {
            int count = loadedCount;
            if (count <= 0) count = PAGE_SIZE;
            results = results.subList(0, count);

            forShow = size != count;

        } else {
            forShow = false;
        }

        showResults(query, results, forShow, hasBeforeResults);
    }

    /**
     * show search result in list view immediately after search task finish
     *
     * @param query      query
     * @param data       search result, limit size
     * @param forShow    if there is more data not for show
     */
    private void showResults(String query, List<SearchResult> data, boolean forShow, boolean needToJump) {
        adapter.setResults(data, query, forShow);
        searchActive = false;
        // The number of rows shown becomes the start index of the next page.
        loadedCount = data.size();
    }

    /**
     * hide soft input and start search on the search action
     *
     * @param v        v
     * @param actionId action id
     * @param event    event
     * @return true for the search action
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard is hidden for every editor action, not only for search.
        UITool.hideInput(activity);

        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            startSearch();
            return true;
        } else
            return false;
    }

    /**
     * max bound of search task
     */
    private void initMaxPage() {
        computeMaxPage();
    }

    private void setupViews() {
        applyLayoutMode();
        setupSearchInput();

        layoutManager = new LinearLayoutManager(getActivity());
        rv.setLayoutManager(layoutManager);
        rv.setHasFixedSize(true);

        adapter = new ViewerSearchAdapter(activity);
        rv.setAdapter(adapter);

        //if there are search data from search task, limit size for current query
        Pair<List<SearchResult>, Map<Integer, PageHits>> resultPair = activity.getViewerDataFragment().getResults();
        // Null until a search has finished. Otherwise the stored results for book.searchQuery are
        // shown again, trimmed to the rows loaded before.
        if (resultPair != null) {
            limitResults(book.searchQuery, resultPair.first, true);
        }
    }

    /**
     * init search input
     */
    private void setupSearchInput() {
        et.setText(book.searchQuery);
        et.setFocusable(true);

        et.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));

        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The delete button is shown only while the field has text; INVISIBLE keeps its
                // space in the layout.
                boolean isEmpty = TextUtils.isEmpty(et.getText().toString());
                btnDelete.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }

    /**
     * align search panel to the right with a triangle, or let it fill the screen
     */
    private void applyLayoutMode() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) groupContent.getLayoutParams();
        RelativeLayout.LayoutParams rvLayoutParams = (RelativeLayout.LayoutParams) rv.getLayoutParams();

        int w = getResources().getDimensionPixelSize(R.dimen.viewer_search_view_width);
        int h = getResources().getDimensionPixelSize(R.dimen.viewer_header_bar_height);
        int padding = getResources().getDimensionPixelSize(R.dimen.viewer_search_group_padding);
        int paddingBot = getResources().getDimensionPixelSize(R.dimen.viewer_search_group_padding_bot);
        int hFooterBar = getResources().getDimensionPixelSize(R.dimen.viewer_footer_bar_height);

        // Pad: a fixed-width, right-aligned panel between the header bar and the footer bar, with
        // a triangle under the anchor. Phone: the panel fills the screen and the cancel button
        // closes it.
        if (MyApplication.instance.isPad) {
            layoutParams.topMargin = h + padding;
            layoutParams.rightMargin = padding;
            layoutParams.bottomMargin = paddingBot + hFooterBar;
            layoutParams.width = w;
            //align right
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            // The list wraps its rows so the panel shrinks to the results.
            rvLayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;

            btnCancel.setVisibility(View.GONE);
            groupContent.setBackground(getResources().getDrawable(R.drawable.viewer_search_corner));

            //set margin for triangle after view measure
            triangleView.post(() -> positionTriangle(h));
        } else {
            // Cleared so the panel is never right-aligned on phones, whatever the layout set.
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            rvLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;

            btnCancel.setVisibility(View.VISIBLE);
            groupContent.setBackgroundColor(getResources().getColor(R.color.search_content_background));
        }
    }

    /**
     * center the triangle horizontally under the anchor reported by the activity
     */
    private void positionTriangle(int topMargin) {
        int[] location = getSearchAnchorLocation();
        // Only a 5-element array is used; anything else leaves the triangle where the layout put
        // it.
        if (location != null && location.length == 5) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) triangleView.getLayoutParams();
            // Left margin = location[0] + location[2] / 2 - triangle width / 2, for example 600 +
            // 80/2 - 30/2 = 625. Centering needs layoutParams.width to be a fixed pixel size.
            layoutParams.setMargins(location[0] + location[2] / 2 - layoutParams.width / 2, topMargin, 0, 0);
            triangleView.requestLayout();
        }
    }

    /**
     * {x, y, width, height, visibility} of the toolbar's search button on the screen, or null when
     * the toolbar shows none.
     */
    private int[] getSearchAnchorLocation() {
        View anchor = activity.findViewById(R.id.btn_search);
        if (anchor == null) return null;
        int[] onScreen = new int[2];
        anchor.getLocationOnScreen(onScreen);
        return new int[]{onScreen[0], onScreen[1], anchor.getWidth(), anchor.getHeight(), anchor.getVisibility()};
    }

    @Override
    public void onSearchResult(int startPageIndex, int endPageIndex, String query,
                               Pair<List<SearchResult>, Map<Integer, PageHits>> pair) {
        //case search state changed
        if (startPage != startPageIndex || maxPage != endPageIndex)
            return;

        //case query changed
        if (!query.equals(book.searchQuery))
            return;

        //drop the finished task
        cancelSearch();

        //store results in search controller
        if (activity != null)
            activity.getViewerDataFragment().setResults(pair);

        List<SearchResult> results = pair.first;

        // Moves the viewer to the page the search started from, if the callback allows it.
        notifyPageShown(startPageIndex);

        // loadedCount is 0 after startSearch, so this shows the first PAGE_SIZE rows.
        limitResults(query, results, false);
    }

    private void startSearch() {
        //hide soft input
        hideKeyboard();

        //get query from et
        String query = et.getText().toString().trim();

        //get page number, if there is no page number, use first page of book
        boolean isQueryNotChanged = query.equals(book.searchQuery);
        int startPageIndex = book.leftPageNo < 1 ? 1 : book.leftPageNo;

        //query can not be empty, query must be changed, startPageIndex can not be bigger than maxPage when the last page is excluded
        if (TextUtils.isEmpty(query)
                || isQueryNotChanged
                || (book.shidu && startPageIndex > maxPage)) {
            // Searching again with the same query does nothing. With pageCount 10 and the last
            // page excluded, maxPage is 9, so starting from page 10 is refused.
            return;
        }

        //cancel current search and clear old data
        stopAndClearSearch();

        //put in search state
        book.searchQuery = query;

        // book.searchQuery is set only after stopAndClearSearch, because that call empties it.
        searchActive = true;

        //save current page
        startPage = startPageIndex;

        //reset loadedCount (means data loaded by current query)
        loadedCount = 0;

        // The task carries the bounds and query that onSearchResult compares against, so results
        // from an older task are ignored.
        searchTask = new SearchTask(book.bookId
                , startPage, maxPage, book.searchQuery, highlightColor, null);
        searchTask.executeOnExecutor(MyApplication.instance.executorService);

        //set callback listener
        searchTask.setListener(this);

        //keep search task in controller
        activity.getViewerDataFragment().setSearchTask(searchTask);
    }

    private void hideKeyboard() {
        UITool.hideInput(activity);
    }

    private void stopAndClearSearch() {
        // Detaches the running task, empties the stored query and results, and clears the list.
        // book.searchQuery ends as an empty string, not null.
        cancelSearch();

        searchActive = false;

        book.searchQuery = "";
        if (activity != null)
            activity.getViewerDataFragment().clearResults();

        adapter.clear();
    }

    /**
     * max page of search task, one less when the last page is excluded
     */
    private void computeMaxPage() {
        // For example, pageCounts 10 gives 9 in trial reading, and 10 otherwise.
        // In trial reading the last free page is the login or buy page, which has no text to search.
        int max = book.shidu ? book.pageCounts - 1 : book.pageCounts;
        maxPage = max;
    }

    /**
     * append page to list
     *
     * @param query              query
     * @param data               current page data
     * @param isLastPageNotEmpty if there is more data not for show
     */
    private void appendPage(String query, List<SearchResult> data, boolean isLastPageNotEmpty) {
        // The adapter's returned count, not data.size(), becomes the next start index.
        int loadedCount = adapter.appendResults(data, query, isLastPageNotEmpty);
        searchActive = false;
        this.loadedCount = loadedCount;
    }

    /**
     * Keys must match those written in onSaveInstanceState. With no Bundle the fields keep false,
     * 0 and 0. A task still held by the controller is rebound so its result reaches this new
     * instance.
     */
    private void restoreState(Bundle savedInstanceState) {
        //restore search params
        if (savedInstanceState != null) {
            searchActive = savedInstanceState.getBoolean(KEY_SEARCH_STATE, false);
            loadedCount = savedInstanceState.getInt(KEY_SEARCH_DATA_SIZE, 0);
            startPage = savedInstanceState.getInt(KEY_SEARCH_START_PAGE_NO, 0);
        }

        //get running search task from controller
        searchTask = activity.getViewerDataFragment().getSearchTask();
        if (searchTask != null)
            //rebind listener
            searchTask.setListener(this);
    }

    /**
     * show or hide this fragment
     */
    public void setFragmentShown(boolean isShow) {
        // Every call, show or hide, records the shown state in searchBarVisible and hides the keyboard. Nothing happens
        // without an activity and its fragment manager.
        if (activity != null && activity.getFragmentManager() != null) {
            FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();

            if (isShow)
                transaction.show(this);
            else
                transaction.hide(this);

            transaction.commit();

            book.searchBarVisible = isShow;

            hideKeyboard();
        }
    }

    /**
     * Setting empty text also hides the delete button through the text watcher.
     */
    public void clearSearchText() {
        stopAndClearSearch();
        et.setText("");
    }

    public void unregisterListener() {
        if (searchTask != null)
            searchTask.setListener(null);
    }

    /**
     * Detaches the task from this fragment and drops it from the controller, so its result is no
     * longer delivered here.
     */
    public void cancelSearch() {
        unregisterListener();
        activity.getViewerDataFragment().setSearchTask(null);

        searchTask = null;
    }

    private void notifyPageShown(int pageNo) {
        // onPageSelected fires only when the callback accepts the page.
        if (activity != null && callback != null) {
            callback.onTurnPage(pageNo);
        }
    }

    public void reopenSearch() {
        book.searchBarVisible = false;
        resetSearch();
        setFragmentShown(true);
    }

    /**
     * maxPage is recomputed before the reset so that later searches use the current page count and
     * exclusion.
     */
    public void restartSearch() {
        computeMaxPage();
        resetSearch();
    }

    public void hideSearch() {
        setFragmentShown(false);
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // activity and callback are the same object; the host must be a BookActivity or the cast
        // throws.
        activity = (BookActivity) context;
        callback = activity;
    }

    public void resetSearch() {
        clearSearchText();

        if (callback != null)
            callback.onHiddenHighlightSearch();
    }

    @Override
    public void onDetach() {
        //release activity references
        activity = null;
        callback = null;

        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Key names must match restoreState: the state key holds searchActive and the data size
        // key holds loadedCount.
        outState.putBoolean(KEY_SEARCH_STATE, searchActive);
        outState.putInt(KEY_SEARCH_START_PAGE_NO, startPage);
        outState.putInt(KEY_SEARCH_DATA_SIZE, loadedCount);

        //detach listener from running search task
        unregisterListener();
    }

    @Override
    public void onStart() {
        super.onStart();
        //rebind listener detached in onSaveInstanceState
        if (searchTask != null)
            searchTask.setListener(this);
    }

    @Override
    public void onDestroyView() {
        unbinder.unbind();
        // Balances the register in onCreateView; EventBus throws if the same subscriber is
        // registered twice.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @OnClick(R.id.background_viewer_search)
    public void onBackgroundClick() {
        // Repeated taps are filtered both by ButterKnife's debouncing listener and by isFastClick.
        if (UITool.quickClick())
            return;

        hideSearch();
    }

    @OnClick(R.id.btn_viewer_search_cancel)
    public void onCancelClick() {
        if (UITool.quickClick())
            return;

        hideSearch();
    }

    @OnClick(R.id.group_viewer_search_content)
    public void onContentBackgroundClick() {
        // Having a click listener makes the panel consume taps, so they don't fall through to the
        // background, which hides the search.
        if (UITool.quickClick())
            return;
    }

    @OnClick(R.id.btn_viewer_search_delete)
    public void onDeleteClick() {
        if (UITool.quickClick())
            return;

        resetSearch();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchResultClick(SearchResultEvent event) {
        int pageNo = event.result.pageNo;

        // On phones the full-screen panel closes before the jump; on pads it stays open.
        if (!MyApplication.instance.isPad)
            hideSearch();

        // The picked hit is drawn stronger than the other hits of its page.
        ArrayList<Integer> selectIndexArray = new ArrayList<>();
        selectIndexArray.add(event.result.hitIndex);
        if (activity != null)
            activity.getViewerDataFragment().setUserSelectText(new SearchListItem(pageNo, selectIndexArray));

        if (callback != null)
            callback.onTurnPage(pageNo);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchMoreClick(SearchMoreEvent event) {
        if (activity != null) {
            ViewerDataFragment searchController = activity.getViewerDataFragment();
            // Pages by book.searchQuery, not by the query carried in the event.
            loadNextPage(book.searchQuery, searchController.getResults().first);
        }
    }

    /**
     * Leaving the book: the running search stops and its results are dropped.
     */
    public void exitSearchView() {
        if (adapter != null)
            stopAndClearSearch();
        else
            cancelSearch();

        book.searchBarVisible = false;
    }

    /**
     * The page count changed (after login or purchase); later searches reach the new last page.
     */
    public void refreshSearchEndPage() {
        computeMaxPage();
    }

    /**
     * Implemented by the host activity, which onAttach casts to BookActivity.
     */
    public interface ViewerSearchListener {
        void onHiddenHighlightSearch();

        void onTurnPage(int pageNo);
    }
}
