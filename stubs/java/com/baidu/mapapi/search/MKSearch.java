// Stand-in for the Baidu map SDK's MKSearch: only the members this app calls.
package com.baidu.mapapi.search;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

/** There is no map data here: every nearby search answers "no result" (error 100). */
public class MKSearch {

	private MKSearchListener listener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
		return true;
	}

	public int poiSearchNearBy(String key, GeoPoint center, int radius) {
		listener.onGetPoiResult(null, 0, 100);
		return 0;
	}
}
