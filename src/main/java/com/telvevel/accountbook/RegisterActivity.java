/*
 * Sign-up screen, based on BaseActivity, whose email and first password fields are prefilled from
 * the "email" and "password" extras that LoginActivity passes. Pressing register checks the
 * fields, posts the email and first password through HttpUtil, and on response code 101 shows a
 * success toast and finishes, returning to the calling screen. A progress dialog covers the
 * request from start to finish. The back button and the action bar home item both just finish.
 */
package com.telvevel.accountbook;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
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
import com.telvevel.accountbook.util.HttpUtil;
import com.telvevel.accountbook.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnKeyListener, View.OnClickListener {

	private EditText username;
	private EditText password;
	private EditText password2;
	private ProgressDialog pDialog;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bg_color));
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView title = (TextView) findViewById(titleId);
		title.setTextColor(getResources().getColor(R.color.white));

		username = (EditText) findViewById(R.id.username);
		username.setOnKeyListener(this);
		password = (EditText) findViewById(R.id.password_1);
		password.setOnKeyListener(this);
		password2 = (EditText) findViewById(R.id.password_2);
		// With no extras, getStringExtra gives null and the fields start empty.
		username.setText(getIntent().getStringExtra("email"));
		password.setText(getIntent().getStringExtra("password"));
		// All three fields share onKey, so Enter hides the keyboard from any of them.
		password2.setOnKeyListener(this);

		Button backBtn = (Button) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);

		Button registerBtn = (Button) findViewById(R.id.register_btn);
		registerBtn.setOnClickListener(this);
	}
	
	@Override
	public void onResume() {
	  super.onResume();
		StatService.onPageStart(this, "注册");
	}

	@Override
	public void onPause() {
	  super.onPause();
	  StatService.onPageEnd(this, "注册");
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.register_btn:
			doRegister();
			break;
		}
	}

	private void makeToast(int strId) {
		Toast.makeText(RegisterActivity.this, strId, Toast.LENGTH_LONG).show();
	}

	private void doRegister() {
		// Checks run in order and stop at the first failure: empty email, email format, either
		// password empty, then the trimmed passwords must match, so "abc " and "abc" count as
		// equal.
		if (username.getText().toString().trim().length() == 0) {
			makeToast(R.string.username_is_null);
		} else if (!Constant.checkEmail(username.getText().toString().trim())) {
			makeToast(R.string.email_format_error);
		} else if (password.getText().toString().trim().length() == 0) {
			makeToast(R.string.password_is_null);
		} else if (password2.getText().toString().trim().length() == 0) {
			makeToast(R.string.password_is_null);
		} else if (!password2.getText().toString().trim().equals(password.getText().toString().trim())) {
			makeToast(R.string.password_unequal);
		} else {
			// 注册
			pDialog = ProgressDialog.show(this, "", "正在注册...");
			RequestParams params = new RequestParams();
			params.put("ver", "1.0");
			params.put("email", username.getText().toString().trim());
			// Only the first password is sent; the confirmation is checked on the device alone.
			params.put("password", password.getText().toString().trim());
			String url = "https://www.app-service.example/mobile/sqzba/users/register?";
			HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(String response) {
					try {
						JSONObject obj = new JSONObject(response);
						LogUtil.i("response : " + obj.toString());
						int code = obj.getInt("code");
						// Code 101 means the account was created; finishing returns to the screen
						// that opened this one.
						if (code == 101) {
							makeToast(R.string.register_success);
							finish();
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

	/**
	 * Enter hides the soft keyboard and is consumed; other keys are left to the field.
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
