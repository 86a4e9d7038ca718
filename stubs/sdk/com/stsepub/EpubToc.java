/*
 * Stand-in for the native EPUB engine's table-of-contents entry (com.stsepub.EpubToc of the
 * libstsepub JNI library, which is not available). Filled by the stand-in EPUBNativeClass from the
 * book's NCX or EPUB 3 navigation document.
 */
package com.stsepub;

public class EpubToc {
    /** playOrder of the entry (its place in reading order, from 1) */
    public int m_nPlayOrder;
    /** the section (spine item, from 1) the entry opens */
    public int m_nChapter;
    /** the entry's title */
    public String m_text;
    /** depth in the table, 1 for a top entry */
    public int m_nLevel;

    public EpubToc() {
    }

    public EpubToc(int playOrder, int chapter, String text, int level) {
        m_nPlayOrder = playOrder;
        m_nChapter = chapter;
        m_text = text;
        m_nLevel = level;
    }
}
