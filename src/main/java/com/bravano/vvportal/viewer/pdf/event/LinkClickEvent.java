package com.bravano.vvportal.viewer.pdf.event;

import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaGroup;
import com.bravano.vvportal.viewer.pdf.mediacontroll.player.MediaPlayer2;

import java.util.HashMap;
import java.util.HashSet;

/** The media of the shown pages changed: the pages' groups, the pages modified and the video link playing. */
public class LinkClickEvent {
	public final HashMap<Integer, MediaGroup> groups;
	public final HashSet<Integer> modified;
	public final MediaPlayer2 player;

	public LinkClickEvent(HashMap<Integer, MediaGroup> groups, HashSet<Integer> modified, MediaPlayer2 player) {
		this.groups = groups;
		this.modified = modified;
		this.player = player;
	}
}
