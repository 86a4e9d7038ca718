package com.bravano.vvportal.microlib.event;

/** The blocks of a page were stored; the page reloads them. */
public class PageDataEvent {

}
