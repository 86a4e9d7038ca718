package com.bravano.vvportal.login.event;

/**
 * The member left the login page without logging in: posted on the event bus.
 */
public class LoginCancelEvent {
}
