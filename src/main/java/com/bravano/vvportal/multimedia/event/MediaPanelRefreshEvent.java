package com.bravano.vvportal.multimedia.event;

/**
 * The mini player bars should reapply their collapsed or expanded panel state.
 */
public class MediaPanelRefreshEvent {
}
