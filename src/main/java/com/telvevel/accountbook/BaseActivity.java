/*
 * Base for the app's screens: it enforces a local password check and listens for a close-all
 * broadcast. The constructor takes the SessionManager instance. onCreate registers the receiver
 * and onDestroy unregisters it, so a subclass must call super in both. When the app is no longer
 * in the foreground at onStop, the checked flag is cleared, and the next onResume of any subclass
 * opens CheckLocalPasswordActivity if the session needs a password.
 */
package com.telvevel.accountbook;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.telvevel.accountbook.broadcast.CloseAllActivityBroadcastControl;
import com.telvevel.accountbook.session.SessionManager;

import java.util.List;

public class BaseActivity extends FragmentActivity {

	private SessionManager sessionMgr;

	private CloseAllActivityBroadcastControl receiver;

	public BaseActivity() {
		sessionMgr = SessionManager.getInstance();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		receiver = new CloseAllActivityBroadcastControl(this, this);
		receiver.registBroad(CloseAllActivityBroadcastControl.FINISH_ACTIVITY);
	};

	protected void onStop() {
		super.onStop();
		// Moving between the app's own screens keeps the app in the foreground, so the password is
		// not asked again.
		if (!isAppOnForeground()) {
			sessionMgr.setCheckedLocalPassword(false);
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		if (!sessionMgr.isCheckedLocalPassword()) {
			if (sessionMgr.needLocalPassword()) {
				Intent intent = new Intent();
				intent.setClass(this, CheckLocalPasswordActivity.class);
				startActivity(intent);
			}
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		receiver.unregistBroad();
	}

	/**
	 * Returns true only when a running process named after the package reports
	 * IMPORTANCE_FOREGROUND; a null process list gives false.
	 */
	public boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		if (appProcesses == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}
}
