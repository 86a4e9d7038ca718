package com.bravano.vvportal.multimedia.event;

/**
 * A logged-in user leaves the course player while audio plays on: the host may ask whether to stop.
 */
public class ExitConfirmEvent {
}
