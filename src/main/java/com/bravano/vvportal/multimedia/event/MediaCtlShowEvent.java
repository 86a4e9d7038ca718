package com.bravano.vvportal.multimedia.event;

/**
 * The mini player bars should show the current lesson again (a play request was made).
 */
public class MediaCtlShowEvent {
}
