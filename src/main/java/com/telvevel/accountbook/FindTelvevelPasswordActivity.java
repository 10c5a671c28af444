/*
 * Asks the server to send a login-password recovery email. The commit button runs findPassword,
 * which checks the trimmed address locally and then posts "ver" and "email" through HttpUtil while
 * a progress dialog is shown. The integer "code" in the JSON reply decides the outcome: 101 opens
 * FindPasswordResultActivity and finishes this screen, and any other code shows a toast. In the
 * email field the Enter key only hides the soft keyboard.
 */
package com.telvevel.accountbook;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telvevel.accountbook.util.HttpUtil;
import com.telvevel.accountbook.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回登录密码 
 */
public class FindTelvevelPasswordActivity extends BaseActivity implements View.OnKeyListener, View.OnClickListener {
	
	private EditText email;
	
	private ProgressDialog pDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_telvevel_password);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bg_color));
		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView actionBarTitle = (TextView) findViewById(actionBarTitleId);
		actionBarTitle.setTextColor(getResources().getColor(R.color.white));
		
		email = (EditText) findViewById(R.id.email);
		email.setOnKeyListener(this);
		Button btn = (Button) findViewById(R.id.commit_btn);
		btn.setOnClickListener(this);
	}
	
	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item){
        switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
        return false;
    }
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.commit_btn:
				findPassword();
				break;
		}    
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Enter is consumed and only hides the keyboard. The key action is not checked, so this
		// runs on both key down and key up. Other keys return false and reach the field normally.
		if(keyCode == KeyEvent.KEYCODE_ENTER){
            InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
            	imm.hideSoftInputFromWindow(v.getApplicationWindowToken() , 0);
            }
            return true;
		} else {
			return false;
		}
	} 
	
	private void findPassword(){
		// The empty check comes first, so "   " trims to "" and shows email_is_null rather than
		// the format error.
		if(email.getText().toString().trim().length() ==0){   
    		makeToast(R.string.email_is_null);
    	}else if(!Constant.checkEmail(email.getText().toString().trim())){
    		makeToast(R.string.email_format_error);
    	} else {
    		pDialog = ProgressDialog.show(this, "", "正在找回密码...");
    		RequestParams params = new RequestParams();
    		params.put("ver", "1.0");
    		params.put("email", email.getText().toString().trim());
    		
    		String url = "https://www.accountbook.example/mobile/sqzba/users/email_password?";
			// The handler's onFinish runs after either onSuccess or onFailure, so the dialog is
			// dismissed in one place.
			HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(response);
						LogUtil.i("response : " + jsonObject.toString());
						int code = jsonObject.getInt("code");
						// 101 is success. 203 means bad parameters. 102 and any unknown code show
						// the same username_or_password_error message.
						if(code == 101) {
							//发送邮件成功
							Intent intent = new Intent();
				    		intent.setClass(FindTelvevelPasswordActivity.this, FindPasswordResultActivity.class);
				    		FindTelvevelPasswordActivity.this.startActivity(intent);
				    		FindTelvevelPasswordActivity.this.finish();
						} else if(code == 203) {
							//参数错误
							makeToast(R.string.params_error);
						}else if(code == 102) {
							//指定邮箱的用户不存在
							makeToast(R.string.username_or_password_error);
						} else {
							//未知错误
							makeToast(R.string.username_or_password_error);
						}
					} catch (JSONException e) {
						// A reply that is not valid JSON is only logged; the user sees no toast,
						// and the dialog still closes in onFinish.
						LogUtil.e(e.getMessage(), e);
					}
					
				}
				@Override
			    public void onFailure(Throwable error) {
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
		Toast toast = Toast.makeText(this, strId, Toast.LENGTH_LONG);
		toast.show();
	}

}
