package com.bravano.vvportal.entity;

/**
 * One item on the shelf: type 1 holds a Book, any other type a Series.
 */
public class ShelfItem {

	public int type;

	public Goods goods;
}
