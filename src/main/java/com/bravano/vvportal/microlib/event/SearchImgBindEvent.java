package com.bravano.vvportal.microlib.event;

/** The search block of a page was bound. */
public class SearchImgBindEvent {

}
