package com.bravano.vvportal.viewer.pdf.mediacontroll.player;

/** The view a media link was clicked on; it carries out the actions that belong to it (types 4-6). */
public interface MediaActionTarget {
	void handleAction();
}
