/*
 * Shows a result page under an action bar with a white title. Both the close button and the up
 * button only finish the screen.
 */
package com.telvevel.accountbook;

import android.app.ActionBar;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * 找回密码结果：密码已发送到邮箱
 */
public class FindPasswordResultActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_password_result);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bg_color));
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView title = (TextView) findViewById(titleId);
		title.setTextColor(getResources().getColor(R.color.white));

		findViewById(R.id.find_result_close_btn).setOnClickListener(this);
	}

	/**
	 * The close button is the only view given this listener, so any click here finishes the
	 * screen.
	 */
	public void onClick(View v) {
		finish();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}
}
