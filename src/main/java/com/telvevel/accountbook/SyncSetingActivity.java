/*
 * Shows and edits sync settings for the logged-in account and starts manual syncs. onResume fills
 * the views from SessionManager and the "account_book" preferences, greying out and disabling both
 * checkboxes when nobody is logged in. Checkbox changes are written back to both stores at once.
 * Tapping the account row opens either the login screen or a dialog offering a sync or an account
 * switch, and both sync paths only send a SYNC_DATA broadcast. The static handler lets other code
 * call sendSyncMsg to refresh the last-sync label on the thread that created it.
 */
package com.telvevel.accountbook;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.telvevel.accountbook.broadcast.BroadcastControl;
import com.telvevel.accountbook.session.SessionManager;

public class SyncSetingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener{
	
	private ProgressDialog pDialog;
	private CheckBox autoSyncBox;
	private CheckBox wifiBox;
	private TextView time;
	private TextView autoSyncTitle;
	private TextView syncTimeTitle;
	private TextView wifiTitle;
	private TextView syncAccount;
	/**
	 * Static so sendSyncMsg can reach it without an instance; it is replaced each time an instance
	 * runs onCreate and stays null until the first one does.
	 */
	public static SyncSetHandler handler;
	private SessionManager session = SessionManager.getInstance();

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analysis_seting);
        
        final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bg_color));
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView title = (TextView)findViewById(titleId);
		title.setTextColor(getResources().getColor(R.color.white));
        
        // Created with the no-argument constructor on the thread running onCreate, so it uses that
        // thread's looper and handleMessage runs there whichever thread calls sendSyncMsg.
        handler = new SyncSetHandler();
       
        syncAccount = (TextView)findViewById(R.id.sync_account);
        syncTimeTitle = (TextView)findViewById(R.id.sync_time_title);
        time = (TextView)findViewById(R.id.sync_time);
        
        autoSyncTitle = (TextView)findViewById(R.id.auto_sync_title);
        autoSyncBox = (CheckBox)findViewById(R.id.auto_sync_box);
        // Listeners are attached here, before onResume calls initData, so the setChecked calls in
        // initData reach onCheckedChanged whenever they change a box's state.
        autoSyncBox.setOnCheckedChangeListener(this);
        
        wifiTitle = (TextView)findViewById(R.id.wifi_title);
        wifiBox = (CheckBox)findViewById(R.id.wifi_box);
        wifiBox.setOnCheckedChangeListener(this);
        
        LinearLayout layout = (LinearLayout)findViewById(R.id.sync_account_layout);
        layout.setOnClickListener(this);
        
        LinearLayout layout1 = (LinearLayout)findViewById(R.id.sync_no_layout);
        layout1.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onPageStart(SyncSetingActivity.this, "同步设置");
		initData();
	}
	
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(SyncSetingActivity.this, "同步设置");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Called from every onResume, so returning from the login screen redraws the page for the new
	 * login state.
	 */
	private void initData(){
		if (session.isLogined()){
			syncAccount.setText(session.getUsername());
			syncTimeTitle.setTextColor(getResources().getColor(R.color.fund_name_color));
			SharedPreferences settings = getSharedPreferences("account_book", MODE_PRIVATE);
			String datetime = settings.getString("sync_time", null);
			// With no stored sync time the label keeps whatever text it already shows.
			if (datetime != null){
				time.setText("上次更新时间：" + datetime);
				
			}
			autoSyncBox.setEnabled(true);
			wifiTitle.setTextColor(getResources().getColor(R.color.fund_name_color));
			wifiBox.setEnabled(true);
			autoSyncTitle.setTextColor(getResources().getColor(R.color.fund_name_color));
			autoSyncBox.setChecked(session.isAutoSync());
			wifiBox.setChecked(session.isWifiSync());
		}else{
			syncAccount.setText(R.string.no_sync_account);
			time.setText(R.string.default_last_sync_datetime);
			syncTimeTitle.setTextColor(getResources().getColor(R.color.fund_code_color));
			autoSyncTitle.setTextColor(getResources().getColor(R.color.fund_code_color));
			autoSyncBox.setEnabled(false);
			wifiTitle.setTextColor(getResources().getColor(R.color.fund_code_color));
			wifiBox.setEnabled(false);
			
			// Logged out, both boxes show as checked though disabled; if a box was unchecked, this
			// change runs onCheckedChanged, which stores true for that setting.
			autoSyncBox.setChecked(true);
			wifiBox.setChecked(true);
		}
	}

	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return false;
    }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each change goes to both the preferences file and the session so the two agree; commit
		// writes synchronously on the UI thread.
		SharedPreferences settings = getSharedPreferences(
				"account_book", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		switch (buttonView.getId()) {
		case R.id.auto_sync_box:
			editor.putBoolean("auto_sync", isChecked);
			session.setAutoSync(isChecked);
			break;
		case R.id.wifi_box:
			// enabling wifi-only sync also turns auto sync on
			if(isChecked && !session.isWifiSync()){
				editor.putBoolean("auto_sync", isChecked);
				session.setAutoSync(isChecked);
			}
			editor.putBoolean("wifi_sync", isChecked);
			session.setWifiSync(isChecked);
			break;
		}
		editor.commit();
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.sync_account_layout:
			if (session.isLogined()){
				showSyncAccountDialog();
			}else{
				Intent intent=new Intent();  
				intent.setClass(SyncSetingActivity.this, LoginActivity.class);  
				startActivity(intent);
			}
			
			break;
		case R.id.sync_no_layout:
			if (session.isLogined()){
				// The label shows the syncing text until sendSyncMsg posts message 1 or initData
				// runs again; when logged out the tap does nothing.
				time.setText("上次更新时间：正在同步...");
				Intent intent=new Intent(BroadcastControl.SYNC_DATA);
				intent.putExtra("show_progress_dialog", true);
				sendBroadcast(intent);
			}
			
			break;
		}
	}
	
	/**
	 * Item 0 is the current username and starts a sync with a progress dialog, item 1 starts an
	 * account switch, and the negative button only closes the dialog.
	 */
	private void showSyncAccountDialog(){
		new AlertDialog.Builder(SyncSetingActivity.this)
		.setTitle(session.getUsername()) 
		.setItems(new String[] {session.getUsername(), "切换账户"}, new DialogInterface.OnClickListener() { 
			@Override 
			public void onClick(DialogInterface dialog, int which) { 
				switch(which){
				case 0:
					Intent intent=new Intent(BroadcastControl.SYNC_DATA);
					intent.putExtra("show_progress_dialog", true);
					sendBroadcast(intent);
					break;
				case 1:
					switchSyncAccount();
					break;
				}

			}
		}).setNegativeButton("取消", null).show();
	}
	
	/**
	 * Saves the current username and secret as the old credentials in both preferences and
	 * session, sets the switching flag, then opens LoginActivity; the current login itself is not
	 * cleared here.
	 */
	private void switchSyncAccount(){
		SharedPreferences settings = getSharedPreferences("account_book", MODE_PRIVATE); 
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("old_username",session.getUsername());
		editor.putString("old_secret", session.getSecret());
		editor.commit(); 
		
		session.setOldUsername(session.getUsername());
		session.setOldSecret(session.getSecret());
		session.setSwitching(true);
		Intent intent=new Intent();  
		intent.setClass(SyncSetingActivity.this, LoginActivity.class);  
		startActivity(intent);
		
	}
	
	class SyncSetHandler extends Handler{
		
		public SyncSetHandler(){
			
		}
		
		public SyncSetHandler(Looper looper){
			super(looper);
		}
		
		@Override
		public void handleMessage(Message message){
			switch(message.what){
			case 1:
				time.setText("上次更新时间：" + session.getLastSyncTime());
				break;
			}
		}
	}
	
	/**
	 * Does nothing until some instance has created the handler; otherwise posts message 1 to it.
	 */
	public static void sendSyncMsg(){
		if (handler != null){
			handler.sendEmptyMessage(1);
		}
	}
	
}
