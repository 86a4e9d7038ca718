package com.bravano.vvportal.microlib.event;

/** The hot words are ready. */
public class KeywordReadyEvent {

}
