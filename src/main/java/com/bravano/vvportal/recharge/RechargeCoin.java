package com.bravano.vvportal.recharge;

import java.io.Serializable;

/**
 * One amount offered for recharge: its id on the portal and its price (a decimal text); selected
 * marks the chosen one. Two coins are the same amount when id and price agree.
 */
public class RechargeCoin implements Serializable {

	public int id;
	public String price;
	public boolean selected;

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RechargeCoin)) return false;
		RechargeCoin other = (RechargeCoin) o;
		return id == other.id && String.valueOf(price).equals(String.valueOf(other.price));
	}

	@Override
	public int hashCode() {
		return id * 31 + String.valueOf(price).hashCode();
	}
}
