/*
 * Holds one account's id, type, name, amount and pay day as plain get/set properties, with no
 * checks or conversions. Unlike the double amounts in Budget, Incomes and Transfer, the amount
 * here is a String.
 */
package com.telvevel.accountbook.data;

public class Account {

	private String cid;

	private String accountType;

	private String name;

	private String encryptAmount;

	private String payDay;

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEncryptAmount() {
		return encryptAmount;
	}

	public void setEncryptAmount(String encryptAmount) {
		this.encryptAmount = encryptAmount;
	}

	public String getPayDay() {
		return payDay;
	}

	public void setPayDay(String payDay) {
		this.payDay = payDay;
	}
}
