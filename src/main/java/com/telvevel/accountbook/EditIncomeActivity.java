/*
 * Edits or deletes one stored income record, found by the cid passed in the launching Intent.
 * onCreate reads that income and the active accounts from the local SQLite database. It then fills
 * the amount, date and memo fields and the two spinners, whose callbacks keep the selected
 * category and account positions in fields. Saving rewrites the income row and moves its amount
 * between account balances; deleting marks the row with state 99 and takes the amount off its
 * account, and both then broadcast SYNC_DATA. The amount and date are changed through a number-pad
 * dialog and a calendar dialog, and the day picked in the calendar is held in incomeTmpTime until
 * that dialog's OK button copies it into the date field.
 */
package com.telvevel.accountbook;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.telvevel.accountbook.adapter.AccountAdapter;
import com.telvevel.accountbook.adapter.IncomeCategoryAdapter;
import com.telvevel.accountbook.broadcast.BroadcastControl;
import com.telvevel.accountbook.calendar.CalendarView;
import com.telvevel.accountbook.calendar.Cell;
import com.telvevel.accountbook.data.Account;
import com.telvevel.accountbook.data.DBHelper;
import com.telvevel.accountbook.data.Incomes;
import com.telvevel.accountbook.util.LogUtil;
import com.telvevel.accountbook.view.InputNumView;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as the listener for its own widgets, so clicks, spinner selections, calendar cell touches,
 * key presses and focus changes all lead back into this instance's fields.
 */
public class EditIncomeActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener, CalendarView.OnCellTouchListener, AdapterView.OnItemSelectedListener {

	public static final String MIME_TYPE = "vnd.android.cursor.dir/vnd.exina.android.calendar.date";
	private Spinner incomeCategorySpinner;
	private Spinner incomeAccountSpinner;
	private EditText incomeAmount;
	private EditText incomeRemark;
	private CalendarView mView = null;
	private Handler mHandler = new Handler();
	/**
	 * Active accounts in spinner order; when saving, a spinner position indexes straight into this
	 * list.
	 */
	private List<Account> accounts;
	private AccountAdapter adapter;
	private LayoutInflater layoutInflater;
	private View calendarView;
	private Button btCenter;
	private Rect ecBounds;
	/**
	 * The record as loaded, kept unchanged so update and delete can reverse its original amount on
	 * its original account.
	 */
	private Incomes income;
	private String incomeTmpTime;		// 記錄當前收入的日期
	private IncomeCategoryAdapter incomeCategoryAdapter;
	private TextView incomeTime;
	private int incomeSelectCategoryIndex = 0;		// 收入分類選中的索引
	private int incomeSelectAccountIndex = 0;		// 收入帳戶選中的索引
	/**
	 * Each row pairs the stored category id with its label, and the row's position is the spinner
	 * position. The ids are not in array order, so reordering rows changes which id a given
	 * position saves.
	 */
	private String[][] incomeCategorys = {
			{"1", "薪资"}, 
			{"2", "加班费"}, 
			{"3", "佣金奖金"}, 
			{"4", "经营业务"}, 
			{"5", "稿费演讲"}, 
			{"102", "福利补贴"}, 
			{"103", "投资所得"}, 
			{"8", "报销款"}, 
			{"7", "补记"}, 
			{"6", "其他"}
		};
	/**
	 * Two decimals with grouping commas, e.g. 1234.5 becomes 1,234.50 and 0.5 becomes 0.50.
	 */
	private DecimalFormat df = new DecimalFormat("###,###,##0.00");

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_income);
		//修改顶部的ActionBar颜色
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bg_color));
		// 修改ActionBar的标题文字颜色
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView title = (TextView) findViewById(titleId);
		title.setTextColor(getResources().getColor(R.color.white));
		String cid = getIntent().getStringExtra("cid");
		// Loaded before any widget is filled, since every field below reads from it; getDetails
		// returns null when no row has this cid.
		income = getDetails(cid);
		// 收入金额
		incomeAmount = (EditText) findViewById(R.id.income_amount_edit);  
		incomeAmount.setOnClickListener(this);
		incomeAmount.setText("￥" + df.format(income.getEncryptAmount()));
		// 收入日期
		incomeTime = (TextView) findViewById(R.id.income_time);
		incomeTime.setOnClickListener(this);
		// Keeps the first ten characters of trade_date, the date part of the stored date-time
		// text; update appends the time again when saving.
		incomeTime.setText(income.getTradeDate().substring(0, 10));
		// 收入備註
		incomeRemark = (EditText) findViewById(R.id.income_remark);
		incomeRemark.setText(income.getMemo());
		// 收入類別
		incomeCategorySpinner = (Spinner) findViewById(R.id.income_category);
		incomeCategorySpinner.setOnItemSelectedListener(this);
		incomeCategoryAdapter = new IncomeCategoryAdapter(this);
		incomeCategoryAdapter.setCategorys(incomeCategorys);
		incomeCategorySpinner.setAdapter(incomeCategoryAdapter);
		// 收入帳戶
		incomeAccountSpinner = (Spinner) findViewById(R.id.income_account);
		accounts = new ArrayList<Account>();
		// This call also sets incomeSelectAccountIndex to the position of the income's account, so
		// it must run before the setSelection below.
		accounts = getAllAccounts();
		adapter = new AccountAdapter(this);
		adapter.setAccounts(accounts);
		incomeAccountSpinner.setAdapter(adapter);
		incomeAccountSpinner.setOnItemSelectedListener(this);
		layoutInflater = LayoutInflater.from(this);
		// Selecting in code fires onItemSelected, which writes the same positions back into the
		// index fields.
		incomeAccountSpinner.setSelection(incomeSelectAccountIndex, true);
		incomeCategorySpinner.setSelection(getCategoryIndex(), true);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    StatService.onPageStart(this, "编辑收入");
	}
		
	@Override
	public void onPause() {
	    super.onPause();
	    StatService.onPageEnd(this, "编辑收入");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Linear search of incomeCategorys by stored id; an id not found in the table yields position
	 * 1.
	 */
	private int getCategoryIndex() {
		String categoryId = income.getCategory();
		for (int i = 0; i < incomeCategorys.length; i++) {
			if (categoryId.equals(incomeCategorys[i][0])) {
				return i;
			}
		}
		return 1;
	}

	/**
	 * Lists only rows with active_flag = 1. If the income's account is not among them,
	 * incomeSelectAccountIndex keeps its earlier value, 0 on first load.
	 */
	private List<Account> getAllAccounts() {
		List<Account> list = new ArrayList<Account>();
		DBHelper dbHelper = DBHelper.initDBHelper(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cs = db.rawQuery("select cid, name, encrypt_amount from accounts where active_flag = 1", null);
		if (cs.moveToFirst()) {
			int index = 0;
			do {
				LogUtil.i(cs.getString(cs.getColumnIndex("cid")));
				if (cs.getString(cs.getColumnIndex("cid")).equals(income.getAccountId())) {
					incomeSelectAccountIndex = index;
				}
				Account a = new Account();
				a.setCid(cs.getString(cs.getColumnIndex("cid")));
				a.setName(cs.getString(cs.getColumnIndex("name")));
				a.setEncryptAmount(cs.getString(cs.getColumnIndex("encrypt_amount")));
				list.add(a);
				index ++;
			} while (cs.moveToNext());
		}
		return list;
	}

	/**
	 * Reads only the first matching row and copies only columns of incomes into the result.
	 */
	private Incomes getDetails(String cid) {
		DBHelper dbHelper = DBHelper.initDBHelper(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
    	Cursor cs = db.rawQuery("SELECT incomes.encrypt_amount, incomes.cid, incomes.category_name, incomes.category, incomes.account_id, " +
		 		"accounts.name, incomes.trade_date, incomes.memo FROM incomes LEFT JOIN accounts ON incomes.account_id WHERE incomes.cid = ?", new String[]{cid});
    	Incomes income = null;
    	if (cs.moveToFirst()) {
			income = new Incomes();
			income.setCid(cs.getString(cs.getColumnIndex("cid")));
			income.setEncryptAmount(cs.getDouble(cs.getColumnIndex("encrypt_amount")));
			income.setAccountId(cs.getString(cs.getColumnIndex("account_id")));
			income.setCategory(cs.getString(cs.getColumnIndex("category")));
			income.setTradeDate(cs.getString(cs.getColumnIndex("trade_date")));
			income.setMemo(cs.getString(cs.getColumnIndex("memo")));
			income.setCategoryName(cs.getString(cs.getColumnIndex("category_name")));
		} 
    	return income;
   }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit_income, menu);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Returns false after every case. Delete shows its toast and closes at once, with no
		// confirmation step.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.action_save:
				update();
				break;
			case R.id.action_delete:
				deleteIncome();
				makeToast(R.string.delete_income);
				finish();
				break;
		}
		return false;
	}
	
	/**
	 * Strips the currency sign and grouping commas before parsing, so ￥1,234.50 parses as 1234.5;
	 * if nothing is left after stripping, only a toast is shown.
	 */
	private void update() {
		if (incomeAmount.getText().toString().trim().replace("￥", "").replace(",", "").length() == 0) {
			makeToast(R.string.amount_is_null);
		} else {
			double amountValue = Double.parseDouble(incomeAmount.getText().toString().trim().replace("￥", "").replace(",", ""));
			DBHelper dbHelper = DBHelper.initDBHelper(this);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("encrypt_amount", amountValue);		// 更新收支額
			cv.put("category", incomeCategorys[incomeSelectCategoryIndex][0]);
			cv.put("category_name", incomeCategorys[incomeSelectCategoryIndex][1]);
			cv.put("account_id", accounts.get(incomeSelectAccountIndex).getCid());
			cv.put("memo", incomeRemark.getText().toString());
			// Rebuilds the stored date-time by appending the time_right string to the yyyy-MM-dd
			// date shown in the field.
			cv.put("trade_date", incomeTime.getText().toString() + " " + getString(R.string.time_right));
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			cv.put("updated_at", format.format(new Date()));
			db.update("incomes", cv, "cid = ?", new String[]{income.getCid()});	
			// 更新帳戶餘額：從原帳戶扣回原金額，再記入所選帳戶
			db.execSQL("UPDATE accounts SET encrypt_amount = encrypt_amount - ?, updated_at = ? WHERE cid = ?", new String[]{income.getEncryptAmount() + "", format.format(new Date()), income.getAccountId()});
			db.execSQL("UPDATE accounts SET encrypt_amount = encrypt_amount + ?, updated_at = ? WHERE cid = ?", new String[]{amountValue + "", format.format(new Date()), accounts.get(incomeSelectAccountIndex).getCid()});
			// Sent only after all three writes, so receivers see the updated income and balances.
			Intent intent = new Intent(BroadcastControl.SYNC_DATA);
			this.sendBroadcast(intent);
			finish();
		}
	}
	
	/**
	 * Soft delete: the row stays so it can be synced, and its original amount is subtracted from
	 * its original account, matching the reversal step in update.
	 */
	private void deleteIncome() {
		DBHelper dbHelper = DBHelper.initDBHelper(this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ContentValues cv = new ContentValues();
		cv.put("state", 99);	// 修改記錄為刪除狀態
		cv.put("updated_at", format.format(new Date()));
		db.update("incomes", cv, "cid = ?", new String[]{income.getCid()});	// 標識為刪除狀態，等待同步
		db.execSQL("UPDATE accounts SET encrypt_amount = encrypt_amount - ?, updated_at = ? WHERE cid = ?", new String[]{income.getEncryptAmount() + "", format.format(new Date()), income.getAccountId()});
		Intent intent = new Intent(BroadcastControl.SYNC_DATA);
		this.sendBroadcast(intent);
	}

	private void makeToast(int strId) {
		Toast.makeText(this, strId, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Both spinners share this callback and are told apart by view id; the positions index
	 * incomeCategorys and accounts.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		switch(parent.getId()) {
			case R.id.income_category:
				incomeSelectCategoryIndex = position;
				break;
			case R.id.income_account:
				incomeSelectAccountIndex = position;
				break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
	
	/**
	 * Uses mView and btCenter as set by showCalendar, so it depends on a calendar dialog built
	 * there.
	 */
	@Override
	public void onTouch(Cell cell) {
		// Cells painted Color.GRAY move to the previous month and cells painted Color.LTGRAY move to
		// the next one. Any other cell picks a day of the shown month.
		if (cell.mPaint.getColor() == Color.GRAY) {
			mView.previousMonth();
			btCenter.setText(mView.getYear() + "-" + (mView.getMonth() + 1));
		} else if (cell.mPaint.getColor() != Color.LTGRAY) {
			Intent ret = new Intent();
			ret.putExtra("year", mView.getYear());
			ret.putExtra("month", mView.getMonth());
			ret.putExtra("day", cell.getDayOfMonth());
			System.out.println("当前日期：" + mView.getYear() + "-" + (mView.getMonth() + 1) + "-" + cell.getDayOfMonth());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// Parses the unpadded year-month-day text and reformats it with zero padding. Month
			// index 2 and day 5 give year-3-5, stored as year-03-05; getMonth is zero based, hence
			// the +1.
			SimpleDateFormat oldSdf = new SimpleDateFormat("yyyy-M-d");
			try {
				incomeTmpTime = sdf.format(oldSdf.parse(mView.getYear() + "-" + (mView.getMonth() + 1) + "-" + cell.getDayOfMonth()));
			} catch (ParseException e) {
				LogUtil.e(e.getMessage(), e);
			}
			// Moves the click highlight drawable onto the touched cell's bounds and redraws; the
			// return skips the month-change toast below.
			ecBounds = cell.getBound();
			mView.getDate();
			mView.mDecoraClick.setBounds(ecBounds);
			mView.invalidate();
			return;
		} else {
			mView.nextMonth();
			btCenter.setText(mView.getYear() + "-" + (mView.getMonth() + 1));
		}
		// Reached only after a month change. Posting runs the label refresh and the month-name
		// toast on a later pass of the main loop.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				btCenter.setText(mView.getYear() + "-" + (mView.getMonth() + 1));
				CharSequence time = DateUtils.getMonthString(mView.getMonth(),
						DateUtils.LENGTH_LONG) + " " + mView.getYear();
				Toast.makeText(EditIncomeActivity.this, time, Toast.LENGTH_SHORT).show();
			}

		});
	}
	
	/**
	 * Enter hides the soft keyboard and normalises the amount to the currency sign plus the
	 * formatted number, or just the sign when the field is empty; returning true consumes the key.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean result = false;

		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			InputMethodManager im = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (im.isActive()) {
				im.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
			}
			String amountValue = incomeAmount.getText().toString().trim().replace("￥", "").replace(",", "");
			if (amountValue.length() > 0) {
				incomeAmount.setText("￥" + Constant.df.format(Double.parseDouble(amountValue)));
			} else {
				incomeAmount.setText("￥");		
			}
			result = true;
		}

		return result;
	}
	
		
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Clears the amount when the field gains focus, so typing starts from a blank field.
		if (hasFocus) {
			switch(v.getId()) {
				case R.id.income_amount_edit:
					incomeAmount.setText("");
					break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.income_amount_edit:
				showNumDialog();
				break;
			case R.id.income_time:
				showCalendar();
				break;
		}
	}
	
	/**
	 * Whatever InputNumView returns is written to the field unchanged on OK; cancel leaves the
	 * field as it was.
	 */
	private void showNumDialog() {
		final InputNumView view = (InputNumView) LayoutInflater.from(this).inflate(R.layout.input_num_view, null);
		view.initView();
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setView(view);
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				String amountStr = view.getAmountValue();
				incomeAmount.setText(amountStr);
			}
		}).setNegativeButton("取消", null);
		dialog.show();
	}
	
	/**
	 * Inflates a fresh calendar on each call and replaces mView and btCenter, which onTouch then
	 * uses. The chosen day waits in incomeTmpTime, and OK copies it only when it is set, so a day
	 * picked in an earlier dialog can be applied again.
	 */
	private void showCalendar() {
		calendarView = layoutInflater.inflate(R.layout.calendar, null);
		mView = (CalendarView) calendarView.findViewById(R.id.calendar);
		mView.setOnCellTouchListener(this);
		btCenter = (Button) calendarView.findViewById(R.id.btCenter);
		btCenter.setText(mView.getYear() + "-" + (mView.getMonth() + 1));
		Button btLeft = (Button) calendarView.findViewById(R.id.btnLeft);
		Button btRight = (Button) calendarView.findViewById(R.id.btRight);
		// The arrow buttons change the month without the toast that onTouch shows.
		btLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mView.previousMonth();
				btCenter.setText(mView.getYear() + "-" + (mView.getMonth() + 1));
			}
		});
		btRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mView.nextMonth();
				btCenter.setText(mView.getYear() + "-" + (mView.getMonth() + 1));
			}
		});
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setView(calendarView);
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				if (incomeTmpTime != null && !incomeTmpTime.equals("")) {
					incomeTime.setText(incomeTmpTime);
				}
			}

		}).setNegativeButton("取消", null);
		dialog.show();
	}

}
