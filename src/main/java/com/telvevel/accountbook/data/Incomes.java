/*
 * Holds one income record: id, amount, account id, category code and name, trade date and memo.
 * The field names match the columns that MainFragment.saveRecord writes into the incomes table.
 */
package com.telvevel.accountbook.data;

public class Incomes {

	private String cid;

	private double encryptAmount;

	private String accountId;

	private String category;

	/**
	 * Can be set but has no getter in this class.
	 */
	private String categoryName;

	private String tradeDate;

	private String memo;

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public double getEncryptAmount() {
		return encryptAmount;
	}

	public void setEncryptAmount(double encryptAmount) {
		this.encryptAmount = encryptAmount;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getTradeDate() {
		return tradeDate;
	}

	public void setTradeDate(String tradeDate) {
		this.tradeDate = tradeDate;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}
}
