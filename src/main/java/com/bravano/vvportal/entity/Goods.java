package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * What a shelf item holds: a book or a series.
 */
public class Goods implements Serializable {

	public int id;
}
