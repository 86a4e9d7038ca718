package com.bravano.vvportal.epubx.toolbar;

import java.io.Serializable;

/** A font the reader offers: state 0 not downloaded, 1 downloading (progress %), 3 downloaded. */
public class FontPageItem implements Serializable {
	public int fontId;
	public int state;
	public int progress;
	public boolean selected;
	public long fileSize;
	public String fileName = "";
	public String previewUrl = "";
}
