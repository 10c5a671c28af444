/*
 * Lets the user edit a saved transfer template. The template's name and memo fill two text fields,
 * and its source and destination accounts are preselected in two spinners that share one adapter
 * built from the active rows of the accounts table. The last spinner entry is a sentinel: picking
 * it opens a dialog that inserts a new account, rebuilds the adapter and selects the new entry.
 * fromAccountIndex and toAccountIndex are the shared state that the selection handler, the dialog
 * and saveTransferTemplate read or write. The template must be set before onCreateView runs,
 * because filling the view reads it.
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
 * The constructor takes the template directly, so the lint check on fragments with argument
 * constructors is suppressed.
 */
@SuppressLint("ValidFragment")
public class EditTransferTemplateFragment extends Fragment implements
		View.OnClickListener, View.OnKeyListener, AdapterView.OnItemSelectedListener {
	public Spinner fromAccount;
	public Spinner toAccount;
	public EditText transferTemplateName;
	public EditText transferRemark;
	/**
	 * Positions in accounts of the chosen source and destination. onItemSelected only stores
	 * positions below the sentinel, so a cancelled add-account dialog can restore them.
	 */
	public int fromAccountIndex = 0;
	public int toAccountIndex = 0;
	private List<Account> accounts;
	private AccountAdapter adapter;
	private LayoutInflater layoutInflater;
	/**
	 * cid of the member with the lowest cid. It stays empty when the members table has no rows.
	 */
	private String memberId = "";
	/**
	 * Supplies the initial field values and the cid of the templates row that saving updates.
	 */
	private Template tempalte;
	/**
	 * Type and pay day for a new account. addAccount resets them to row 0 of
	 * Constant.accountTypes, and the dialog's type spinner then overwrites them.
	 */
	private String accountTypeStr;
	private String payDay;
	
	/**
	 * The template is only read later, when onCreateView fills the view, so setTemplate can still
	 * replace it before then.
	 */
	public EditTransferTemplateFragment(Template template) {
		this.tempalte = template;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		initMemberId();

		// Kept so that addAccount can inflate the dialog layout after the view is built.
		layoutInflater = LayoutInflater.from(getActivity());
		View rootView = inflater.inflate(R.layout.transfer_template_fragment,
				container, false);
		initTransferView(rootView);
		return rootView;
	}
	
	private void initMemberId() {
		Cursor c =DBHelper.initDBHelper(getActivity()).getReadableDatabase().rawQuery("select * from members order by cid ASC limit 1 offset 0", null);
        if (c.moveToFirst()) {
			memberId = c.getString(c.getColumnIndex("cid"));
		}
		c.close();
	}

	private void initTransferView(View view) {
		transferTemplateName = (EditText) view.findViewById(R.id.transfer_template_name_edit);
		transferTemplateName.setOnKeyListener(this);
		fromAccount = (Spinner) view.findViewById(R.id.from_account);
		fromAccount.setOnItemSelectedListener(this);
		toAccount = (Spinner) view.findViewById(R.id.to_account);
		toAccount.setOnItemSelectedListener(this);
		transferRemark = (EditText) view.findViewById(R.id.transfer_remark);
		transferRemark.setOnKeyListener(this);
		InputFilterUtil.setEditTextFilter(transferRemark);

		accounts = new ArrayList<Account>();
		accounts = getAllAccounts();
		adapter = new AccountAdapter(getActivity());
		adapter.setAccounts(accounts);
		// Both spinners share one adapter, so a position means the same accounts entry in either
		// spinner.
		fromAccount.setAdapter(adapter);
		toAccount.setAdapter(adapter);
		
		// With the default indices, both spinners start at position 0. fillTransferView then moves
		// them to the template's accounts.
		fromAccount.setSelection(fromAccountIndex, true);
		toAccount.setSelection(toAccountIndex, true);
		fillTransferView();
	}
	
	public void setTemplate(Template template) {
		this.tempalte = template;
	}
	
	/**
	 * Looks up each account cid against the template's two ids. For example, with accounts [A cid
	 * 5, B cid 7, sentinel] and a template from 7 to 5, fromAccountIndex becomes 1 and
	 * toAccountIndex 0. An id that matches no active account leaves that index unchanged.
	 * Templates whose book type is not "Transfer" only get their name and memo.
	 */
	private void fillTransferView() {
		transferTemplateName.setText(tempalte.getName());
		transferRemark.setText(tempalte.getMemo());
		if (tempalte.getBookType().equals("Transfer")) {
			for (int i = 0; i < accounts.size(); i++) {
				Account ac = accounts.get(i);
				if (ac.getCid().equals(tempalte.getAccountId())) {
					fromAccountIndex = i;
					fromAccount.setSelection(fromAccountIndex);
				} 
				if (ac.getCid().equals(tempalte.getToAccount())) {
					toAccountIndex = i;
					toAccount.setSelection(toAccountIndex);
				}
			}
		}
	}
	
	/**
	 * Returns the active accounts in query order, followed by a sentinel with cid "-1". The list
	 * is therefore never empty, and its last position is always the sentinel.
	 */
	private List<Account> getAllAccounts() {
		List<Account> list = new ArrayList<Account>();
        Cursor cs = DBHelper.initDBHelper(getActivity()).getReadableDatabase().rawQuery("select cid, name, encrypt_amount from accounts where active_flag = 1", null);
        if (cs.moveToFirst()) {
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
        // Last entry opens the add-account dialog when selected
        Account account = new Account();
        account.setCid("-1");
        account.setName("新增...");
        account.setEncryptAmount("0.00");
        list.add(account);
        
		return list;
	}

	/**
	 * One handler serves all three spinners and tells them apart by view id.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.from_account:
			// Only positions before the sentinel are stored. With three entries, positions 0 and 1
			// are kept and position 2 opens the dialog, leaving the previous index in place.
			if (position < accounts.size() - 1) {
				fromAccountIndex = position;
			} else {
				addAccount(R.id.from_account);
			}
			break;
		case R.id.to_account:
			if (position < accounts.size() - 1) {
				toAccountIndex = position;
			} else {
				addAccount(R.id.to_account);
			}
			break;
		case R.id.account_type:
			// Column 0 of the chosen row is stored as the account type and column 2 as the pay
			// day.
			accountTypeStr = Constant.accountTypes[position][0];
			payDay = Constant.accountTypes[position][2];
			break;
		default:
			break;
		}
	}
	
	/**
	 * spinnerId names the spinner that asked for the new account. It decides which spinner
	 * receives the new entry, or gets its old selection back.
	 */
	private void addAccount(final int spinnerId) {
		accountTypeStr = Constant.accountTypes[0][0];
		payDay = Constant.accountTypes[0][2];
		
		LinearLayout editLayout = (LinearLayout) layoutInflater
				.inflate(R.layout.edit_account, null);
		final EditText accountName = (EditText) editLayout
				.findViewById(R.id.account_name);
		
		Spinner accountType = (Spinner) editLayout
				.findViewById(R.id.account_type);
		// The type spinner reports to this fragment too. onItemSelected keeps the type and pay day
		// of the row picked there.
		accountType.setOnItemSelectedListener(this);
		AccountTypeAdapter typeAdapter = new AccountTypeAdapter(getActivity(),
				Constant.accountTypes);
		accountType.setAdapter(typeAdapter);
		// Position 0 matches the defaults set at the top of this method.
		accountType.setSelection(0);

		final EditText amountValue = (EditText) editLayout
				.findViewById(R.id.amount_value);
		// Pressing Enter in the amount field reformats it as currency.
		amountValue.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {

					EditText amount_text;
					switch (v.getId()) {
					case R.id.amount_value:
						amount_text = (EditText) v;
						// The currency sign and thousands separators are removed before parsing.
						// For example, "￥1,234.5" becomes "1234.5". Text that is no number, such as
						// a lone ".", shows as ￥0.00.
						String amountStr = amount_text.getText().toString().trim().replace("￥", "").replace(",", "");
						if (amountStr.length() > 0) {
							amount_text.setText(Constant.amountText(amountStr));
						} else {
							amount_text.setText("￥0.00");
						}
						break;

					default:
						break;
					}
				}
				// Returning false leaves the key event unconsumed.
				return false;
			}
		});

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setView(editLayout).setTitle("新增账户");
		dialog.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A blank name inserts nothing. A toast is shown and the requesting
						// spinner goes back to its stored index, so it does not stay on the
						// sentinel.
						if (accountName.getText() != null
								&& accountName.getText().toString().trim()
										.length() != 0) {
							SQLiteDatabase db = DBHelper.initDBHelper(getActivity())
									.getWritableDatabase();
							ContentValues cv = new ContentValues();
							SimpleDateFormat format = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							String time = format.format(new Date());

							// The name is stored untrimmed, even though the check above trims it.
							cv.put("name", accountName.getText().toString());
							cv.put("account_type", accountTypeStr);

							// Uses the same stripping as the key listener, so "￥1,234.50" is
							// stored as "1234.50", and an empty field is stored as 0.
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

							db.insert("accounts", null, cv);

							// The spinner adapter is rebuilt from the database, so the new row
							// appears and the sentinel stays last. Both spinners take it, the
							// other side keeping its account.
							accounts = getAllAccounts();
							adapter = new AccountAdapter(getActivity());
							adapter.setAccounts(accounts);
							fromAccount.setAdapter(adapter);
							toAccount.setAdapter(adapter);
							switch (spinnerId) {
							case R.id.from_account:
								// accounts.size() - 2 is the last real entry, just before the
								// sentinel. With three real accounts and the sentinel, size is 4,
								// so position 2 is selected.
								fromAccount.setSelection(accounts.size() - 2);
								// setAdapter resets a spinner's selection, so the other spinner
								// gets its stored index reapplied.
								toAccount.setSelection(toAccountIndex);
								break;
							case R.id.to_account:
								toAccount.setSelection(accounts.size() - 2);
								fromAccount.setSelection(fromAccountIndex);
								break;
							default:
								break;
							}
						} else {
							Toast.makeText(getActivity(), "账户名称不能为空",
									Toast.LENGTH_SHORT).show();
							if (spinnerId == R.id.from_account)
								fromAccount.setSelection(fromAccountIndex);
							else
								toAccount.setSelection(toAccountIndex);
						}
					}
				});
		// Cancel puts the requesting spinner back on its previous account instead of the sentinel.
		dialog.setNeutralButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (spinnerId == R.id.from_account)
					fromAccount.setSelection(fromAccountIndex);
				else
					toAccount.setSelection(toAccountIndex);
			}
		});
		dialog.show();

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Shared by the name and remark fields. Enter hides the soft keyboard and returns true, which
	 * consumes the key, so the Enter press is not passed on.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			InputMethodManager imm = (InputMethodManager) v.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
			}
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.transfer_template_save:
			saveTransferTemplate();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shows a short toast built from a string resource id.
	 */
	private void makeToast(int id) {
		Toast.makeText(getActivity(), id, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Refuses a blank name and refuses the same position in both spinners. Since both spinners
	 * share one adapter, equal positions mean the same account.
	 */
	public void saveTransferTemplate() {
		if (transferTemplateName.getText().toString().trim().length() == 0) {
			makeToast(R.string.template_name_is_null);
		} else if (fromAccountIndex == toAccountIndex) {
			makeToast(R.string.from_equal_to);
		} else {
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			
			SQLiteDatabase db = DBHelper.initDBHelper(getActivity()).getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("name", transferTemplateName.getText().toString().trim());
			cv.put("account_id", accounts.get(fromAccountIndex).getCid());
			cv.put("to_account_id", accounts.get(toAccountIndex).getCid());
			// Joins the two account names with "到". Accounts A and B give "A到B".
			cv.put("category_name", accounts.get(fromAccountIndex).getName() + "到" + accounts.get(toAccountIndex).getName());
			cv.put("book_type", "Transfer");
			cv.put("trade_type", "转账");
			
			cv.put("memo", transferRemark.getText().toString());
			String createdAt = format.format(new Date());
			// Only updated_at is written, so the row's creation time is left as it was.
			cv.put("updated_at", createdAt);
			// Only the listed columns of the row with the template's cid change.
			db.update("templates", cv, "cid = ?", new String[]{(tempalte.getCid())});
			Intent intent = new Intent(BroadcastControl.SYNC_DATA);
			// The sync broadcast is sent before the hosting activity is finished.
			getActivity().sendBroadcast(intent);
			getActivity().finish();
		}
	}

}
