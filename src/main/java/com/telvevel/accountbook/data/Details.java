/*
 * Holds one line of a details list: id, type, amount, title and description, plus remark and
 * source account. Those last two can be set but have no getters here.
 */
package com.telvevel.accountbook.data;

public class Details {

	private String cid;

	/**
	 * type is a bare int; this class defines no meaning for its values.
	 */
	private int type;

	private double amount;

	private String title;

	private String des;

	private String remark;

	private String fromAccount;

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDes() {
		return des;
	}

	public void setDes(String des) {
		this.des = des;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setFromAccount(String fromAccount) {
		this.fromAccount = fromAccount;
	}
}
