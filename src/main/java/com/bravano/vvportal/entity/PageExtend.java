package com.bravano.vvportal.entity;

import java.io.Serializable;

/** A library page's look: light or dark theme, background image or colour. */
public class PageExtend implements Serializable {

	public boolean lightTheme;
	public boolean backgroundImage;
	public int backgroundColor;

	public boolean isLightTheme() {
		return lightTheme;
	}

	public boolean hasBackgroundImage() {
		return backgroundImage;
	}
}
