/*
 * Builds a form for saving an income template: name and remark fields, a category spinner backed
 * by the fixed id/name table, and an account spinner. The account spinner is loaded from active
 * rows of the accounts table, with a trailing "add" entry appended. onItemSelected keeps the
 * chosen positions in the two index fields, which saveIncomeTemplate reads to insert a templates
 * row before broadcasting SYNC_DATA and finishing the host activity. Picking the trailing entry
 * opens a dialog that inserts an account, reloads the list and reselects. That dialog's type
 * spinner reports through the same listener to set accountTypeStr and payDay. fillIncomeView uses
 * the views, so it works only after onCreateView.
 */
package com.telvevel.accountbook.view;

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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.telvevel.accountbook.Constant;
import com.telvevel.accountbook.R;
import com.telvevel.accountbook.adapter.AccountAdapter;
import com.telvevel.accountbook.adapter.AccountTypeAdapter;
import com.telvevel.accountbook.adapter.IncomeCategoryAdapter;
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

public class IncomeTemplateFragment extends Fragment implements View.OnKeyListener,
		View.OnClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * Positions into incomeCategorys and accounts, written by onItemSelected and read when saving;
	 * both start at the first entry.
	 */
	private int incomeSelectCategoryIndex = 0;
	private int incomeSelectAccountIndex = 0;
	private List<Account> accounts;
	private AccountAdapter adapter;
	private EditText incomeTemplateName;
	private EditText incomeRemark;
	private Spinner incomeCategorySpinner;
	private Spinner incomeAccountSpinner;
	private IncomeCategoryAdapter incomeCategoryAdapter;
	private LayoutInflater layoutInflater;

	/**
	 * Filled by initMemberId before the views are built; stays empty when the members table has no
	 * rows.
	 */
	private String memberId = "";

	private String accountTypeStr;
	private String payDay;

	/**
	 * Each row is {category id, display name}; saving stores column 0 as category and column 1 as
	 * category_name for the selected row.
	 */
	private String[][] incomeCategorys = { { "1", "薪资" }, { "2", "加班费" },
			{ "3", "佣金奖金" }, { "4", "经营业务" }, { "5", "稿费演讲" }, { "102", "福利补贴" },
			{ "103", "投资所得" }, { "8", "报销款" }, { "7", "补记" }, { "6", "其他" } };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		initMemberId();
		layoutInflater = LayoutInflater.from(getActivity());
		View rootView = inflater.inflate(R.layout.income_template_fragment,
				container, false);
		initIncomeView(rootView);
		return rootView;
	}

	/**
	 * Takes the cid of the first members row when sorted by cid ascending.
	 */
	private void initMemberId() {
		DBHelper dbHelper = DBHelper.initDBHelper(getActivity());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery(
				"select * from members order by cid ASC limit 1 offset 0",
				null);
		if (c.moveToFirst()) {
			memberId = c.getString(c.getColumnIndex("cid"));
		}
		c.close();
	}

	private void initIncomeView(View view) {
		incomeTemplateName = (EditText) view
				.findViewById(R.id.income_template_name_edit);
		incomeTemplateName.setOnKeyListener(this);
		incomeRemark = (EditText) view.findViewById(R.id.income_remark);
		InputFilterUtil.setEditTextFilter(incomeRemark);
		incomeRemark.setOnKeyListener(this);
		incomeCategorySpinner = (Spinner) view.findViewById(R.id.income_category);
		incomeCategorySpinner.setOnItemSelectedListener(this);
		incomeCategoryAdapter = new IncomeCategoryAdapter(getActivity());
		incomeCategoryAdapter.setCategorys(incomeCategorys);
		incomeCategorySpinner.setAdapter(incomeCategoryAdapter);
		incomeAccountSpinner = (Spinner) view.findViewById(R.id.income_account);
		accounts = new ArrayList<Account>();
		accounts = getAllAccounts();
		adapter = new AccountAdapter(getActivity());
		adapter.setAccounts(accounts);
		incomeAccountSpinner.setAdapter(adapter);
		incomeAccountSpinner.setOnItemSelectedListener(this);
		layoutInflater = LayoutInflater.from(getActivity());
		// If no active account exists, position 0 is the trailing "add" entry, so a selection
		// event there opens the add-account dialog.
		incomeAccountSpinner.setSelection(incomeSelectAccountIndex, true);
		incomeCategorySpinner.setSelection(incomeSelectCategoryIndex, true);
	}
	
	/**
	 * Selects the first account whose cid equals the template's account id; with no match the
	 * account selection is left as it was.
	 */
	public void fillIncomeView(Template tem) {
		incomeTemplateName.setText(tem.getName());
		incomeRemark.setText(tem.getMemo());
		for (int i = 0 ; i < accounts.size(); i++) {
			Account ac = accounts.get(i);
			if (ac.getCid().equals(tem.getAccountId())) {
				incomeSelectAccountIndex = i;
				incomeAccountSpinner.setSelection(incomeSelectAccountIndex);
				break;
			}
		}
	}

	/**
	 * Active accounts come first in query order and the "add" entry with cid "-1" is always last,
	 * so real accounts occupy positions 0 to size-2; onItemSelected and the dialog's reselection
	 * rely on this.
	 */
	private List<Account> getAllAccounts() {
		List<Account> list = new ArrayList<Account>();
		DBHelper dbHelper = DBHelper.initDBHelper(getActivity());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cs = db
				.rawQuery(
						"select cid, name, encrypt_amount from accounts where active_flag = 1",
						null);

		if (cs.moveToFirst()) {
			do {
				LogUtil.i(cs.getString(cs.getColumnIndex("cid")));
				Account account = new Account();
				account.setCid(cs.getString(cs.getColumnIndex("cid")));
				account.setName(cs.getString(cs.getColumnIndex("name")));
				account.setEncryptAmount(cs.getString(cs
						.getColumnIndex("encrypt_amount")));
				list.add(account);
			} while (cs.moveToNext());
		}
		cs.close();
		// trailing entry that opens the "add account" dialog when selected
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

		switch (arg0.getId()) {

		case R.id.income_category:
			incomeSelectCategoryIndex = arg2;
			break;

		case R.id.income_account:
			// With three real accounts the list size is 4: positions 0 to 2 update the index and
			// position 3 opens the dialog. The index keeps its old value so cancel can restore it.
			if (arg2 < accounts.size() - 1) {
				incomeSelectAccountIndex = arg2;
			} else {
				this.addAccount();
			}
			break;

		// This spinner lives in the add-account dialog; column 0 of the chosen row becomes the
		// account_type stored and column 2 the pay_day.
		case R.id.account_type:
			accountTypeStr = Constant.accountTypes[arg2][0];
			payDay = Constant.accountTypes[arg2][2];
			break;

		default:
			break;
		}

	}

	private void addAccount() {
		// Defaults to the first account type so the insert has values even if the type spinner
		// never reports a selection.
		accountTypeStr = Constant.accountTypes[0][0];
		payDay = Constant.accountTypes[0][2];
		LinearLayout editLayout = (LinearLayout) layoutInflater.inflate(
				R.layout.edit_account, null);
		final EditText accountName = (EditText) editLayout
				.findViewById(R.id.account_name);
		final Spinner accountType = (Spinner) editLayout
				.findViewById(R.id.account_type);
		accountType.setOnItemSelectedListener(this);
		AccountTypeAdapter typeAdapter = new AccountTypeAdapter(getActivity(),
				Constant.accountTypes);
		accountType.setAdapter(typeAdapter);
		accountType.setSelection(0);
		final EditText amountValue = (EditText) editLayout
				.findViewById(R.id.amount_value);
		amountValue.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// On Enter the field is reformatted, so "1234.5"
				// shows as "￥1,234.50" and an empty field, or one that is no number such as a
				// lone ".", shows "￥0.00".
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					switch (v.getId()) {

					case R.id.amount_value:
						EditText amount = (EditText) v;
						String amountStr = amount.getText().toString().trim()
								.replace("￥", "").replace(",", "");
						if (amountStr.length() > 0) {
							amount.setText(Constant.amountText(amountStr));
						} else {
							amount.setText("￥0.00");
						}
						break;
					}
				}

				// Returning false leaves the Enter key unconsumed, so default handling still runs
				// after the reformat.
				return false;
			}

		});

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setView(editLayout).setTitle("新增账户");
		// Not cancelable, so the dialog closes only through a button. Each button either reselects
		// a real account or loads a new list, so the "add" entry does not stay selected.
		dialog.setCancelable(false);
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A null or blank name inserts nothing, shows a toast and restores the previous
				// account.
				if (accountName.getText() != null
						&& accountName.getText().toString().trim().length() != 0) {
					DBHelper dbHelper = DBHelper
							.initDBHelper(IncomeTemplateFragment.this
									.getActivity());
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					ContentValues cv = new ContentValues();
					SimpleDateFormat format = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String time = format.format(new Date());

					cv.put("name", accountName.getText().toString());
					cv.put("account_type", accountTypeStr);
					// Strips the currency sign and grouping commas, so "￥1,234.50" is stored as
					// "1234.50"; an empty field stores 0.
					String amountStr = amountValue.getText().toString().trim()
							.replace("￥", "").replace(",", "");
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

					db.insert("accounts", null, cv);
					// The spinner gets a fresh adapter over the reloaded list. Position size-2 is
					// the last real account, just before the "add" entry; the index field changes
					// when the spinner reports that selection.
					accounts = getAllAccounts();
					adapter = new AccountAdapter(getActivity());
					adapter.setAccounts(accounts);
					incomeAccountSpinner.setAdapter(adapter);
					incomeAccountSpinner.setSelection(accounts.size() - 2);
				} else {
					Toast.makeText(IncomeTemplateFragment.this.getActivity(),
							"账户名称不能为空", Toast.LENGTH_SHORT).show();
					incomeAccountSpinner.setSelection(incomeSelectAccountIndex);
				}

			}
		}).setNeutralButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Returns the spinner to the account chosen before the "add" entry was picked.
				incomeAccountSpinner.setSelection(incomeSelectAccountIndex);
			}
		});
		dialog.show();

	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.income_template_save:
			saveIncomeTemplate();
			break;
		}

	}

	/**
	 * Consumes Enter and hides the soft keyboard. All other keys pass through unhandled.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			flag = true;
			InputMethodManager imm = (InputMethodManager) v.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard only when an input method is active; Enter is consumed either
			// way.
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
			}

		}
		return flag;
	}

	private void makeToast(int id) {
		Toast.makeText(getActivity(), id, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A blank or whitespace-only name shows a toast and saves nothing. Otherwise one templates row
	 * is written from the current field text and the two selected indices, then the sync broadcast
	 * is sent and the host activity finishes.
	 */
	public void saveIncomeTemplate() {
		if (incomeTemplateName.getText().toString().trim().length() == 0) {
			makeToast(R.string.template_name_is_null);
		} else {
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			DBHelper dbHelper = DBHelper.initDBHelper(getActivity());
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			
			cv.put("name", incomeTemplateName.getText().toString().trim());
			cv.put("book_type", "Income");
			cv.put("trade_type", "收入");
			cv.put("category",  incomeCategorys[incomeSelectCategoryIndex][0]);
			cv.put("category_name",  incomeCategorys[incomeSelectCategoryIndex][1]);
			cv.put("member", memberId);
			cv.put("memo", incomeRemark.getText().toString());
			// Stores the cid of the account at the saved position rather than its name.
			cv.put("account_id", accounts.get(incomeSelectAccountIndex).getCid());
			cv.put("created_by", getResources().getString(R.string.create_by));
			// One local timestamp in "yyyy-MM-dd HH:mm:ss" form fills both created_at and
			// updated_at.
			String createdAt = format.format(new Date());
			cv.put("created_at", createdAt);
			cv.put("updated_at", createdAt);
			cv.put("accounting_item", getResources().getString(R.string.default_project_id));
			db.insert("templates", null, cv);
			
			Intent intent = new Intent(BroadcastControl.SYNC_DATA);
			getActivity().sendBroadcast(intent);
			getActivity().finish();
		
		}

	}

}
