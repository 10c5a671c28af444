/*
 * Mutable record for one entry in the account book: every field is a private value reached only
 * through its getter and setter, which store and return exactly what they are given with no
 * parsing, range check or conversion. Text values such as tradeDate, createdAt, updatedAt and
 * syncedAt stay strings, so any date parsing or ordering is done by the code that reads them. The
 * class implements ListItem, which lets a caller holding any instance make a fresh empty one
 * through newObject. Nothing in the class links one field to another.
 */
package com.telvevel.accountbook.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Pays implements ListItem {

	/**
	 * Java serialization compares this value when reading a stored instance back, so changing it
	 * makes instances written earlier fail to load.
	 */
	private static final long serialVersionUID = 4296457309506043518L;

	private String cid;

	private String category;

	private String subCategory;

	/**
	 * The only double among the fields; it reads as 0.0 until setEncryptAmount is called.
	 */
	private double encryptAmount;

	private String surrency;

	/**
	 * Kept as given; no date format is checked or enforced here.
	 */
	private String tradeDate;

	private String member;

	private String memo;
	
	// 是否计入预算
	private int budgetFlag;
	
	// 是否可报销
	private int allowFlag;
	
	// 是否信用卡
	private int creditCardFlag;
	
	/**
	 * Like the three flags above it, an int that starts at 0 and takes any value passed in, with
	 * no check that it is 0 or 1.
	 */
	private int unneedFlag;

	private String inputFrom;
	
	// 帐户ID
	private String accountId;
	
	// 分类名称
	private String categoryName;
	
	private String createdBy;
	
	// 同步时间
	private String syncedAt;
	
	// 外部账单ID
	private String enternalId;
	
	private String accountingItem;
	
	private String createdAt;
	
	private String updatedAt;
	
	/**
	 * Starts at 0 when unset; the class gives no meaning to any value.
	 */
	private int state;
	
	/**
	 * A string even though encryptAmount is a double, so callers must parse it before doing
	 * arithmetic with it.
	 */
	private String realUnneedAmount; 
	
	private String iamgeName;

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getSubCategory() {
		return subCategory;
	}

	public void setSubCategory(String subCategory) {
		this.subCategory = subCategory;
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

	public String getSurrency() {
		return surrency;
	}

	public void setSurrency(String surrency) {
		this.surrency = surrency;
	}

	public String getTradeDate() {
		return tradeDate;
	}

	public void setTradeDate(String tradeDate) {
		this.tradeDate = tradeDate;
	}

	public String getMember() {
		return member;
	}

	public void setMember(String member) {
		this.member = member;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public int getAllowFlag() {
		return allowFlag;
	}

	public void setAllowFlag(int allowFlag) {
		this.allowFlag = allowFlag;
	}

	public int getCreditCardFlag() {
		return creditCardFlag;
	}

	public void setCreditCardFlag(int creditCardFlag) {
		this.creditCardFlag = creditCardFlag;
	}

	public int getUnneedFlag() {
		return unneedFlag;
	}

	public void setUnneedFlag(int unneedFlag) {
		this.unneedFlag = unneedFlag;
	}

	public String getInputFrom() {
		return inputFrom;
	}

	public void setInputFrom(String inputFrom) {
		this.inputFrom = inputFrom;
	}

	/**
	 * Returns a new instance with every field at its default (null, 0 or 0.0), not a copy of this
	 * one.
	 */
	@Override
	public Pays newObject() {
		return new Pays();
	}

	@Override
	public void parseFromJson(JSONObject json) throws JSONException {

	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public int getBudgetFlag() {
		return budgetFlag;
	}

	public void setBudgetFlag(int budgetFlag) {
		this.budgetFlag = budgetFlag;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public String getSyncedAt() {
		return syncedAt;
	}

	public void setSyncedAt(String syncedAt) {
		this.syncedAt = syncedAt;
	}

	public String getEnternalId() {
		return enternalId;
	}

	public void setEnternalId(String enternalId) {
		this.enternalId = enternalId;
	}

	public String getAccountingItem() {
		return accountingItem;
	}

	public void setAccountingItem(String accountingItem) {
		this.accountingItem = accountingItem;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}
	
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getRealUnneedAmount() {
		return realUnneedAmount;
	}

	public void setRealUnneedAmount(String realUnneedAmount) {
		this.realUnneedAmount = realUnneedAmount;
	}

	public String getIamgeName() {
		return iamgeName;
	}

	public void setIamgeName(String iamgeName) {
		this.iamgeName = iamgeName;
	}
}
