/*
 * Lists the seven fixed categories with this month's budget for each, edits one through a numeric
 * dialog, and can delete every category budget of the month. onCreate reads the month's rows into
 * budgetValues, then builds one Budget per fixed category in the order of budgets, so list
 * positions match array indexes. Saving an edit updates or inserts the category row, raises the
 * month total row (empty category) to the category sum when that sum is larger, updates the
 * in-memory list and sends SYNC_DATA. onResume opens the local password check when the session
 * requires it, and onStop clears the checked flag.
 */
package com.telvevel.accountbook;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.telvevel.accountbook.adapter.BudgetSetAdapter;
import com.telvevel.accountbook.broadcast.BroadcastControl;
import com.telvevel.accountbook.data.Budget;
import com.telvevel.accountbook.data.DBHelper;
import com.telvevel.accountbook.session.SessionManager;
import com.telvevel.accountbook.util.LogUtil;
import com.telvevel.accountbook.view.InputNumView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 分類預算
 * 	因為預算有相關的分類，所以列出所有的分類
 */
public class BudgetListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private ListView budgetSetList;
	// 預算值
	private HashMap<String, Double> budgetValues;
	private List<Budget> budgetList;
	private BudgetSetAdapter adapter;
	
	// 預算 category
	private String[][] budgets = {{"8", "衣容"},
			{"9", "食品"}, {"10", "居家"}, {"11", "交通"},
			{"12", "杂项"}, {"13", "子女"}, {"90", "购物"}
	};
	
	private SessionManager sm = SessionManager.getInstance();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_budget_list);
        
        // 設置項目名稱
    	ActionBar actionbar = getActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.action_bg_color));
		int actionBarTitle = Resources.getSystem().getIdentifier(
				"action_bar_title", "id", "android");
		TextView actionBarTitleTv = (TextView) findViewById(actionBarTitle);
		actionBarTitleTv.setTextColor(getResources().getColor(R.color.white));
		
        budgetValues = new HashMap<String, Double>();
        // Must run before the loop below, which looks up each category's amount in budgetValues.
        getCurrentMonthBudgets();
        
        budgetSetList = (ListView) findViewById(R.id.budget_list);
        budgetSetList.setOnItemClickListener(this);
        
        adapter = new BudgetSetAdapter(this);
        budgetList = new ArrayList<Budget>();
        for(int i = 0; i < budgets.length; i++) {
        	Budget bg = new Budget();
        	bg.setCategory(budgets[i][0]);
        	bg.setCategoryName(budgets[i][1]);
        	// A category with no row this month shows 0.
        	if(budgetValues.containsKey(budgets[i][0])) {
        		bg.setEncryptAmount(budgetValues.get(budgets[i][0]));
        	} else {
        		bg.setEncryptAmount(0);
        	}
        	budgetList.add(bg);
        }
        
        adapter.setBudgets(budgetList);
        budgetSetList.setAdapter(adapter);
	}
	
	/**
	 * Reads every row for the current "yyyy-MM"; if a category has more than one row, the last row
	 * read wins in the map.
	 */
	private void getCurrentMonthBudgets() {
		// 數據庫
		SQLiteOpenHelper dbHelper =  DBHelper.initDBHelper(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
		Cursor c = db.rawQuery("select * from budgets where substr(created_at, 1, 7) = ?", new String[] {sdf.format(new Date())});
		if(c.moveToFirst()) {
			do {
				LogUtil.i(c.getString(c.getColumnIndex("category")) + " : " + c.getDouble(c.getColumnIndex("encrypt_amount")));
				budgetValues.put(c.getString(c.getColumnIndex("category")), c.getDouble(c.getColumnIndex("encrypt_amount")));
			} while (c.moveToNext());
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		StatService.onPageStart(this, "分类预算设置");
		
		// 判斷是否需要輸入本地密碼
        if(!sm.isCheckedLocalPassword()) {
        	// The password screen opens only when the check hasn't passed yet and the session says
        	// a local password is set.
        	if(sm.needLocalPassword()) {
        		Intent intent = new Intent();
		        intent.setClass(this, CheckLocalPasswordActivity.class);
		        startActivity(intent);
        	}
        }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "分类预算设置");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Clearing the flag when the screen stops makes the next onResume ask for the password
		// again.
		sm.setCheckedLocalPassword(false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.budget_list, menu);
        return true;
    }
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Handle item selection
        switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
        case R.id.action_clear:
        	// 清空所有預算（分類）
        	clearBudget();
        	break;
		default:
			break;
		}
		// Returns false for every item, after finishing on home or clearing on action_clear.
		return false;
	}
	
	/**
	 * 清空所有分類預算
	 */
	private void clearBudget() {
		// 數據庫
		SQLiteOpenHelper dbHelper =  DBHelper.initDBHelper(this);
		// Only rows with a category are deleted; the month total row stays, along with its current
		// amount.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
		db.execSQL("delete from budgets where category <> '' AND substr(created_at, 1, 7) = ?", new String[] {sdf.format(new Date())});
		
		// 金額為 0
		for(int i = 0; i < budgets.length; i++) {
			// Resets the in-memory amounts by index, relying on budgetList having one entry per
			// budgets row.
			budgetList.get(i).setEncryptAmount(0);
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
		// position indexes budgetList directly, and the dialog handler uses the same index when it
		// updates that entry.
		final Budget bg = budgetList.get(position);
		LayoutInflater inflater = LayoutInflater.from(this);
		final InputNumView view = (InputNumView) inflater.inflate(R.layout.input_num_view, null);
		view.initView();
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setView(view);
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 金額
				String amount = view.getAmountValue();
				amount = amount.replace("￥", "");
				amount = amount.replace(",", "");
				
				// 數據庫
				SQLiteOpenHelper dbHelper = DBHelper.initDBHelper(BudgetListActivity.this);
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				
				// 新建預算
				ContentValues cv = new ContentValues();
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String strDate = sdf.format(new Date());
				sdf = new SimpleDateFormat("yyyy-MM");
				// Looks for this category's row for the month: if one exists it is updated by cid,
				// otherwise a new row is inserted and stamped now.
				Cursor cs = db.rawQuery("select * from budgets where category = ? AND substr(created_at, 1, 7) = ?", new String[] {bg.getCategory(), sdf.format(new Date())});
				boolean isHasValue = cs.moveToFirst();
				if(isHasValue) {
					String cid = cs.getString(cs.getColumnIndex("cid"));
					// The amount is stored as the stripped string typed in the dialog.
					cv.put("encrypt_amount", amount);
					cv.put("updated_at", strDate);
					db.update("budgets", cv, "cid = ?", new String[] {cid});
				} else {
					cv.clear();
					cv.put("category", bg.getCategory());
					cv.put("budget_date", strDate);
					cv.put("encrypt_amount", amount);
					cv.put("surrency", "￥");
					cv.put("year", "");
					cv.put("created_by", getResources().getString(R.string.create_by));
					cv.put("created_at", strDate);
					cv.put("updated_at", strDate);
					db.insert("budgets", null, cv);
					LogUtil.i("insert budgets");
				} 
				
				// 月預算設置
				cs.close();
				// Reads the month total row's cid and amount, then the sum of all category rows,
				// to check that the total still covers the categories.
				cs = db.rawQuery("select cid, encrypt_amount from budgets where category = '' and substr(created_at, 1, 7) = ?", new String[] {sdf.format(new Date())});
				cs.moveToFirst();
				String cid = cs.getString(cs.getColumnIndex("cid"));
				double monthBudget = cs.getDouble(cs.getColumnIndex("encrypt_amount"));
				cs.close();
				cs = db.rawQuery("select total(encrypt_amount) AS encrypt_amount from budgets where category <> '' and substr(created_at, 1, 7) = ?", new String[] {sdf.format(new Date())});
				cs.moveToFirst();
				double totleBudget = cs.getDouble(cs.getColumnIndex("encrypt_amount"));
				cs.close();
				// Only a larger sum changes the total. With a total of 1000 and categories now
				// summing to 1200, the total becomes 1200; a sum of 900 leaves it at 1000.
				if(totleBudget > monthBudget) {
					cv.clear();
					cv.put("encrypt_amount", totleBudget);
					cv.put("updated_at", strDate);
					db.update("budgets", cv, "cid = ?", new String[] {cid});
				}
				
				// Updates the shown amount without re-querying; parseDouble applies to the same
				// stripped string that was saved.
				budgetList.get(position).setEncryptAmount(Double.parseDouble(amount));
				adapter.notifyDataSetChanged();
				
				Intent bintent = new Intent(BroadcastControl.SYNC_DATA);
        		sendBroadcast(bintent);
			}
		});
		dialog.setNegativeButton("取消", null);
		dialog.show();
	}
	
	private void makeToast(int strId) {
		Toast.makeText(this, strId, Toast.LENGTH_SHORT).show();
	}

}
