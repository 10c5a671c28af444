/*
 * Edits an existing income template in a form. When the view is created, it reads the first member
 * id and loads the active accounts, with a trailing "新增..." entry. It then fills the name, memo,
 * account and category from the template. Picking that trailing entry opens a dialog that inserts
 * a new account row and rebuilds the account spinner. Saving updates the template's row by its
 * cid, broadcasts a sync and finishes the activity. The two selection indexes, the accounts list,
 * and the account type and pay day chosen in the dialog are shared between these steps.
 */
package com.telvevel.accountbook.view;

import android.annotation.SuppressLint;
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

/**
 * The template comes in through a constructor argument instead of an arguments Bundle, which is
 * what this lint suppression covers.
 */
@SuppressLint("ValidFragment")
public class EditIncomeTemplateFragment extends Fragment implements
		View.OnKeyListener, View.OnClickListener, AdapterView.OnItemSelectedListener {

	// 收入模板名称编辑框
	public EditText incomeTemplateName;
	// 收入类型
	public Spinner incomeCategorySpinner;
	// 收入账户
	public Spinner incomeAccountSpinner;
	// 收入备注
	public EditText incomeRemark;

	/**
	 * Positions in incomeCategorys and accounts; saveIncomeTemplate reads both to build the row it
	 * writes.
	 */
	public int incomeSelectCategoryIndex = 0;
	public int incomeSelectAccountIndex = 0;

	// 收入类型适配器
	private IncomeCategoryAdapter incomeCategoryAdapter;
	private AccountAdapter adapter;

	private LayoutInflater layoutInflater;

	/**
	 * Active account rows in query order, always followed by one entry with cid "-1" at the last
	 * position.
	 */
	private List<Account> accounts;

	/**
	 * Stays empty when the members table has no rows, and is then saved as the template's member.
	 */
	private String memberId = "";

	/**
	 * Set by addAccount and by onItemSelected for the dialog's type spinner; read when the
	 * dialog's confirm button inserts the account.
	 */
	private String accountTypeStr;
	private String payDay;

	/**
	 * Each row is {category code, display name}; the code goes to the category column and the name
	 * to category_name. The codes are not positions, for example "102" sits at index 5.
	 */
	private String[][] incomeCategorys = { { "1", "薪资" },
			{ "2", "加班费" }, { "3", "佣金奖金" }, { "4", "经营业务" },
			{ "5", "稿费演讲" }, { "102", "福利补贴" }, { "103", "投资所得" },
			{ "8", "报销款" }, { "7", "补记" }, { "6", "其他" } };

	/**
	 * The template being edited; its cid picks the row that saveIncomeTemplate updates.
	 */
	private Template tempalte;

	public EditIncomeTemplateFragment(Template template) {
		this.tempalte = template;
	}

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
	 * Takes the member with the smallest cid, and only the first row of the result.
	 */
	private void initMemberId() {
		DBHelper dbHelper = DBHelper.initDBHelper(getActivity());
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor c = database
				.rawQuery(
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
		incomeRemark.setOnKeyListener(this);
		InputFilterUtil.setEditTextFilter(incomeRemark);

		incomeCategorySpinner = (Spinner) view
				.findViewById(R.id.income_category);
		incomeCategorySpinner.setOnItemSelectedListener(this);
		incomeCategoryAdapter = new IncomeCategoryAdapter(getActivity());
		incomeCategoryAdapter.setCategorys(incomeCategorys);
		incomeCategorySpinner.setAdapter(incomeCategoryAdapter);

		incomeAccountSpinner = (Spinner) view.findViewById(R.id.income_account);
		accounts = new ArrayList<Account>();
		// The empty list made just above is replaced by the query result here.
		accounts = getAllAccounts();
		adapter = new AccountAdapter(getActivity());
		adapter.setAccounts(accounts);
		incomeAccountSpinner.setAdapter(adapter);
		incomeAccountSpinner.setOnItemSelectedListener(this);

		layoutInflater = LayoutInflater.from(getActivity());

		// Both indexes are still 0 at this point; fillIncomeView moves the selections to the
		// template's values afterwards.
		incomeAccountSpinner.setSelection(incomeSelectAccountIndex, true);
		incomeCategorySpinner.setSelection(incomeSelectCategoryIndex, true);

		fillIncomeView();
	}
	
	public void setTemplate(Template template) {
		this.tempalte = template;
	}

	/**
	 * If the template's account or category is not found, that index and spinner stay where they
	 * were. For example, a category of "103" matches row 6, so index 6 is selected.
	 */
	private void fillIncomeView() {
		incomeTemplateName.setText(this.tempalte.getName());
		incomeRemark.setText(this.tempalte.getMemo());
		// Account and category are only restored for templates whose book type is "Income"; name
		// and memo are filled for any template.
		if (this.tempalte.getBookType().equals("Income")) {
			for (int i = 0; i < accounts.size(); i++) {
				Account ac = accounts.get(i);
				if (ac.getCid().equals(this.tempalte.getAccountId())) {
					this.incomeSelectAccountIndex = i;
					incomeAccountSpinner.setSelection(incomeSelectAccountIndex);
					break;
				}
			}
			for (int i = 0; i < this.incomeCategorys.length; i++) {
				if (this.incomeCategorys[i][0]
						.equals(this.tempalte.getCategory())) {
					incomeSelectCategoryIndex = i;
					incomeCategorySpinner.setSelection(incomeSelectCategoryIndex);
					break;
				}
			}
		}
	}

	/**
	 * Each call runs a new query and builds a new list, so callers must also rebuild the adapter
	 * to show it.
	 */
	private List<Account> getAllAccounts() {
		List<Account> list = new ArrayList<Account>();
		DBHelper dbHelper = DBHelper.initDBHelper(getActivity());
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cs = database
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

		// This trailing entry is what onItemSelected recognizes by position to open the
		// new-account dialog.
		Account account = new Account();
		account.setCid("-1");
		account.setName("新增...");
		account.setEncryptAmount("0.00");

		list.add(account);

		return list;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// One listener serves the category spinner, the account spinner and the type spinner
		// inside the new-account dialog, told apart by view id.
		switch (parent.getId()) {
		case R.id.income_category:
			this.incomeSelectCategoryIndex = position;
			break;
		case R.id.income_account:
			// With 3 active accounts the list size is 4, so positions 0 to 2 are stored and
			// position 3, the "新增..." entry, opens the dialog instead. The stored index therefore
			// never points at that entry through this path.
			if (position < (this.accounts.size() - 1))
				this.incomeSelectAccountIndex = position;
			else {
				addAccount();
			}
			break;
		case R.id.account_type:
			// Columns 0 and 2 of the chosen Constant.accountTypes row give the type stored in
			// account_type and the pay_day value.
			accountTypeStr = Constant.accountTypes[position][0];
			payDay = Constant.accountTypes[position][2];
			break;
		}

	}

	private void addAccount() {
		// The type and pay day start from the first row of Constant.accountTypes, until another
		// is picked in the type spinner.
		accountTypeStr = Constant.accountTypes[0][0];
		payDay = Constant.accountTypes[0][2];
		
		// The dialog layout is inflated with no parent, since the dialog becomes its container
		// through setView.
		LinearLayout editLayout = (LinearLayout) layoutInflater.inflate(
				R.layout.edit_account, null);
		
		final EditText accountName = (EditText) editLayout.findViewById(R.id.account_name);
		// 开户类型
		Spinner accountType = (Spinner) editLayout.findViewById(R.id.account_type);
		// This fragment's onItemSelected keeps the type and pay day of the row picked here.
		accountType.setOnItemSelectedListener(this);

		AccountTypeAdapter typeAdapter = new AccountTypeAdapter(getActivity(),
				Constant.accountTypes);
		accountType.setAdapter(typeAdapter);
		accountType.setSelection(0);
		
		// 初始金额
		final EditText amountValue = (EditText) editLayout.findViewById(R.id.amount_value);
		// Only Enter reformats the amount; returning false lets the key event carry on to other
		// handling.
		amountValue.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					switch (v.getId()) {
		            case R.id.amount_value:
		            	EditText amount = (EditText)v;
		            	// The "￥" prefix and thousands commas are stripped before parsing. For
		            	// example, "￥1,234.5" becomes "1234.5", which is then re-shown with the
		            	// prefix through Constant.df. An empty entry, or one that is no number such as
		            	// a lone ".", shows "￥0.00".
		            	String amountStr = amount.getText().toString().trim().replace("￥", "").replace(",", "");
		            	if (amountStr.length() > 0)
		            		amount.setText(Constant.amountText(amountStr));
		            	else
		            		amount.setText("￥0.00");
		            	break;
					}
				}
				return false;
			}
		});
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

		dialog.setView(editLayout)
				.setTitle("新增账户");
		// Inserts the account with the current time as both created_at and updated_at. An amount
		// left empty after stripping is stored as 0.
		dialog.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						DBHelper dbh = DBHelper.initDBHelper(getActivity());
						SQLiteDatabase db = dbh.getWritableDatabase();
						ContentValues cv = new ContentValues();
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						String time = format.format(new Date());
						cv.put("name", accountName.getText().toString());
						cv.put("account_type", accountTypeStr);
						String amountStr = amountValue.getText().toString().trim().replace("￥", "").replace(",", "");
						if (amountStr.length() > 0)
							cv.put("encrypt_amount", amountStr);
						else
							cv.put("encrypt_amount", 0);
						cv.put("active_flag", 1);
						cv.put("created_at", time);
						cv.put("updated_at", time);
						cv.put("pay_day", payDay);
						cv.put("refund_type", 0);

						db.insert("accounts", null, cv);

						// The list, adapter and spinner are rebuilt so the newly inserted account
						// can appear ahead of the trailing entry.
						accounts = getAllAccounts();
						adapter = new AccountAdapter(getActivity());
						adapter.setAccounts(accounts);
						incomeAccountSpinner.setAdapter(adapter);

						// Position size - 2 is the last row returned by the query, just before the
						// "新增..." entry.
						incomeAccountSpinner.setSelection(accounts.size() - 2);
					}
				})
				.setNeutralButton("取消",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// Moves the spinner back to the last real account so that the
								// "新增..." entry does not stay selected after cancelling.
								incomeAccountSpinner.setSelection(incomeSelectAccountIndex);
							}
						});

		dialog.show();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onClick(View v) {
		// Only the save button id leads to an action; other clicks do nothing.
		switch (v.getId()) {
		case R.id.income_template_save:
			saveIncomeTemplate();
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Enter hides the soft keyboard and is reported as handled; every other key returns false
		// and is left to default handling.
		boolean isHandle = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_ENTER:
			InputMethodManager imm = (InputMethodManager) v.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
			}
			isHandle = true;
			break;
		}

		return isHandle;
	}

	private void makeToast(int id) {
		Toast.makeText(getActivity(), id, Toast.LENGTH_SHORT).show();
	}

	

	/**
	 * An empty or blank name only shows a toast and writes nothing. Otherwise only the listed
	 * columns and updated_at are changed, so created_at stays as it was.
	 */
	public void saveIncomeTemplate() {
		if (incomeTemplateName.getText().toString().trim().length() == 0) {
			makeToast(R.string.template_name_is_null);
		} else {
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");

			DBHelper dbh = DBHelper.initDBHelper(getActivity());
			SQLiteDatabase db = dbh.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("name", incomeTemplateName.getText().toString().trim());
			cv.put("book_type", "Income");
			cv.put("trade_type", "收入");
			// The stored code and name both come from the same incomeCategorys row, so they always
			// match each other.
			cv.put("category", incomeCategorys[incomeSelectCategoryIndex][0]);
			cv.put("category_name",
					incomeCategorys[incomeSelectCategoryIndex][1]);
			cv.put("member", memberId);
			cv.put("memo", incomeRemark.getText().toString());
			// The account id is taken from the current list at the stored index, which points at a
			// real account unless the list has changed since.
			cv.put("account_id", accounts.get(incomeSelectAccountIndex).getCid());

			String createdAt = format.format(new Date());
			cv.put("updated_at", createdAt);
			
			db.update("templates", cv, "cid = ?", new String[]{this.tempalte.getCid()});
			
			// The sync broadcast is sent before finish, while getActivity still returns the
			// hosting activity.
			Intent intent = new Intent(BroadcastControl.SYNC_DATA);
			getActivity().sendBroadcast(intent);
			
			getActivity().finish();
		}
	}

}
