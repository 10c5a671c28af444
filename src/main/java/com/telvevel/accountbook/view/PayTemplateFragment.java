/*
 * Builds the form for a payment template and saves it as a row in the templates table.
 * onCreateView loads the lowest-cid member and the active accounts, then binds them to the account
 * spinner. The spinner list ends with a sentinel entry that opens an add-account dialog; that
 * dialog inserts into accounts and reloads the spinner. A category chosen in CategoryActivity
 * comes back through onActivityResult and fills parentId and categoryId. savePayTemplate requires
 * a name, inserts the row, broadcasts SYNC_DATA and finishes the host activity; fillPayView can
 * prefill the views only after onCreateView has created them.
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

import com.telvevel.accountbook.CategoryActivity;
import com.telvevel.accountbook.Constant;
import com.telvevel.accountbook.R;
import com.telvevel.accountbook.adapter.AccountAdapter;
import com.telvevel.accountbook.adapter.AccountTypeAdapter;
import com.telvevel.accountbook.broadcast.BroadcastControl;
import com.telvevel.accountbook.data.Account;
import com.telvevel.accountbook.data.DBHelper;
import com.telvevel.accountbook.data.Template;
import com.telvevel.accountbook.util.InputFilterUtil;
import com.telvevel.accountbook.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One onItemSelected serves both the account spinner and the dialog's account-type spinner,
 * telling them apart by view id.
 */
public class PayTemplateFragment extends Fragment implements View.OnKeyListener, View.OnClickListener,AdapterView.OnItemSelectedListener {

	private LayoutInflater layoutInflater;
	private EditText payTemplateName;
	private TextView payCategory;
	private Spinner accountSpinner;
	private CheckBox unneedBox;
	private EditText remark;
	private AccountAdapter adapter;
	
	
	/**
	 * Stays empty if the members table has no rows, and that empty string is what gets saved as
	 * the template's member.
	 */
	private String memberId = "";
	private String currentTabId = "pay_tab";
		
	/**
	 * Both stay null until a category is picked, and they are saved into the template as they are.
	 */
	private String parentId;
	private String categoryId;
	public static final String PARENT_ID = "parent_id";
	public static final String CATEGORY_ID = "category_id";
	public static final String CATEGORY_NAME = "category_name";
	private List<Account> accounts;
	
	/**
	 * Index into accounts of the last real account picked, starting at 0. It restores the spinner
	 * when the add dialog is cancelled and gives account_id on save; with no active accounts,
	 * index 0 is the sentinel, whose cid is "-1".
	 */
	private int selectedAccountIndex;
	
	/**
	 * Filled from columns 0 and 2 of a Constant.accountTypes row and read only when a new account
	 * is inserted.
	 */
	private String accountTypeStr;
	private String payDay;
	
	private static final int CATEGORY_REQUEST_CODE = 100;
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		initMemberId();
		layoutInflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.pay_template_fragment, container,
				false);
		initPayView(view);

		return view;
	}

	private void initMemberId() {
		SQLiteDatabase db = DBHelper.initDBHelper(getActivity()).getReadableDatabase();
		// Takes the member with the smallest cid, which becomes the template's member.
		Cursor c = db.rawQuery("select * from members order by cid ASC limit 1 offset 0", null);
		if(c.moveToFirst()){
			memberId = c.getString(c.getColumnIndex("cid"));
		}
		c.close();
	}

	private void initPayView(View view) {
		payTemplateName = (EditText) view.findViewById(R.id.pay_template_name_edit);
		// Enter on the name field goes to onKey, which hides the keyboard.
		payTemplateName.setOnKeyListener(this);
		
		
		payCategory = (TextView) view.findViewById(R.id.pay_category);
		payCategory.setOnClickListener(this);
		accountSpinner = (Spinner) view.findViewById(R.id.pay_account);
		unneedBox = (CheckBox) view.findViewById(R.id.unneed);
		remark = (EditText) view.findViewById(R.id.pay_remark);
		remark.setOnKeyListener(this);
		
		
		
		InputFilterUtil.setEditTextFilter(remark);
		
		accounts = new ArrayList<Account>();
		// The list from getAllAccounts replaces the empty one, so accounts always ends with the
		// sentinel.
		accounts = getAllAccounts();
		
		adapter = new AccountAdapter(getActivity());
		adapter.setAccounts(accounts);
		accountSpinner.setAdapter(adapter);
		// Spinner reports this first selection through onItemSelected; when only the sentinel
		// exists, position 0 is not below size-1, so the add-account dialog opens right away.
		accountSpinner.setSelection(0);
		accountSpinner.setOnItemSelectedListener(this);

		layoutInflater = LayoutInflater.from(getActivity());
	}
	
	/**
	 * Selects the spinner row whose cid matches the template's account; if none matches, the
	 * selection and selectedAccountIndex stay as they were.
	 */
	public void fillPayView(Template tem){
		payTemplateName.setText(tem.getName());
		remark.setText(tem.getMemo());
		
		// Any value other than 1 unchecks the box; savePayTemplate writes "1" or "2".
		if(tem.getUnneed() == 1){
			unneedBox.setChecked(true);
		}else{
			unneedBox.setChecked(false);
		}
		
		for (int i = 0; i < accounts.size(); i++) {
			Account ac = accounts.get(i);
			if(ac.getCid().equals(tem.getAccountId())){
				selectedAccountIndex = i;
				accountSpinner.setSelection(selectedAccountIndex);
				break;
			}
		}
		
		
		
	}
	
	/**
	 * Returns the active accounts in the order SQLite yields them, plus the sentinel, so the list
	 * is never empty and the sentinel is always last.
	 */
	private List<Account> getAllAccounts(){
		List<Account> list = new ArrayList<Account>();
		SQLiteDatabase db = DBHelper.initDBHelper(getActivity()).getReadableDatabase();
		Cursor cs = db.rawQuery("select cid, name, encrypt_amount from accounts where active_flag = 1", null);
		
		if(cs.moveToFirst()){
			do {
				LogUtil.i(cs.getString(cs.getColumnIndex("cid")));
				Account account = new Account();
				account.setCid(cs.getString(cs.getColumnIndex("cid")));
				account.setName(cs.getString(cs.getColumnIndex("name")));
				account.setEncryptAmount(cs.getString(cs.getColumnIndex("encrypt_amount")));
				list.add(account);
			} while (cs.moveToNext());
		}
		cs.close();
		// trailing entry that opens the "add account" dialog
		Account account = new Account();
		// The cid "-1" marks the sentinel, not a stored account.
		account.setCid("-1");
		account.setName("新增...");
		account.setEncryptAmount("0.00");
		list.add(account);
		return list;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.pay_account:
			// With three accounts plus the sentinel, size is 4, so positions 0 to 2 store the
			// index and position 3 opens the dialog.
			if(position < accounts.size()-1){
				selectedAccountIndex = position;
				break;
			}else{
				addAccount();
			}
			break;

		case R.id.account_type:
			// Column 0 is saved as account_type and column 2 as pay_day when the dialog is
			// confirmed.
			accountTypeStr = Constant.accountTypes[position][0];
			payDay = Constant.accountTypes[position][2];
			break;

		default:
			break;
		}
	}

	private void addAccount() {
		
		// Defaults to row 0 so both values are set even if the type spinner never reports a
		// selection.
		accountTypeStr = Constant.accountTypes[0][0];
		payDay = Constant.accountTypes[0][2];
		
		LinearLayout editLayout = (LinearLayout) layoutInflater.inflate(
				R.layout.edit_account, null);
		
		final EditText accountName = (EditText) editLayout.findViewById(R.id.account_name);
		
		Spinner accountType = (Spinner) editLayout.findViewById(R.id.account_type);
		// Routed through onItemSelected, which keeps the type and pay day of the row picked here.
		accountType.setOnItemSelectedListener(this);
		AccountTypeAdapter typeAdapter = new AccountTypeAdapter(getActivity(), Constant.accountTypes);
		accountType.setAdapter(typeAdapter);
		accountType.setSelection(0);
		
		final EditText amountValue = (EditText) editLayout.findViewById(R.id.amount_value);
		amountValue.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returning false below lets the key event continue after the
				// text is reformatted.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					switch (v.getId()) {
					case R.id.amount_value:
						EditText amount = (EditText) v;
						// Strips the currency sign and grouping commas before parsing, e.g.
						// "￥1,234.5" becomes "1234.5". Text that is no number, such as a lone ".",
						// shows as ￥0.00 like an empty field.
						String amountStr = amount.getText().toString().trim().replace("￥", "").replace(",", "");
						if (amountStr.length() > 0) {
							
							amount.setText(Constant.amountText(amountStr));
						} else {
							amount.setText("￥0.00");
						}
						break;

					default:
						break;
					}
				}
				return false;
			}
		});
		
		android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(
				getActivity());
		dialog.setView(editLayout).setTitle("新增账户");
		// The dialog ends only through its two buttons, and each of them moves the spinner off the
		// sentinel.
		dialog.setCancelable(false);
		dialog.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A blank name only shows a toast, inserts nothing and moves the spinner back
						// off the sentinel.
						if(accountName.getText() == null || accountName.getText().toString().trim().length() == 0){
							Toast.makeText(getActivity(), "账户名称不能为空", Toast.LENGTH_SHORT).show();
							accountSpinner.setSelection(selectedAccountIndex);
						}else{					
							SQLiteDatabase db = DBHelper.initDBHelper(getActivity()).getWritableDatabase();
							
							ContentValues cv = new ContentValues();	
							SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							String time = format.format(new Date());
							
							cv.put("name", accountName.getText().toString());
							cv.put("account_type", accountTypeStr);
							// Uses the same stripping as the Enter handler; a blank field stores
							// 0.
							String amountStr = amountValue.getText().toString().trim().replace("￥", "").replace(",", "");
							if(amountStr.length() > 0){
								cv.put("encrypt_amount", amountStr);
							}else{
								cv.put("encrypt_amount", 0);
							}
							
							cv.put("active_flag", 1);
							cv.put("created_at", time);
							cv.put("updated_at", time);
							cv.put("pay_day", payDay);
							cv.put("refund_type", 0);
							db.insert("accounts", null, cv);
							// Reloading and rebinding a new adapter makes the inserted account
							// appear ahead of the sentinel.
							accounts = getAllAccounts();
							adapter = new AccountAdapter(getActivity());
							adapter.setAccounts(accounts);
							accountSpinner.setAdapter(adapter);
							// size-2 is the last real account, just before the sentinel.
							accountSpinner.setSelection(accounts.size()-2);
						}
					}
				});
		dialog.setNeutralButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Returns the spinner to the account picked before the sentinel.
				accountSpinner.setSelection(selectedAccountIndex);
			}
		});
		dialog.show();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {

		case R.id.pay_category:
			intent = new Intent();
			intent.setClass(getActivity(), CategoryActivity.class);
			// The result comes back in onActivityResult under CATEGORY_REQUEST_CODE.
			startActivityForResult(intent, CATEGORY_REQUEST_CODE);
			break;
			
		case R.id.pay_template_save:
			savePayTemplate();
			
			break;

		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
		case CATEGORY_REQUEST_CODE:
			if(resultCode == Activity.RESULT_OK){
				// The extras are read with the same key constants this class declares.
				parentId = data.getStringExtra(PARENT_ID);
				categoryId = data.getStringExtra(CATEGORY_ID);
				payCategory.setText(data.getStringExtra(CATEGORY_NAME));
			}
			break;

		default:
			break;
		}
		
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			InputMethodManager imm = (InputMethodManager) v.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
			}
			// Returning true consumes Enter, so the field gets no newline.
			result = true;
		}
		return result;
	}

	private void makeToast(int str) {
		Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
	}

	public void savePayTemplate() {
		// A blank or whitespace-only name only shows a toast and writes nothing.
		if(payTemplateName.getText().toString().trim().length() == 0)
		{
			makeToast(R.string.template_name_is_null);
		}else
		{
			
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SQLiteDatabase db = DBHelper.initDBHelper(getActivity()).getWritableDatabase();
			ContentValues cv = new ContentValues();			
			cv.put("name", payTemplateName.getText().toString().trim());
			cv.put("book_type", "Pay");
			cv.put("trade_type", "支出");
			cv.put("category", parentId);
			cv.put("subcategory", categoryId);
			cv.put("category_name", payCategory.getText().toString());
			
			cv.put("member", memberId);
			cv.put("memo", remark.getText().toString());
			// allow_flag, created_by and accounting_item come from string resources, not from the
			// form.
			cv.put("allow_flag", getResources().getString(R.string.dafault_payment));
			if(unneedBox.isChecked())
				cv.put("unneed", "1");
			else {
				// An unchecked box is stored as "2", not "0".
				cv.put("unneed", "2");
			}
			// The account is taken from selectedAccountIndex, not from the spinner's current
			// position.
			cv.put("account_id", accounts.get(selectedAccountIndex).getCid());
			cv.put("created_by", getResources().getString(R.string.create_by));
			
			String createdAt = format.format(new Date());
			cv.put("created_at", createdAt);
			cv.put("updated_at", createdAt);
			cv.put("accounting_item", getResources().getString(R.string.default_project_id));
			
			

			db.insert("templates", null, cv);
			// The broadcast is sent after the insert and before the host activity closes.
			Intent intent = new Intent(BroadcastControl.SYNC_DATA);
			getActivity().sendBroadcast(intent);
			getActivity().finish();
		}
		
	}

}
