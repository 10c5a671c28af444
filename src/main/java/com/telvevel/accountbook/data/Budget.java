/*
 * Holds a budget amount for one category, as a category code and its display name.
 */
package com.telvevel.accountbook.data;

public class Budget {

	private String category;

	private String categoryName;

	/**
	 * Unlike Account, the amount here is a double.
	 */
	private double encryptAmount;

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public double getEncryptAmount() {
		return encryptAmount;
	}

	public void setEncryptAmount(double encryptAmount) {
		this.encryptAmount = encryptAmount;
	}
}
