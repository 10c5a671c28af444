/*
 * Home screen fragment with buttons for the menu, a new record and the city, above a list of
 * quick-record template buttons three to a row. Each onResume reloads the active templates from
 * SQLite into the list the adapter shows. showInputNumeView asks for an amount; confirming it
 * makes saveRecord insert a transfer, income or pay row, move the account balances, count the
 * template's use, broadcast SYNC_DATA and reload the buttons. A city chosen in SwitchCityActivity
 * is saved to preferences and to SessionManager.
 */
package com.telvevel.accountbook.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.telvevel.accountbook.CreateRecordTabhostActivity;
import com.telvevel.accountbook.R;
import com.telvevel.accountbook.SwitchCityActivity;
import com.telvevel.accountbook.adapter.TemplateAdapter;
import com.telvevel.accountbook.broadcast.BroadcastControl;
import com.telvevel.accountbook.data.DBHelper;
import com.telvevel.accountbook.data.Template;
import com.telvevel.accountbook.session.SessionManager;
import com.telvevel.accountbook.view.InputNumView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 首页：菜单、记一笔、城市和快捷记
 */
public class MainFragment extends Fragment implements View.OnClickListener, TemplateAdapter.InputNumViewListener {

	/**
	 * onActivityResult checks this code to recognise the city picker's result.
	 */
	private static final int CITY_REQUEST_CODE = 1;

	/**
	 * Set through setMenuListener. onClick calls it without a null check, so it must be set before
	 * the menu button can be tapped.
	 */
	private MenuListener listener;
	private SessionManager sm = SessionManager.getInstance();
	/**
	 * Kept as a field so onActivityResult can change the button text after a new city is chosen.
	 */
	private Button cityBtn;
	private TemplateAdapter adapter;
	// The adapter keeps this list itself, so reloads change it in place.
	private List<HashMap<String, Template>> templateList = new ArrayList<HashMap<String, Template>>();

	/**
	 * Fragment needs a public no-argument constructor so the framework can recreate it.
	 */
	public MainFragment() {
	}

	public void setMenuListener(MenuListener menuListener) {
		listener = menuListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the container adds the returned view itself.
		View view = inflater.inflate(R.layout.main_fragment, container, false);
		view.findViewById(R.id.main_menu_btn).setOnClickListener(this);
		view.findViewById(R.id.main_record_btn).setOnClickListener(this);
		cityBtn = (Button) view.findViewById(R.id.main_city_btn);
		// Starts from the city held in SessionManager; onActivityResult replaces it after a new
		// choice.
		cityBtn.setText(sm.getCity());
		cityBtn.setOnClickListener(this);

		ListView list = (ListView) view.findViewById(R.id.main_template_list);
		adapter = new TemplateAdapter(getActivity());
		adapter.setInputNumViewListener(this);
		// The list starts empty; rows first appear when onResume calls getAllTemplates.
		adapter.setList(templateList);
		list.setAdapter(adapter);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the foreground, so templates changed on other screens show up
		// here.
		getAllTemplates();
	}

	/**
	 * 快捷记按钮：每行三个，少于12个时末尾加"添加"（cid "-1"）
	 */
	private void getAllTemplates() {
		List<Template> templates = new ArrayList<Template>();
		SQLiteDatabase db = DBHelper.initDBHelper(getActivity()).getReadableDatabase();
		// Only rows with active_flag = 1 are read. There is no ORDER BY, so the button order is
		// whatever SQLite returns.
		Cursor c = db.rawQuery("select * from templates where active_flag = 1", null);
		while (c.moveToNext()) {
			Template template = new Template();
			template.setCid(c.getString(c.getColumnIndex("cid")));
			template.setName(c.getString(c.getColumnIndex("name")));
			templates.add(template);
		}
		c.close();
		// Eleven active templates give twelve buttons with "添加" last. With twelve or more, no add
		// button is shown.
		if (templates.size() < 12) {
			Template add = new Template();
			add.setCid("-1");
			add.setName("添加");
			templates.add(add);
		}

		// Cleared in place rather than replaced, because the adapter holds this same list object.
		templateList.clear();
		HashMap<String, Template> map = null;
		// Packs the templates three to a map, under the keys template0, template1 and template2.
		// With 7 templates, i = 0, 3 and 6 start new maps, so the rows hold 3, 3 and 1; a short
		// last row simply has no later keys.
		for (int i = 0; i < templates.size(); i++) {
			if (i % 3 == 0) {
				map = new HashMap<String, Template>();
				templateList.add(map);
			}
			// map is never null here, because i = 0 meets i % 3 == 0 and creates the first map.
			map.put("template" + (i % 3), templates.get(i));
		}
		adapter.notifyDataSetChanged();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_menu_btn:
			listener.showMenu();
			break;
		case R.id.main_record_btn:
			Intent intent = new Intent();
			intent.setClass(getActivity(), CreateRecordTabhostActivity.class);
			startActivity(intent);
			break;
		case R.id.main_city_btn:
			Intent cityIntent = new Intent();
			cityIntent.setClass(getActivity(), SwitchCityActivity.class);
			// Started for a result, so onActivityResult receives the chosen name under the extra
			// "city".
			startActivityForResult(cityIntent, CITY_REQUEST_CODE);
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancels and other request codes are ignored; data is read only when the result is
		// RESULT_OK.
		if (requestCode == CITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			String city = data.getStringExtra("city");
			// Written to the account_book preferences so the choice outlasts the process, and to
			// SessionManager for the running session. commit writes synchronously.
			SharedPreferences.Editor editor = getActivity().getSharedPreferences("account_book", Context.MODE_PRIVATE).edit();
			editor.putString("city", city);
			editor.commit();
			sm.setCity(city);
			cityBtn.setText(city);
		}
	}

	public void showInputNumeView(final String cid) {
		final InputNumView view = (InputNumView) LayoutInflater.from(getActivity()).inflate(R.layout.input_num_view, null);
		view.initView();
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setView(view);
		// Only the OK button saves; the cancel button just closes the dialog. cid and view are
		// final so this listener can read them when it runs.
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				saveRecord(cid, view.getAmountValue());
			}
		}).setNegativeButton("取消", null);
		dialog.show();
	}

	/**
	 * 按快捷记记一笔：与支出、收入、转账页面的保存写入相同的列
	 */
	private void saveRecord(String cid, String amountText) {
		// Removes spaces, the ￥ sign and thousands commas from the keypad text: "￥1,234.50"
		// becomes "1234.50".
		String amountStr = amountText.trim().replace("￥", "").replace(",", "");
		if (amountStr.length() == 0) {
			makeToast(R.string.amount_is_null);
			return;
		}
		// Empty text stops earlier with a toast. Text that is still not a number after stripping
		// makes parseDouble throw NumberFormatException.
		double amountValue = Double.parseDouble(amountStr);
		// Zero or negative amounts stop here, before anything is written.
		if (0 >= amountValue) {
			makeToast(R.string.amount_is_zero);
			return;
		}
		SQLiteDatabase db = DBHelper.initDBHelper(getActivity()).getWritableDatabase();
		// The result of moveToFirst is not checked, so cid must name an existing template row.
		Cursor c = db.rawQuery("select * from templates where cid = ?", new String[] { cid });
		c.moveToFirst();
		String bookType = c.getString(c.getColumnIndex("book_type"));
		String accountId = c.getString(c.getColumnIndex("account_id"));
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		// The trade date is today's date followed by the time text from R.string.time_right. now
		// stamps created_at and updated_at.
		String tradeDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " "
				+ getResources().getString(R.string.time_right);

		// The columns every kind of record writes; each kind adds its own below.
		ContentValues cv = new ContentValues();
		cv.put("encrypt_amount", amountValue);
		cv.put("surrency", "￥");
		cv.put("trade_date", tradeDate);
		cv.put("memo", c.getString(c.getColumnIndex("memo")));
		cv.put("created_by", getResources().getString(R.string.create_by));
		cv.put("created_at", now);
		cv.put("updated_at", now);
		// The book type picks the table: "Transfer" goes to transfer, "Income" to incomes, and any
		// other value, null included, to pays.
		if ("Transfer".equals(bookType)) {
			String toAccountId = c.getString(c.getColumnIndex("to_account_id"));
			cv.put("from_account_id", accountId);
			cv.put("to_account_id", toAccountId);
			// Names are read before any balance changes; an account with no matching row gives the
			// text "null".
			cv.put("des", getAccountName(db, accountId) + "到" + getAccountName(db, toAccountId));
			db.insert("transfer", null, cv);
			// The amount is bound as a String, so 25.5 goes in as "25.5". Money leaves the from
			// account and enters the to account.
			db.execSQL("update accounts set encrypt_amount = encrypt_amount - ?, updated_at = ? where cid = ?",
					new String[] { amountValue + "", now, accountId });
			db.execSQL("update accounts set encrypt_amount = encrypt_amount + ?, updated_at = ? where cid = ?",
					new String[] { amountValue + "", now, toAccountId });
		} else if ("Income".equals(bookType)) {
			cv.put("category", c.getString(c.getColumnIndex("category")));
			cv.put("category_name", c.getString(c.getColumnIndex("category_name")));
			cv.put("member", getMemberId(db));
			cv.put("account_id", accountId);
			cv.put("accounting_item", getResources().getString(R.string.default_project_id));
			db.insert("incomes", null, cv);
			// An income raises its account's balance by the amount.
			db.execSQL("update accounts set encrypt_amount = encrypt_amount + ?, updated_at = ? where cid = ?",
					new String[] { amountValue + "", now, accountId });
		} else {
			cv.put("category", c.getString(c.getColumnIndex("category")));
			cv.put("subcategory", c.getString(c.getColumnIndex("subcategory")));
			cv.put("category_name", c.getString(c.getColumnIndex("category_name")));
			cv.put("member", getMemberId(db));
			cv.put("allow_flag", getResources().getString(R.string.dafault_payment));
			// unneed = 1 stores flag "1" with real_unneed_amount equal to the whole amount;
			// anything else stores flag "2" with 0.
			if (c.getInt(c.getColumnIndex("unneed")) == 1) {
				cv.put("unneed_flag", "1");
				cv.put("real_unneed_amount", amountValue);
			} else {
				cv.put("unneed_flag", "2");
				cv.put("real_unneed_amount", "0");
			}
			cv.put("input_from", getResources().getString(R.string.input_from));
			cv.put("account_id", accountId);
			cv.put("accounting_item", getResources().getString(R.string.default_project_id));
			db.insert("pays", null, cv);
			// An expense lowers its account's balance by the amount.
			db.execSQL("update accounts set encrypt_amount = encrypt_amount - ?, updated_at = ? where cid = ?",
					new String[] { amountValue + "", now, accountId });
		}
		// The template cursor stays open until here because every branch reads columns from it.
		c.close();

		// Counts one more use of this template, whatever the book type.
		db.execSQL("update templates set cached_count = cached_count + 1, updated_at = ? where cid = ?",
				new String[] { now, cid });

		// The broadcast goes out after all the writes, then the buttons are reloaded so
		// cached_count changes are picked up.
		Intent intent = new Intent(BroadcastControl.SYNC_DATA);
		getActivity().sendBroadcast(intent);
		getAllTemplates();
	}

	/**
	 * cid最小的成员，没有成员时为""（与记一笔页面相同）
	 */
	private String getMemberId(SQLiteDatabase db) {
		String memberId = "";
		Cursor c = db.rawQuery("select * from members order by cid ASC limit 1 offset 0", null);
		if (c.moveToFirst()) {
			memberId = c.getString(c.getColumnIndex("cid"));
		}
		c.close();
		return memberId;
	}

	/**
	 * Returns the name of the account with this cid, or null when no row matches.
	 */
	private String getAccountName(SQLiteDatabase db, String accountId) {
		String name = null;
		Cursor c = db.rawQuery("select name from accounts where cid = ?", new String[] { accountId });
		if (c.moveToFirst()) {
			name = c.getString(0);
		}
		c.close();
		return name;
	}

	private void makeToast(int id) {
		Toast.makeText(getActivity(), id, Toast.LENGTH_SHORT).show();
	}
}
