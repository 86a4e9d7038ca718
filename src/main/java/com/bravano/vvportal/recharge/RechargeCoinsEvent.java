package com.bravano.vvportal.recharge;

import java.util.List;

/** The recharge amounts from the portal, or a failed load. */
public class RechargeCoinsEvent {

	public final boolean success;
	public final List<RechargeCoin> coins;

	public RechargeCoinsEvent(boolean success, List<RechargeCoin> coins) {
		this.success = success;
		this.coins = coins;
	}
}
