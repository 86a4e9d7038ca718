package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * A series' detail as its request answers: resultCode 1 for a series the portal knows, the series
 * with its books, whether it is in the member's collection (mode 1, else 0) and the portal's message.
 */
public class SeriesDetailData implements Serializable {

	public int resultCode;

	public Series series;

	public int mode;

	public String message;
}
