package com.bravano.vvportal.microlib.event;

/** The hot words (the library's common search keywords) are ready. */
public interface KeywordReadyEvent {

}
