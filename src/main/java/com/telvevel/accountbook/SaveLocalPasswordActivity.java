/*
 * Lets the user choose how a new local password can be recovered: through the logged-in account,
 * through an email address, or not at all. The password arrives in the "local_password" extra, and
 * onCreate reads an "action" extra, where 2 preselects the stored recovery way. onCheckedChanged
 * keeps the chosen radio id in a field, and onClick on the commit button reads it. A successful
 * save writes the password and recovery way to the SessionManager singleton and to the
 * "account_book" preferences, then sends the FINISH_ACTIVITY broadcast that the receiver
 * registered in onCreate listens for.
 */
package com.telvevel.accountbook;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.telvevel.accountbook.broadcast.CloseActivityBroadcastControl;
import com.telvevel.accountbook.session.SessionManager;

public class SaveLocalPasswordActivity extends Activity 
				implements View.OnClickListener, View.OnKeyListener, View.OnFocusChangeListener, RadioGroup.OnCheckedChangeListener {
	public static final String ACTION = "action";
	/*****
	 * 1:新建本地密码
	 * 2:修改本地密码
	 * 其余:新建本地密码
	 */
	public int action = 1;
	private RadioGroup wayGroup;
	private RadioButton telvevelRadio;
	private RadioButton emailRadio;
	private RadioButton noRadio;
	private EditText emailEdit;
	/**
	 * Taken from the intent as is and saved unchanged by every commit branch, so a missing extra
	 * leaves it null.
	 */
	private String localPwd;
	/**
	 * Starts at R.id.telvevel, so committing without touching the radio group follows the account
	 * branch.
	 */
	private int checkedRadioId;
	private SessionManager sm = SessionManager.getInstance();

	private CloseActivityBroadcastControl receiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save_local_password);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
        //设置背景
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bg_color));
		//设置标题字体
		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView title = (TextView) findViewById(actionBarTitleId);
		title.setTextColor(getResources().getColor(R.color.white));
		//广播接收者 用于关闭活动
		receiver = new CloseActivityBroadcastControl(this, this);
		//注册广播接收者
		receiver.registBroad(CloseActivityBroadcastControl.FINISH_ACTIVITY);

		Intent intent = getIntent();
		localPwd = intent.getStringExtra("local_password");
		
		wayGroup = (RadioGroup) findViewById(R.id.way_group);
		wayGroup.setOnCheckedChangeListener(this);
		telvevelRadio = (RadioButton) findViewById(R.id.telvevel);
		checkedRadioId = R.id.telvevel;
		emailRadio = (RadioButton) findViewById(R.id.find_by_email);
		noRadio = (RadioButton) findViewById(R.id.no);
		emailEdit = (EditText) findViewById(R.id.email_edit);
		emailEdit.setOnKeyListener(this);
		emailEdit.setOnFocusChangeListener(this);

		Button btn = (Button) findViewById(R.id.commit);
		btn.setOnClickListener(this);
		
		// Only an "action" of 2 changes the screen. A missing extra gives the default 1.
		intent = getIntent();
		if (intent != null) {
			action = intent.getIntExtra("action", 1);
		}

		// Calling setChecked here fires onCheckedChanged, so checkedRadioId follows the restored
		// choice. A stored way outside 1 to 3 leaves the default selection.
		if (action == 2) {
			switch (sm.getFindLocalPasswordWay()) {
				case 1://通过登录账号
					telvevelRadio.setChecked(true);
					break;
				case 2://通过邮箱
					emailRadio.setChecked(true);
					emailEdit.setText(sm.getFindLocalPasswordEmail());
					break;
				case 3://不通过
					noRadio.setChecked(true);
					break;
				default:
					break;
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// 卸载广播接收者
		receiver.unregistBroad();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.save_local_password, menu);
		return true;
	}
	
	/**
	 * Pressing the home arrow only finishes this activity. The method then returns false like any
	 * other item.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
			break;
		}

		default:
			break;
		}
		return false;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Returning false leaves every key event to the EditText's normal handling.
		return false;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		checkedRadioId = checkedId;
	}
	
	@Override
	public void onClick(View v) {
		SessionManager sm = SessionManager.getInstance();
		SharedPreferences settings = getSharedPreferences("account_book", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		switch (checkedRadioId) {
			case R.id.telvevel: {
				// Logged in means the account can be used for recovery, so everything is saved
				// now. Otherwise nothing is saved here: LoginActivity is opened with action 2 and
				// the password in a "local_pwd" extra.
				if (sm.isLogined()) {
					sm.setLocalPassword(localPwd);
					sm.setFindLocalPasswordWay(1);
					sm.setCheckedLocalPassword(true);
					editor.putString("local_password", localPwd);
					//通过账号找回
					editor.putInt("find_password_way", 1);
					// commit writes synchronously, so the preferences match the session values set
					// just above before the screen is closed.
					editor.commit();
					//广播消息 关闭当前界面
					Intent intent = new Intent(CloseActivityBroadcastControl.FINISH_ACTIVITY);
					sendBroadcast(intent);
				} else {
					Intent intent = new Intent();
					intent.setClass(this, LoginActivity.class);
					intent.putExtra("action", 2);
					intent.putExtra("local_pwd", localPwd);
					startActivity(intent);
				}
				
				break;
			}
			case R.id.find_by_email: {
				// Saves only when checkEmail accepts the field. The trimmed text is stored in both
				// the session and the preferences.
				if (checkEmail()) {
					sm.setLocalPassword(localPwd);
					sm.setFindLocalPasswordWay(2);
					sm.setFindLocalPasswordEmail(emailEdit.getText().toString().trim());
					sm.setCheckedLocalPassword(true);
					editor.putString("local_password", localPwd);
					//邮箱找回
					editor.putInt("find_password_way", 2);
					editor.putString("find_password_email", emailEdit.getText().toString().trim());
					editor.commit();
					//广播消息 关闭当前界面
					Intent intent = new Intent(CloseActivityBroadcastControl.FINISH_ACTIVITY);
					sendBroadcast(intent);
				}
				break;
			}
			// Way 3 needs no login or input, so it always saves and closes. No email key is
			// written.
			case R.id.no: {
				sm.setLocalPassword(localPwd);
				sm.setFindLocalPasswordWay(3);
				sm.setCheckedLocalPassword(true);
				editor.putString("local_password", localPwd);
				//不支持找回
				editor.putInt("find_password_way", 3);
				editor.commit();
				//广播消息 关闭当前界面
				Intent intent = new Intent(CloseActivityBroadcastControl.FINISH_ACTIVITY);
				sendBroadcast(intent);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Returns true only for trimmed text that is non-empty and accepted by Constant.checkEmail.
	 * For example, "  " trims to "" and shows the email_is_null toast. A non-empty but rejected
	 * address shows the format toast instead.
	 */
	private boolean checkEmail() {
		boolean isCorrect = false;
		String email = emailEdit.getText().toString().trim();
		if (email != null && email.length() != 0) {
			if (!Constant.checkEmail(email)) {
				makeToast(R.string.email_format_is_wrong);
			} else {
				isCorrect = true;
			}
		} else {
			makeToast(R.string.email_is_null);
		}
		return isCorrect;
	}
	
	private void makeToast(int strId) {
		Toast.makeText(this, strId, Toast.LENGTH_SHORT).show();
	}
}
