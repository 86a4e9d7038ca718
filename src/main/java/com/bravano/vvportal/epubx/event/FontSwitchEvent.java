/*
 * Asks the reader to switch to a font, named both by its id and by its downloaded file's name.
 */
package com.bravano.vvportal.epubx.event;

/** Use the downloaded font file font. */
public class FontSwitchEvent {
	private int fontId;
	private String font;

	public FontSwitchEvent(int fontId,String font) {
		this.fontId = fontId;
		this.font = font;
	}

	public int getFontId() {
		return fontId;
	}

	public String getFont() {
		return font;
	}
}
