package com.bravano.vvportal.search.view;

import com.bravano.vvportal.search.model.SearchResult;

/**
 * Posted on EventBus when a result row is tapped.
 */
public class SearchResultEvent {
    public final SearchResult result;

    public SearchResultEvent(SearchResult result) {
        this.result = result;
    }
}
