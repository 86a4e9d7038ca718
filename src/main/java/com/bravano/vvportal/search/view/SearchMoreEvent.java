package com.bravano.vvportal.search.view;

/**
 * Posted on EventBus when the footer row asks for the next page of results.
 */
public class SearchMoreEvent {
    public final String query;

    public SearchMoreEvent(String query) {
        this.query = query;
    }
}
