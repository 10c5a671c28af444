/*
 * A settings screen that lists its options in an always-expanded list and sends each child row, by
 * group and child position, to another screen or to a helper in this class. Backup and restore
 * copy the database file byte for byte between the app's database folder and the external storage
 * root. CSV export runs one union query over payments, incomes and transfers and writes rows whose
 * category codes are turned into names, while email export posts the session's credentials to a
 * server and acts on the returned code. Clearing data empties seven tables, resets their id
 * counters, reseeds default accounts, members and templates, and wipes credentials and lock
 * settings from both the preferences file and the session singleton. deleteData shows the progress
 * dialog held in pDialog and resetDateBase dismisses it, so the two must run in that order.
 */
package com.telvevel.accountbook;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telvevel.accountbook.adapter.SettingAdapter;
import com.telvevel.accountbook.data.Category;
import com.telvevel.accountbook.data.DBHelper;
import com.telvevel.accountbook.fragment.MenuFragment;
import com.telvevel.accountbook.session.SessionManager;
import com.telvevel.accountbook.util.HttpUtil;
import com.telvevel.accountbook.util.JSONUtil;
import com.telvevel.accountbook.util.LogUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own list: group clicks are swallowed so groups stay open, and child clicks are
 * routed to actions.
 */
public class SettingActivity extends BaseActivity implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {
	
	private ExpandableListView settingList;

	private SettingAdapter adapter;
	
	/**
	 * Bytes read per pass in both the backup and the restore copy loops.
	 */
	private final int BUFFER_SIZE = 40960;
	
	/**
	 * Assigned in deleteData and dismissed at the end of resetDateBase, so resetDateBase needs
	 * deleteData to have run first.
	 */
	private ProgressDialog pDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		
		MenuFragment.showContent();
		
		ActionBar actionBar = getActionBar();  
	    actionBar.setDisplayHomeAsUpEnabled(true);  
	    actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bg_color));
	    
		// Finds the platform's own action bar title view by its internal id name so its text can
		// be turned white.
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        TextView title = (TextView) findViewById(titleId);
        title.setTextColor(getResources().getColor(R.color.white));
		
		settingList = (ExpandableListView) this.findViewById(R.id.setting_list);
		settingList.setOnGroupClickListener(this);
		settingList.setOnChildClickListener(this);
		
		adapter = new SettingAdapter(this);
		settingList.setAdapter(adapter);
		
		//展开列表
		int groupCount = settingList.getCount();
		for (int i = 0; i < groupCount; i++){
			settingList.expandGroup(i);
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Paired with the matching call in onPause under the same page label, so time on this
		// screen is tracked.
		StatService.onPageStart(this, "设置");
	}
	
	@Override    
    public void onPause(){
        super.onPause();
        StatService.onPageEnd(this, "设置");
    }
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Only the home button is handled; it closes the screen, and false is returned for every
		// item.
		switch(item.getItemId()){
			case android.R.id.home:
				this.finish();
				break;
		}
		return false;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		// Returning true consumes the click, so a tapped group never collapses.
		return true;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		Intent intent;
		// Positions must match the row order the adapter builds; for example group 1, child 1
		// opens the export dialog.
		switch(groupPosition){
			case 0:
				switch(childPosition){
					case 0://账户管理
						intent = new Intent();
						intent.setClass(this, AccountMgrActivity.class);
						this.startActivity(intent);
						break;
					case 1://模版管理
						intent = new Intent();
						intent.setClass(this, TemplateMgrActivity.class);
						this.startActivity(intent);
						break;
					case 2://密码锁
						localLock();
						break;
				}
				break;
			case 1:
				switch(childPosition){
					case 0://云同步
						sync();
						break;
					case 1://导出
						export();
						break;
					case 2://备份与恢复
						importData();
						break;
					// Child 3 of the second group opens the confirmation for clearing all data.
					case 3:
						showDeleteDialog();
						break;
				}
				break;
			case 2:
				switch(childPosition){
					case 0://关于我们
						intent = new Intent();
						intent.setClass(this, AboutActivity.class);
						this.startActivity(intent);
						break;
					case 1://去评分
						// Tries the store app link first; if no installed activity resolves it,
						// the web link is opened instead.
						Intent it = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.telvevel.accountbook"));
						if (getPackageManager().resolveActivity(it, 0) == null) {
							it = new Intent("android.intent.action.VIEW", Uri.parse("https://market.android.com/details?id=com.telvevel.accountbook"));
							this.startActivity(it);
						}else{
							this.startActivity(it);
						}
						break;
				}
				break;
		}
		return false;
	}
	
	/**
	 * 密码锁
	 */
	private void localLock(){
		SessionManager session = SessionManager.getInstance();
		//未设置密码的情况
		if(session.getLocalPassword() == null){
			Intent intent = new Intent();
			intent.setClass(this, InputOrCreateLocalPasswordActivity.class);
			this.startActivity(intent);
		}else{
			//修改、取消图形密码，或者忘记密码
			new AlertDialog.Builder(this)
				.setTitle("密码锁")
	            .setItems(new String[]{"修改图形密码", "取消图形密码", "忘记密码"}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						// which indexes the three menu items; items 0 and 1 both open the check
						// screen and differ only in the action extra.
						switch(which){
							case 0://修改图形密码
								intent.setClass(SettingActivity.this, CheckLocalPasswordActivity.class);
								intent.putExtra("action", 2);
								SettingActivity.this.startActivity(intent);
								break;
							case 1://取消图形密码
								intent.setClass(SettingActivity.this, CheckLocalPasswordActivity.class);
								intent.putExtra("action", 3);
								SettingActivity.this.startActivity(intent);
								break;
							case 2://忘记密码
								SessionManager sm = SessionManager.getInstance();
								// The stored recovery way picks the screen: 2 opens the email
								// screen, 3 the no-recovery screen, and 1 the login screen with
								// action extra 3.
								int way = sm.getFindLocalPasswordWay();
								Intent forgetIntent = new Intent();
								switch(way){
									case 2://用邮箱找回
										forgetIntent.setClass(SettingActivity.this, FindLocalPasswordByEmailActivity.class);
										break;
									case 3://您目前没有任何找回方式
										forgetIntent.setClass(SettingActivity.this, FindLocalPasswordNoWayActivity.class);
										break;
									case 1://登录找回
										forgetIntent.setClass(SettingActivity.this, LoginActivity.class);
										forgetIntent.putExtra("action", 3);
										break;
								}
								SettingActivity.this.startActivity(forgetIntent);
								break;
						}
					}
				})
	            .setNegativeButton("取消", null)
	            .show();
		}
	}
	
	/**
	 * 云同步设置
	 */
	private void sync(){
		Intent intent = new Intent();
		intent.setClass(this, SyncSetingActivity.class);
		this.startActivity(intent);
	}
	
	/**
	 * 备份/恢复
	 */
	private void importData(){
		new AlertDialog.Builder(this)
			.setTitle("备份/恢复")
            .setItems(new String[]{"备份数据到SD卡", "从以前的备份恢复"}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Item 0 backs up and item 1 restores.
					switch(which){
						case 0:
							copyToSDCard();
							break;
						case 1:
							resumeFromCopy();
							break;
					}
					
				}
			})
            .setNegativeButton("取消", null)
            .show();
	}
	
	/**
	 * 备份到SD卡
	 */
	private void copyToSDCard(){
		// A null path means external storage is not mounted, so only a toast is shown.
		String sdPath = getSDPath();
		if(sdPath == null){
			makeToast(R.string.no_sdcard);
		}else{
			// The backup always uses the same file name at the storage root, so each backup
			// overwrites the previous one.
			String db = getDatabasePath("account_book.db").getPath();
			try {
				FileInputStream fis = new FileInputStream(new File(db));
				System.out.println(sdPath + "/" + "account_book.db");
				System.out.println(Environment.getExternalStorageDirectory().getAbsolutePath());
				FileOutputStream fos = new FileOutputStream(sdPath + "/" + "account_book.db");
				byte[] buffer = new byte[BUFFER_SIZE];
				int count = 0;
				// read returns -1 at end of file, which ends the loop; each pass writes only the
				// bytes actually read.
				while((count = fis.read(buffer)) > 0){
					fos.write(buffer, 0 ,count);
				}
				fos.close();
				fis.close();
				// The success toast appears only after both streams close; on any exception the
				// error is logged and no toast is shown.
				makeToast(R.string.copy_to_sdcard_success);
			} catch (FileNotFoundException e) {
				LogUtil.e(e.getMessage(), e);
			} catch (IOException e) {
				LogUtil.e(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Returns the storage root when the state is MEDIA_MOUNTED and null otherwise; every caller
	 * here checks for null.
	 */
	public String getSDPath(){ 
		boolean sdCardExist = Environment.getExternalStorageState()   
				.equals(android.os.Environment.MEDIA_MOUNTED);   //判断sd卡是否存在 
		String sdDir = null;
		if (sdCardExist){                               
			sdDir = Environment.getExternalStorageDirectory().toString();//获取根目录
		}
		return sdDir;
	}
	
	/**
	 * 从备份恢复
	 */
	private void resumeFromCopy(){
		try {
			String sdPath = getSDPath();
			if(sdPath == null){
				makeToast(R.string.no_sdcard);
			}else{
				// Looks for the same file name that copyToSDCard writes.
				File copy = new File(sdPath + "/" + "account_book.db");
				if(copy.exists()){
					String dbfile = getDatabasePath("account_book.db").getPath();
					File file = new File(dbfile);
					// When the database file is missing, its parent directory is created so the
					// output stream below can open the target path.
					if(!file.exists()){
						File newFile = new File(dbfile.substring(0, dbfile.lastIndexOf("/")));
						newFile.mkdirs();   // 能创建多级目录
						LogUtil.i("Create database directory successed!");
						newFile.createNewFile();
					}
					FileInputStream fis = new FileInputStream(new File(sdPath + "/" + "account_book.db"));
					// Opening the stream truncates the current database file, and the backup's
					// bytes then replace its whole contents.
					FileOutputStream fos = new FileOutputStream(dbfile);
					byte[] buffer = new byte[BUFFER_SIZE];
					int count = 0;
					while((count = fis.read(buffer)) > 0){
						fos.write(buffer, 0, count);
					}
					fos.close();
					fis.close();
					makeToast(R.string.resume_from_copy_success);
				}else{
					makeToast(R.string.not_find_copy_db_file);
				}
			}
		} catch (FileNotFoundException e) {
			LogUtil.e(e.getMessage(), e);
			makeToast(R.string.resume_from_copy_failure);
		} catch (IOException e) {
			makeToast(R.string.resume_from_copy_failure);
			LogUtil.e(e.getMessage(), e);
		}
	}
	
	/**
	 * 导出
	 */
	private void export(){
		new AlertDialog.Builder(this)
            .setTitle("导出")
            .setItems(new String[]{"导出SD卡", "导出到邮件"}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Item 0 writes a CSV file to storage and item 1 asks the server to mail an
					// export.
					switch(which){
						case 0:
							exportToSDCard();
							break;
						case 1:
							exportToEmail();
							break;
					}
				}
			})
            .setNegativeButton("取消", null)
            .show();
	}
	
	/**
	 * 导出到SD卡
	 */
	private void exportToSDCard(){
		String sdPath = getSDPath();
		if(sdPath == null){
			makeToast(R.string.no_sdcard);
		}else{
			DBHelper helper = DBHelper.initDBHelper(this);
			SQLiteDatabase db = helper.getReadableDatabase();
			
			// Each of the three branches yields the same ten columns in the same order, and
			// exportToCSV reads them by index 0 to 9. Payments fill the pay columns and leave
			// income blank, incomes do the reverse, and transfers put their amount in both with
			// both account names. Only rows with state 0 are taken, dates are cut to their first
			// ten characters, and all rows are sorted newest first.
			String SQL = "select * from (select '支出' AS type, substr(pays.trade_date, 1, 10) AS trade_date, pays.encrypt_amount AS pay_amount, accounts.name AS from_account, '' AS income_amount, '' AS to_account, category, subcategory, unneed_flag, pays.memo from pays LEFT JOIN accounts ON pays.account_id = accounts.cid where pays.state = 0 UNION ALL select '收入' AS type, substr(incomes.trade_date, 1, 10) AS trade_date, '' AS pay_amount, '' AS from_account, incomes.encrypt_amount AS income_amount, accounts.name AS to_account, category, '' AS subcategory, '' AS unneed_flag, incomes.memo from incomes LEFT JOIN accounts ON incomes.account_id = accounts.cid where incomes.state = 0 UNION ALL select '转账' AS type, substr(transfer.trade_date, 1, 10) AS trade_date, transfer.encrypt_amount AS pay_amount, accounts1.name AS from_account, transfer.encrypt_amount AS income_amount, accounts2.name AS to_account,'' AS category, '' AS subcategory, '' AS unnneed_flag, transfer.memo from transfer LEFT JOIN accounts AS accounts1 ON transfer.from_account_id = accounts1.cid, accounts AS accounts2 ON transfer.to_account_id = accounts2.cid where transfer.state = 0) order by trade_date DESC";
			Cursor c = db.rawQuery(SQL, null);
			// The cursor is closed by exportToCSV in its finally block.
			exportToCSV(c, "account_details.csv");
		}
	}
	
	/**
	 * Reads the JSON stored under the categorys property in the category.properties asset; on an
	 * I/O or JSON error it logs and returns an empty list.
	 */
	private List<Category> getAllCategory(){
		List<Category> list = new ArrayList<Category>();
		Properties pro = new Properties();
    	try {
			InputStream is = getAssets().open("category.properties");
			pro.load(is);
			JSONObject obj = new JSONObject(pro.getProperty("categorys"));
			list = JSONUtil.getList(obj, "category", new Category());
		} catch (IOException e) {
			LogUtil.e(e.getMessage(), e);
		} catch (JSONException e) {
			LogUtil.e(e.getMessage(), e);
		}
    	return list;
	}
	
	/**
	 * Writes to the storage root under the given name, replacing any file with that name.
	 */
	public void exportToCSV(Cursor c, String fileName){
        File sdCardDir = Environment.getExternalStorageDirectory();  
        File saveFile = new File(sdCardDir, fileName);
        try {
			FileWriter fw = new FileWriter(saveFile);
			/* 使其excel 打开CSV文件2要加BOM */
			StringBuffer sb = new StringBuffer();
			sb.append(new String(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}));
			// Written straight through fw before the buffered writer wraps it, so these bytes come
			// before all buffered text.
			fw.write(new String(sb));
			BufferedWriter bfw = new BufferedWriter(fw);
			// An empty cursor leaves a file with no header or rows, and the success toast still
			// shows.
			if(c.moveToFirst()){
				//支出字典
				HashMap<String, String> payCategoryMap = new HashMap<String, String>();
				// Each Constant row is a code-name pair; a repeated code keeps the last name.
				for(int i = 0; i < Constant.payCategorys.length; i++){
					payCategoryMap.put(Constant.payCategorys[i][0], Constant.payCategorys[i][1]);
				}
				//收入字典
				HashMap<String, String> incomeCategoryMap = new HashMap<String, String>();
				for(int i = 0; i < Constant.incomeCategorys.length; i++){
					incomeCategoryMap.put(Constant.incomeCategorys[i][0], Constant.incomeCategorys[i][1]);
				}
				
				// A comma follows every title except the last, giving ten header fields.
				String[] titles = {"类型", "时间", "支出金额", "支出账户", "收入金额", "收入账户", "一级分类", "二级分类", "非必需", "备注"};
				for(int i = 0; i < titles.length; i++){
					if(i != titles.length - 1){
						bfw.write(titles[i] + ',');
					}else{
						bfw.write(titles[i]);
					}
				}
				bfw.newLine();
				do{
					bfw.write(c.getString(0) + ',');
					bfw.write(c.getString(1) + ',');
					bfw.write(c.getString(2) + ',');
					bfw.write(c.getString(3) + ',');
					bfw.write(c.getString(4) + ',');
					bfw.write(c.getString(5) + ',');
					// Each type branch writes exactly three comma-ended fields, so the memo always
					// lands in the tenth column. Payments map category and subcategory through the
					// pay map and turn unneed_flag 1 into 是 and anything else into 否. Incomes map
					// only the category and write the subcategory as queried. Transfers leave all
					// three fields empty.
					if(c.getString(0).equals("支出")){
						bfw.write(payCategoryMap.get(c.getString(6)) + ',');
						bfw.write(payCategoryMap.get(c.getString(7)) + ',');
						
						int unneed_flag = c.getInt(8);
						if(unneed_flag == 1){
							bfw.write("是,");
						}else{
							bfw.write("否,");
						}
					}else if(c.getString(0).equals("收入")){
						bfw.write(incomeCategoryMap.get(c.getString(6)) + ',');
						bfw.write(c.getString(7) + ',');
						bfw.write(",");
					}else if(c.getString(0).equals("转账")){
						bfw.write(",");
						bfw.write(",");
						bfw.write(",");
					}
					// A null memo becomes an empty last field.
					String str = c.getString(9);
					if(str != null){
						// a memo holding a comma, a quote or a line break is quoted, its quotes doubled
						bfw.write(str.matches("(?s).*[,\"\r\n].*") ? "\"" + str.replace("\"", "\"\"") + "\"" : str);
					}else{
						bfw.write("");
					}
					bfw.newLine();
				}while(c.moveToNext());
			}
			// Closing also flushes. The finally block closes the cursor on success and on failure
			// alike.
			bfw.flush();
			bfw.close();
			makeToast(R.string.export_sd_success);
		} catch (IOException e) {
			makeToast(R.string.export_sd_failure);
			LogUtil.e(e.getMessage(), e);
		}finally{
			c.close();
		}
	}
	
	/**
	 * All messages here use the long duration and take a string resource id.
	 */
	private void makeToast(int strId){
		Toast.makeText(this, strId, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * 导出到邮件
	 */
	private void exportToEmail(){
		SessionManager session = SessionManager.getInstance();
		// Only a logged-in session can request the export; otherwise the login screen opens.
		if(session.isLogined()){
			String url = "https://www.app.example/mobile/sqzba/books/export_and_mail?";
			RequestParams params = new RequestParams();
			// The account's username is sent as the email field, together with the session secret.
			params.put("ver", "1.0");
			params.put("email", session.getUsername());
			params.put("secret", session.getSecret());
			HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(String content) {
					try {
						JSONObject obj = new JSONObject(content);
						LogUtil.i("response : " + obj.toString());
						// Code 101 shows the success toast and closes this screen, 203 shows the
						// params error, and 201 or any other code shows the secret error. A
						// response that is not valid JSON is only logged.
						int code = obj.getInt("code");
						if(code == 101){//导出成功
							makeToast(R.string.export_email_success);
							SettingActivity.this.finish();
						}else if(code == 203){
							makeToast(R.string.params_error);
						}else if(code == 201){
							makeToast(R.string.secret_error);
						}else{
							makeToast(R.string.secret_error);
						}
					} catch (JSONException e) {
						LogUtil.e(e.getMessage(), e);
					}
				}

				@Override
				public void onFailure(Throwable error) {
					// Called when the request fails; it shows a generic failure toast.
					makeToast(R.string.onfailure);
				}

				@Override
				public void onFinish() {
					
				}
			});
		}else{
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			this.startActivity(intent);
		}
	}
	
	//------------------------------------------清除----------------------------
	
		//--------------------------------------删除记账数据------------------------------------------

		/**
		 * 显示删除对话框
		 */
		private void showDeleteDialog(){
			// Only the positive button starts the wipe; both buttons dismiss the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("将清除记账数据和已登录的示例账号，确定要继续吗？");
			builder.setTitle("清除数据");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteData();
					dialog.dismiss();
				}
			});
			
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			builder.create().show();
		}
		
		//删除所有数据
		private void deleteData(){
			// Kept in the field so resetDateBase can dismiss it after the defaults are reinserted.
			pDialog = ProgressDialog.show(SettingActivity.this, "请稍等", "正在清除数据...");
			DBHelper helper = DBHelper.initDBHelper(this);
			SQLiteDatabase db = helper.getWritableDatabase();
			// Each table is emptied and its sqlite_sequence counter set to 0, so AUTOINCREMENT ids
			// start over; the first reseeded account gets cid 1.
			db.execSQL("DELETE FROM accounts");
			db.execSQL("update sqlite_sequence set seq = 0 where name = 'accounts'");
			
			db.execSQL("DELETE FROM pays");
			db.execSQL("update sqlite_sequence set seq = 0 where name = 'pays'");
			
			db.execSQL("DELETE FROM incomes");
			db.execSQL("update sqlite_sequence set seq = 0 where name = 'incomes'");
			
			db.execSQL("DELETE FROM budgets");
			db.execSQL("update sqlite_sequence set seq = 0 where name = 'budgets'");
			
			db.execSQL("DELETE FROM templates");
			db.execSQL("update sqlite_sequence set seq = 0 where name = 'templates'");
			
			db.execSQL("DELETE FROM members");
			db.execSQL("update sqlite_sequence set seq = 0 where name = 'members'");
			
			db.execSQL("DELETE FROM transfer");
			db.execSQL("update sqlite_sequence set seq = 0 where name = 'transfer'");
			
			// Must come after the deletes, because it reseeds the emptied tables.
			resetDateBase();//重置数据库
		}
		
		//重置数据库
		public void resetDateBase(){
			// One timestamp string is shared by the created and updated fields of the seeded
			// accounts and members.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    	String datetime = format.format(new Date());
	    	DBHelper dbHelper = DBHelper.initDBHelper(this);
	    	SQLiteDatabase db = dbHelper.getWritableDatabase();
	    	ContentValues cv = new ContentValues();
	    	
	    	//初始化默认的账户
	    	String[][] account = new String[][]{
	    			{"cash", "现金", "0", "1", datetime, datetime, "0", "0"},
	    			{"credit_card", "信用卡", "0", "1", datetime, datetime, "10", "0"},
	    			{"saving", "储蓄", "0", "1", datetime, format.format(new Date()), "0", "0"},
	    			{"online", "在线支付", "0", "1", datetime, datetime, "0", "0"},
	    			{"shopping", "储值/购物卡", "0", "1", datetime, datetime, "0", "0"}
	    	};
	    	for(int i = 0; i < account.length; i++){
	    		cv.clear();
	    		cv.put("account_type", account[i][0]);
		    	cv.put("name", account[i][1]);
		    	cv.put("encrypt_amount", account[i][2]);
		    	cv.put("active_flag", account[i][3]);
		    	cv.put("created_at", account[i][4]);
		    	cv.put("updated_at", account[i][5]);
		    	cv.put("pay_day", account[i][6]);
		    	cv.put("refund_type", account[i][7]);
		    	db.insert("accounts", null, cv);
	    	}
	    	
	    	//初始化默认的成员
	    	String[][] members = new String[][]{
	    			{"50","自己","1",datetime,datetime},
	    			{"51","家庭","1",datetime,datetime},
	    			{"52","子女","1",datetime,datetime},
	    			{"53","配偶","1",datetime,datetime},
	    			{"54","其他","1",datetime,datetime}
	    	};
	    	for(int i = 0; i < members.length; i++){
	    		cv.clear();
	    		cv.put("name", members[i][1]);
	    		cv.put("active_flag", members[i][2]);
	    		cv.put("created_at", members[i][3]);
	    		cv.put("updated_at", members[i][4]);
	    		db.insert("members", null, cv);
	    	}
	    	
	    	//默认分类
	    	String[][] ss = {{"8","衣容"},{"9","食品"},{"10","居家"},{"11","交通"},{"12","杂项"},{"13","子女"},{"90","购物"}};
	        
	        //初始化模版
	        String[][] templates = new String[][]{
	        		{"吃饭", "Pay", "支出", "9", "21", "1", "95", "食品-外食支出"},
	        		{"车费", "Pay", "支出", "11", "33", "0", "95", "交通-车费集成"},
	        		{"买菜", "Pay", "支出", "9", "20", "1", "95", "食品-菜钱水果"},
	        		{"工资", "Income", "收入", "1", "", "1", "95", "薪资"}
	        };
	        
	        // The account with the lowest cid becomes every template's account, with "1" used if
	        // the table is empty.
	        Cursor c = db.rawQuery("select * from accounts order by cid ASC limit 1 offset 0 ", null);
			
			String cid = "1";
			if(c.moveToFirst()){
				cid = c.getString(c.getColumnIndex("cid"));
			}
			
			//重置默认默认模版中的默认成员
			String memberId = "";
			// The member with the lowest cid becomes every template's member, with an empty string
			// used if none exists.
			c = db.rawQuery("select * from members order by cid ASC limit 1 offset 0", null);
			if(c.moveToFirst()){
				memberId = c.getString(c.getColumnIndex("cid"));
			}
	        
	        //重置默认默认模版中的默认账户
	        for(int i = 0; i < templates.length; i++){
	        	cv.clear();
	        	cv.put("name", templates[i][0]);
	        	cv.put("book_type", templates[i][1]);
	        	cv.put("trade_type", templates[i][2]);
	        	cv.put("category", templates[i][3]);
	        	cv.put("subcategory", templates[i][4]);
	        	cv.put("category_name", templates[i][7]);
	        	// The memo repeats the template name, and allow_flag and unneed are fixed to 0 and
	        	// "2" for every template.
	        	cv.put("member", memberId);
	        	cv.put("memo", templates[i][0]);
	        	cv.put("allow_flag", 0);
	        	cv.put("unneed", "2");
	        	cv.put("account_id", cid);
	        	cv.put("created_by", this.getResources().getString(R.string.create_by));
	        	// Each template gets a fresh timestamp for both its created and updated fields.
	        	String createdAt = format.format(new Date());
	    		cv.put("created_at", createdAt);
	    		cv.put("updated_at", createdAt);
	    		cv.put("accounting_item", this.getResources().getString(R.string.default_project_id));//默认项目
	        	db.insert("templates", null, cv);
	        }
	        
	        //删除缓存
	        SharedPreferences settings = SettingActivity.this.getSharedPreferences("account_book", MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putString("username", null);
	        editor.putString("secret", null);
	        editor.putLong("locked_time", -1L);
	        editor.putString("local_password", null);
	        editor.putString("find_password_email", null);
	        editor.putInt("find_password_way", -1);
	        editor.commit();
	        
	        // The same reset is applied to the in-memory session so it matches the preferences
	        // without a restart, and the password-checked flag is cleared as well.
	        SessionManager session = SessionManager.getInstance();
	        session.setUsername(null);
	        session.setSecret(null);
	        session.setLocalPassword(null);
	        session.setFindLocalPasswordWay(-1);
	        session.setFindLocalPasswordEmail(null);
	        session.setLockedTime(-1L);
	        session.setCheckedLocalPassword(false);
	        
	        // Closes the progress dialog that deleteData opened.
	        pDialog.dismiss();
		}
}
