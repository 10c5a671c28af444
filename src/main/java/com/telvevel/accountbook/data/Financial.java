/*
 * Read-only holder for a financial product's bank, name, profit, period, amount and logo URL.
 * There are no setters and no constructor, so within this class every field keeps its default of
 * false, null or 0.
 */
package com.telvevel.accountbook.data;

public class Financial {

	private boolean anxin;

	private String bankName;

	private String name;

	private double profit;

	private int period;

	private int amount;

	private String logoUrl;

	public boolean isAnxin() {
		return anxin;
	}

	public String getBankName() {
		return bankName;
	}

	public String getName() {
		return name;
	}

	public double getProfit() {
		return profit;
	}

	public int getPeriod() {
		return period;
	}

	public int getAmount() {
		return amount;
	}

	public String getLogoUrl() {
		return logoUrl;
	}
}
