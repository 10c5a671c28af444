/*
 * Gesture-password entry screen that asks for the same pattern twice and, when both match, starts
 * SaveLocalPasswordActivity with the pattern string and the action read from the starting intent
 * (default 1). A CloseActivityBroadcastControl for FINISH_ACTIVITY is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.telvevel.accountbook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.telvevel.accountbook.broadcast.CloseActivityBroadcastControl;
import com.telvevel.accountbook.lock.LockPatternUtils;
import com.telvevel.accountbook.lock.LockPatternView;

import java.util.List;

/**
 * 手势密码，交替使用创建密码和校验密码的功能
 */
public class InputOrCreateLocalPasswordActivity extends Activity implements LockPatternView.OnPatternListener {
	
	public static final String ACTION = "action"; //标识区分，是创建密码或校验密码，默认1:创建
	
	private CloseActivityBroadcastControl receiver;

	private LockPatternView lockPatternView;
	private TextView title;
	
	/**
	 * 临时记录第一次输入的密码
	 */
	private String tmpPwd = null;
	/**
	 * Counts accepted entries: 0 before the first, 1 once tmpPwd holds the first pattern. It
	 * reaches 2 only briefly during the compare, then drops back.
	 */
	private int index = 0;
	private int action = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_or_create_local_password);
		
		//注册动态广播
		receiver = new CloseActivityBroadcastControl(this,this);
		receiver.registBroad(CloseActivityBroadcastControl.FINISH_ACTIVITY);
		
		Intent intent = this.getIntent();
		if(intent != null) {
			action = intent.getIntExtra(ACTION, 1);
		}
		title = (TextView) findViewById(R.id.title);
		lockPatternView = (LockPatternView) findViewById(R.id.lpv_lock);
		lockPatternView.setOnPatternListener(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		//移除动态广播
		receiver.unregistBroad();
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

	@Override
	public void onPatternDetected(List<LockPatternView.Cell> pattern) {
		// A pattern under four cells, such as three, is rejected without changing index, so the
		// user repeats the same step.
		if (pattern.size() < 4) {
			lockPatternView.clearPattern();
			Toast.makeText(this, "密码太短，最少四位，请重新输入", Toast.LENGTH_LONG).show();
		} else {
			index++;
			if(index == 1) {
				//保存第一次密码内容
				tmpPwd = LockPatternUtils.patternToString(pattern);
				title.setText(R.string.input_pwd_second);
				lockPatternView.clearPattern();
			} else if(index == 2) {
				if(tmpPwd.equals(LockPatternUtils.patternToString(pattern))) {
		    		lockPatternView.clearPattern();
		    		Intent intent = new Intent();
		    		intent.setClass(this, SaveLocalPasswordActivity.class);
		    		// The confirmed pattern string is handed on as "local_password", with the
		    		// action, so that a change keeps the saved recovery way. This activity is not
		    		// finished here: index drops back to 1, so a user who comes back confirms the
		    		// first entry again.
		    		intent.putExtra("local_password", tmpPwd);
		    		intent.putExtra(ACTION, action);
		    		startActivity(intent);
		    		index--;
		    	}  else {
		    		// A mismatch keeps tmpPwd and steps index back to 1, so only the second entry
		    		// is asked for again and the title keeps the second-entry prompt.
		    		index--;
		    		lockPatternView.clearPattern();
		    		Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_LONG).show();
			    }
			}
        }
	}
}
