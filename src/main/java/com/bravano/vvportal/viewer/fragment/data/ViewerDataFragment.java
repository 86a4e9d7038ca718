package com.bravano.vvportal.viewer.fragment.data;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Pair;

import com.bravano.vvportal.search.PageHits;
import com.bravano.vvportal.search.model.SearchResult;
import com.bravano.vvportal.search.view.SearchTask;
import com.bravano.vvportal.viewer.pdfviewer.search.entity.SearchListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Headless fragment that keeps the viewer's search across a recreated activity: the results and
 * their hits per page, the running search task and the result the user picked. It is retained, so
 * the same instance is found again by its tag.
 */
public class ViewerDataFragment extends Fragment {

    private Pair<List<SearchResult>, Map<Integer, PageHits>> results;
    private SearchTask searchTask;
    private SearchListItem userSelectText;
    private final HashMap<Integer, ArrayList<int[]>> resultSiteList = new HashMap<>();

    public ViewerDataFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * Null until a search has finished.
     */
    public Pair<List<SearchResult>, Map<Integer, PageHits>> getResults() {
        return results;
    }

    public void setResults(Pair<List<SearchResult>, Map<Integer, PageHits>> results) {
        this.results = results;
        resultSiteList.clear();
        userSelectText = null;
        if (results != null && results.second != null) {
            for (Map.Entry<Integer, PageHits> entry : results.second.entrySet()) {
                resultSiteList.put(entry.getKey(), entry.getValue().sites);
            }
        }
    }

    public void clearResults() {
        setResults(null);
    }

    public SearchTask getSearchTask() {
        return searchTask;
    }

    /**
     * A task replaced by another (or by null) is cancelled.
     */
    public void setSearchTask(SearchTask task) {
        if (searchTask != null && searchTask != task) {
            searchTask.cancel(true);
        }
        searchTask = task;
    }

    /**
     * The result the user picked, or null.
     */
    public SearchListItem getUserSelectText() {
        return userSelectText;
    }

    public void setUserSelectText(SearchListItem item) {
        userSelectText = item;
    }

    /**
     * Page number to the hits on that page, each an int[]{start, end} of the page's text. Empty
     * when there is no search.
     */
    public Map<Integer, ArrayList<int[]>> getResultSiteList() {
        return resultSiteList;
    }
}
