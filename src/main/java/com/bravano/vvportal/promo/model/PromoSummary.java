package com.bravano.vvportal.promo.model;

/** The member's promo balance, this month's income and the income of all time. */
public class PromoSummary {

	public double balance;
	public double monthIncome;
	public double totalIncome;
}
