package com.bravano.vvportal.microlib.event;

/** The categories were stored; the category page reloads them. */
public class CateDataEvent {

}
