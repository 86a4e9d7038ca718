package com.bravano.vvportal.microlib.event;

/** The search history was reloaded from the database. */
public class SearchHistoryUpdatedEvent {

}
