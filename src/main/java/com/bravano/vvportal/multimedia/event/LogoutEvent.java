package com.bravano.vvportal.multimedia.event;

/**
 * The member logged out: posted on the event bus, carries nothing.
 */
public class LogoutEvent {
}
