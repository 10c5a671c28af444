/*
 * Clears the local lock password when the typed email, trimmed, equals the recovery email held by
 * the session. On a match it resets the lock fields in both the session and the "account_book"
 * preferences. It then broadcasts FINISH_ACTIVITY so that registered screens close, and closes
 * itself. Otherwise it shows a toast and stays open.
 */
package com.telvevel.accountbook;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telvevel.accountbook.broadcast.CloseActivityBroadcastControl;
import com.telvevel.accountbook.session.SessionManager;

/**
 * 通过邮箱找回：输入的邮箱与设置密码锁时的找回邮箱相同时清除本地密码
 * Opened from the lock screen, so, like the other lock screens, it is no BaseActivity: that one's
 * onResume would open the lock screen again on top of it.
 */
public class FindLocalPasswordByEmailActivity extends Activity implements View.OnClickListener {

	private SessionManager sm = SessionManager.getInstance();
	private EditText email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_local_password_by_email);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bg_color));
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView title = (TextView) findViewById(titleId);
		title.setTextColor(getResources().getColor(R.color.white));

		email = (EditText) findViewById(R.id.find_local_email_edit);
		findViewById(R.id.find_local_email_btn).setOnClickListener(this);
	}

	public void onClick(View v) {
		// The comparison is exact, case included. Calling equals on the typed text means a null
		// session email never matches.
		if (email.getText().toString().trim().equals(sm.getFindLocalPasswordEmail())) {
			// 清除本地密码
			sm.setLockedTime(-1L);
			sm.setLocalPassword(null);
			sm.setCheckedLocalPassword(false);
			sm.setFindLocalPasswordWay(-1);
			sm.setFindLocalPasswordEmail(null);

			SharedPreferences.Editor editor = getSharedPreferences("account_book", MODE_PRIVATE).edit();
			editor.putLong("locked_time", -1L);
			editor.putString("local_password", null);
			editor.putInt("find_password_way", -1);
			editor.putString("find_password_email", null);
			// commit writes synchronously, so the cleared values are stored before the screens
			// close.
			editor.commit();

			// 关闭所有界面
			Intent intent = new Intent(CloseActivityBroadcastControl.FINISH_ACTIVITY);
			sendBroadcast(intent);
			finish();
		} else {
			Toast.makeText(this, "邮箱不正确", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}
}
