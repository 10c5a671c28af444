/*
 * Shows one stored expense for editing and writes the changes back to the local SQLite database.
 * onCreate loads the expense by the "cid" intent extra, fills the form, and lists active accounts
 * in a spinner with the expense's account preselected. The amount comes from a number-pad dialog,
 * the category from CategoryActivity through onActivityResult, and the date from a calendar dialog
 * whose cell taps set tmpTime. Saving or deleting changes the pays row, moves amounts between
 * account balances and sends a SYNC_DATA broadcast. The spinner index, parentId and categoryId are
 * the state read at save time.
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
import com.telvevel.accountbook.data.Pays;
import com.telvevel.accountbook.util.LogUtil;
import com.telvevel.accountbook.view.InputNumView;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Serves as the listener for the account spinner, calendar cell taps and clicks on the form
 * fields, so each callback switches on the view id.
 */
public class EditPayActivity extends BaseActivity implements AdapterView.OnItemSelectedListener, CalendarView.OnCellTouchListener, View.OnKeyListener, View.OnFocusChangeListener, View.OnClickListener {
    private Pays pay;
    private EditText amount, remark;
    private TextView category, time;
    
    
    private List<Account> accounts;
    private Spinner accountSpinner;
    private AccountAdapter adapter;
    
    /**
     * Position in accounts of the account the save charges. It is set to the expense's own account
     * while loading, then changed by spinner selections, and stays 0 when that account is not
     * among the active ones.
     */
    private int selectedAccountIndex = 0;
    
    private static final int CATEGORY_REQUEST_CODE = 100;
    
    /**
     * Parent and child category ids written on save. They are loaded from the expense and replaced
     * only by a successful CategoryActivity result.
     */
    private String parentId, categoryId;
    
    
    private LayoutInflater layoutInflater;
    private View calendarView;
    /** 日历布局对象 */
    private CalendarView mView = null;
    /** 中间年 月显示按钮对象 */
    private Button btCenter;
    /** 单元格背景边框 */
    private Rect ecBounds;
    /**临时时间**/
    private String tmpTime;

    /**
     * Created during field initialization on the main thread, so runnables posted to it run on the
     * UI thread.
     */
    private Handler mHandler = new Handler();
    
    /**
     * Groups thousands and keeps two decimals, so 1234.5 shows as 1,234.50. update strips the
     * commas again before parsing.
     */
    private DecimalFormat df = new DecimalFormat("###,###,##0.00");

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_pay);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bg_color));
        
        // The action bar title is a platform view, so its id is looked up by name in the android
        // package in order to recolor it.
        int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        TextView title = (TextView)findViewById(titleId);
        title.setTextColor(getResources().getColor(R.color.white));
        
        layoutInflater = LayoutInflater.from(this);
        
        amount = (EditText)findViewById(R.id.pay_amount_edit);
        amount.setOnClickListener(this);
        category = (TextView)findViewById(R.id.pay_category);
        category.setOnClickListener(this);
        time = (TextView)findViewById(R.id.pay_time);
        time.setOnClickListener(this);
        accountSpinner = (Spinner)findViewById(R.id.pay_account);
        remark = (EditText)findViewById(R.id.pay_remark);
        
        // getDetails returns null when no row has this cid, and the form fields then stay empty.
        pay = getDetails(getIntent().getStringExtra("cid"));
        
        if (pay != null) {
        	// trade_date is stored as a date, a space and a time, so its first 10 characters are
        	// the yyyy-MM-dd part shown in the date field.
        	amount.setText("￥" + df.format(pay.getEncryptAmount()));
        	category.setText(pay.getCategoryName());
        	time.setText(pay.getTradeDate().substring(0, 10));
        	remark.setText(pay.getMemo());
        	parentId = pay.getCategory();
        	categoryId = pay.getSubCategory();
        }
        
        accounts = new ArrayList<Account>();
        // getAllAccounts also records selectedAccountIndex. Its own setSelection runs before the
        // spinner has an adapter, so the selection is applied again below once the adapter is set.
        accounts = getAllAccounts();
        adapter = new AccountAdapter(this);
        adapter.setAccounts(accounts);
        accountSpinner.setAdapter(adapter);
        accountSpinner.setSelection(selectedAccountIndex);
        accountSpinner.setOnItemSelectedListener(this);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	StatService.onPageStart(this, "编辑支出");
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	StatService.onPageEnd(this, "编辑支出");
    }
    
    /**
     * Reads active accounts in cursor order, and each row's list index matches its spinner
     * position. That is why the index of the row matching the expense's account id can be stored
     * as selectedAccountIndex. Returns an empty list when no account is active.
     */
    private List<Account> getAllAccounts() {
        List<Account> list = new ArrayList<Account>();
    	DBHelper helper = DBHelper.initDBHelper(this);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cs = db.rawQuery("select cid, name, encrypt_amount from accounts where active_flag = 1", null);
        int index = 0;
    	if (cs.moveToFirst()) {
    		do {
    			LogUtil.i(cs.getString(cs.getColumnIndex("cid")) + pay.getAccountId());
    			if (cs.getString(cs.getColumnIndex("cid")).equals(pay.getAccountId())) {
    				selectedAccountIndex = index;
    				accountSpinner.setSelection(selectedAccountIndex);
    			}
    			Account account = new Account();
    			account.setCid(cs.getString(cs.getColumnIndex("cid")));
    			account.setName(cs.getString(cs.getColumnIndex("name")));
    			account.setEncryptAmount(cs.getString(cs.getColumnIndex("encrypt_amount")));
    			list.add(account);
    			index++;
    		} while (cs.moveToNext());
    	}
    	
    	return list;
    }
    
    /**
     * Loads the expense with the given cid from the first row the query yields. The amount is read
     * as a double, and the expense fields are copied into a new Pays.
     */
    private Pays getDetails(String cid) {
    	DBHelper helper = DBHelper.initDBHelper(this);
        SQLiteDatabase db = helper.getReadableDatabase();
        Pays pays = null;
        Cursor cs = db.rawQuery("SELECT pays.encrypt_amount, pays.cid, pays.category_name, " +
                "pays.category, pays.subcategory, pays.account_id, accounts.name, pays.trade_date, " +
                "pays.unneed_flag, pays.memo " +
                "FROM pays LEFT JOIN accounts ON pays.account_id " +
                "WHERE pays.cid = ?",
                new String[] {cid});
        if (cs.moveToFirst()) {
        	pays = new Pays();
        	pays.setCid(cs.getString(cs.getColumnIndex("cid")));
        	pays.setEncryptAmount(cs.getDouble(cs.getColumnIndex("encrypt_amount")));
        	pays.setAccountId(cs.getString(cs.getColumnIndex("account_id")));
        	pays.setCategory(cs.getString(cs.getColumnIndex("category")));
        	pays.setSubCategory(cs.getString(cs.getColumnIndex("subcategory")));
        	pays.setTradeDate(cs.getString(cs.getColumnIndex("trade_date")));
        	pays.setMemo(cs.getString(cs.getColumnIndex("memo")));
        	pays.setCategoryName(cs.getString(cs.getColumnIndex("category_name")));
        	pays.setUnneedFlag(cs.getInt(cs.getColumnIndex("unneed_flag")));
        }
        return pays;
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_pay, menu);
        return true;
    }
    
    @Override
    public boolean onMenuItemSelected(int flag, MenuItem item) {
    	// Returns false for every item after handling home, save or delete.
    	switch(item.getItemId()) {
        case android.R.id.home:
        	finish();
        	break;
    		// update closes the screen only on success; an empty amount keeps it open and shows a
    		// toast.
    		case R.id.action_save:
    			update();
                break;
    		// deletePay writes and broadcasts before the toast and finish, so the change is made
    		// even though the screen closes at once.
    		case R.id.action_delete:
    			deletePay();
    			makeToast(R.string.delete_pay);
    			finish();
    			break;
    	}
    	return false;
    }
    
    private void update() {
    	// Strips the ￥ prefix and grouping commas. An amount of just ￥, which onKey leaves for
    	// empty input, therefore counts as empty and shows amount_is_null instead of being parsed.
    	if (amount.getText().toString().trim().replace("￥", "").replace(",", "").length() == 0) {
    		// 金额为空
    		makeToast(R.string.amount_is_null);
    	} else {
            // Double.parseDouble throws NumberFormatException if the stripped text is still not a
            // number.
            double amountValue = Double.parseDouble(amount.getText().toString().trim()
                    .replace("￥", "")
                    .replace(",", ""));
            DBHelper helper = DBHelper.initDBHelper(this);
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("encrypt_amount", amountValue);
            cv.put("category", parentId);	// 父级分类
        	cv.put("subcategory", categoryId);	// 子级分类
        	cv.put("category_name", category.getText().toString());
        	// The account comes from the spinner position and may differ from the one the expense
        	// was charged to.
        	cv.put("account_id", accounts.get(selectedAccountIndex).getCid());
        	cv.put("memo", remark.getText().toString());
        	// The date field holds only yyyy-MM-dd, so the time_right string is appended to
        	// rebuild the full trade_date.
        	cv.put("trade_date", time.getText().toString() + " " + getString(R.string.time_right));
        	cv.put("unneed_flag", "2");
        	cv.put("real_unneed_amount", "0");
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        	cv.put("updated_at", sdf.format(new Date()));
        	// 更新记录
            db.update("pays", cv, "cid = ?", new String[] {pay.getCid()});
        	// 更新账户余额: the old amount goes back to the old account, the new one leaves the chosen one
        	db.execSQL("UPDATE accounts SET encrypt_amount = encrypt_amount + ?, updated_at = ? WHERE cid = ?",
        			new String[] {pay.getEncryptAmount()+"", 
        			sdf.format(new Date()),
        			pay.getAccountId()});
        	// Worked example: an expense of 50 moved from account A to account B with a new amount
        	// of 80 adds 50 to A and takes 80 from B. If the account stays the same, the two
        	// statements net to -30.
        	db.execSQL("UPDATE accounts SET encrypt_amount = encrypt_amount - ?, updated_at = ? WHERE cid = ?",
        			new String[] {amountValue+"", sdf.format(new Date()), accounts.get(selectedAccountIndex).getCid()});
        	// 发送同步数据广播
            Intent intent = new Intent(BroadcastControl.SYNC_DATA);
            sendBroadcast(intent);
            // Reached only on a successful save, after the broadcast.
            finish();
    	}
    }
    
    /**
     * Marks the row with state 99 instead of removing it and returns its amount to the account it
     * was charged to. For example, a 50 expense adds 50 back to that balance.
     */
    private void deletePay() {
        DBHelper helper = DBHelper.initDBHelper(this);
        SQLiteDatabase db = helper.getWritableDatabase();
        // 更新记录状态
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ContentValues cv = new ContentValues();
        cv.put("state", 99);
        cv.put("updated_at", sdf.format(new Date()));
        db.update("pays", cv, "cid = ?", new String[] {pay.getCid()});
        // 更新账户余额
    	db.execSQL("UPDATE accounts SET encrypt_amount = encrypt_amount + ?, updated_at = ? WHERE cid = ?",
    			new String[] {pay.getEncryptAmount()+"", 
    			sdf.format(new Date()),
    			pay.getAccountId()});
    	// 发送同步数据广播
        Intent intent = new Intent(BroadcastControl.SYNC_DATA);
        sendBroadcast(intent);
    }
    
    private void makeToast(int strId) {
    	Toast.makeText(this, strId, Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    	// Clears the amount whenever its field gains focus, so typing starts fresh.
    	if (hasFocus) {
    		switch(v.getId()) {
    			case R.id.pay_amount_edit:
    				amount.setText("");
    				break;
    		}
    	}
    }
    @Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean result = false;
		// Only Enter is consumed; other keys return false and get default handling. Enter hides
		// the keyboard and rewrites the amount as ￥ plus Constant.df, or leaves just ￥ when the
		// field is empty.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
		    if (imm.isActive()) {  
		        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
		    }
            String amountValue = amount.getText().toString().trim()
                    .replace("￥", "")
                    .replace(",", "");
            if (amountValue.length() > 0) {
            	amount.setText("￥" + Constant.df.format(Double.parseDouble(amountValue)));
            } else {
                amount.setText("￥");
            }
			result = true;
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		// Category selection goes through CategoryActivity with CATEGORY_REQUEST_CODE, and its
		// answer arrives in onActivityResult.
		switch(v.getId()) {
    		case R.id.pay_amount_edit:
    			showNumDialog();
    			break;
    		case R.id.pay_category:
                Intent intent = new Intent();
                intent.setClass(this, CategoryActivity.class);
                startActivityForResult(intent, CATEGORY_REQUEST_CODE);
    			break;
    		case R.id.pay_time:
    			showCalendar();
    			break;
        }
	}
	
	private void showNumDialog() {
	    // initView runs before the view is placed in the dialog. On OK, the pad's string goes into
	    // the amount field as it is, and update strips ￥ and commas from it at save time.
	    final InputNumView view = (InputNumView)LayoutInflater.from(this).inflate(R.layout.input_num_view, null);
	    view.initView();
	    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	    dialog.setView(view);
	    dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String amountStr = view.getAmountValue();
                EditPayActivity.this.amount.setText(amountStr);
            }
        }).setNegativeButton("取消", null);
	    
	    dialog.show();
	}
	    
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result leaves parentId, categoryId and the shown name unchanged.
        switch(requestCode) {
            case CATEGORY_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                	parentId = data.getStringExtra("parent_id");
                	categoryId = data.getStringExtra("category_id");
                    category.setText(data.getStringExtra("category_name"));
                }
                break;
        }
    }
    
	private void showCalendar() {
		// A new calendar view is inflated on each open, so mView and btCenter point at the latest
		// dialog's views, which onTouch relies on.
		calendarView = layoutInflater.inflate(R.layout.calendar, null);
        mView = (CalendarView)calendarView.findViewById(R.id.calendar);
        mView.setOnCellTouchListener(this);
        btCenter = (Button)calendarView.findViewById(R.id.btCenter);
        // getMonth is zero-based, hence the +1 in the label.
        btCenter.setText(mView.getYear() + "-" + (mView.getMonth() + 1));
        Button btLeft = (Button)calendarView.findViewById(R.id.btnLeft);
        Button btRight = (Button)calendarView.findViewById(R.id.btRight);    
        // 向左单击事件
        btLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mView.previousMonth();
                btCenter.setText(mView.getYear() + "-" + (mView.getMonth() + 1));
            }
        });
        // 向右单击事件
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
            public void onClick(DialogInterface dialog, int which) {
                // Shows the last day tapped in this activity; with none tapped the date stays.
                if (tmpTime != null) {
                	EditPayActivity.this.time.setText(tmpTime);
                }
            }
        }).setNegativeButton("取消", null);
        
        dialog.show();
	}
	
	@Override
	public void onTouch(Cell cell) {
    	// Cell color tells which month a tapped day belongs to. GRAY cells step back a month and
    	// LTGRAY cells step forward, then fall through to the posted label update. A current-month
    	// cell returns early after selecting the day.
    	if (cell.mPaint.getColor() == Color.GRAY) {
    		/** 如果点击上月日期 **/
    		mView.previousMonth();
    		btCenter.setText(mView.getYear() + "-" + (mView.getMonth() + 1));
    	} else if (cell.mPaint.getColor() == Color.LTGRAY) {
    		/** 如果点击下月日期 **/
    		mView.nextMonth();
    		btCenter.setText(mView.getYear() + "-" + (mView.getMonth() + 1));
    	} else {
    		/** 如果点击当月日期 **/
    		Intent ret = new Intent();
    		ret.putExtra("year", mView.getYear());
    		ret.putExtra("month", mView.getMonth());
    		ret.putExtra("day", cell.getDayOfMonth());
    		System.out.println("当前日期：" + mView.getYear() + "-" + (mView.getMonth() + 1) + "-" + cell.getDayOfMonth());
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    		SimpleDateFormat oldSdf = new SimpleDateFormat("yyyy-M-d");
    		try {
				// The yyyy-M-d parse followed by the yyyy-MM-dd format pads one-digit parts, so
				// month index 2 and day 5 become -03-05 after the year. On a parse failure,
				// tmpTime keeps its last value.
				tmpTime = sdf.format(oldSdf.parse(mView.getYear() + "-" + (mView.getMonth() + 1) + "-" + cell.getDayOfMonth()));
			} catch (ParseException e) {
				LogUtil.e(e.getMessage(), e);
			}
    		// Moves the click highlight to the tapped cell's bounds and redraws the calendar.
    		ecBounds = cell.getBound();
    		mView.getDate();
    		mView.mDecoraClick.setBounds(ecBounds);

    		mView.invalidate();
    		return;
    	}
    	// Posted to the UI thread so the label and the month-name toast run after the month
    	// change. getMonthString takes the same zero-based month that getMonth returns.
    	mHandler.post(new Runnable() {
            @Override
            public void run() {
                btCenter.setText(mView.getYear() + "-" + (mView.getMonth() + 1));
                Toast.makeText(EditPayActivity.this, DateUtils.getMonthString(mView.getMonth(), DateUtils.LENGTH_LONG) + " " + mView.getYear(), Toast.LENGTH_SHORT).show();
            }
        });
	}

	@Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch(parent.getId()) {
            case R.id.pay_account:
                // Only the position is stored; the account cid is looked up from accounts at save
                // time.
                selectedAccountIndex = position;
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        
    }
}
