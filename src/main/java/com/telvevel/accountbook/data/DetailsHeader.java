/*
 * Plain holder pairing a date value with its display text, set and read without checks.
 */
package com.telvevel.accountbook.data;

public class DetailsHeader {
	
	private String dateValue;
	private String displayValue;
	
	public String getDateValue() {
		return dateValue;
	}
	public void setDateValue(String dateValue) {
		this.dateValue = dateValue;
	}
	public String getDisplayValue() {
		return displayValue;
	}
	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}

}
