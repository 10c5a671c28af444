/*
 * Shows the active rows of the local accounts table in a list and lets the user add, edit or
 * soft-delete them through dialogs built from the edit_account layout. Each resume reloads the
 * list through getAllAccounts. The spinner listener records the chosen type key and pay day in
 * accountTypeStr and payDay, and the dialogs' confirm handlers read those fields when they write
 * the row. The amount field shows a bare number while focused and formatted text otherwise. After
 * any write, the list is reloaded and a SYNC_DATA broadcast is sent.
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
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.telvevel.accountbook.adapter.AccountTypeAdapter;
import com.telvevel.accountbook.adapter.MgrAccountAdapter;
import com.telvevel.accountbook.broadcast.BroadcastControl;
import com.telvevel.accountbook.data.Account;
import com.telvevel.accountbook.data.DBHelper;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AccountMgrActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnKeyListener, AdapterView.OnItemSelectedListener, View.OnFocusChangeListener {

	private LayoutInflater inflater;
	private MgrAccountAdapter adapter;
	private ListView accountList;
	private List<Account> accounts;
	/**
	 * Groups thousands and always shows two decimals, so 1234.5 becomes "1,234.50" and 0 becomes
	 * "0.00".
	 */
	private DecimalFormat df = new DecimalFormat("###,###,##0.00");
	/**
	 * Holds the type key and pay day for the open dialog. addAccount and editAccount seed these
	 * fields, onItemSelected overwrites them, and the confirm handlers read them.
	 */
	private String accountTypeStr;
	private String payDay;
	/**
	 * Each row holds the key stored in account_type, the label shown in the spinner, and the
	 * default pay day. A row's index equals its spinner position, so the order must not change
	 * independently of the adapter.
	 */
	private String[][] accountTypes = {
			{"cash", "现金", "0"}, 
			{"credit_card", "信用卡", "10"}, 
			{"saving", "储蓄", "0"},
			{"online", "网上支付", "0"},
			{"shopping", "储值/购物卡", "0"}};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_mgr);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bg_color));
		// Finds the platform's own action bar title view by its internal id name, so the title
		// colour can be changed.
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView title = (TextView)findViewById(titleId);
		title.setTextColor(getResources().getColor(R.color.white));
		inflater = LayoutInflater.from(this);
		accountList = (ListView)findViewById(R.id.account_list);
		accountList.setOnItemClickListener(this);
		adapter = new MgrAccountAdapter(this);
		// The adapter keeps this same list instance. getAllAccounts refills it in place and never
		// replaces it, so the adapter sees each reload.
		accounts = new ArrayList<Account>();
		adapter.setAccounts(accounts);
		accountList.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onPageStart(this, "账户管理");
		// Reloading on every resume picks up rows changed while this screen was in the background.
		getAllAccounts();
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "账户管理");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void getAllAccounts() {
		DBHelper mDBHelper = DBHelper.initDBHelper(this);
		SQLiteDatabase recordsTable = mDBHelper.getReadableDatabase();
		// Deleted accounts remain in the table with active_flag 0, and this filter hides them.
		String sql = "select * from accounts where active_flag = 1";
		Cursor c = recordsTable.rawQuery(sql, null);
		// The list is cleared first, so repeated reloads do not duplicate entries. An empty result
		// leaves an empty list.
		accounts.clear();
		if (c.moveToFirst()) {
			do {
				Account account = new Account();
				account.setCid(c.getString(c.getColumnIndex("cid")));
				account.setAccountType(c.getString(c.getColumnIndex("account_type")));
				account.setName(c.getString(c.getColumnIndex("name")));
				account.setEncryptAmount(c.getString(c.getColumnIndex("encrypt_amount")));
				account.setPayDay(c.getString(c.getColumnIndex("pay_day")));
				accounts.add(account);
			} while (c.moveToNext());
		}
		c.close();
		// The adapter is only notified after the whole refill, so the list redraws once.
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.account_mgr, menu);
		return true;
	}

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	switch (item.getItemId()) {
    		case android.R.id.home: {
				finish();
    			break;
    		}
    		case R.id.action_add: {
    			addAccount();
    			break;
    		}
    		default:
    			break;
    	}
    	// Returns false even for handled items.
    	return false;
    }
    
	private void addAccount() {
		// Seeds the first row's key and pay day ("cash", "0"), so an insert has values even if the
		// spinner callback never changes them.
		accountTypeStr = accountTypes[0][0];
		payDay = accountTypes[0][2];
		LinearLayout editLayout = (LinearLayout)inflater.inflate(R.layout.edit_account, null);
		final EditText accountName = (EditText)editLayout.findViewById(R.id.account_name);
		Spinner accountType = (Spinner)editLayout.findViewById(R.id.account_type);
		accountType.setOnItemSelectedListener(this);
		AccountTypeAdapter adapter = new AccountTypeAdapter(this, accountTypes);
		accountType.setAdapter(adapter);
		accountType.setSelection(0);
		final EditText amountValue = (EditText)editLayout.findViewById(R.id.amount_value);
		amountValue.setOnKeyListener(this);
		amountValue.setOnFocusChangeListener(this);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, so only its buttons close it.
		dialog.setCancelable(false);
		dialog.setView(editLayout).setTitle("新增账户");
		
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	// A blank or whitespace-only name shows a toast and writes nothing.
		    	if (accountName.getText() == null || accountName.getText().toString().trim().length() == 0) {
		    		Toast.makeText(AccountMgrActivity.this, "账户名称不能为空", Toast.LENGTH_SHORT).show();
		    		return;
		    	}
		    	
		    	DBHelper mDBHelper = DBHelper.initDBHelper(AccountMgrActivity.this);
				SQLiteDatabase recordsTable = mDBHelper.getWritableDatabase();
				ContentValues cv = new ContentValues();
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String time = format.format(new Date());
				cv.put("name", accountName.getText().toString());
				cv.put("account_type", accountTypeStr);
				// Strips the currency sign and commas, so "￥1,234.00" is stored as the string
				// "1234.00". An empty field is stored as 0.
				String amountStr = amountValue.getText().toString().trim().replace("￥", "").replace(",", "");
				if (amountStr.length() > 0) {
					cv.put("encrypt_amount", amountStr);
				} else {
					cv.put("encrypt_amount", 0);
				}
				cv.put("active_flag", 1);
				cv.put("created_at", time);
				cv.put("updated_at", time);
				cv.put("pay_day", payDay);
				cv.put("refund_type", 0);
				// cid is not supplied here. The insert relies on the table to provide it.
				recordsTable.insert("accounts", null, cv);
				getAllAccounts();
				// Other components are told to sync after the list has been reloaded from the new
				// data.
				Intent intent = new Intent(BroadcastControl.SYNC_DATA);
				sendBroadcast(intent);
				dialog.dismiss();
		    }
		});
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    
		    }
		});
		dialog.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		editAccount(accounts.get(position));
	}

	private void editAccount(final Account account) {
		accountTypeStr = account.getAccountType();
		payDay = account.getPayDay();
		// Scans every row and keeps the last match. selectIndex stays -1 when the stored type is
		// not in accountTypes.
		int selectIndex = -1;
		for (int i = 0; i < accountTypes.length; i++) {
			if (accountTypeStr.equals(accountTypes[i][0])) {
				selectIndex = i;
			}
		}
		LinearLayout editLayout = (LinearLayout)inflater.inflate(R.layout.edit_account, null);
		final EditText accountName = (EditText)editLayout.findViewById(R.id.account_name);
		accountName.setText(account.getName());
		Spinner accountType = (Spinner)editLayout.findViewById(R.id.account_type);
		accountType.setOnItemSelectedListener(this);
		AccountTypeAdapter adapter = new AccountTypeAdapter(this, accountTypes);
		accountType.setAdapter(adapter);
		accountType.setSelection(selectIndex);
		final EditText amountValue = (EditText)editLayout.findViewById(R.id.amount_value);
		// The stored amount is parsed and formatted for display, so "1234.5" shows as "￥1,234.50".
		// A non-numeric stored value makes parseDouble throw NumberFormatException.
		amountValue.setText("￥" + df.format(Double.parseDouble(account.getEncryptAmount())));
		amountValue.setOnKeyListener(this);
		amountValue.setOnFocusChangeListener(this);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setView(editLayout).setTitle("编辑账户");
		dialog.setCancelable(false);
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	if (accountName.getText() == null || accountName.getText().toString().trim().length() == 0) {
		    		Toast.makeText(AccountMgrActivity.this, "账户名称不能为空", Toast.LENGTH_SHORT).show();
		    		return;
		    	}
		    	DBHelper mDBHelper = DBHelper.initDBHelper(AccountMgrActivity.this);
				SQLiteDatabase recordsTable = mDBHelper.getWritableDatabase();
				ContentValues cv = new ContentValues();
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				cv.put("name", accountName.getText().toString());
				cv.put("account_type", accountTypeStr);
				String amountStr = amountValue.getText().toString().trim().replace("￥", "").replace(",", "");
				if (amountStr.length() > 0) {
					cv.put("encrypt_amount", amountStr);
				} else {
					cv.put("encrypt_amount", 0);
				}
				// Only the name, type, amount and updated_at are changed. pay_day and created_at
				// keep their stored values even if the type changes.
				cv.put("updated_at", format.format(new Date()));
				// Matches the row by the cid of the account that was clicked.
				recordsTable.update("accounts", cv, "cid = ?", new String[]{account.getCid()});
				getAllAccounts();
				Intent intent = new Intent(BroadcastControl.SYNC_DATA);
				sendBroadcast(intent);
		    }
		});
		// The negative button performs a soft delete. Setting active_flag to 0 removes the row
		// from getAllAccounts' results but keeps it in the table.
		dialog.setNegativeButton("删除", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	DBHelper mDBHelper = DBHelper.initDBHelper(AccountMgrActivity.this);
				SQLiteDatabase recordsTable = mDBHelper.getWritableDatabase();
				ContentValues cv = new ContentValues();
				cv.put("active_flag", 0);
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				cv.put("updated_at", format.format(new Date()));
				recordsTable.update("accounts", cv, "cid = ?", new String[]{account.getCid()});
				getAllAccounts();
				Intent intent = new Intent(BroadcastControl.SYNC_DATA);
				sendBroadcast(intent);
		    }
		});
		// Cancel sits on the neutral button because the negative button is used for delete.
		dialog.setNeutralButton("取消", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    
		    }
		});
		dialog.show();
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the Enter key is handled. Returning false lets the event continue to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			switch (v.getId()) {
				case R.id.amount_value: {
					EditText amount = (EditText)v;
					String amountStr = amount.getText().toString().trim().replace("￥", "").replace(",", "");
					if (amountStr.length() > 0) {
						// Constant.amountText receives the number with its sign and commas
						// removed, and its result replaces the text.
						amount.setText(Constant.amountText(amount.getText().toString().replace("￥", "").replace(",", "")));
					} else {
						// Pressing Enter in an empty field shows "￥0.00" rather than leaving it
						// blank.
						amount.setText("￥0.00");
					}
					break;
				}
				default: {
					break;
				}
			}
		}
		return false;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The position is an index into accountTypes. Position 1, for example, gives "credit_card"
		// with pay day "10".
		accountTypeStr = accountTypes[position][0];
		payDay = accountTypes[position][2];
	}

	/**
	 * Nothing happens when nothing is selected; the fields keep their previous values.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Both the add and edit dialogs register this activity as listener, so the id check
		// selects their amount field.
		switch (v.getId()) {
			case R.id.amount_value: {
				EditText amount = (EditText)v;
				if (hasFocus) {
					// Entering the field leaves the bare number, so the user edits it instead of
					// the "￥"-prefixed display text, and an untouched balance is kept.
					amount.setText(amount.getText().toString().replace("￥", "").replace(",", ""));
				} else if (amount.getText().toString().trim().length() > 0) {
					// The text may still be formatted ("￥1,234.00"), so the sign and commas are stripped.
					amount.setText(Constant.amountText(amount.getText().toString().replace("￥", "").replace(",", "")));
				} else {
					// Leaving the field empty shows "￥0.00", which the confirm handlers later
					// strip to "0.00".
					amount.setText("￥0.00");
				}
				break;
			}
			default: {
				break;
			}
		}
	}
}
