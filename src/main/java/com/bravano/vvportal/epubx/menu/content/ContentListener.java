package com.bravano.vvportal.epubx.menu.content;

/** A place chosen in the contents: chapter page, progress (x100000) and alignment (1 end). */
public interface ContentListener {
	void onContentSelected(int page, float progress, int align);
}
