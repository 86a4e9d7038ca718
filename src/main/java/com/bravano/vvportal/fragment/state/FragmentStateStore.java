package com.bravano.vvportal.fragment.state;

import android.util.SparseIntArray;

import com.bravano.vvportal.entity.CateRequest;
import com.bravano.vvportal.microlib.model.BookItem;
import com.bravano.vvportal.microlib.search.SearchItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the library's pages keep across their own recreation, held by the activity: the home
 * page's list and page positions, the favourites, the search tabs and the search results per tag
 * and category with their page and has-more state.
 */
public class FragmentStateStore {

	private SparseIntArray pageStates;
	private List<CateRequest> pageList;
	private List<BookItem> dataList;
	private List<SearchItem> searchTabs;
	private Map<String, Map<String, List<BookItem>>> resultMap = new HashMap<>();
	private Map<String, Integer> pageMap = new HashMap<>();
	private Map<String, Boolean> hasMoreMap = new HashMap<>();

	public SparseIntArray getPageStates() {
		return pageStates;
	}

	public void setPageStates(SparseIntArray pageStates) {
		this.pageStates = pageStates;
	}

	public List<CateRequest> getPageList() {
		return pageList;
	}

	public void setPageList(List<CateRequest> pageList) {
		this.pageList = pageList;
	}

	public List<BookItem> getDataList() {
		return dataList;
	}

	public void setDataList(List<BookItem> dataList) {
		this.dataList = dataList;
	}

	public List<SearchItem> getSearchTabs() {
		return searchTabs;
	}

	public void setSearchTabs(List<SearchItem> searchTabs) {
		this.searchTabs = searchTabs;
	}

	/** The results of one search (by its tag), by category name; made on first use. */
	public Map<String, List<BookItem>> getResultMap(String tag) {
		Map<String, List<BookItem>> map = resultMap.get(tag);
		if (map == null) {
			map = new HashMap<>();
			resultMap.put(tag, map);
		}
		return map;
	}

	/** A null map drops every search's results. */
	public void setResultMap(Map<String, Map<String, List<BookItem>>> map) {
		resultMap = map == null ? new HashMap<>() : map;
	}

	/** A null result drops the results of that search. */
	public void setTagResult(Map<String, List<BookItem>> result, String tag) {
		if (result == null) resultMap.remove(tag);
		else resultMap.put(tag, result);
	}

	/** A null map drops the paging state (page and has-more) of the advanced results. */
	public void setAdvResultMap(Map<String, Integer> pages) {
		pageMap = pages == null ? new HashMap<>() : pages;
		hasMoreMap = new HashMap<>();
	}

	public Map<String, Integer> getPageMap() {
		return pageMap;
	}

	public Map<String, Boolean> getHasMoreMap() {
		return hasMoreMap;
	}

	public void clearSearch() {
		setResultMap(null);
		setAdvResultMap(null);
		searchTabs = null;
	}
}
