package com.telvevel.accountbook.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Finishes the activity it was registered for when FINISH_ACTIVITY is sent. The screens register
 * it, so one broadcast closes the whole app.
 */
public class CloseAllActivityBroadcastControl {
	CloseReceiver receiver;
	Context context;
	Activity activity;
	public static final String FINISH_ACTIVITY = "close_all_activity";

	public CloseAllActivityBroadcastControl(Context context, Activity activity) {
		this.context = context;
		this.activity = activity;
	}

	public void registBroad(String actionType) {
		receiver = new CloseReceiver();
		IntentFilter filter = new IntentFilter(actionType);
		context.registerReceiver(receiver, filter);
	}

	public void unregistBroad() {
		context.unregisterReceiver(receiver);
	}

	class CloseReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			activity.finish();
		}

	}
}
