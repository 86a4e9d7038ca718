package com.bravano.vvportal.multimedia.event;

/**
 * The playing course book changed: posted on the event bus, carries nothing.
 */
public class BookUpdateEvent {
}
