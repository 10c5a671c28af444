/*
 * Expense-entry screen as a support Fragment: onCreateView reads the first member id, inflates the
 * form and fills the account spinner from the active rows of the accounts table, plus a trailing
 * "新增..." row that opens a dialog to insert a new account and reload the spinner. Tapping the
 * amount or date field hands off to the host's InputListener, which can push values back through
 * setAmount and setDatetime, and the category field starts CategoryActivity for a result. savePay
 * checks the amount and chosen account, inserts a pays row, subtracts the amount from that
 * account's balance, broadcasts a sync signal and finishes the host activity.
 */
package com.telvevel.accountbook.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.telvevel.accountbook.CategoryActivity;
import com.telvevel.accountbook.Constant;
import com.telvevel.accountbook.CreateRecordTabhostActivity;
import com.telvevel.accountbook.R;
import com.telvevel.accountbook.adapter.AccountAdapter;
import com.telvevel.accountbook.adapter.AccountTypeAdapter;
import com.telvevel.accountbook.broadcast.BroadcastControl;
import com.telvevel.accountbook.data.Account;
import com.telvevel.accountbook.data.DBHelper;
import com.telvevel.accountbook.util.InputFilterUtil;
import com.telvevel.accountbook.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PayFragment extends Fragment implements View.OnClickListener, View.OnKeyListener, AdapterView.OnItemSelectedListener, View.OnFocusChangeListener {
    public static final String ARG_SECTION_NUMBER = "section_number";
	
    /**
     * Matches the result from CategoryActivity in onActivityResult; any other request code is
     * ignored there.
     */
    private final static int CATEGORY_REQUEST_CODE = 100;
    public final static String MIME_TYPE = "vnd.android.cursor.dir/vnd.exina.android.calendar.date";
    /**
     * Extra keys read from the CategoryActivity result Intent in onActivityResult.
     */
    public final static String CATEGORY_ID = "category_id";
	public final static String CATEGORY_NAME = "category_name";
	public final static String PARENT_ID = "parent_id";
	
    private EditText amount;
    private EditText remark;
    private TextView payCategory;
    private Spinner accountSpinner;
    private TextView time;
    private CheckBox unneedBox;
    /**
     * Stays "" if the members table has no rows when initMemberId runs; savePay writes it as the
     * pays.member value.
     */
    private String memberId = "";
    
    /**
     * Written by savePay as pays.category and subcategory; initPayView seeds them with fixed ids
     * and a category pick replaces them.
     */
    private String parentId;
    private String categoryId;
    
    /**
     * Spinner rows from getAllAccounts; the last entry is the "新增..." row (cid "-1"), so real
     * accounts sit at indexes 0 to size-2.
     */
    private List<Account> accounts;
    private AccountAdapter adapter;
    private LayoutInflater layoutInflater;
    private InputListener inputListener;
    /**
     * Index into accounts of the last real account picked; it starts at 0, which equals size-1
     * when no real account exists.
     */
    private int selectedAccountIndex;
    /**
     * Type name and pay day for the account being created, taken from columns 0 and 2 of a
     * Constant.accountTypes row.
     */
    private String accountTypeStr;
    private String payDay;
    
    public void setInputListener(InputListener inputListener){
    	this.inputListener = inputListener;
    }

	/**
	 * Views exist only after onCreateView, so a call before that is silently dropped; setDatetime
	 * works the same way.
	 */
	public void setAmount(String amount){
    	if(this.amount != null)
    		this.amount.setText(amount);
    }
    
    public void setDatetime(String datatime){
    	if(this.time != null)
    		this.time.setText(datatime);
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before the form is built so memberId is set before any save.
        initMemberId();
        layoutInflater = LayoutInflater.from(getActivity());
        View rootView = inflater.inflate(R.layout.pay_fragment, container, false); 
        initPayView(rootView);
        return rootView;
    } 
    
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case CATEGORY_REQUEST_CODE:
			if(resultCode == Activity.RESULT_OK){
				// Only a RESULT_OK reply updates the pair and the label; a cancelled picker keeps
				// the previous category.
				parentId = data.getStringExtra(PARENT_ID);
				categoryId = data.getStringExtra(CATEGORY_ID);
				payCategory.setText(data.getStringExtra(CATEGORY_NAME));
			}
		}
	}

	private void initPayView(View view){
		parentId = "9";
		categoryId = "21";
		amount = (EditText)view.findViewById(R.id.pay_amount_edit);
		amount.setOnClickListener(this);
		payCategory = (TextView)view.findViewById(R.id.pay_category);
		payCategory.setOnClickListener(this);
		accountSpinner = (Spinner)view.findViewById(R.id.pay_account);
		time = (TextView)view.findViewById(R.id.pay_time);
		time.setOnClickListener(this);
		unneedBox = (CheckBox)view.findViewById(R.id.unneed);
		remark = (EditText)view.findViewById(R.id.pay_remark);
		remark.setOnKeyListener(this);
		InputFilterUtil.setEditTextFilter(remark);

		accounts = new ArrayList<Account>();
		// The empty list made just above is replaced by the loaded one.
		accounts = getAllAccounts();

		adapter = new AccountAdapter(getActivity());
		adapter.setAccounts(accounts);
		accountSpinner.setAdapter(adapter);
		// With no real accounts, position 0 is the "新增..." row, so this selection can open the
		// add-account dialog at once.
		accountSpinner.setSelection(0);
		accountSpinner.setOnItemSelectedListener(this);

		// Only the date is shown; savePay appends the time_right string when building trade_date.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");  
		time.setText(simpleDateFormat.format(new Date()));
	}

	private void initMemberId(){
		DBHelper dbHelper = DBHelper.initDBHelper(getActivity());
		SQLiteDatabase db = dbHelper.getReadableDatabase(); 
		// Takes the member with the smallest cid, which could be any if cid ordering changes.
		String memberSQL = "select * from members order by cid ASC limit 1 offset 0";
	    Cursor c = db.rawQuery(memberSQL, null);
	    if (c.moveToFirst ()) {  
        	memberId = c.getString(c.getColumnIndex("cid"));
	    }  
	    c.close();
	}
	
	private List<Account> getAllAccounts(){
		List<Account> accountList = new ArrayList<Account>();
		DBHelper dbHelper = DBHelper.initDBHelper(getActivity());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Inactive accounts (active_flag other than 1) never appear in the spinner.
		String selectSql = "select cid, name, encrypt_amount from accounts where active_flag = 1";
		Cursor cs = db.rawQuery(selectSql, null);
	    if (cs.moveToFirst ()) {  
	    	do{
	    		LogUtil.i(cs.getString(cs.getColumnIndex("cid")));
	    		Account account = new Account();
	    		account.setCid(cs.getString(cs.getColumnIndex("cid")));
	    		account.setName(cs.getString(cs.getColumnIndex("name")));
	    		account.setEncryptAmount(cs.getString(cs.getColumnIndex("encrypt_amount")));
	    		accountList.add(account);
	    	} while(cs.moveToNext());
	    }
	    cs.close();
	    // 末尾的"新增..."项用于新建账户
	    Account account = new Account();
		// The cid "-1" row is the one onItemSelected and savePay treat as "no account" by its
		// position at the end of the list.
		account.setCid("-1");
		account.setName("新增...");
		account.setEncryptAmount("0.00");
		accountList.add(account);
	    return accountList;
	}
	
	/**
	 * Only the pay amount field is cleared on focus; any other view that registers this listener,
	 * such as the dialog's balance field, falls through the switch.
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		if(hasFocus){
			switch(v.getId()){
			case R.id.pay_amount_edit:
				amount.setText("");
				break;
			}
		}
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// One handler serves two spinners, told apart by view id: the form's account spinner and
		// the dialog's account type spinner.
		switch(parent.getId()){
		case R.id.pay_account:
			// Example with two real accounts: size is 3, so positions 0 and 1 are stored and
			// position 2, the "新增..." row, opens the dialog instead.
			if(position < accounts.size() -1) {
				selectedAccountIndex = position;
			} else {
				addAccount();
			}
			break;
		case R.id.account_type:
			accountTypeStr = Constant.accountTypes[position][0];
			payDay = Constant.accountTypes[position][2];
			break;
		}
	}

	private void addAccount() {
		// Row 0 values are preset because the type spinner's own selection callback may not have
		// fired before the user confirms.
		accountTypeStr = Constant.accountTypes[0][0];
		payDay = Constant.accountTypes[0][2];
		LinearLayout editLayout = (LinearLayout)layoutInflater.inflate(R.layout.edit_account, null);
		//账户名称
		final EditText accountName = (EditText)editLayout.findViewById(R.id.account_name);
		
		//账户类型
		Spinner accountType = (Spinner)editLayout.findViewById(R.id.account_type);
		// The dialog's type spinner reports to this fragment, where the account_type case updates
		// accountTypeStr and payDay.
		accountType.setOnItemSelectedListener(this);
		AccountTypeAdapter typeAdapter = new AccountTypeAdapter(getActivity(), Constant.accountTypes);
		accountType.setAdapter(typeAdapter);
		accountType.setSelection(0);
	
		
		//账户余额
		final EditText amountValue = (EditText)editLayout.findViewById(R.id.amount_value);
		amountValue.setOnKeyListener(new View.OnKeyListener() {
			// 捕获键盘回车事件
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					switch (v.getId()) {
					case R.id.amount_value:
						// 格式化金额
						EditText amount = (EditText)v;
						// Same stripping as in savePay. An empty field, or text that is no number such
						// as a lone ".", is shown as "￥0.00".
						String amountStr = amount.getText().toString().trim().replace("￥", "").replace(",", "");
						if(amountStr.length() > 0){
							amount.setText(Constant.amountText(amountStr));
						} else {
							amount.setText("￥0.00");
						}
						break;
					}
				}
				return false;
			}
		});
		amountValue.setOnFocusChangeListener(this);
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setView(editLayout).setTitle("新增账户");
		dialog.setCancelable(false);
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	//修改数据库
            	if(accountName.getText() == null || accountName.getText().toString().trim().length() == 0){
            		Toast.makeText(getActivity(), "账户名称不能为空", Toast.LENGTH_SHORT).show();
            		// Moves the spinner off the "新增..." row back to the account chosen before, so
            		// the dialog does not simply reopen.
            		accountSpinner.setSelection(selectedAccountIndex);
            	} else {
            		DBHelper dbHelper = DBHelper.initDBHelper(getActivity());
            		SQLiteDatabase db = dbHelper.getWritableDatabase();
            		ContentValues cv = new ContentValues();
            		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        			String time = sf.format(new Date());
            		
            		cv.put("name", accountName.getText().toString());
            		cv.put("account_type", accountTypeStr);
            		// Strips the currency sign and thousands separators, so "￥1,200.00" is stored
            		// as "1200.00"; an empty field stores 0.
            		String amountStr = amountValue.getText().toString().trim().replace("￥", "").replace(",", "");
            		if(amountStr.length() > 0){
            			cv.put("encrypt_amount", amountStr);
            		} else {
            			cv.put("encrypt_amount", 0);
            		}
            		cv.put("active_flag", 1);
            		cv.put("created_at", time);
            		cv.put("updated_at", time);
            		cv.put("pay_day", payDay);
            		cv.put("refund_type", 0);

            		// The new row gets active_flag 1, so the reload below includes it.
            		db.insert("accounts", null, cv);
            		
            		//更新accounts
            		accounts = getAllAccounts();
            		adapter = new AccountAdapter(getActivity());
            		adapter.setAccounts(accounts);
            		accountSpinner.setAdapter(adapter);
            		// Selects the row just above "新增...", the last row the query returned; with no
            		// ORDER BY that is taken to be the inserted account.
            		accountSpinner.setSelection(accounts.size() -2);
            	}
            }
        }).setNeutralButton("取消", new DialogInterface.OnClickListener(){
        	public void onClick(DialogInterface dialog, int which) {
        		// Cancel restores the previous selection; with no real account this is again the
        		// "新增..." row, which savePay refuses.
        		accountSpinner.setSelection(selectedAccountIndex);
            }
        });
		dialog.show();
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Registered only on the remark field: Enter hides the soft keyboard and reformats the amount
	 * field, and returning true consumes the key.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean want = false;
		if(keyCode == KeyEvent.KEYCODE_ENTER) {
			want = true;
			//收起小键盘
			InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm.isActive()) {//开启之后关闭
                  imm.hideSoftInputFromWindow( v.getApplicationWindowToken()  , 0);
            }
            //金额的处理
            String amountValue = amount.getText().toString().trim().replace("￥", "").replace(",", "");
            // Example: "￥1,234.5" becomes "1234.5", is parsed and shown as "￥" plus its
            // Constant.df formatting; an empty amount shows just "￥".
            if(amountValue.length() > 0){
            	amount.setText("￥" + Constant.df.format(Double.parseDouble(amountValue)));
			} else {
				amount.setText("￥");
			}
		}
		return want;
	}

	public void onClick(View v) {
		switch(v.getId()){
		case R.id.pay_amount_edit:
			//金额选取
			inputListener.showNumDialog();
			break;
		case R.id.pay_category:
			Intent intent = new Intent();  
			intent.setClass(getActivity(), CategoryActivity.class);
			startActivityForResult(intent, CATEGORY_REQUEST_CODE);
            break;
		case R.id.pay_time:
			inputListener.showCalendar();
			break;
		}
	}

	private void makeToast( int text_id) {
		Toast.makeText(getActivity(), text_id, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * issave true saves and closes; false also reopens CreateRecordTabhostActivity on tab 0 for
	 * another entry before closing.
	 */
	public void savePay(boolean issave) {
		String amountStr = amount.getText().toString().trim().replace("￥", "").replace(",", "");
		if (amountStr.length() == 0) {
			makeToast(R.string.amount_is_null);
		} else {
			double amountValue = Double.parseDouble(amountStr);
			// Rejects zero and negative amounts as well as blank input.
			if (0 >= amountValue) {
				makeToast(R.string.amount_is_zero);
			} else if (selectedAccountIndex == accounts.size() - 1) {
				// No account yet (the add dialog was cancelled): only the "新增..." row is there.
				Toast.makeText(getActivity(), "请先新增账户", Toast.LENGTH_SHORT).show();
			} else {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				DBHelper dbHelper = DBHelper.initDBHelper(getActivity());
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				ContentValues cv = new ContentValues();
				cv.put("category", parentId);				
				cv.put("subcategory", categoryId);
				cv.put("category_name", payCategory.getText().toString());
				// Stored as the parsed double, so "￥1,000.50" is saved as 1000.5.
				cv.put("encrypt_amount", amountValue);
				cv.put("surrency", "￥");
				cv.put("trade_date", time.getText().toString() + " " + getResources().getString(R.string.time_right));
				cv.put("member", memberId);
				cv.put("memo", remark.getText().toString());
				cv.put("allow_flag", getResources().getString(R.string.dafault_payment));
				// A checked box marks the whole amount as unneeded with flag "1"; otherwise flag
				// "2" and an unneeded amount of 0.
				if (unneedBox.isChecked()) {
					cv.put("unneed_flag", "1");
					cv.put("real_unneed_amount", amountValue);
				} else {
					cv.put("unneed_flag", "2");
					cv.put("real_unneed_amount", "0");
				}

				cv.put("input_from",getResources().getString(R.string.input_from));
				cv.put("account_id", accounts.get(selectedAccountIndex).getCid());
				cv.put("created_by",getResources().getString(R.string.create_by));
				String act_date = simpleDateFormat.format(new Date());
				cv.put("created_at", act_date);
				cv.put("updated_at", act_date);				
				cv.put("accounting_item",getResources().getString(R.string.default_project_id));

				db.insert("pays", null, cv);
				cv.clear();
				//update account
    			String updateSql = "update accounts set encrypt_amount = encrypt_amount - ?, updated_at = ? where cid = ?";
        		db.execSQL(updateSql, new String[]{amountValue + "", act_date, accounts.get(selectedAccountIndex).getCid()});
        		
				//同步信号
				Intent intent = new Intent(BroadcastControl.SYNC_DATA);
	        	getActivity().sendBroadcast(intent); 
	        	
				if (!issave) {
					LogUtil.i("save and create");
					 Intent i = new Intent();  
		             i.setClass(getActivity(), CreateRecordTabhostActivity.class);
		              i.putExtra("tab_index", 0);
		             getActivity().startActivity(i);//跳转录入界面
		             //设置动画
		             getActivity().overridePendingTransition(R.anim.zoom_exit,R.anim.zoom_center);	
				}
		        //统计事件
				StatService.onEvent(getActivity(), "jiyibi", "pay", 1);

				// Reached on every successful save, whichever issave value, so the host screen
				// closes after the new activity is started.
				getActivity().finish();
			}
		}
	}

}
