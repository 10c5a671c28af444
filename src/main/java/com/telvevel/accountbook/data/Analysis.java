/*
 * Holds one period's summary row: a datetime key, its display text, a title, and three double sums
 * for income, pay and budget.
 */
package com.telvevel.accountbook.data;

public class Analysis {

	/**
	 * datetime and datetimeDisplay are separate fields, so the key and the shown text can differ;
	 * nothing here keeps them in step.
	 */
	private String datetime;

	private String datetimeDisplay;

	private String title;

	private double income;

	private double pay;

	private double budget;

	public String getDatetime() {
		return datetime;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	public String getDatetimeDisplay() {
		return datetimeDisplay;
	}

	public void setDatetimeDisplay(String datetimeDisplay) {
		this.datetimeDisplay = datetimeDisplay;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public double getIncome() {
		return income;
	}

	public void setIncome(double income) {
		this.income = income;
	}

	public double getPay() {
		return pay;
	}

	public void setPay(double pay) {
		this.pay = pay;
	}

	public double getBudget() {
		return budget;
	}

	public void setBudget(double budget) {
		this.budget = budget;
	}
}
