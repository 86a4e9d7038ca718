package com.bravano.vvportal.microlib.event;

/** The search history was reloaded from the database: the hot words and the member's history are ready. */
public class SearchHistoryUpdatedEvent implements KeywordReadyEvent, RefreshItemHistoryEvent {

}
