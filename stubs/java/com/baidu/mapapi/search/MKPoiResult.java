// Stand-in for the Baidu map SDK's MKPoiResult: only the members this app calls.
package com.baidu.mapapi.search;

import java.util.ArrayList;

public class MKPoiResult {

	public ArrayList<MKPoiInfo> getAllPoi() {
		return new ArrayList<MKPoiInfo>();
	}
}
