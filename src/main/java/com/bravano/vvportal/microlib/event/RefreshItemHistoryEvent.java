package com.bravano.vvportal.microlib.event;

/** The member's search history changed. */
public interface RefreshItemHistoryEvent {

}
