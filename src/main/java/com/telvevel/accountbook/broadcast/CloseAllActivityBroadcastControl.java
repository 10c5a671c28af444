package com.telvevel.accountbook.broadcast;

import android.app.Activity;
import android.content.Context;

/**
 * Finishes the activity it was registered for when its own FINISH_ACTIVITY is sent. The screens
 * register it, so one broadcast closes the whole app.
 */
public class CloseAllActivityBroadcastControl extends CloseActivityBroadcastControl {
	public static final String FINISH_ACTIVITY = "close_all_activity";

	public CloseAllActivityBroadcastControl(Context context, Activity activity) {
		super(context, activity);
	}
}
