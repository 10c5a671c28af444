/*
 * Loads one transfer row by the "cid" intent extra and fills the amount, date, memo and two
 * account spinners, so the user can edit it or mark it deleted. onCreate calls getDetails before
 * getAllAccounts, because getAllAccounts compares each active account with the loaded transfer to
 * set fromAccountIndex and toAccountIndex; onItemSelected then keeps those indexes current. update
 * and deleteTransfer both give the original amount back to the original accounts. update then
 * applies the new amount to the chosen accounts, and both broadcast SYNC_DATA and finish. The
 * calendar dialog stores a tapped day in transferTmpTime, which its confirm button copies into the
 * date field.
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
import com.telvevel.accountbook.broadcast.BroadcastControl;
import com.telvevel.accountbook.calendar.CalendarView;
import com.telvevel.accountbook.calendar.Cell;
import com.telvevel.accountbook.data.Account;
import com.telvevel.accountbook.data.DBHelper;
import com.telvevel.accountbook.data.Transfer;
import com.telvevel.accountbook.util.LogUtil;
import com.telvevel.accountbook.view.InputNumView;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 编辑转账
 */
public class EditTransferActivity extends BaseActivity implements 
								View.OnClickListener,
								View.OnFocusChangeListener,
								View.OnKeyListener,
								CalendarView.OnCellTouchListener,
								AdapterView.OnItemSelectedListener{

	public static final String MIME_TYPE = "vnd.android.cursor.dir/vnd.exina.android.calendar.date";
	/**
	 * Created only in showCalendar; onTouch and the month buttons use it, so they run only after a
	 * calendar dialog has been built.
	 */
	private CalendarView mView = null;
	private Button btCenter;
	private Handler mHandler = new Handler();
	private View calendarView;
	private EditText transferAmount;
	private TextView transferTime;
	private EditText transferRemark;
	private Spinner fromAccount;
	private Spinner toAccount;
	/**
	 * Active accounts in query order. Both spinners share one adapter over this list, so a spinner
	 * position is an index into it.
	 */
	private List<Account> accounts;
	private AccountAdapter adapter;
	/**
	 * Stays 0 when the transfer's from account is not among the active accounts, so the first
	 * account is preselected instead.
	 */
	private int fromAccountIndex = 0;
	private int toAccountIndex = 0;
	/**
	 * Groups thousands and keeps two decimals, e.g. 1234.5 becomes "1,234.50". update strips the
	 * "￥" and commas again before parsing.
	 */
	private DecimalFormat df = new DecimalFormat("###,###,##0.00");
	/**
	 * Loaded once in onCreate and not refreshed after saving. Its amount and account ids are the
	 * values that update and deleteTransfer reverse.
	 */
	private Transfer transfer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_transfer);
		
		ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.action_bg_color));
		// The title TextView is found through the platform's "action_bar_title" id so its text
		// color can be changed.
		int titleId = Resources.getSystem().getIdentifier("action_bar_title","id", "android");
		TextView title = (TextView)findViewById(titleId);
		title.setTextColor(this.getResources().getColor(R.color.white));
		
		// Assigned here because showCalendar inflates the calendar layout with it.
		layoutInflater = LayoutInflater.from(EditTransferActivity.this);
		
		String cid = this.getIntent().getStringExtra("cid");
		// The rest of onCreate reads from this object, so the cid extra must match a transfer row;
		// getDetails returns null otherwise.
		transfer = this.getDetails(cid);
		
		transferAmount = (EditText) this.findViewById(R.id.transfer_amount_edit);
		transferAmount.setOnClickListener(this);
		transferAmount.setText("￥" + df.format(transfer.getEncryptAmount()));
		
		fromAccount = (Spinner) this.findViewById(R.id.from_account);
		fromAccount.setOnItemSelectedListener(this);
		
		toAccount = (Spinner) this.findViewById(R.id.to_account);
		toAccount.setOnItemSelectedListener(this);
		
		transferTime = (TextView) this.findViewById(R.id.transfer_time);
		// Keeps the yyyy-MM-dd part of the stored timestamp; update appends " 12:00:00" when
		// saving.
		transferTime.setText(transfer.getTradeDate().substring(0, 10));
		transferTime.setOnClickListener(this);
		
		transferRemark = (EditText) this.findViewById(R.id.transfer_remark);
		transferRemark.setText(transfer.getMemo());
		
		accounts = new ArrayList<Account>();
		// Must run after getDetails, since it matches account cids against the transfer's from and
		// to ids to set the spinner indexes.
		accounts = this.getAllAccounts();
		
		adapter = new AccountAdapter(this);
		adapter.setAccounts(accounts);
		fromAccount.setAdapter(adapter);
		toAccount.setAdapter(adapter);
		
		// Preselects the transfer's original accounts using the indexes found by getAllAccounts.
		fromAccount.setSelection(fromAccountIndex, true);
		toAccount.setSelection(toAccountIndex, true);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		StatService.onPageStart(this, "编辑转账");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "编辑转账");
	}
	
	/**
	 * Binds cid as a query parameter and reads only the first matching row, by column name. It
	 * returns null when nothing matches.
	 */
	private Transfer getDetails(String cid) {
		SQLiteDatabase db = DBHelper.initDBHelper(this).getReadableDatabase();
		Cursor cs = db.rawQuery("SELECT transfer.encrypt_amount, transfer.cid, " +
				"transfer.des, transfer.from_account_id, transfer.to_account_id, " +
				"transfer.trade_date, transfer.memo FROM transfer WHERE " +
				"transfer.cid = ?", new String[]{cid});
		Transfer transfer = null;
		if (cs.moveToFirst()) {
			transfer = new Transfer();
			transfer.setCid(cs.getString(cs.getColumnIndex("cid")));
			transfer.setEncryptAmount(cs.getDouble(cs.getColumnIndex("encrypt_amount")));
			transfer.setFromAccountId(cs.getString(cs.getColumnIndex("from_account_id")));
			transfer.setToAccountId(cs.getString(cs.getColumnIndex("to_account_id")));
			transfer.setTradeDate(cs.getString(cs.getColumnIndex("trade_date")));
			transfer.setMemo(cs.getString(cs.getColumnIndex("memo")));
			transfer.setDes(cs.getString(cs.getColumnIndex("des")));
		}
		return transfer;
	}
	
	/**
	 * Reads only rows with active_flag = 1. index counts the rows read so far, so it always equals
	 * the account's position in the returned list. If both ids name the same account, both indexes
	 * point to it.
	 */
	private List<Account> getAllAccounts() {
		List<Account> list = new ArrayList<Account>();
		DBHelper dbHelper = DBHelper.initDBHelper(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select cid, name, encrypt_amount from accounts where " +
				"active_flag = 1";
		Cursor cs = db.rawQuery(sql, null);
		int index = 0;
		if (cs.moveToFirst()) {
			do {
				if (cs.getString(cs.getColumnIndex("cid")).equals(transfer.getFromAccountId())) {
					fromAccountIndex = index;
				}
				if (cs.getString(cs.getColumnIndex("cid")).equals(transfer.getToAccountId())) {
					toAccountIndex = index;
				}
				LogUtil.i(cs.getString(cs.getColumnIndex("cid")));
				Account account = new Account();
				account.setCid(cs.getString(cs.getColumnIndex("cid")));
				account.setName(cs.getString(cs.getColumnIndex("name")));
				account.setEncryptAmount(cs.getString(cs.getColumnIndex("encrypt_amount")));
				list.add(account);
				index++;
			} while(cs.moveToNext());
		}
		return list;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_transfer, menu);
        return true;
    }
	
	/**
	 * Home just finishes. Save finishes only when update accepts the amount. Delete reverses
	 * balances before the toast.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_save:
			update();
			break;
		case R.id.action_delete:
			deleteTransfer();
			makeToast(R.string.delete_transfer);
			finish();
			break;
		}
		return false;
	}
	
	/**
	 * Stripping "￥" and "," means a field holding only "￥" (as onKey leaves it) counts as empty.
	 * Any other non-numeric text makes parseDouble throw NumberFormatException.
	 */
	private void update() {
		if (transferAmount.getText().toString().trim().replace("￥", "").replace(",", "").length() == 0) {
			makeToast(R.string.amount_is_null);
		} else {
		
			double amountValue = Double.parseDouble(transferAmount.getText().toString()
					.trim().replace("￥", "").replace(",", ""));
			SQLiteDatabase db = DBHelper.initDBHelper(this).getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("encrypt_amount", amountValue);
			// The ids come from the current spinner indexes, so accounts must not be empty here.
			cv.put("from_account_id", accounts.get(fromAccountIndex).getCid());
			cv.put("to_account_id", accounts.get(toAccountIndex).getCid());
			cv.put("memo", transferRemark.getText().toString());
			// The description joins the from and to account names with "到".
			cv.put("des", accounts.get(fromAccountIndex).getName() + "到" + 
						accounts.get(toAccountIndex).getName());
			// The date field holds yyyy-MM-dd, so a fixed noon time completes the stored
			// timestamp.
			cv.put("trade_date", transferTime.getText().toString() + " 12:00:00");
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			cv.put("updated_at", format.format(new Date()));
			db.update("transfer", cv, "cid = ?", new String[]{transfer.getCid()});
			// The stored amount goes back between the loaded accounts, then the new amount moves
			// from the chosen from account to the chosen to account.
			db.execSQL("UPDATE accounts SET encrypt_amount = encrypt_amount + ?, " +
					"updated_at = ? WHERE cid = ?", 
					new String[]{transfer.getEncryptAmount() + "", 
					format.format(new Date()), transfer.getFromAccountId()});
			db.execSQL("UPDATE accounts SET encrypt_amount = encrypt_amount - ?, " +
					"updated_at = ? WHERE cid = ?",
					new String[]{transfer.getEncryptAmount() + "", 
					format.format(new Date()), transfer.getToAccountId()});
			// Example: 100 from A to B, edited to 150 from A to C. A gets +100 then −150 (net
			// −50), B gets −100, and C gets +150. When nothing changes, the four updates cancel
			// out.
			db.execSQL("UPDATE accounts SET encrypt_amount = encrypt_amount - ?, updated_at = ? WHERE cid = ?",
					new String[]{amountValue + "", format.format(new Date()), accounts.get(fromAccountIndex).getCid()});
			db.execSQL("UPDATE accounts SET encrypt_amount = encrypt_amount + ?, updated_at = ? WHERE cid = ?",
					new String[]{amountValue + "", format.format(new Date()), accounts.get(toAccountIndex).getCid()});
			// Sent after every write so receivers of SYNC_DATA can reload.
			Intent intent = new Intent(BroadcastControl.SYNC_DATA);
			sendBroadcast(intent);
			finish();
		}
	}
	
	/**
	 * Marks the row with state 99 instead of removing it, then undoes its effect: for 100 from A
	 * to B, A gets +100 and B gets −100.
	 */
	private void deleteTransfer() {
		SQLiteDatabase db = DBHelper.initDBHelper(this).getWritableDatabase();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ContentValues cv = new ContentValues();
		cv.put("state", 99);
		cv.put("updated_at", format.format(new Date()));
		db.update("transfer", cv, "cid = ?", new String[]{transfer.getCid()});
		db.execSQL("UPDATE accounts SET encrypt_amount = encrypt_amount + ?, " +
				"updated_at = ? WHERE cid = ?", 
				new String[]{transfer.getEncryptAmount() + "", 
				format.format(new Date()), transfer.getFromAccountId()});
		db.execSQL("UPDATE accounts SET encrypt_amount = encrypt_amount - ?, " +
				"updated_at = ? WHERE cid = ?",
				new String[]{transfer.getEncryptAmount() + "", 
				format.format(new Date()), transfer.getToAccountId()});
		Intent intent = new Intent(BroadcastControl.SYNC_DATA);
		sendBroadcast(intent);
		finish();
	}
	
	private void makeToast(int strId) {
		Toast.makeText(this, strId, Toast.LENGTH_SHORT).show();
		
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Both spinners share this listener, so the view id decides which index changes.
		switch(parent.getId()) {
		case R.id.from_account:
			fromAccountIndex = position;
			break;
		case R.id.to_account:
			toAccountIndex = position;
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}

	private String transferTmpTime;
	private LayoutInflater layoutInflater;
	private Rect ecBounds;
	@Override
	public void onTouch(Cell ec) {
		if (ec.mPaint.getColor() == Color.GRAY){	//灰色：上个月的日期
			mView.previousMonth();	//上一个月
			btCenter.setText(String.valueOf(mView.getYear()) + "-" + (mView.getMonth() + 1));
		} else if (ec.mPaint.getColor() == Color.LTGRAY){	//浅灰色：下个月的日期
			mView.nextMonth();	//下一个月
			btCenter.setText(String.valueOf(mView.getYear()) + "-" + (mView.getMonth() + 1));
		} else {
			Intent ret = new Intent();
			ret.putExtra("year", mView.getYear());
			ret.putExtra("month", mView.getMonth());
			ret.putExtra("day", ec.getDayOfMonth());
			
			System.out.println("当前日期：" + mView.getYear() + "-" + (mView.getMonth() + 1) + "-" + ec.getDayOfMonth());
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// Parsing with "yyyy-M-d" and formatting with "yyyy-MM-dd" zero-pads month and day, so
			// month 3 and day 5 become "03" and "05". getMonth is used zero-based here, so 1 is
			// added.
			SimpleDateFormat oldSdf = new SimpleDateFormat("yyyy-M-d");
			
			try {
				String str = new StringBuilder()
													.append(mView.getYear()).append("-")
						                            .append((mView.getMonth() + 1)).append("-")
						                            .append(ec.getDayOfMonth())
						                            .toString();
				transferTmpTime = sdf.format(oldSdf.parse(str));
			} catch (ParseException e) {
				LogUtil.e(e.getMessage(), e);
			}
			
			ecBounds = ec.getBound();
			mView.getDate();
			// Moves the highlight drawable onto the tapped cell's bounds; invalidate redraws it
			// there.
			mView.mDecoraClick.setBounds(ecBounds);
			mView.invalidate();
			return;
		}
		
		// Posted to the main handler so the header text and month-name toast come after touch
		// handling. DateUtils.getMonthString takes the zero-based month directly.
		mHandler.post(new Runnable() {
			
		    @Override
		    public void run() {
		    	btCenter.setText(String.valueOf(mView.getYear()) + "-" + (mView.getMonth() + 1));
		    	Toast.makeText(EditTransferActivity.this, DateUtils.getMonthString(mView.getMonth(), DateUtils.LENGTH_LONG) + " " + mView.getYear(), Toast.LENGTH_SHORT ).show();
		    }
		});
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean flag = false;
		switch(keyCode) {
		case KeyEvent.KEYCODE_ENTER:
			InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	        if (imm.isActive()) {
	            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),0);   //其中v为所在的view
	        }
	        String amountValue = transferAmount.getText().toString().trim().replace("￥", "").replace(",", "");
	        if (amountValue.length() > 0) {
				transferAmount.setText("￥" + Constant.df.format(Double.parseDouble(amountValue)));
			} else {
				transferAmount.setText("￥");
			}
			flag = true;
			break;
		}
		return flag;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Clears the amount field whenever it gains focus, so typing starts from empty.
		if (hasFocus) {
			switch(v.getId()) {
			case R.id.transfer_amount_edit:
				transferAmount.setText("");
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.transfer_amount_edit:
			this.showNumDialog();
			break;
		case R.id.transfer_time:
			showCalendar();
			break;
		}
	}
	
	/**
	 * The dialog's OK button copies InputNumView's text into the amount field as is; update strips
	 * "￥" and commas from it later.
	 */
	private void showNumDialog() {
		final InputNumView view = (InputNumView) LayoutInflater.from(this).inflate(R.layout.input_num_view, null);
		view.initView();
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setView(view);
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String amountStr = view.getAmountValue();
				transferAmount.setText(amountStr);
			}
			
		}).setNegativeButton("取消", null);
		dialog.show();
	}
	
	/**
	 * Each call inflates a new calendar, replacing the mView and btCenter used by onTouch.
	 */
	private void showCalendar() {
	    calendarView = layoutInflater.inflate(R.layout.calendar, null);
	    mView = (CalendarView) calendarView.findViewById(R.id.calendar);
	    mView.setOnCellTouchListener(this);
	      
	    btCenter = (Button) calendarView.findViewById(R.id.btCenter);
	    btCenter.setText(String.valueOf(mView.getYear()) + "-" + (mView.getMonth() + 1));
	    Button btLeft = (Button) calendarView.findViewById(R.id.btnLeft);
	    Button btRight = (Button) calendarView.findViewById(R.id.btRight);
	    
	    btLeft.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v) {
					mView.previousMonth();	//上一个月
					btCenter.setText(String.valueOf(mView.getYear()) + "-" + (mView.getMonth() + 1));
				}			
		 });
	    
	    btRight.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v) {
					mView.nextMonth();	//下一个月
					btCenter.setText(String.valueOf(mView.getYear()) + "-" + (mView.getMonth() + 1));
				}			
		  });
	    
	    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setView(calendarView);
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Null or empty means no day has been tapped yet, so the date field is left as it
				// was. transferTmpTime survives between dialogs, so pressing OK without tapping
				// reapplies the last pick.
				if (null != transferTmpTime && !transferTmpTime.equals("")) {
					transferTime.setText(transferTmpTime);
				}
			}
			
		}).setNegativeButton("取消", null);
		dialog.show();
	}
}
