/*
 * Screen that asks for the stored local gesture password and, depending on the integer "action"
 * extra, marks the session as checked, opens InputOrCreateLocalPasswordActivity, or clears all
 * local-password settings. LockPatternView reports finished patterns to onPatternDetected, which
 * counts wrong attempts in memory. The third wrong attempt stores a lock time in both
 * SessionManager and the "account_book" preferences, and input is then refused for 300000 ms. The
 * forget button opens a recovery screen chosen by the session's recovery way. The two broadcast
 * receivers registered in onCreate are released in onDestroy.
 */
package com.telvevel.accountbook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.telvevel.accountbook.broadcast.CloseActivityBroadcastControl;
import com.telvevel.accountbook.broadcast.CloseAllActivityBroadcastControl;
import com.telvevel.accountbook.lock.LockPatternUtils;
import com.telvevel.accountbook.lock.LockPatternView;
import com.telvevel.accountbook.session.SessionManager;

import java.util.Date;
import java.util.List;

public class CheckLocalPasswordActivity extends Activity implements
		View.OnClickListener, LockPatternView.OnPatternListener {

	public static final String ACTION = "action";

	/**
	 * Lives only as long as this activity instance; it is set back to 0 when a locked attempt is
	 * refused, not when a pattern matches.
	 */
	private int index = 0; // 记录密码错误的次数

	private SessionManager session = SessionManager.getInstance();

	private LockPatternView lockPatternView;

	/**
	 * Stays 1 when there is no intent or no extra; any value other than 1 to 3 makes a correct
	 * pattern do nothing.
	 */
	private int action = 1;

	private CloseActivityBroadcastControl receiver;

	private CloseAllActivityBroadcastControl closeReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_local_password);

		Intent intent = getIntent();

		if (intent != null) {
			action = intent.getIntExtra(
					CheckLocalPasswordActivity.ACTION, 1);
		}

		// Both receivers are given this activity and registered for their FINISH_ACTIVITY actions;
		// onDestroy unregisters both, so these registrations must stay paired with it.
		receiver = new CloseActivityBroadcastControl(
				CheckLocalPasswordActivity.this, this);
		receiver.registBroad(CloseActivityBroadcastControl.FINISH_ACTIVITY);

		closeReceiver = new CloseAllActivityBroadcastControl(this, this);
		closeReceiver
				.registBroad(CloseAllActivityBroadcastControl.FINISH_ACTIVITY);

		lockPatternView = (LockPatternView) this.findViewById(R.id.lpv_lock);
		lockPatternView.setOnPatternListener(this);

		Button btn = (Button) this.findViewById(R.id.forget_local_password);
		btn.setOnClickListener(this);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		receiver.unregistBroad();
		closeReceiver.unregistBroad();
	}

	@Override
	public void onPatternStart() {
	}

	@Override
	public void onPatternCleared() {
	}

	@Override
	public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
	}

	/**
	 * Lock check, traced: the third miss stores lock time T; an attempt at T+200000 ms is refused
	 * because the gap is within 300000 ms. At T+400000 ms the stored time is still set, but the
	 * gap is over and index is 0 after a refusal, so the pattern is compared again.
	 */
	@Override
	// 取出保存的手势密码，与输入的手势进行比较
	public void onPatternDetected(List<LockPatternView.Cell> pattern) {
		long nowTime = new Date().getTime();
		if (session.getLockedTime() != -1
				&& ((nowTime - session.getLockedTime()) <= 300000 || index >= 3)) { // 300000毫秒：密码连续错误3次后锁定5分钟
			index = 0;
			makeToast(R.string.locked);
		} else {
			// The drawn cells are turned into a string and compared with the stored password
			// string; a null stored password never equals it, so that counts as a miss.
			String pwd = LockPatternUtils.patternToString(pattern);
			if (pwd.equals(session.getLocalPassword())) {
				switch (action) {
				case 1: {
					lockPatternView.clearPattern();
					session.setCheckedLocalPassword(true);
					finish();
					break;
				}
				// Mode 2 starts the next screen without finishing this one.
				case 2: {
					Intent i = new Intent();
					i.setClass(CheckLocalPasswordActivity.this,
							InputOrCreateLocalPasswordActivity.class);
					i.putExtra("action", 2);
					startActivity(i);
					break;
				}
				case 3: {
					// Mode 3 writes the same defaults that ClientApp uses for missing keys (-1 and
					// null), to both the session and the preferences, so a restart reads the same
					// cleared state.
					SharedPreferences settings = getSharedPreferences(
							"account_book",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					session.setLockedTime(-1);
					session.setLocalPassword(null);
					session.setCheckedLocalPassword(false);
					session.setFindLocalPasswordWay(-1);
					session.setFindLocalPasswordEmail(null);
					editor.putLong("locked_time", -1);
					editor.putString("local_password", null);
					editor.putInt("find_password_way",
							-1);
					editor.putString(
							"find_password_email", null);
					editor.commit();
					finish();
					break;
				}
				default:
					break;
				}

			} else {
				index++;
				lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);

				// Only the exact third miss writes the lock time; saving it to preferences lets
				// ClientApp restore it at the next start.
				if (index == 3) {
					// 记录第三次错误密码的时间
					session.setLockedTime(new Date().getTime());
					SharedPreferences settings = getSharedPreferences(
							"account_book",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putLong("locked_time",
							new Date().getTime());
					editor.commit();
				}
			}
		}
	}

	private void makeToast(int strId) {
		Toast.makeText(this, strId, Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// The back press is consumed in every mode, so the default back handling never runs; modes
		// other than 2 and 3 send the close-all action that closeReceiver is registered for.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (action == 2
					|| action == 3) {
				finish();
			} else {
				Intent intent = new Intent(
						CloseAllActivityBroadcastControl.FINISH_ACTIVITY);
				CheckLocalPasswordActivity.this.sendBroadcast(intent);
			}
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;

	}

	@Override
	public void onClick(View v) {
		// 忘记本地密码时进入的事件
		int way = session.getFindLocalPasswordWay();
		Intent intent = new Intent();
		// Recovery way 1 opens LoginActivity with action 3, way 2 the email recovery screen, and
		// way 3 the screen for a password set without any recovery way.
		switch (way) {
		case 1: {
			intent.setClass(CheckLocalPasswordActivity.this,
					LoginActivity.class);
			intent.putExtra("action", 3);
			break;
		}
		case 2: {
			intent.setClass(CheckLocalPasswordActivity.this,
					FindLocalPasswordByEmailActivity.class);
			break;
		}
		case 3: {// 设置了本地密码却没有设置任何找回本地密码的方式
			intent.setClass(CheckLocalPasswordActivity.this,
					FindLocalPasswordNoWayActivity.class);
			break;
		}

		}
		startActivity(intent);
	}
}
