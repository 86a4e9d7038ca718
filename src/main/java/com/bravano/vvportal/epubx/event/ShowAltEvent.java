package com.bravano.vvportal.epubx.event;

/** Show the alt text of the element at x, y (top, left), width, height. */
public class ShowAltEvent {
	private String alt;
	private float x;
	private float y;
	private float width;
	private float height;
	private float scale;

	public ShowAltEvent(String alt,float x,float y,float width,float height,float scale) {
		this.alt = alt;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.scale = scale;
	}

	public String getAlt() {
		return alt;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public float getScale() {
		return scale;
	}
}
