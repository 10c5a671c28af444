/*
 * Erases the bookkeeping data and every login and gesture-password setting when the password
 * cannot be recovered another way, then puts the starting records back. A click on the clear
 * button runs deleteData, which empties seven tables and resets their autoincrement counters. It
 * then calls resetDateBase, which inserts five default accounts, five members and four templates;
 * the templates point at the lowest-cid account and member. Last, it clears the login and
 * gesture-password keys in the "account_book" preferences and in the SessionManager singleton, and
 * closes the progress dialog opened at the start.
 */
package com.telvevel.accountbook;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvevel.accountbook.data.DBHelper;
import com.telvevel.accountbook.session.SessionManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 找回手势密码-用户没有登录， 清除数据库
 */
public class FindLocalPasswordNoWayActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Shown at the top of deleteData and dismissed only at the end of resetDateBase, so
	 * resetDateBase expects deleteData to have created it first.
	 */
	private ProgressDialog pDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_local_password_no_way);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bg_color));
		// Finds the platform's own action bar title view by resource name so its text can be
		// recoloured white.
		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView actionBarTitle = (TextView) findViewById(actionBarTitleId);
		actionBarTitle.setTextColor(getResources().getColor(R.color.white));
		
		Button btn = (Button) findViewById(R.id.clear_btn);
		btn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		deleteData();
	}
	 
	private void deleteData(){
		pDialog = ProgressDialog.show(this, "请稍等", "正在清除数据...");
		DBHelper helper = DBHelper.initDBHelper(this);
		SQLiteDatabase tmpDB = helper.getWritableDatabase();
		tmpDB.execSQL("DELETE FROM accounts");
		// Setting the sqlite_sequence counter to 0 makes the next insert get cid 1, so the
		// reseeded rows are numbered from 1 again rather than after the deleted ones.
		tmpDB.execSQL("update sqlite_sequence set seq = 0 where name = 'accounts'");
		
	 	tmpDB.execSQL("DELETE FROM pays");
	 	tmpDB.execSQL("update sqlite_sequence set seq = 0 where name = 'pays'");
	 	
	 	tmpDB.execSQL("DELETE FROM incomes");
	 	tmpDB.execSQL("update sqlite_sequence set seq = 0 where name = 'incomes'");
		
	 	tmpDB.execSQL("DELETE FROM budgets");
	 	tmpDB.execSQL("update sqlite_sequence set seq = 0 where name = 'budgets'");
		
	 	tmpDB.execSQL("DELETE FROM templates");
	 	tmpDB.execSQL("update sqlite_sequence set seq = 0 where name = 'templates'");
		
        tmpDB.execSQL("DELETE FROM members");
        tmpDB.execSQL("update sqlite_sequence set seq = 0 where name = 'members'");
        tmpDB.execSQL("DELETE FROM transfer");
        tmpDB.execSQL("update sqlite_sequence set seq = 0 where name = 'transfer'");
	 	
	 	//重新初始化数据库
	 	resetDateBase();
	 	
	}  
	 
	
	public void resetDateBase(){
		// Pattern gives a 19-character local timestamp on a 24-hour clock; the same string is used
		// for created_at and updated_at.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String nowDate = df.format(new Date());
		SQLiteDatabase tmpDB = DBHelper.initDBHelper(this).getWritableDatabase();
	 	 
	 	 // Each row is account_type, name, encrypt_amount, active_flag, created_at, updated_at,
	 	 // pay_day, refund_type, in the index order the loop below reads; only credit_card has a
	 	 // pay_day of 10.
	 	 String[][] default_account = {
	     		  {"cash","现金","0","1",nowDate,nowDate,"0","0"},
	     		  {"credit_card","信用卡","0","1",nowDate,nowDate,"10","0"},
	     		  {"saving","储蓄","0","1",nowDate,df.format(new Date()),"0","0"},
	     		  {"online","在线支付","0","1",nowDate,nowDate,"0","0"},
	     		  {"shopping","储值/购物卡","0","1",nowDate,nowDate,"0","0"}
	     		 };
	     	//默认账户列表
	     	ContentValues values = new ContentValues();
	     	for(int i=0;i<default_account.length;i++){
	     		 // One ContentValues is reused for every insert in this method, so clearing it
	     		 // stops an earlier row's keys from leaking into the next row or into another
	     		 // table.
	     		 values.clear();
	     		 values.put("account_type", default_account[i][0]);
	     		 values.put("name", default_account[i][1]);
	     		 values.put("encrypt_amount", default_account[i][2]);
	     		 values.put("active_flag", default_account[i][3]);
	     		 values.put("created_at", default_account[i][4]);
	     		 values.put("updated_at", default_account[i][5]);
	     		 values.put("pay_day", default_account[i][6]);
	     		 values.put("refund_type", default_account[i][7]);
	     		 tmpDB.insert("accounts", null, values);
	     	}
		 
	     	// The loop writes columns 1 to 4 of each row: name, active_flag and the two
	     	// timestamps.
	     	String[][] default_members = {
		        {"50","自己","1",nowDate,nowDate},
		        {"51","家庭","1",nowDate,nowDate},
		        {"52","子女","1",nowDate,nowDate},
		        {"53","配偶","1",nowDate,nowDate},
		        {"54","其他","1",nowDate,nowDate}
		    };
		    //默认成员列表，cid 由数据库自增生成
		    for(int i=0;i<default_members.length;i++){
		        values.clear();
		        values.put("name", default_members[i][1]);
		        values.put("active_flag", default_members[i][2]);
		        values.put("created_at", default_members[i][3]);
		        values.put("updated_at", default_members[i][4]);
		        tmpDB.insert("members", null, values);
		    }
		 
	    
	     //初始化模板
	     String default_category[][] = {
	     	        {"8","衣容"},
	     	        {"9","食品"},
	     	        {"10","居家"},
	     	        {"11","交通"},
	     	        {"12","杂项"},
	     	        {"13","子女"},
	     	        {"90","购物"}
	     };
	     // Per row the loop reads index 0 (name, also used as memo), 1 book_type, 2 trade_type, 3
	     // category, 4 subcategory and 7 category_name.
	     String[][] default_template = new String[][]{
	     	        {"吃饭","Pay","支出","9","21","1","95","食品-外食支出"},
	     	        {"车费","Pay","支出","11","33","0","95","交通-车费集成"},
				    {"买菜","Pay","支出","9","20","1","95","食品-菜钱水果"},
	     	        {"工资","Income","收入","1","","1","95","薪资"}
	     	};
	        
	     // Fallbacks if the lookups find no row: account "1" and an empty member id.
	     String account_id = "1";
	     String accounting_item = "";
	     //获取默认A账户
		 Cursor cursorByAct = tmpDB.rawQuery("select * from accounts order by cid ASC limit 1 offset 0 ", null);
		 // moveToFirst returns false on an empty table, leaving the fallback in place.
		 if (cursorByAct.moveToFirst()) {
			    //账户id
			    account_id = cursorByAct.getString(cursorByAct.getColumnIndex("cid"));
		 }
		 cursorByAct.close();
		//判断是否存在默认成员
		Cursor cursorByMem = tmpDB.rawQuery("select * from members order by cid ASC limit 1 offset 0", null);
		if (cursorByMem.moveToFirst()) {
			//获取到默认一个成员的id
			accounting_item = cursorByMem.getString(cursorByMem.getColumnIndex("cid"));
		}  
		cursorByMem.close();
	        
	     // The member column gets the member cid held in accounting_item, while the
	     // accounting_item column gets the default_project_id string resource. Each row takes a
	     // fresh timestamp.
	     for(int i=0;i<default_template.length;i++){
	    	values.clear();
	        values.put("name", default_template[i][0]);
	        values.put("book_type", default_template[i][1]);
	        values.put("trade_type", default_template[i][2]);
	        values.put("category", default_template[i][3]);
	        values.put("subcategory", default_template[i][4]);
	        values.put("category_name", default_template[i][7]);
	        values.put("member", accounting_item);
	        values.put("memo",default_template[i][0]);
	        values.put("allow_flag", 0);
	        values.put("unneed", "2");
	        values.put("account_id", account_id); //账户
	        values.put("created_by",this.getResources().getString(R.string.create_by));
	        String nowDateStr = df.format(new Date());
	        values.put("created_at", nowDateStr);
	        values.put("updated_at", nowDateStr);
	        values.put("accounting_item",this.getResources().getString(R.string.default_project_id));  
	        
	        tmpDB.insert("templates", null, values);
	     }
		
	     // Writing null with putString removes the key. The two int and long keys are set to -1,
	     // the same values given to the session below.
	     SharedPreferences settings = this.getSharedPreferences("account_book", MODE_PRIVATE);
		 SharedPreferences.Editor editor = settings.edit();
		 editor.putString("username", null);
		 editor.putString("secret", null);
		 editor.putLong("locked_time", -1L);
		 editor.putString("local_password", null);
		 //清除找回手势密码方式和邮箱
		 editor.putString("find_password_email", null);
		 editor.putInt("find_password_way", -1);
		 // commit writes synchronously, so the preferences are already cleared before the session
		 // is reset.
		 editor.commit();
		 
		 // The in-memory session is cleared as well, so the running app stops holding the old
		 // user, secret and gesture password, and the pattern counts as not yet checked.
		 SessionManager sessionManager = SessionManager.getInstance();
		 sessionManager.setUsername(null);
		 sessionManager.setSecret(null);
		 sessionManager.setLocalPassword(null);
		 sessionManager.setFindLocalPasswordWay(-1);
		 sessionManager.setFindLocalPasswordEmail(null);
		 sessionManager.setLockedTime(-1L);
		 sessionManager.setCheckedLocalPassword(false); //修改session 中是否已经校验过当前用户使用手势密码
		 pDialog.dismiss();
	}

}
