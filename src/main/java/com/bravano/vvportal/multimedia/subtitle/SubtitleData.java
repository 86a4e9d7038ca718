package com.bravano.vvportal.multimedia.subtitle;

import java.io.Serializable;
import java.util.ArrayList;

/** A video's parsed subtitle lines, in time order, kept over a screen's recreation. */
public class SubtitleData implements Serializable {
	public final ArrayList<SubtitleLine> items = new ArrayList<>();
}
