/*
 * Holds an address text, a name and a telephone string, each read back exactly as it was set.
 */
package com.telvevel.accountbook.data;

public class Address {

	private String ads;

	private String name;

	private String tel;

	public String getAds() {
		return ads;
	}

	public void setAds(String ads) {
		this.ads = ads;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}
}
