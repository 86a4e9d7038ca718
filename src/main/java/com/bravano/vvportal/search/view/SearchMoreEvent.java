package com.bravano.vvportal.search.view;

/**
 * Posted on EventBus when the footer row asks for the next page of results.
 */
public class SearchMoreEvent {
    public final String query;

    /** The list that asks (its tag) and the key (category) of the results it shows; null for the viewer's search. */
    public String tag;
    public String key;

    public SearchMoreEvent(String query) {
        this.query = query;
    }

    public SearchMoreEvent(String tag, String key) {
        this.query = key;
        this.tag = tag;
        this.key = key;
    }
}
