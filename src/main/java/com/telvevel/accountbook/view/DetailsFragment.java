/*
 * Shows one month's pay, income and transfer records from the local SQLite database as an
 * expandable list grouped by day, newest day first, under a header with the month's income and pay
 * totals. onCreateView reads the month from the "datetime" argument, caches active account names
 * and builds the views; onResume then reloads every day group, expands them all and recomputes the
 * totals. The static search method posts a key to the handler created with the view, which
 * rebuilds the list filtered by memo, category or account name. Tapping a row opens the edit
 * screen for that record's type with its cid, while tapping a day header does nothing.
 */
package com.telvevel.accountbook.view;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.telvevel.accountbook.Constant;
import com.telvevel.accountbook.EditIncomeActivity;
import com.telvevel.accountbook.EditPayActivity;
import com.telvevel.accountbook.EditTransferActivity;
import com.telvevel.accountbook.R;
import com.telvevel.accountbook.adapter.DetailsAdapter;
import com.telvevel.accountbook.data.DBHelper;
import com.telvevel.accountbook.data.Details;
import com.telvevel.accountbook.data.DetailsGroup;
import com.telvevel.accountbook.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DetailsFragment extends Fragment implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {
	private ExpandableListView detailsList;
	private List<DetailsGroup> groupList;
	private DetailsAdapter detailsAdapter;
	private TextView incomeAndPay;
	/**
	 * Maps account cid to account name for active accounts only; it is used to put the account
	 * name into each row's description.
	 */
	private HashMap<String, String> accountMap;
	
	/**
	 * Compared with the first seven characters of trade_date, so it must equal that prefix exactly
	 * for any record to be found.
	 */
	private String datetime;
	
	/**
	 * Static, so each onCreateView replaces it and search reaches only the fragment whose view was
	 * created most recently.
	 */
	private static SearchHandler handler;
	
	/**
	 * onCreateView overwrites this from the arguments, so a value set here lasts only for reloads
	 * after the view exists.
	 */
	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		handler = new SearchHandler();
		// The fragment must be created with an arguments Bundle; without it getArguments() returns
		// null and this line throws.
		datetime = getArguments().getString("datetime");
		accountMap = new HashMap<String, String>();
		// Must run before any list load, because both loaders build row descriptions from
		// accountMap.
		getAllAccounts();
		View view = inflater.inflate(R.layout.details_fragment, container, false);
		// Also creates groupList, which onResume clears; skipping this would make that clear fail.
		initDetailsView(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The old list is emptied and then replaced by a freshly queried one, so no rows from an
		// earlier load remain.
		groupList.clear();
		groupList = getAllDetails(datetime);
		// A new adapter is built on every resume instead of updating the old one, which resets the
		// list's expansion state.
		detailsAdapter = new DetailsAdapter(getActivity());
		detailsAdapter.setGroupList(groupList);
		detailsList.setAdapter(detailsAdapter);
		
		detailsAdapter.notifyDataSetChanged();
		
		// A fresh adapter starts with every group collapsed, so the count read here is the number
		// of day groups and each one is expanded.
		int count = detailsList.getCount();
		for ( int i = 0; i < count; i++){
		    detailsList.expandGroup(i);
		}
		getPayAndIncome(datetime);
	}
	
	/**
	 * Sums only rows with state = 0 whose trade_date starts with the month; transfers are not
	 * counted in either total.
	 */
	private void getPayAndIncome(String datetime) {
		LogUtil.i("date_time : " + datetime);
		SQLiteDatabase db = DBHelper.initDBHelper(getActivity()).getReadableDatabase();		
		double pay = 0;
		// SQLite total() yields 0.0 for no matching rows rather than NULL, so an empty month shows
		// zero instead of failing.
		Cursor c = db.rawQuery("select total(encrypt_amount) AS amount from pays where substr(trade_date, 1, 7) = ? AND state = 0", new String[]{datetime});
		if (c.moveToFirst()) {
			pay = c.getDouble(c.getColumnIndex("amount"));
		}
		c.close();
		double income = 0;
		c = db.rawQuery("select total(encrypt_amount) AS amount from incomes where substr(trade_date, 1, 7) = ? AND state = 0", new String[]{datetime});
		if (c.moveToFirst()) {
			income = c.getDouble(c.getColumnIndex("amount"));
		}	
		c.close();
		incomeAndPay.setText("收：￥" + Constant.df.format(income) + "     支：￥" + Constant.df.format(pay));
	}
	
	/**
	 * Same grouping as the unfiltered loader, but keeps only records whose memo, category or
	 * account name contains the key.
	 */
	private List<DetailsGroup> getAllDetails(String datetime, String key) {
		LogUtil.i("getAllDetails" + datetime);
		// Wrapping in % makes LIKE a substring match: key "food" becomes "%food%" and matches memo
		// "fast food lunch".
		key = "%" + key + "%";
		SQLiteDatabase db = DBHelper.initDBHelper(getActivity()).getReadableDatabase();
		
		List<DetailsGroup> groups = new ArrayList<DetailsGroup>();
		// UNION merges the day prefixes of the three tables, so a day with both a pay and a
		// transfer appears once; the LEFT JOIN keeps records with no matching account, whose null
		// name simply never matches the key.
		Cursor ccc = db.rawQuery("select * from (select distinct substr(trade_date, 1, 10) AS trade_date from pays LEFT JOIN accounts ON pays.account_id = accounts.cid where substr(trade_date, 1, 7) = ? AND (pays.memo like ? OR category_name like ? OR name like ?) AND state = 0 " +
				"UNION select distinct substr(trade_date, 1, 10) AS trade_date from incomes LEFT JOIN accounts ON incomes.account_id = accounts.cid where substr(trade_date, 1, 7) = ? AND (incomes.memo like ? OR category_name like ? OR name like ?) AND state = 0 " +
				"UNION select distinct substr(trade_date, 1, 10) AS trade_date from transfer LEFT JOIN accounts ON transfer.from_account_id = accounts.cid where substr(trade_date, 1, 7) = ? AND (transfer.memo like ? OR des like ? OR name like ?) AND state = 0) order by trade_date DESC", 
				new String[]{datetime, key, key, key, datetime, key, key, key, datetime, key, key, key});
		// Each day group issues its own per-day query below, so a month with 20 active days runs
		// 21 queries.
		if (ccc.moveToFirst()) {
			do {
				LogUtil.i("trade_date : " + ccc.getString(ccc.getColumnIndex("trade_date")));
				DetailsGroup group = new DetailsGroup();
				String date = ccc.getString(ccc.getColumnIndex("trade_date"));
				group.setTradeDate(date);
				List<Details> details = new ArrayList<Details>();
				// UNION ALL keeps every record; the type column tags the source table, incomes and
				// transfers get unneed_flag 0, and transfer's des and from_account_id are renamed
				// so all three parts share one column layout.
				Cursor cc = db.rawQuery("select pays.cid, pays.encrypt_amount, pays.unneed_flag, pays.memo, pays.category_name, pays.account_id, 1 AS type, pays.trade_date from pays LEFT JOIN accounts ON pays.account_id = accounts.cid where substr(trade_date, 1, 10) = ? AND (pays.memo like ? OR category_name like ? OR name like ?) AND state = 0 " +
						"UNION ALL select incomes.cid, incomes.encrypt_amount, 0 AS unneed_flag, incomes.memo, incomes.category_name, incomes.account_id, 2 AS type, incomes.trade_date from incomes LEFT JOIN accounts ON incomes.account_id = accounts.cid where substr(trade_date, 1, 10) = ? AND (incomes.memo like ? OR category_name like ? OR name like ?) AND state = 0 " +
						"UNION ALL select transfer.cid, transfer.encrypt_amount, 0 AS unneed_flag, transfer.memo, transfer.des AS category_name, transfer.from_account_id AS account_id, 3 AS type, transfer.trade_date from transfer LEFT JOIN accounts ON transfer.from_account_id = accounts.cid where substr(trade_date, 1, 10) = ? AND (transfer.memo like ? OR des like ? OR name like ?) AND state = 0", 
						new String[]{date, key, key, key, date, key, key, key, date, key, key, key});
				if (cc.moveToFirst()) {
					do {
						Details detail = new Details();
						detail.setAmount(cc.getDouble(cc.getColumnIndex("encrypt_amount")));
						detail.setCid(cc.getString(cc.getColumnIndex("cid")));
						int type = cc.getInt(cc.getColumnIndex("type"));
						detail.setType(type);
						detail.setRemark(cc.getString(cc.getColumnIndex("memo")));
						detail.setFromAccount(cc.getString(cc.getColumnIndex("account_id")));
						detail.setTitle(cc.getString(cc.getColumnIndex("category_name")));
						String des = "";
						// Types 1 and 2 describe a row as account name then memo; a pay with
						// unneed_flag 1 gets the 非必需 label first.
						switch (type) {
						case 1:
							if (cc.getInt(cc.getColumnIndex("unneed_flag")) == 1) {
								des += "非必需  " + accountMap.get(cc.getString(cc.getColumnIndex("account_id"))) + "  " + cc.getString(cc.getColumnIndex("memo"));
							} else {
								des += accountMap.get(cc.getString(cc.getColumnIndex("account_id"))) + "  " + cc.getString(cc.getColumnIndex("memo"));
							}
							break;
						case 2:
							des += accountMap.get(cc.getString(cc.getColumnIndex("account_id"))) + "  " + cc.getString(cc.getColumnIndex("memo"));
							break;
						case 3:
							// For transfers the des text stands in for both title and description,
							// with 到 replaced by a dash.
							des += cc.getString(cc.getColumnIndex("category_name")).replace("到", "-") + " " + cc.getString(cc.getColumnIndex("memo"));							
							break;
						}
						detail.setDes(des);
						details.add(detail);
					} while (cc.moveToNext());
				}
				cc.close();
				group.setDetails(details);
				groups.add(group);
			} while (ccc.moveToNext());
		}
		ccc.close();
		return groups;
	}
	
	/**
	 * Unfiltered loader used by onResume: every record with state = 0 in the month, grouped by
	 * day, without joining accounts.
	 */
	private List<DetailsGroup> getAllDetails(String datetime) {
		LogUtil.i("getAllDetails" + datetime);
		SQLiteDatabase db = DBHelper.initDBHelper(getActivity()).getReadableDatabase();
		
		List<DetailsGroup> groups = new ArrayList<DetailsGroup>();
		Cursor ccc = db.rawQuery("select * from (select distinct substr(trade_date, 1, 10) AS trade_date from pays where substr(trade_date, 1, 7) = ? AND state = 0 " +
				"UNION select distinct substr(trade_date, 1, 10) AS trade_date from incomes where substr(trade_date, 1, 7) = ? AND state = 0 " +
				"UNION select distinct substr(trade_date, 1, 10) AS trade_date from transfer where substr(trade_date, 1, 7) = ? AND state = 0) order by trade_date DESC", 
				new String[]{datetime, datetime, datetime});
		if (ccc.moveToFirst()) {
			do {
				LogUtil.i("trade_date : " + ccc.getString(ccc.getColumnIndex("trade_date")));
				DetailsGroup group = new DetailsGroup();
				String date = ccc.getString(ccc.getColumnIndex("trade_date"));
				group.setTradeDate(date);
				List<Details> details = new ArrayList<Details>();
				// Per-day query with the same column layout and type tags as the filtered version,
				// so the row building below is identical.
				Cursor cc = db.rawQuery("select pays.cid, pays.encrypt_amount, pays.unneed_flag, pays.memo, pays.category_name, pays.account_id, 1 AS type from pays where substr(trade_date, 1, 10) = ? AND state = 0 " +
						"UNION ALL select incomes.cid, incomes.encrypt_amount, 0 AS unneed_flag, incomes.memo, incomes.category_name, incomes.account_id, 2 AS type from incomes where substr(trade_date, 1, 10) = ? AND state = 0 " +
						"UNION ALL select transfer.cid, transfer.encrypt_amount, 0 AS unneed_flag, transfer.memo, transfer.des AS category_name, transfer.from_account_id AS account_id, 3 AS type from transfer where substr(trade_date, 1, 10) = ? AND state = 0", 
						new String[]{date, date, date});
				if (cc.moveToFirst()) {
					do {
						Details detail = new Details();						
						LogUtil.i("account_id : " + accountMap.get(cc.getString(cc.getColumnIndex("account_id"))));
						detail.setAmount(cc.getDouble(cc.getColumnIndex("encrypt_amount")));
						detail.setCid(cc.getString(cc.getColumnIndex("cid")));
						int type = cc.getInt(cc.getColumnIndex("type"));
						detail.setType(type);
						detail.setRemark(cc.getString(cc.getColumnIndex("memo")));
						detail.setFromAccount(cc.getString(cc.getColumnIndex("account_id")));
						detail.setTitle(cc.getString(cc.getColumnIndex("category_name")));
						String des = "";
						switch (type) {
						case 1:
							if (cc.getInt(cc.getColumnIndex("unneed_flag")) == 1) {
								des += "非必需  " + accountMap.get(cc.getString(cc.getColumnIndex("account_id"))) + "  " + cc.getString(cc.getColumnIndex("memo"));
							} else {
								des += accountMap.get(cc.getString(cc.getColumnIndex("account_id"))) + "  " + cc.getString(cc.getColumnIndex("memo"));
							}
							break;
						case 2:
							des += accountMap.get(cc.getString(cc.getColumnIndex("account_id"))) + "  " + cc.getString(cc.getColumnIndex("memo"));
							break;
						case 3:
							des += cc.getString(cc.getColumnIndex("category_name")).replace("到", "-") + " " + cc.getString(cc.getColumnIndex("memo"));							
							break;
						}
						detail.setDes(des);
						details.add(detail);
					} while (cc.moveToNext());
				}
				cc.close();
				group.setDetails(details);
				groups.add(group);
			} while (ccc.moveToNext());
		}
		ccc.close();
		return groups;
	}
	
	private void initDetailsView(View view){
		incomeAndPay = (TextView)view.findViewById(R.id.income_and_pay);
		detailsList = (ExpandableListView)view.findViewById(R.id.details_list);
		detailsList.setOnGroupClickListener(this);
		detailsList.setOnChildClickListener(this);
		// Created empty here so onResume and the handler always have a list to clear.
		groupList = new ArrayList<DetailsGroup>();
	}
	
	private void getAllAccounts() {
		DBHelper dbHelper = DBHelper.initDBHelper(getActivity());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Only active accounts are loaded, so records on inactive accounts get no name from
		// accountMap.
		Cursor cs = db.rawQuery("select cid, name from accounts where active_flag = 1", null);
		if (cs.moveToFirst()) {
			do {
				LogUtil.i(cs.getString(cs.getColumnIndex("cid")) + " : " + cs.getString(cs.getColumnIndex("name")));
				accountMap.put(cs.getString(cs.getColumnIndex("cid")), cs.getString(cs.getColumnIndex("name")));
			} while(cs.moveToNext());
		}		
		cs.close();
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// groupList and the adapter are always replaced together, so these positions index the
		// same data the list displays.
		Details details = groupList.get(groupPosition).getDetails().get(childPosition);
		int type = details.getType();
		Intent intent = new Intent();
		// 1 = pay, 2 = income, 3 = transfer
		switch (type) {
		case 1:
			intent.setClass(getActivity(), EditPayActivity.class);
			break;
		case 2:
			intent.setClass(getActivity(), EditIncomeActivity.class);			
			break;
		case 3:
			intent.setClass(getActivity(), EditTransferActivity.class);			
			break;
		}
		intent.putExtra("cid", details.getCid());
		startActivity(intent);
		// Returning false leaves the click unconsumed, so the list's default child click handling
		// still runs.
		return false;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		// Consuming every group click stops headers from collapsing, so all days stay expanded.
		return true;
	}
	
	/**
	 * Inner class, so it reads and replaces the fragment's list, adapter and month directly.
	 */
	class SearchHandler extends Handler {

		/**
		 * Binds to the looper of the creating thread, which for onCreateView is the main thread,
		 * so handleMessage may touch views.
		 */
		public SearchHandler() {
			super();
		}

		public SearchHandler(Looper L) {
			super(L);
		}

		@Override
		public void handleMessage(Message msg) {
			// Reads the key placed in the bundle by search; the message's what value is not
			// checked.
			String key = msg.getData().getString("key");
			LogUtil.i("key : "+ key);
			// Only the list is rebuilt; the header totals are not recomputed and keep showing the
			// whole month.
			groupList.clear();
			groupList = getAllDetails(datetime, key);
			detailsAdapter = new DetailsAdapter(getActivity());
			detailsAdapter.setGroupList(groupList);
			detailsList.setAdapter(detailsAdapter);
			
			detailsAdapter.notifyDataSetChanged();
			
			// As in onResume, the fresh adapter is collapsed, so this count equals the number of
			// matching days and all are expanded.
			int count = detailsList.getCount();
			for ( int i = 0; i < count; i++){
			    detailsList.expandGroup(i);
			}
		}
	}
	
	// Sends the search key to the current fragment's handler, which reloads the filtered details.
	public static void search(String key) {
		// Before any view has been created the handler is null and the key is dropped without
		// effect.
		if (handler != null) {
			Message msg = new Message();
			// Marks the message with what = 1 and carries the key in a Bundle, the only field
			// handleMessage reads.
			msg.what = 1;
			Bundle bundle = new Bundle();
			bundle.putString("key", key);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
}
