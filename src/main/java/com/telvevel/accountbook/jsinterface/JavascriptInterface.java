/*
 * Wraps a Context to give two calls: showToast displays text briefly, and getDeviceId asks the
 * telephony system service for the device ID.
 */
package com.telvevel.accountbook.jsinterface;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.Toast;

public class JavascriptInterface {

	private Context mContext;

	public JavascriptInterface(Context c) {
		mContext = c;
	}

	public void showToast(String toast) {
		Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	}

	public String getDeviceId() {
		TelephonyManager tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}
}
