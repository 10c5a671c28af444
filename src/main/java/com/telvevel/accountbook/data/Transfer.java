/*
 * Holds one transfer between two accounts: id, amount, from and to account ids, description, trade
 * date and memo. The fields match the columns that MainFragment.saveRecord inserts into the
 * transfer table.
 */
package com.telvevel.accountbook.data;

public class Transfer {

	private String cid;

	private double encryptAmount;

	/**
	 * saveRecord subtracts the amount from this account's balance and adds the same amount to the
	 * to account, so the total across accounts stays the same.
	 */
	private String fromAccountId;

	private String toAccountId;

	/**
	 * saveRecord builds this as the from account's name, then 到, then the to account's name. It
	 * has a setter but no getter here.
	 */
	private String des;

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

	public String getFromAccountId() {
		return fromAccountId;
	}

	public void setFromAccountId(String fromAccountId) {
		this.fromAccountId = fromAccountId;
	}

	public String getToAccountId() {
		return toAccountId;
	}

	public void setToAccountId(String toAccountId) {
		this.toAccountId = toAccountId;
	}

	public void setDes(String des) {
		this.des = des;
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
