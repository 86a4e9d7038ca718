package com.bravano.vvportal.multimedia.event;

/**
 * The member logged in: posted on the event bus, carries nothing.
 */
public class LoginEvent {
}
