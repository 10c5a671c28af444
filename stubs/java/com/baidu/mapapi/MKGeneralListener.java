// Stand-in for the Baidu map SDK's MKGeneralListener: only the members this app calls.
package com.baidu.mapapi;

public interface MKGeneralListener {

	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
