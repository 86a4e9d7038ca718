package com.bravano.vvportal.microlib.search;

/** The search was reset; the result lists empty. */
public class ClearSearchEvent {

}
