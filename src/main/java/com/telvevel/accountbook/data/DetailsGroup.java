/*
 * Groups Details records under one trade date string; setDetails keeps the list object it is
 * given, not a copy.
 */
package com.telvevel.accountbook.data;

import java.util.List;

public class DetailsGroup {

	private String tradeDate;

	private List<Details> details;

	public String getTradeDate() {
		return tradeDate;
	}

	public void setTradeDate(String tradeDate) {
		this.tradeDate = tradeDate;
	}

	public List<Details> getDetails() {
		return details;
	}

	public void setDetails(List<Details> details) {
		this.details = details;
	}
}
