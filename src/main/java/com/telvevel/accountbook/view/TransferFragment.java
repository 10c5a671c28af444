/*
 * Records a money transfer between two of the user's accounts and keeps both balances in step. The
 * view is built from SQLite: active accounts fill two spinners that share one adapter, and an
 * extra last entry opens a dialog that inserts a new account and then reloads the list. The chosen
 * positions are kept in two index fields, which saveTransfer reads. saveTransfer checks the amount
 * and the two accounts, writes a transfer row, moves the amount between the two balances,
 * broadcasts a sync and closes the activity. The host pushes the amount and date through setAmount
 * and setDatetime, and it must call setInputListener before the amount or time views are tapped.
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
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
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

/**
 * 转账
 * 
 */
public class TransferFragment extends Fragment implements View.OnClickListener,
		View.OnKeyListener, AdapterView.OnItemSelectedListener, View.OnFocusChangeListener {
	public static final String MIME_TYPE = "vnd.android.cursor.dir/vnd.exina.android.calendar.date";

	/**
	 * Holds the amount text, which may carry a leading ￥ and thousands commas; every reader strips
	 * them before parsing.
	 */
	private EditText transferAmount;
	private Spinner fromAccount;
	private Spinner toAccount;
	private EditText transferRemark;
	private TextView transferTime;

	/**
	 * Active accounts in query order, followed by the "add" entry. Index fields and spinner
	 * positions refer to this list.
	 */
	private List<Account> accounts;
	private LayoutInflater layoutInflater;
	private AccountAdapter adapter;

	private InputListener inputListener;

	/**
	 * Position of the source account in accounts. It is only set for real accounts, never for the
	 * trailing add entry, and it starts at 0 like toAccountIndex.
	 */
	private int fromAccountIndex = 0;
	private int toAccountIndex = 0;
	/**
	 * Filled from columns 0 and 2 of a Constant.accountTypes row, and written into the next
	 * account the add dialog saves.
	 */
	private String accountTypeStr;
	private String payDay;

	public void setInputListener(InputListener listener) {
		this.inputListener = listener;
	}

	/**
	 * Does nothing until onCreateView has created the field, so an amount pushed earlier is
	 * dropped.
	 */
	public void setAmount(String amount) {
		LogUtil.i("set amount");
		if (transferAmount != null) {
			transferAmount.setText(amount);
			LogUtil.i("set amount");
		}
	}

	/**
	 * Like setAmount, this is ignored before the view exists; otherwise it replaces the default
	 * date of today.
	 */
	public void setDatetime(String datetime) {
		if (transferTime != null) {
			transferTime.setText(datetime);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept for addAccount, which inflates the dialog layout without a parent.
		layoutInflater = LayoutInflater.from(getActivity());

		View layoutView = inflater.inflate(R.layout.transfer_fragment,
				container, false);
		initTransferView(layoutView);
		return layoutView;
	}

	private void initTransferView(View transferView) {
		this.transferAmount = (EditText) transferView
				.findViewById(R.id.transfer_amount_edit);
		this.transferAmount.setOnClickListener(this);

		this.fromAccount = (Spinner) transferView
				.findViewById(R.id.from_account);
		this.fromAccount.setOnItemSelectedListener(this);

		this.toAccount = (Spinner) transferView.findViewById(R.id.to_account);
		this.toAccount.setOnItemSelectedListener(this);

		this.transferTime = (TextView) transferView
				.findViewById(R.id.transfer_time);
		this.transferTime.setOnClickListener(this);

		this.transferRemark = (EditText) transferView
				.findViewById(R.id.transfer_remark);
		// The remark gets the shared input filter, and its Enter key is handled by onKey below,
		// which reformats the amount field.
		InputFilterUtil.setEditTextFilter(this.transferRemark);
		this.transferRemark.setOnKeyListener(this);

		accounts = new ArrayList<Account>();
		accounts = getAllAccounts();
		adapter = new AccountAdapter(getActivity());
		adapter.setAccounts(accounts);

		// One adapter serves both spinners, so positions mean the same account on each side.
		this.fromAccount.setAdapter(adapter);
		this.toAccount.setAdapter(adapter);

		// With no active accounts the list holds only the add entry. The spinner then reports
		// position 0, which is not below size - 1 = 0, so the add dialog opens.
		this.fromAccount.setSelection(fromAccountIndex, true);
		this.toAccount.setSelection(toAccountIndex, true);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Only the date is shown; saveTransfer appends a time string resource when it stores
		// trade_date.
		this.transferTime.setText(sdf.format(new Date()));
	}

	/**
	 * Builds Account objects from cid, name and encrypt_amount of rows whose active_flag is 1,
	 * then appends the add entry. With three such rows the list has four entries, and position 3
	 * is the add entry.
	 */
	private List<Account> getAllAccounts() {
		List<Account> accounts = new ArrayList<Account>();

		SQLiteDatabase db = DBHelper.initDBHelper(getActivity())
				.getReadableDatabase();

		String sql = "select cid, name, encrypt_amount from accounts where active_flag = 1";
		Cursor result = db.rawQuery(sql, null);

		if (result.moveToFirst()) {
			do {
				LogUtil.i(result.getString(result.getColumnIndex("cid")));
				Account account = new Account();
				account.setCid(result.getString(result.getColumnIndex("cid")));
				account.setName(result
						.getString(result.getColumnIndex("name")));
				account.setEncryptAmount(result.getString(result
						.getColumnIndex("encrypt_amount")));
				accounts.add(account);
			} while (result.moveToNext());
		}
		result.close();
		// Last entry of the list opens the "add account" dialog
		Account account = new Account();
		account.setCid("-1");
		account.setName("新增...");
		account.setEncryptAmount("0.00");
		accounts.add(account);

		return accounts;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Clears the amount only when the amount field gains focus; losing focus leaves it
		// unchanged.
		if (hasFocus) {
			switch (v.getId()) {
			case R.id.transfer_amount_edit:
				this.transferAmount.setText("");
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Picking the last entry opens the add dialog and leaves the stored index unchanged, so Cancel
	 * can restore the previous choice. The account type spinner in that dialog also reports here,
	 * which keeps its type and pay day for the new account.
	 */
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		switch (arg0.getId()) {
		case R.id.from_account:
			// With four entries, positions 0 to 2 are stored, while position 3 is the add entry
			// and opens the dialog.
			if (arg2 < accounts.size() - 1) {
				fromAccountIndex = arg2;
			} else {
				addAccount(R.id.from_account);
			}
			break;
		case R.id.to_account:
			if (arg2 < accounts.size() - 1) {
				toAccountIndex = arg2;
			} else {
				addAccount(R.id.to_account);
			}
			break;
		case R.id.account_type:
			// Reached through the dialog's type spinner, which this fragment listens to; column 0
			// gives the type and column 2 the pay day.
			accountTypeStr = Constant.accountTypes[arg2][0];
			payDay = Constant.accountTypes[arg2][2];
			break;
		default:
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	/**
	 * The account type and pay day come from the type spinner's choice; the refund type is saved
	 * as a fixed value.
	 */
	private void addAccount(final int spinnerId) {
		// Defaults to the first account type before the dialog shows, so an account saved without
		// touching the type spinner still gets a type and pay day.
		accountTypeStr = Constant.accountTypes[0][0];
		payDay = Constant.accountTypes[0][2];

		LinearLayout editAccountLayout = (LinearLayout) layoutInflater.inflate(
				R.layout.edit_account, null);
		final EditText accountName = (EditText) editAccountLayout
				.findViewById(R.id.account_name);

		final Spinner accountType = (Spinner) editAccountLayout
				.findViewById(R.id.account_type);
		accountType.setOnItemSelectedListener(this);

		AccountTypeAdapter typeAdapter = new AccountTypeAdapter(getActivity(),
				Constant.accountTypes);
		accountType.setAdapter(typeAdapter);
		accountType.setSelection(0);

		final EditText amountValue = (EditText) editAccountLayout
				.findViewById(R.id.amount_value);
		amountValue.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					switch (v.getId()) {
					case R.id.amount_value:
						EditText amountValue = (EditText) v;
						String amount = amountValue.getText().toString()
								.trim();
						// Strip the currency sign and thousands separators before parsing, e.g.
						// "￥1,234.50" becomes "1234.50". Any other non-numeric text, such as a lone
						// ".", shows as ￥0.00.
						amount = amount.replace("￥", "");
						amount = amount.replace(",", "");
						if (amount.length() > 0) {
							amountValue.setText(Constant.amountText(amount));
						} else {
							amountValue.setText("￥0.00");
						}
						break;
					default:
						break;
					}
				}
				// Returning false lets Enter reach the field's normal handling after the text is
				// reformatted.
				return false;
			}
		});

		AlertDialog.Builder addAccountDialog = new AlertDialog.Builder(
				getActivity());
		addAccountDialog.setView(editAccountLayout);
		addAccountDialog.setTitle("新增账户");
		// Not cancelable, so the dialog closes only through one of its two buttons, each of which
		// sets the spinner's selection again.
		addAccountDialog.setCancelable(false);

		addAccountDialog.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// The check uses the trimmed name, but the name stored below keeps the
						// text as typed, including surrounding spaces.
						if (accountName.getText() != null
								&& accountName.getText().toString().trim()
										.length() != 0) {

							SQLiteDatabase db = DBHelper.initDBHelper(
									getActivity()).getWritableDatabase();

							ContentValues cv = new ContentValues();

							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							String crtTime = sdf.format(new Date());

							cv.put("name", accountName.getText().toString());
							cv.put("account_type", accountTypeStr);

							String amount = amountValue.getText().toString()
									.trim();
							amount = amount.replace("￥", "");
							amount = amount.replace(",", "");

							if (amount.length() > 0) {
								cv.put("encrypt_amount", amount);
							} else {
								// An empty amount field stores the number 0 rather than text.
								cv.put("encrypt_amount", 0);
							}

							cv.put("active_flag", 1);
							cv.put("created_at", crtTime);
							cv.put("updated_at", crtTime);
							cv.put("pay_day", payDay);
							cv.put("refund_type", 0);

							db.insert("accounts", null, cv);

							// Reload from the database so the new row and a fresh add entry are
							// both in the list, then swap in a new adapter on both sides, the other
							// side keeping its account.
							accounts = getAllAccounts();

							adapter = new AccountAdapter(getActivity());
							adapter.setAccounts(accounts);
							fromAccount.setAdapter(adapter);
							toAccount.setAdapter(adapter);

							switch (spinnerId) {
							case R.id.from_account:
								// size - 2 is the last database row, just before the new add
								// entry. With five entries after the insert, the new selection is
								// position 3.
								fromAccount.setSelection(accounts.size() - 2);
								// The new adapter resets both spinners, so the other side is set
								// back to its stored index.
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
							Toast.makeText(getActivity(),
									"账户名称不能为空",
									Toast.LENGTH_SHORT).show();
							// An empty name leaves the previous account selected on the spinner
							// that opened the dialog.
							if (spinnerId == R.id.from_account) {
								fromAccount.setSelection(fromAccountIndex);
							} else {
								toAccount.setSelection(toAccountIndex);
							}
						}
					}
				});
		addAccountDialog.setNeutralButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						if (spinnerId == R.id.from_account) {
							fromAccount.setSelection(fromAccountIndex);
						} else {
							toAccount.setSelection(toAccountIndex);
						}
					}
				});
		addAccountDialog.show();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			InputMethodManager imm = (InputMethodManager) v.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
			}

			String amount = this.transferAmount.getText().toString().trim();
			amount = amount.replace("￥", "");
			amount = amount.replace(",", "");

			if (amount.length() > 0) {
				this.transferAmount.setText("￥"
						+ Constant.df.format(Double.parseDouble(amount)));
			} else {
				this.transferAmount.setText("￥");
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.transfer_amount_edit:
			// Both branches depend on inputListener, so setInputListener must come before the user
			// can tap these views.
			this.inputListener.showNumDialog();
			break;
		case R.id.transfer_time:
			inputListener.showCalendar();
			break;
		default:
			break;
		}
	}

	private void makeToast(int id) {
		Toast.makeText(getActivity(), id, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Checks run in order: the amount must be non-empty and parse to a value above 0, and the two
	 * accounts must differ. Each failure shows its own toast and writes nothing. Both indices
	 * start at 0, so saving before changing either spinner gives the from_equal_to toast.
	 */
	public void saveTransfer(boolean isSave) {
		String transferAmountTmp = this.transferAmount.getText().toString()
				.trim();
		transferAmountTmp = transferAmountTmp.replace("￥", "");
		transferAmountTmp = transferAmountTmp.replace(",", "");
		if (transferAmountTmp.length() == 0) {
			makeToast(R.string.amount_is_null);
		} else {
			double transferAmountV = Double.parseDouble(transferAmountTmp);
			if (0 >= transferAmountV) {
				makeToast(R.string.amount_is_zero);
			} else {
				if (fromAccountIndex == toAccountIndex) {
					makeToast(R.string.from_equal_to);
				} else {
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");

					SQLiteDatabase db = DBHelper.initDBHelper(getActivity())
							.getWritableDatabase();

					ContentValues cv = new ContentValues();
					cv.put("from_account_id", accounts.get(fromAccountIndex)
							.getCid());
					cv.put("to_account_id", accounts.get(toAccountIndex)
							.getCid());
					// The description joins the two account names with 到, e.g. 现金 and 银行卡 give
					// 现金到银行卡.
					cv.put("des", accounts.get(fromAccountIndex).getName()
							+ "到"
							+ accounts.get(toAccountIndex).getName());
					cv.put("encrypt_amount", transferAmountV);
					cv.put("surrency", "￥");
					// trade_date is the shown date, a space and the time_right string resource.
					cv.put("trade_date", this.transferTime.getText().toString()
							+ " " + this.getResources().getString(R.string.time_right));
					cv.put("memo", this.transferRemark.getText().toString());
					cv.put("created_by", this.getResources().getString(R.string.create_by));

					String currentTime = sdf.format(new Date());

					cv.put("created_at", currentTime);
					cv.put("updated_at", currentTime);

					db.insert("transfer", null, cv);

					cv.clear();
					// The amount is bound as text, and SQLite applies the arithmetic to the stored
					// column. For example, 100.5 taken from a balance of 500 leaves 399.5, and the
					// same 100.5 is added to the target row below.
					db.execSQL(
							"update accounts set encrypt_amount = encrypt_amount - ?, updated_at = ? where cid = ?",
							new String[] {
									transferAmountV + "", currentTime,
									accounts.get(fromAccountIndex).getCid() });

					cv.clear();
					db.execSQL(
							"update accounts set encrypt_amount = encrypt_amount + ?, updated_at = ? where cid = ?",
							new String[] { transferAmountV + "", currentTime,
									accounts.get(toAccountIndex).getCid() });
					
					// Sent after both balance updates, so receivers of SYNC_DATA see the finished
					// transfer.
					Intent intent = new Intent(BroadcastControl.SYNC_DATA);
					getActivity().sendBroadcast(intent);
					
					// When isSave is false, the record screen is started again on tab index 2. In
					// both cases the current activity finishes below.
					if (!isSave) {
						Intent startActivityIntent = new Intent();
						startActivityIntent.setClass(getActivity(),
								CreateRecordTabhostActivity.class);
						startActivityIntent.putExtra("tab_index", 2);
						getActivity().startActivity(startActivityIntent);
						getActivity().overridePendingTransition(R.anim.zoom_exit, R.anim.zoom_center);
					}

					// Counts one transfer event under the jiyibi event id before the activity
					// closes.
					StatService.onEvent(getActivity(), "jiyibi",
							"transfer", 1);
					getActivity().finish();
				}
			}
		}
	}
}
