package com.bravano.vvportal.microlib.event;

/** The browse history changed. */
public class RefreshItemHistoryEvent {

}
