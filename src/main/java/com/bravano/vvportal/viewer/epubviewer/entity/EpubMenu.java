package com.bravano.vvportal.viewer.epubviewer.entity;

/**
 * One table-of-contents entry of an EPUB book: the section it opens (menuSection, 1-based), its
 * title (menuValue) and its depth in the table (menuLevel, 1 for a top entry).
 */
public class EpubMenu {
    public int menuBookId;
    public int menuPlayOrder;
    public int menuSection;
    public String menuValue;
    public int menuLevel;

    public EpubMenu(int bookId, int playOrder, int chapter, String text, int level) {
        menuBookId = bookId;
        menuPlayOrder = playOrder;
        menuSection = chapter;
        menuValue = text;
        menuLevel = level;
    }
}
