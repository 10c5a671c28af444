/*
 * Holds one quick-record template: which book it writes to, its category, account or accounts,
 * whether it counts as non-essential, a memo, and how often it has been used. MainFragment reads
 * these as columns of the templates table when it saves a record.
 */
package com.telvevel.accountbook.data;

public class Template {

	/**
	 * MainFragment gives its add button cid "-1", which does not belong to any stored template.
	 */
	private String cid;

	private String name;

	/**
	 * saveRecord compares the stored book type with "Transfer" and "Income". Any other value, null
	 * included, is saved as an expense in pays.
	 */
	private String bookType;

	private String category;

	private String subCategory;

	private String categoryName;

	private String accountId;

	/**
	 * Used only when the book type is Transfer; in that case accountId is the account the money
	 * leaves.
	 */
	private String toAccount;

	/**
	 * In saveRecord, an unneed column equal to 1 marks the whole amount as non-essential; any
	 * other value marks none of it.
	 */
	private int unneed;

	private String memo;

	/**
	 * saveRecord adds 1 to the cached_count column every time this template records an entry,
	 * whatever the book type.
	 */
	private long cachedCount;

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBookType() {
		return bookType;
	}

	public void setBookType(String bookType) {
		this.bookType = bookType;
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

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getToAccount() {
		return toAccount;
	}

	public void setToAccount(String toAccount) {
		this.toAccount = toAccount;
	}

	public int getUnneed() {
		return unneed;
	}

	public void setUnneed(int unneed) {
		this.unneed = unneed;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public long getCachedCount() {
		return cachedCount;
	}

	public void setCachedCount(long cachedCount) {
		this.cachedCount = cachedCount;
	}
}
