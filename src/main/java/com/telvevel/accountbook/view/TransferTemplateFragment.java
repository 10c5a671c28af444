/*
 * Lets the user build a transfer template by picking a source and a target account from two
 * spinners fed by one account list, plus a name and a remark, and stores the result as a row in
 * the templates table. The account list holds the active accounts from the database followed by a
 * trailing "新增..." row. Picking that row opens a dialog that inserts a new account, reloads the
 * list and rebinds both spinners. fromAccountIndex and toAccountIndex hold the last real selection
 * of each spinner, and saveTransferTemplate reads them. After a successful save it broadcasts a
 * sync request and finishes the host activity.
 */
package com.telvevel.accountbook.view;

import android.app.AlertDialog;
import android.content.ContentValues;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.telvevel.accountbook.Constant;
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

public class TransferTemplateFragment extends Fragment implements View.OnClickListener, View.OnKeyListener, AdapterView.OnItemSelectedListener{

	private Spinner fromAccount;
	private Spinner toAccount;
	private EditText transferRemark;
	private EditText transferTemplateName;

	/**
	 * Last confirmed positions in accounts, one per spinner; the dialogs roll a spinner back to
	 * these when it was moved onto the trailing row.
	 */
	private int fromAccountIndex = 0;
	private int toAccountIndex = 0;

	private List<Account> accounts;
	private AccountAdapter adapter;
	private String memberId = "";
	private LayoutInflater layoutInflater;
	/**
	 * Type and pay day of the account being added in the dialog, written by addAccount and by the
	 * type spinner's selection.
	 */
	private String accountTypeStr;
	private String payDay;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		initMemberId();
		layoutInflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.transfer_template_fragment, container, false);
		initTransferView(view);
		return view;
	}

	/**
	 * Takes the cid of the member with the smallest cid; if the members table has no rows,
	 * memberId keeps its empty default.
	 */
	private void initMemberId() {
		SQLiteDatabase rb = DBHelper.initDBHelper(getActivity()).getReadableDatabase();
		Cursor c = rb.rawQuery("select * from members order by cid ASC limit 1 offset 0", null);
		if(c.moveToFirst()) {
			memberId = c.getString(c.getColumnIndex("cid"));
		}
		c.close();
	}

	private void initTransferView(View view) {
		transferTemplateName = (EditText) view.findViewById(R.id.transfer_template_name_edit);
		transferTemplateName.setOnKeyListener(this);
		fromAccount = (Spinner)view.findViewById(R.id.from_account);
		fromAccount.setOnItemSelectedListener(this);
		toAccount = (Spinner)view.findViewById(R.id.to_account);
		toAccount.setOnItemSelectedListener(this);
		transferRemark = (EditText)view.findViewById(R.id.transfer_remark);
		InputFilterUtil.setEditTextFilter(transferRemark);
		transferRemark.setOnKeyListener(this);
		accounts = new ArrayList<Account>();
		accounts = getAllAccounts();
		// One adapter instance backs both spinners, so positions in either spinner index the same
		// accounts list.
		adapter = new AccountAdapter(getActivity());
		adapter.setAccounts(accounts);
		fromAccount.setAdapter(adapter);
		toAccount.setAdapter(adapter);
		fromAccount.setSelection(fromAccountIndex, true);
		toAccount.setSelection(toAccountIndex, true);
	}

	/**
	 * One Account is built per active row, in the order the query returns them, then the sentinel
	 * with cid "-1" is appended. With n real accounts the list has size n + 1 and the sentinel
	 * sits at index n.
	 */
	private List<Account> getAllAccounts() {
		List<Account> list = new ArrayList<Account>();
		SQLiteDatabase rb = DBHelper.initDBHelper(getActivity()).getReadableDatabase();
		Cursor cs = rb.rawQuery("select cid, name, encrypt_amount from accounts where active_flag = 1", null);
		if(cs.moveToFirst()) {
			do {
				LogUtil.i(cs.getString(cs.getColumnIndex("cid")));
				Account account = new Account();
				account.setCid(cs.getString(cs.getColumnIndex("cid")));
				account.setName(cs.getString(cs.getColumnIndex("name")));
				account.setEncryptAmount(cs.getString(cs.getColumnIndex("encrypt_amount")));
				list.add(account);
			}while(cs.moveToNext());
		}
		cs.close();
		Account account = new Account();
		account.setCid("-1");
		account.setName("新增...");
		account.setEncryptAmount("0.00");
		list.add(account);
		return list;
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		switch(arg0.getId()) {
			case R.id.from_account:
				// The last position is the sentinel. With three real accounts the list has size 4,
				// so positions 0 to 2 are stored and position 3 opens the add dialog while
				// fromAccountIndex keeps its old value.
				if (arg2<accounts.size()-1) {
					fromAccountIndex = arg2;
				}else {
					addAccount(R.id.from_account);
				}
				break;
			case R.id.to_account:
				if (arg2<accounts.size()-1) {
					toAccountIndex = arg2;
				}else {
					addAccount(R.id.to_account);
				}
				break;
			case R.id.account_type:
				// Column 0 of the chosen Constant.accountTypes row becomes the account type and
				// column 2 the pay day; the dialog's insert uses both.
				accountTypeStr = Constant.accountTypes[arg2][0];
				payDay = Constant.accountTypes[arg2][2];
				break;
		}
	}

	private void addAccount(int spinnerId) {
		// Reset to row 0 so a dialog whose type spinner is never touched inserts the first type's
		// values, not those left over from an earlier dialog.
		accountTypeStr = Constant.accountTypes[0][0];
		payDay = Constant.accountTypes[0][2];
		LinearLayout editLayout = (LinearLayout) layoutInflater.inflate(R.layout.edit_account, null);
		final EditText accountName = (EditText)editLayout.findViewById(R.id.account_name);
		Spinner accountType = (Spinner) editLayout.findViewById(R.id.account_type);
		// The type spinner shares this listener. onItemSelected keeps the type and pay day of the
		// row picked there.
		accountType.setOnItemSelectedListener(this);
		AccountTypeAdapter typeAdapter = new AccountTypeAdapter(getActivity(), Constant.accountTypes);
		accountType.setAdapter(typeAdapter);
		accountType.setSelection(0);
		final EditText amountValue = (EditText) editLayout.findViewById(R.id.amount_value);
		amountValue.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// On Enter the text is reformatted as a currency
				// string, and a blank field becomes ￥0.00. Returning false lets the key event
				// continue.
				if(keyCode == KeyEvent.KEYCODE_ENTER) {
					switch(v.getId()) {
					case R.id.amount_value:	
						EditText amount = (EditText)v;
						// The ￥ sign and thousands commas are removed so the text can be parsed as
						// a double. Text that is no number, such as a lone ".", becomes ￥0.00.
						String amountStr = amount.getText().toString()
								.trim().replace("￥", "").replace(",", "");
						if(amountStr.length() > 0) {
							amount.setText(Constant.amountText(amountStr));
						}else {
							amount.setText("￥0.00");
						}
						break;
					}
				}
				return false;
			}
		});

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setView(editLayout).setTitle("新增账户");
		// The dialog can only close through its two buttons, and each of them puts the spinner
		// back in a known state.
		dialog.setCancelable(false);
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(accountName.getText() == null||accountName.getText().toString().trim().length() == 0){
					Toast.makeText(getActivity(), "账户名称不能为空", Toast.LENGTH_SHORT).show();
					// Rolls the spinner back from the sentinel to its last real account, so a
					// rejected dialog does not leave "新增..." selected.
					if(spinnerId == R.id.from_account) {
						fromAccount.setSelection(fromAccountIndex);
					}else {
						toAccount.setSelection(toAccountIndex);
					}
				}else {
					SQLiteDatabase db = DBHelper.initDBHelper(getActivity()).getWritableDatabase();
					ContentValues cv = new ContentValues();
					// created_at and updated_at share one local-time string in the yyyy-MM-dd
					// HH:mm:ss pattern.
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String time = format.format(new Date());			
					cv.put("name", accountName.getText().toString());
					cv.put("account_type", accountTypeStr);
					// The amount is stripped of ￥ and commas but not parsed: "￥1,200.50" is stored
					// as "1200.50", and a blank field stores the number 0.
					String amountStr = amountValue.getText().toString()
							.trim().replace("￥", "").replace(",", "");
					if(amountStr.length() > 0) {
						cv.put("encrypt_amount", amountStr);
					}else {
						cv.put("encrypt_amount", 0);
					}	

					cv.put("active_flag", 1);
					cv.put("created_at", time);
					cv.put("updated_at", time);
					cv.put("pay_day",payDay);
					cv.put("refund_type",0);

					db.insert("accounts", null, cv);

					// 重新加载数据
					accounts = getAllAccounts();
					// Both spinners get the new adapter, so neither keeps a list that no longer
					// matches accounts; the other side keeps its account.
					adapter = new AccountAdapter(getActivity());
					adapter.setAccounts(accounts);
					fromAccount.setAdapter(adapter);
					toAccount.setAdapter(adapter);
					// The sentinel stays last after the reload, so size - 2 is the last real row.
					// With three old accounts plus the new one, the list has size 5 and position 3
					// is chosen. The index field is updated when onItemSelected reports that
					// position.
					switch(spinnerId) {
						case R.id.from_account:
							fromAccount.setSelection(accounts.size() - 2);
							toAccount.setSelection(toAccountIndex);
							break;
						case R.id.to_account:
							toAccount.setSelection(accounts.size() - 2);
							fromAccount.setSelection(fromAccountIndex);
							break;
					}
				}
			}
		}).setNeutralButton("取消", new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel writes nothing; it only moves the spinner off the sentinel row.
				if(spinnerId == R.id.from_account) {
					fromAccount.setSelection(fromAccountIndex);
				}else {
					toAccount.setSelection(toAccountIndex);
				}
			}
		});	
		dialog.show();
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		//Do nothing
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Shared by the template name and remark fields. On Enter the soft keyboard is hidden and
		// true is returned, so the key is consumed and the field does not handle it further. Other
		// keys return false.
		boolean arg = false;
		if(keyCode == KeyEvent.KEYCODE_ENTER) {
			InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(getActivity().INPUT_METHOD_SERVICE);
			if (imm.isActive()) {  
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
			}
			arg = true;
		}
		return arg;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			// The save view's id leads here; any other id is ignored.
			case R.id.transfer_template_save:
				saveTransferTemplate();
				break;
		}
	}
	
	private void makeToast(int id) {
		Toast.makeText(getActivity(), id, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 保存转账模板
	 */
	public void saveTransferTemplate() {
		
		// 验证输入合法性
		if(transferTemplateName.getText().toString().trim().length() == 0) {
			makeToast(R.string.template_name_is_null);
		}else if(fromAccountIndex == toAccountIndex) {
			makeToast(R.string.from_equal_to);
		}else {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SQLiteDatabase db = DBHelper.initDBHelper(getActivity()).getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("name", transferTemplateName.getText().toString().trim());
			cv.put("account_id", accounts.get(fromAccountIndex).getCid());
			cv.put("to_account_id", accounts.get(toAccountIndex).getCid());
			// category_name joins the two names with 到: a source "A" and a target "B" give "A到B".
			cv.put("category_name", new StringBuilder(String.valueOf(accounts.get(fromAccountIndex).getName()))
			.append("到").append(accounts.get(toAccountIndex).getName()).toString());
			cv.put("book_type", "Transfer");
			cv.put("trade_type", "转账");
			cv.put("memo", transferRemark.getText().toString());
			cv.put("created_by", getResources().getString(R.string.create_by));
			String createdAt = format.format(new Date());
			cv.put("created_at",createdAt);
			cv.put("updated_at",createdAt);

			db.insert("templates", null, cv);

			// 发送同步数据广播
			Intent intent = new Intent(BroadcastControl.SYNC_DATA);
			// The broadcast goes out before the host activity is finished, and finishing closes
			// the whole screen rather than only this fragment.
			getActivity().sendBroadcast(intent);
			getActivity().finish();
		}
	}

}
