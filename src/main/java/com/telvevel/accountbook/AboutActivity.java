/*
 * Shows the app name and version under an action bar with a white title, and the up button closes
 * the screen. The version text is whatever follows the first ';' of the session's version string.
 * With no ';', indexOf returns -1, so substring starts at 0 and the whole string is shown.
 */
package com.telvevel.accountbook;

import android.app.ActionBar;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.telvevel.accountbook.session.SessionManager;

/**
 * 关于易投：应用名称和版本
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bg_color));
		// The title view belongs to the platform, not to this app's layout, so its id is looked up
		// by name.
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView title = (TextView) findViewById(titleId);
		title.setTextColor(getResources().getColor(R.color.white));

		((TextView) findViewById(R.id.about_app_name)).setText(R.string.app_name);
		// The session holds "versionCode;versionName"; the name is shown.
		String appVersion = SessionManager.getInstance().getAppVersion();
		((TextView) findViewById(R.id.about_app_version)).setText("版本 " + appVersion.substring(appVersion.indexOf(";") + 1));
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}
}
