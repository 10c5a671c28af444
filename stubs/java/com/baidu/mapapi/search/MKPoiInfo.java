// Stand-in for the Baidu map SDK's MKPoiInfo: only the members this app calls.
package com.baidu.mapapi.search;

public class MKPoiInfo {

	public String address;
	public String name;
	public String phoneNum;
}
