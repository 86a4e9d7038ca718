package com.bravano.vvportal.recharge;

/** An amount tile was tapped. */
public class RechargeCoinClickEvent {

	public final RechargeCoin coin;

	public RechargeCoinClickEvent(RechargeCoin coin) {
		this.coin = coin;
	}
}
