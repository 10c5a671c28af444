/*
 * Holds one category's totals in three doubles that start at 0 and change only through their
 * setters; nothing here keeps allPayAmount equal to unneed plus need, so callers set each one.
 */
package com.telvevel.accountbook.data;

public class Unneed {

	// 大分类名称
	private String category;
	
	private double unneed = 0D;
	
	private double need = 0D;
	
	// 总计
	private double allPayAmount = 0D;

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public double getUnneed() {
		return unneed;
	}

	public void setUnneed(double unneed) {
		this.unneed = unneed;
	}

	public double getNeed() {
		return need;
	}

	public void setNeed(double need) {
		this.need = need;
	}

	public double getAllPayAmount() {
		return allPayAmount;
	}

	public void setAllPayAmount(double allPayAmount) {
		this.allPayAmount = allPayAmount;
	}
	
}
