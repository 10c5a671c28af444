/*
 * Home screen built on a sliding menu, with MenuFragment behind and MainFragment in front, both
 * reporting back through MenuListener. onCreate registers receivers for the close-all action and
 * SYNC_DATA, and onDestroy unregisters them. A local-password gate spans the lifecycle: onResume
 * opens CheckLocalPasswordActivity when the session needs a password that has not been checked,
 * and onStop clears the checked flag once the app is no longer in the foreground, so returning
 * asks again. Every touch is first offered to registered MyOnTouchListeners.
 */
package com.telvevel.accountbook;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingActivity;
import com.telvevel.accountbook.broadcast.BroadcastControl;
import com.telvevel.accountbook.broadcast.CloseAllActivityBroadcastControl;
import com.telvevel.accountbook.fragment.MainFragment;
import com.telvevel.accountbook.fragment.MenuFragment;
import com.telvevel.accountbook.fragment.MenuListener;
import com.telvevel.accountbook.session.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends SlidingActivity implements MenuListener {

	/**
	 * The boolean returned is ignored by dispatchTouchEvent, so a listener cannot consume a touch.
	 */
	public interface MyOnTouchListener {
		public boolean onTouch(MotionEvent ev);
	}

	private long exitTime = 0;
	private SessionManager sm = SessionManager.getInstance();
	/**
	 * Starts with capacity 10 but grows as needed; it holds registered listeners in order.
	 */
	private ArrayList<MyOnTouchListener> onTouchListeners = new ArrayList<MyOnTouchListener>(10);
	private MenuFragment menuFragment;
	private CloseAllActivityBroadcastControl receiver;
	private BroadcastControl syncReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);

		receiver = new CloseAllActivityBroadcastControl(this, this);
		receiver.registBroad(CloseAllActivityBroadcastControl.FINISH_ACTIVITY);
		syncReceiver = new BroadcastControl(this, this);
		syncReceiver.registBroad(BroadcastControl.SYNC_DATA);

		setBehindContentView(R.layout.frame_menu);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		menuFragment = new MenuFragment();
		menuFragment.setMenuListener(this);
		fragmentTransaction.replace(R.id.menu, menuFragment);

		MainFragment content = new MainFragment();
		content.setMenuListener(this);
		fragmentTransaction.replace(R.id.content, content, "Welcome");
		fragmentTransaction.commit();

		// customize the SlidingMenu
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidth(50);
		sm.setShadowDrawable(R.drawable.shadow);
		WindowManager wm = getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		// The content keeps a quarter of the screen visible while the menu is open; on a
		// 1080-pixel-wide display that is 270 pixels.
		sm.setBehindOffset(width / 4);
		sm.setFadeDegree(0.35F);
		sm.setTouchModeAbove(1);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!sm.isCheckedLocalPassword() && sm.needLocalPassword()) {
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, CheckLocalPasswordActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Runs on every stop, including moves to another screen of this app, where the check keeps
		// the flag.
		if (!isAppOnForeground()) {
			sm.setCheckedLocalPassword(false);
		}
	}

	/**
	 * Scans running processes for one named like this package with IMPORTANCE_FOREGROUND; a null
	 * process list returns false.
	 */
	public boolean isAppOnForeground() {
		boolean result = false;
		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) {
			return result;
		}
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		receiver.unregistBroad();
		syncReceiver.unregistBroad();
	}

	public void showMenu() {
		toggle();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Listeners run before normal dispatch, in registration order.
		for (MyOnTouchListener listener : onTouchListeners) {
			listener.onTouch(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	public void registerMyOnTouchListener(MyOnTouchListener myOnTouchListener) {
		// Duplicates are allowed; unregister removes only the first match.
		onTouchListeners.add(myOnTouchListener);

	}

	public void unregisterMyOnTouchListener(MyOnTouchListener myOnTouchListener) {
		onTouchListeners.remove(myOnTouchListener);
	}

}
