/*
 * Groups cities under one group name; setCitys keeps the caller's list object itself, so later
 * changes to that list show here.
 */
package com.telvevel.accountbook.data;

import java.util.List;

public class CityGroup {

	private String groupName;

	private List<City> citys;

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public List<City> getCitys() {
		return citys;
	}

	public void setCitys(List<City> citys) {
		this.citys = citys;
	}
}
