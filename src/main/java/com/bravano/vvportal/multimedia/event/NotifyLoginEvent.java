package com.bravano.vvportal.multimedia.event;

/** A member logged in through the screen's login page; pages showing member data redraw. */
public class NotifyLoginEvent {
}
