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

	/** The wallet's coins, as the portal last told (the recharge page reads it). */
	public double balance;

	/** A guest's coins stay with this device: the recharge page says so. */
	public boolean needRechargeTips() {
		return type == 2;
	}
}
