/*
 * Stand-in for the native EPUB engine's text holder (com.stsepub.Abbreviation of the libstsepub
 * JNI library, which is not available). EPUBNativeClass.getEpubPageString fills wordlist with the
 * first characters of a page, one UTF-16 code unit per int.
 */
package com.stsepub;

public class Abbreviation {
    public int[] wordlist = new int[0];

    public Abbreviation() {
    }
}
