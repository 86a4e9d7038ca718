package com.bravano.vvportal.entity;

/**
 * The signed-in member; type 1 is a VVP account, type 2 a guest.
 */
public class Member {

	public int id;

	public int type;

	public String account;

	public String loginToken;

	public String nickName;
}
