/*
 * Sign-in screen that checks an email and password, posts them through HttpUtil, and on response
 * code 101 acts according to the mode read from the ACTION extra. In mode 1 or 2 it writes the
 * returned email and secret to both the "account_book" shared preferences and the SessionManager
 * singleton and broadcasts SYNC_DATA. Mode 1 then finishes, mode 2 also adopts a local password
 * and broadcasts FINISH_ACTIVITY, and mode 3 only clears the stored local-password state. The
 * register button passes the typed text to RegisterActivity, and the options menu opens
 * FindTelvevelPasswordActivity.
 */
package com.telvevel.accountbook;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telvevel.accountbook.broadcast.BroadcastControl;
import com.telvevel.accountbook.broadcast.CloseActivityBroadcastControl;
import com.telvevel.accountbook.session.SessionManager;
import com.telvevel.accountbook.util.HttpUtil;
import com.telvevel.accountbook.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener, View.OnKeyListener {

	private SessionManager sm = SessionManager.getInstance();
	private EditText username;
	private EditText password;
	private ProgressDialog pDialog;
	public static final String ACTION = "action";
	/**
	 * Mode taken from the ACTION extra; 1 is plain sign-in, 2 adopts localPwd, 3 clears the local
	 * password, and any other value makes a successful response change nothing.
	 */
	private int action = 1;
	/**
	 * Filled only in mode 2; in the other modes it stays empty and is never read.
	 */
	private String localPwd = "";
	private CloseActivityBroadcastControl receiver;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bg_color));
		// The platform's own action bar title view is found by resource name through the system
		// Resources, so its text colour can be changed to white.
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView title = (TextView) findViewById(titleId);
		title.setTextColor(getResources().getColor(R.color.white));

		// Listens for FINISH_ACTIVITY until onDestroy unregisters it, so the login and mode-3
		// flows can close this screen along with the others.
		receiver = new CloseActivityBroadcastControl(this, this);
		receiver.registBroad(CloseActivityBroadcastControl.FINISH_ACTIVITY);

		username = (EditText) findViewById(R.id.username);
		username.setOnKeyListener(this);
		password = (EditText) findViewById(R.id.password);
		password.setOnKeyListener(this);

		Intent intent = getIntent();
		if (intent != null) {
			// Defaults to 1 when the extra is absent.
			action = intent.getIntExtra(ACTION, 1);
			if (action == 2) {
				// 登录成功之后设为本地密码
				localPwd = intent.getStringExtra("local_pwd");
			}
			if (action == 3) {
				// 只能用当前用户登录
				username.setEnabled(false);
				username.setText(sm.getUsername());
			}
		}

		// Runs in every mode after the switch above, so a known session username is prefilled; in
		// mode 3 it sets the same value again.
		if (sm.getUsername() != null) {
			username.setText(sm.getUsername());
		}

		Button registerBtn = (Button) findViewById(R.id.register_btn);
		registerBtn.setOnClickListener(this);

		Button loginBtn = (Button) findViewById(R.id.login_btn);
		loginBtn.setOnClickListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		receiver.unregistBroad();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		StatService.onPageStart(this, "登录");
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "登录");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_find_pwd:
			findPwd();
			break;
		}
		return false;
	}

	private void findPwd() {
		Intent intent = new Intent();
		intent.setClass(LoginActivity.this, FindTelvevelPasswordActivity.class);
		startActivity(intent);
	}

	private void doLogin() {
		// Checks run in order: empty username, email format via Constant.checkEmail, then empty
		// password; only the first failure is shown and no request is sent.
		if (username.getText().toString().trim().length() == 0) {
			makeToast(R.string.username_is_null);
		} else if (!Constant.checkEmail(username.getText().toString().trim())) {
			makeToast(R.string.email_format_error);
		} else if (password.getText().toString().trim().length() == 0) {
			makeToast(R.string.password_is_null);
		} else {
			// 登录
			pDialog = ProgressDialog.show(this, "", "正在登录...");
			RequestParams params = new RequestParams();
			params.put("ver", "1.0");
			params.put("email", username.getText().toString().trim());
			params.put("password", password.getText().toString().trim());
			String url = "https://www.app-service.example/mobile/sqzba/users/login?";
			HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(String response) {
					try {
						JSONObject obj = new JSONObject(response);
						// opt is used for logging so a missing "code" does not throw here; getInt
						// on the next line does, and that JSONException is caught below.
						LogUtil.i("response code : " + obj.opt("code"));
						int code = obj.getInt("code");
						// Code 101 means success; the stored values come from the response, not
						// from the fields.
						if (code == 101) {
							SharedPreferences settings = getSharedPreferences("account_book", MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							SessionManager session = SessionManager.getInstance();
							switch (action) {
							case 1:
								// 登录
								editor.putString("username", obj.getString("email"));
								editor.putString("secret", obj.getString("secret"));
								// force_sync is set both in preferences and, below, in the
								// session, so the sync flag lasts across restarts.
								editor.putBoolean("force_sync", true);
								editor.commit();

								session.setForceSync(true);
								session.setUsername(obj.getString("email"));
								session.setSecret(obj.getString("secret"));

								// When the session is switching users, the sync broadcast also
								// carries is_last_user and the flag is cleared, so the next login
								// sends a plain sync.
								if (session.isSwitching()) {
									// 只有切换时才需要
									Intent intent = new Intent(BroadcastControl.SYNC_DATA);
									intent.putExtra("is_last_user", true);
									intent.putExtra("show_progress_dialog", true);
									sendBroadcast(intent);
									session.setSwitching(false);
								} else {
									// 同步
									Intent intent = new Intent(BroadcastControl.SYNC_DATA);
									intent.putExtra("show_progress_dialog", true);
									sendBroadcast(intent);
								}
								// Only mode 1 closes this screen directly; modes 2 and 3 rely on
								// the FINISH_ACTIVITY broadcast.
								finish();
								break;
							// Mode 2: the local password from the intent becomes the new one, with
							// recovery way 1, and is marked as checked in the session only; the
							// checked flag is not written to preferences.
							case 2:
								// 忘记密码
								session.setLocalPassword(localPwd);
								session.setFindLocalPasswordWay(1);// 1表示找回方式是网上账号密码
								session.setCheckedLocalPassword(true);

								editor.putString("local_password", localPwd);
								editor.putInt("find_password_way", 1);// 1表示找回方式是网上账号密码
								editor.putString("username", obj.getString("email"));
								editor.putString("secret", obj.getString("secret"));
								editor.putBoolean("force_sync", true);
								editor.commit();

								session.setForceSync(true);
								session.setUsername(obj.getString("email"));
								session.setSecret(obj.getString("secret"));

								if (session.isSwitching()) {
									// 只有切换时才需要
									Intent intent = new Intent(BroadcastControl.SYNC_DATA);
									intent.putExtra("is_last_user", true);
									intent.putExtra("show_progress_dialog", true);
									sendBroadcast(intent);
									session.setSwitching(false);
								} else {
									// 同步
									Intent intent = new Intent(BroadcastControl.SYNC_DATA);
									intent.putExtra("show_progress_dialog", true);
									sendBroadcast(intent);
								}

								// 关闭所有界面
								Intent intent = new Intent(CloseActivityBroadcastControl.FINISH_ACTIVITY);
								sendBroadcast(intent);

								break;
							// Mode 3: resets lock time, local password, recovery way and recovery
							// email to -1 or null in both the session and preferences; email and
							// secret are not written, so the signed-in account stays.
							case 3:
								// 清除本地密码
								session.setLockedTime(-1L);
								session.setLocalPassword(null);
								session.setCheckedLocalPassword(false);
								session.setFindLocalPasswordWay(-1);
								session.setFindLocalPasswordEmail(null);

								editor.putLong("locked_time", -1L);
								editor.putString("local_password", null);
								editor.putInt("find_password_way", -1);
								editor.putString("find_password_email", null);
								editor.commit();

								// 关闭所有界面
								Intent intent1 = new Intent(CloseActivityBroadcastControl.FINISH_ACTIVITY);
								sendBroadcast(intent1);

								break;
							default:
								break;
							}
						} else if (code == 203) {
							makeToast(R.string.params_error);
						} else if (code == 102) {
							makeToast(R.string.username_or_password_error);
						} else {
							makeToast(R.string.username_or_password_error);
						}
					} catch (JSONException e) {
						LogUtil.e(e.getMessage(), e);
					}
				}

				@Override
				public void onFailure(Throwable throwable) {
					makeToast(R.string.onfailure);
				}

				@Override
				public void onFinish() {
					pDialog.dismiss();
				}

			});
		}
	}

	private void makeToast(int strId) {
		Toast.makeText(LoginActivity.this, strId, Toast.LENGTH_LONG).show();
	}

	/**
	 * Hands the trimmed field text to RegisterActivity without checking it; that screen validates
	 * it again.
	 */
	private void doRegister() {
		Intent intent = new Intent();
		intent.setClass(LoginActivity.this, RegisterActivity.class);
		intent.putExtra("email", username.getText().toString().trim());
		intent.putExtra("password", password.getText().toString().trim());
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_btn:
			// 注册
			doRegister();
			break;
		case R.id.login_btn:
			// 登录
			doLogin();
			break;
		}
	}

	/**
	 * Enter on either field hides the soft keyboard and returns true, which consumes the key so
	 * the EditText does not act on it; other keys return false and behave normally.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
			}
			result = true;
		}
		return result;
	}
}
