/*
 * Shows the book's recorded transactions month by month, read from the SQLite tables pays, incomes
 * and transfer. onResume builds one header per month from the oldest to the newest trade, selects
 * the newest, and loads that month into whichever list is showing, along with its income and pay
 * totals. Two expandable lists take turns: a horizontal fling loads the next or previous month
 * into the hidden list and animates it in, with list1OnFace recording which list is showing and
 * currentView indexing headerList. The search box filters the showing list by keyword, and tapping
 * a row opens the editor for its type, passing its cid.
 */
package com.telvevel.accountbook;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.SearchView;
import android.widget.TextView;

import com.telvevel.accountbook.adapter.DetailsAdapter;
import com.telvevel.accountbook.adapter.HeaderAdapter;
import com.telvevel.accountbook.data.DBHelper;
import com.telvevel.accountbook.data.Details;
import com.telvevel.accountbook.data.DetailsGroup;
import com.telvevel.accountbook.data.DetailsHeader;
import com.telvevel.accountbook.fragment.MenuFragment;
import com.telvevel.accountbook.util.LogUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 明细
 *
 */
public class DetailsActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		ExpandableListView.OnGroupClickListener, View.OnTouchListener, View.OnClickListener,
		ExpandableListView.OnChildClickListener, SearchView.OnQueryTextListener {

	/**
	 * Minimum horizontal travel, in pixels, between the down and up events for a fling to change
	 * month; from x 500 to x 300 is 200, which passes.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	/**
	 * Minimum horizontal fling speed, in the pixels-per-second units GestureDetector reports to
	 * onFling.
	 */
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * Set in onCreateOptionsMenu; onQueryTextSubmit needs it to hide the keyboard.
	 */
	private SearchView searchView;
	/**
	 * The two lists swap roles on each swipe: one shows the current month while the other stays
	 * invisible until it is loaded.
	 */
	private ExpandableListView detailsList1;
	private ExpandableListView detailsList2;
	private Gallery headerGallery;
	/**
	 * Each group list backs the adapter of the list with the same number, and onChildClick reads
	 * rows from it, so it must hold whatever that list last displayed.
	 */
	private List<DetailsGroup> groupList1;
	private List<DetailsGroup> groupList2;
	/**
	 * One entry per month as "yyyy-MM", oldest first, so a higher index is a newer month.
	 */
	private List<DetailsHeader> headerList;
	private DetailsAdapter detailsAdapter1;
	private DetailsAdapter detailsAdapter2;
	private HeaderAdapter headerAdapter;
	private ActionBar actionBar;
	private TextView incomeAndPay;
	/**
	 * Account cid to name, for active accounts only; built once in onCreate and read when row
	 * descriptions are built.
	 */
	private HashMap<String, String> accountMap;
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	/**
	 * Starts false, so the first load in onResume goes into list 2.
	 */
	boolean list1OnFace = false;
	/**
	 * Reset on every onResume to the last header index; onFling stops left swipes there.
	 */
	private static int maxTabIndex = 2;
	/**
	 * Index into headerList of the month shown, or -1 when there are no months.
	 */
	int currentView = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);
		MenuFragment.showContent();
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bg_color));
		// Looks up the platform's own action bar title view by resource name so its text colour
		// can be set.
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView title = (TextView) findViewById(titleId);
		title.setTextColor(getResources().getColor(R.color.white));
		accountMap = new HashMap<String, String>();
		// Must run before any month is loaded, since getAllDetails reads account names from
		// accountMap.
		getAllAccounts();
		incomeAndPay = (TextView) findViewById(R.id.income_and_pay);
		detailsList1 = (ExpandableListView) findViewById(R.id.details_list_1);
		detailsList1.setOnGroupClickListener(this);
		detailsList1.setOnChildClickListener(this);
		detailsList2 = (ExpandableListView) findViewById(R.id.details_list_2);
		detailsList2.setOnGroupClickListener(this);
		detailsList2.setOnChildClickListener(this);
		headerGallery = (Gallery) findViewById(R.id.header_gallay);
		headerGallery.setOnItemClickListener(this);
		groupList1 = new ArrayList<DetailsGroup>();
		groupList2 = new ArrayList<DetailsGroup>();
		headerList = new ArrayList<DetailsHeader>();
		// Fed every touch by dispatchTouchEvent; MyGestureDetector turns horizontal flings into
		// month changes.
		gestureDetector = new GestureDetector(new MyGestureDetector());
		gestureListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
	}

	/**
	 * Rebuilds headers, adapters and totals each time the activity comes to the front, so changes
	 * made in the editors started from onChildClick appear on return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		headerList = selectDetails();
		headerAdapter = new HeaderAdapter(this);
		headerAdapter.setDetails(headerList);
		headerGallery.setAdapter(headerAdapter);
		// The newest month is last in headerList, so the view opens on it.
		headerGallery.setSelection(headerList.size() - 1);
		currentView = headerList.size() - 1;
		maxTabIndex = headerList.size() - 1;
		// Fresh adapters each time; both lists get one below, and the hidden list keeps the groups
		// it held before.
		detailsAdapter1 = new DetailsAdapter(this);
		detailsAdapter2 = new DetailsAdapter(this);
		// An empty header list leaves currentView at -1: no month is loaded, and what the lists and
		// the totals showed goes. Otherwise the list showing gets the month.
		if (currentView > -1) {
			if (list1OnFace) {
				groupList1 = getAllDetails(headerList.get(currentView).getDateValue());
			} else {
				groupList2 = getAllDetails(headerList.get(currentView).getDateValue());
			}
			getPayAndIncome(headerList.get(currentView).getDateValue());
		} else {
			groupList1.clear();
			groupList2.clear();
			incomeAndPay.setText("");
		}
		detailsAdapter1.setGroupList(groupList1);
		detailsList1.setAdapter(detailsAdapter1);
		detailsAdapter2.setGroupList(groupList2);
		detailsList2.setAdapter(detailsAdapter2);
		// Right after setAdapter every group is collapsed, so the flat item count equals the group
		// count; it is read once before the loop because each expandGroup adds child rows to that
		// count.
		int groupCount = detailsList1.getCount();
		for (int i = 0; i < groupCount; i++) {
			detailsList1.expandGroup(i);
		}
		groupCount = detailsList2.getCount();
		for (int i = 0; i < groupCount; i++) {
			detailsList2.expandGroup(i);
		}
	}

	/**
	 * 查询所有账户
	 */
	private void getAllAccounts() {
		DBHelper mHelper = DBHelper.initDBHelper(this);
		SQLiteDatabase db = mHelper.getReadableDatabase();
		// 查询所有启用的账户
		Cursor cs = db.rawQuery("select cid, name from accounts where active_flag = 1", null);
		// A repeated cid would overwrite the earlier name, as HashMap.put keeps the last value.
		if (cs.moveToFirst()) {
			do {
				LogUtil.i(cs.getString(cs.getColumnIndex("cid")) + " : "
						+ cs.getString(cs.getColumnIndex("name")));
				accountMap.put(cs.getString(cs.getColumnIndex("cid")), cs.getString(cs.getColumnIndex("name")));
			} while (cs.moveToNext());
		}
		cs.close();
	}

	/**
	 * 搜索明细
	 */
	private void searchDetails(String key) {
		// With no months there is nothing to filter, so the search does nothing.
		if (currentView >= 0) {
			if (list1OnFace) {
				// Clearing first empties the list object the adapter still holds before a new list
				// replaces it.
				groupList1.clear();
				groupList1 = getAllDetails(headerList.get(currentView).getDateValue(), key);
				detailsAdapter1.setGroupList(groupList1);
				// Setting the adapter again rebuilds the list with all groups collapsed, hence the
				// expand loop that follows.
				detailsList1.setAdapter(detailsAdapter1);
				detailsAdapter1.notifyDataSetChanged();
				int groupCount = detailsList1.getCount();
				for (int i = 0; i < groupCount; i++) {
					detailsList1.expandGroup(i);
				}
			} else {
				groupList2.clear();
				groupList2 = getAllDetails(headerList.get(currentView).getDateValue(), key);
				detailsAdapter2.setGroupList(groupList2);
				detailsList2.setAdapter(detailsAdapter2);
				detailsAdapter2.notifyDataSetChanged();
				int groupCount = detailsList2.getCount();
				for (int i = 0; i < groupCount; i++) {
					detailsList2.expandGroup(i);
				}
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// When the detector reports it used the event, which here happens when onScroll sees a
		// mostly horizontal move, the event becomes ACTION_CANCEL before normal dispatch, so the
		// lists drop their own scroll or click for that gesture; the detector has already read the
		// real action.
		if (gestureDetector.onTouchEvent(event)) {
			event.setAction(MotionEvent.ACTION_CANCEL);
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.details, menu);
		searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setOnQueryTextListener(this);
		// The button is hidden, but the keyboard's search key still calls onQueryTextSubmit.
		searchView.setSubmitButtonEnabled(false);
		return true;
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// distance值的正负代表方向，绝对值代表距离
			if (Math.abs(distanceY) < Math.abs(distanceX)) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// Mostly vertical flings are left to the lists for scrolling.
				if (Math.abs(velocityX) < Math.abs(velocityY)) {
					return false;
				}
				int oldIndex = currentView;
				// Start x minus end x above 120 means the finger moved left, so the next, newer
				// month slides in from the right.
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// 向左滑动 ，视图向左移
					LogUtil.i("test" + "right");
					// At the newest month a left swipe does nothing.
					if (currentView != maxTabIndex) {
						currentView = oldIndex + 1;
						headerGallery.setSelection(currentView);
						if (list1OnFace) {
							// The hidden list is made visible before its animation starts so the
							// push-in can be seen; the flag flips before the load so the month
							// goes into the list now showing.
							detailsList2.setVisibility(View.VISIBLE);
							detailsList1.startAnimation(AnimationUtils.loadAnimation(DetailsActivity.this,
									R.anim.push_left_out));
							detailsList2.startAnimation(AnimationUtils.loadAnimation(DetailsActivity.this,
									R.anim.push_left_in));
							list1OnFace = false;
							detailsList1.setVisibility(View.INVISIBLE);

							groupList2.clear();
							groupList2 = getAllDetails(headerList.get(currentView).getDateValue());
							detailsAdapter2.setGroupList(groupList2);
							detailsList2.setAdapter(detailsAdapter2);
							detailsAdapter2.notifyDataSetChanged();
							int groupCount = detailsList2.getCount();
							for (int i = 0; i < groupCount; i++) {
								detailsList2.expandGroup(i);
							}
						} else {
							detailsList1.setVisibility(View.VISIBLE);
							detailsList2.startAnimation(AnimationUtils.loadAnimation(DetailsActivity.this,
									R.anim.push_left_out));
							detailsList1.startAnimation(AnimationUtils.loadAnimation(DetailsActivity.this,
									R.anim.push_left_in));
							list1OnFace = true;
							detailsList2.setVisibility(View.INVISIBLE);

							groupList1.clear();
							groupList1 = getAllDetails(headerList.get(currentView).getDateValue());
							detailsAdapter1.setGroupList(groupList1);
							detailsList1.setAdapter(detailsAdapter1);
							detailsAdapter1.notifyDataSetChanged();
							int groupCount = detailsList1.getCount();
							for (int i = 0; i < groupCount; i++) {
								detailsList1.expandGroup(i);
							}
						}
						// Totals follow the month whichever list received it.
						getPayAndIncome(headerList.get(currentView).getDateValue());
					}
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// 向右滑动
					LogUtil.i("test" + "left");
					// A right swipe moves to the older month and stops at index 0.
					if (currentView != 0) {
						currentView = oldIndex - 1;
						headerGallery.setSelection(currentView);
						if (list1OnFace) {
							detailsList2.setVisibility(View.VISIBLE);
							detailsList1.startAnimation(AnimationUtils.loadAnimation(DetailsActivity.this,
									R.anim.push_right_out));
							detailsList2.startAnimation(AnimationUtils.loadAnimation(DetailsActivity.this,
									R.anim.push_right_in));
							list1OnFace = false;
							detailsList1.setVisibility(View.INVISIBLE);

							groupList2.clear();
							groupList2 = getAllDetails(headerList.get(currentView).getDateValue());
							detailsAdapter2.setGroupList(groupList2);
							detailsList2.setAdapter(detailsAdapter2);
							detailsAdapter2.notifyDataSetChanged();
							int groupCount = detailsList2.getCount();
							for (int i = 0; i < groupCount; i++) {
								detailsList2.expandGroup(i);
							}
						} else {
							detailsList1.setVisibility(View.VISIBLE);
							detailsList2.startAnimation(AnimationUtils.loadAnimation(DetailsActivity.this,
									R.anim.push_right_out));
							detailsList1.startAnimation(AnimationUtils.loadAnimation(DetailsActivity.this,
									R.anim.push_right_in));
							list1OnFace = true;
							detailsList2.setVisibility(View.INVISIBLE);

							groupList1.clear();
							groupList1 = getAllDetails(headerList.get(currentView).getDateValue());
							detailsAdapter1.setGroupList(groupList1);
							detailsList1.setAdapter(detailsAdapter1);
							detailsAdapter1.notifyDataSetChanged();
							int groupCount = detailsList1.getCount();
							for (int i = 0; i < groupCount; i++) {
								detailsList1.expandGroup(i);
							}
						}
						getPayAndIncome(headerList.get(currentView).getDateValue());
					}
				}
			} catch (Exception e) {
			}
			// Every path returns false, so a fling alone does not make dispatchTouchEvent cancel
			// the release event.
			return false;
		}
	}

	/**
	 * 查询所有有交易的月份
	 */
	private List<DetailsHeader> selectDetails() {
		// Returns an empty list when no live trade exists, which onResume handles by leaving
		// currentView at -1.
		List<DetailsHeader> list = new ArrayList<DetailsHeader>();
		DBHelper mHelper = DBHelper.initDBHelper(this);
		SQLiteDatabase db = mHelper.getReadableDatabase();
		// 查询最大、最小交易时间
		Cursor cs = db
				.rawQuery(
						"SELECT Max(max_d) AS max_date, Min(min_d) AS min_date FROM (SELECT Max(trade_date) AS max_d, Min(trade_date) AS min_d FROM incomes where state = 0 UNION SELECT Max(trade_date) AS max_d, Min(trade_date) AS min_d FROM pays where state = 0 UNION SELECT Max(trade_date) AS max_d, Min(trade_date) AS min_d FROM transfer where state = 0 )",
						null);
		// An aggregate query always returns one row; max and min are null there when all three
		// tables have no row with state 0.
		if (cs.moveToFirst()) {
			if (cs.getString(cs.getColumnIndex("max_date")) != null
					&& cs.getString(cs.getColumnIndex("min_date")) != null) {
				// Headers use "yyyy-MM", the same text the month queries compare against
				// substr(trade_date, 1, 7).
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM");
				String startDate = cs.getString(cs.getColumnIndex("min_date"));
				String endDate = cs.getString(cs.getColumnIndex("max_date"));
				LogUtil.i("max_date : " + endDate + ", min_date : " + startDate);
				// trade_date is parsed as "yyyy-MM-dd HH:mm:ss"; if parsing fails the error is
				// logged and the calendar keeps its initial current time.
				SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Calendar date_from = Calendar.getInstance();
				Calendar date_to = Calendar.getInstance();
				try {
					date_from.setTime(parser.parse(startDate));
					date_to.setTime(parser.parse(endDate));
				} catch (ParseException e) {
					LogUtil.e(e.getMessage(), e);
				}
				// 起始月从第一天开始，结束月取最后一天
				date_from.set(Calendar.DATE, 1);
				date_to.set(Calendar.DATE, 1);
				// roll changes only the day and wraps inside the month, so day 1 becomes the last
				// day of the same month, such as day 30 of a 30-day month, instead of a day in the
				// previous month as add would give.
				date_to.roll(Calendar.DATE, -1);
				Date date2 = date_to.getTime();
				// 循环，得到交易的所有月份
				while (date_from.getTime().before(date2)) {
					DetailsHeader header = new DetailsHeader();
					header.setDateValue(formatter.format(date_from.getTime()));
					list.add(header);
					date_from.add(Calendar.MONTH, 1);
				}
			}
		}
		cs.close();
		return list;
	}

	/**
	 * 按关键字查询某月的交易
	 */
	private List<DetailsGroup> getAllDetails(String year_month, String key) {
		LogUtil.i("getAllDetails" + year_month);
		// The key goes in as a bound parameter wrapped in %, so it matches anywhere in the text; %
		// or _ typed in the key act as LIKE wildcards, and '%%' matches any non-null value.
		String key_like = "%" + key + "%";
		DBHelper mHelper = DBHelper.initDBHelper(this);
		SQLiteDatabase db = mHelper.getReadableDatabase();
		List<DetailsGroup> list = new ArrayList<DetailsGroup>();
		// 查询某月的交易
		Cursor cs = db
				.rawQuery(
						"select * from (select distinct substr(trade_date, 1, 10) AS trade_date from pays LEFT JOIN accounts ON pays.account_id = accounts.cid where substr(trade_date, 1, 7) = ? AND (pays.memo like ? OR category_name like ? OR name like ?) AND state = 0 UNION select distinct substr(trade_date, 1, 10) AS trade_date from incomes LEFT JOIN accounts ON incomes.account_id = accounts.cid where substr(trade_date, 1, 7) = ? AND (incomes.memo like ? OR category_name like ? OR name like ?) AND state = 0 UNION select distinct substr(trade_date, 1, 10) AS trade_date from transfer LEFT JOIN accounts ON transfer.from_account_id = accounts.cid where substr(trade_date, 1, 7) = ? AND (transfer.memo like ? OR des like ? OR name like ?) AND state = 0) order by trade_date DESC",
						new String[] { year_month, key_like, key_like, key_like, year_month, key_like, key_like,
								key_like, year_month, key_like, key_like, key_like });
		// The outer query gives the distinct days, as "yyyy-MM-dd", in the month that have a
		// matching live row in any table, joined to accounts so the account name can match; UNION
		// merges days shared by tables and the list runs newest first.
		if (cs.moveToFirst()) {
			do {
				LogUtil.i("trade_date : " + cs.getString(cs.getColumnIndex("trade_date")));
				DetailsGroup detailsGroup = new DetailsGroup();
				String trade_date = cs.getString(cs.getColumnIndex("trade_date"));
				detailsGroup.setTradeDate(trade_date);
				List<Details> listDetails = new ArrayList<Details>();
				// 查询某天的交易
				Cursor c = db
						.rawQuery(
								"select pays.cid, pays.encrypt_amount, pays.unneed_flag, pays.memo, pays.category_name, pays.account_id, 1 AS type, pays.trade_date from pays LEFT JOIN accounts ON pays.account_id = accounts.cid where substr(trade_date, 1, 10) = ? AND (pays.memo like ? OR category_name like ? OR name like ?) AND state = 0 UNION ALL select incomes.cid, incomes.encrypt_amount, 0 AS unneed_flag, incomes.memo, incomes.category_name, incomes.account_id, 2 AS type, incomes.trade_date from incomes LEFT JOIN accounts ON incomes.account_id = accounts.cid where substr(trade_date, 1, 10) = ? AND (incomes.memo like ? OR category_name like ? OR name like ?) AND state = 0 UNION ALL select transfer.cid, transfer.encrypt_amount, 0 AS unneed_flag, transfer.memo, transfer.des AS category_name, transfer.from_account_id AS account_id, 3 AS type, transfer.trade_date from transfer LEFT JOIN accounts ON transfer.from_account_id = accounts.cid where substr(trade_date, 1, 10) = ? AND (transfer.memo like ? OR des like ? OR name like ?) AND state = 0",
								new String[] { trade_date, key_like, key_like, key_like, trade_date, key_like,
										key_like, key_like, trade_date, key_like, key_like, key_like });
				if (c.moveToFirst()) {
					do {
						Details d = new Details();
						// The amount column is read straight into a double with no conversion
						// here.
						d.setAmount(c.getDouble(c.getColumnIndex("encrypt_amount")));
						d.setCid(c.getString(c.getColumnIndex("cid")));
						int type = c.getInt(c.getColumnIndex("type"));
						d.setType(type);
						String des = "";
						d.setRemark(c.getString(c.getColumnIndex("memo")));
						d.setFromAccount(c.getString(c.getColumnIndex("account_id")));
						d.setTitle(c.getString(c.getColumnIndex("category_name")));
						// Pays and incomes show the account name and memo separated by two spaces,
						// such as "Cash  lunch", and pays flagged unneed_flag 1 get "非必需" in
						// front; transfers show the memo only.
						switch (type) {
						case 1:
							if (c.getInt(c.getColumnIndex("unneed_flag")) == 1) {
								des += "非必需" + "  " + accountMap.get(c.getString(c.getColumnIndex("account_id"))) + "  "
										+ c.getString(c.getColumnIndex("memo"));
							} else {
								des += accountMap.get(c.getString(c.getColumnIndex("account_id"))) + "  "
										+ c.getString(c.getColumnIndex("memo"));
							}
							break;
						case 2:
							des += accountMap.get(c.getString(c.getColumnIndex("account_id"))) + "  "
									+ c.getString(c.getColumnIndex("memo"));
							break;
						case 3:
							des = c.getString(c.getColumnIndex("memo"));
							break;
						default:
							break;
						}
						d.setDes(des);
						listDetails.add(d);
					} while (c.moveToNext());
				}
				c.close();
				detailsGroup.setDetails(listDetails);
				list.add(detailsGroup);
			} while (cs.moveToNext());
		}
		cs.close();
		return list;
	}

	/**
	 * 查询某月的所有交易
	 * 
	 * @param year_month
	 */
	private List<DetailsGroup> getAllDetails(String year_month) {
		// Same two-level build as the keyword version, without the filters or the accounts join.
		LogUtil.i("getAllDetails" + year_month);
		DBHelper mHelper = DBHelper.initDBHelper(this);
		SQLiteDatabase db = mHelper.getReadableDatabase();
		List<DetailsGroup> list = new ArrayList<DetailsGroup>();
		// 查询某月的交易
		Cursor cs = db
				.rawQuery(
						"select * from (select distinct substr(trade_date, 1, 10) AS trade_date from pays where substr(trade_date, 1, 7) = ? AND state = 0 UNION select distinct substr(trade_date, 1, 10) AS trade_date from incomes where substr(trade_date, 1, 7) = ? AND state = 0 UNION select distinct substr(trade_date, 1, 10) AS trade_date from transfer where substr(trade_date, 1, 7) = ? AND state = 0) order by trade_date DESC",
						new String[] { year_month, year_month, year_month });
		if (cs.moveToFirst()) {
			do {
				LogUtil.i("trade_date : " + cs.getString(cs.getColumnIndex("trade_date")));
				DetailsGroup detailsGroup = new DetailsGroup();
				String trade_date = cs.getString(cs.getColumnIndex("trade_date"));
				detailsGroup.setTradeDate(trade_date);
				List<Details> listDetails = new ArrayList<Details>();
				// 查询某天的交易
				Cursor c = db
						.rawQuery(
								"select pays.cid, pays.encrypt_amount, pays.unneed_flag, pays.memo, pays.category_name, pays.account_id, 1 AS type from pays where substr(trade_date, 1, 10) = ? AND state = 0 UNION ALL select incomes.cid, incomes.encrypt_amount, 0 AS unneed_flag, incomes.memo, incomes.category_name, incomes.account_id, 2 AS type from incomes where substr(trade_date, 1, 10) = ? AND state = 0 UNION ALL select transfer.cid, transfer.encrypt_amount, 0 AS unneed_flag, transfer.memo, transfer.des AS category_name, transfer.from_account_id AS account_id, 3 AS type from transfer where substr(trade_date, 1, 10) = ? AND state = 0",
								new String[] { trade_date, trade_date, trade_date });
				if (c.moveToFirst()) {
					do {
						Details d = new Details();
						LogUtil.i("account_id : " + accountMap.get(c.getString(c.getColumnIndex("account_id"))));
						d.setAmount(c.getDouble(c.getColumnIndex("encrypt_amount")));
						d.setCid(c.getString(c.getColumnIndex("cid")));
						int type = c.getInt(c.getColumnIndex("type"));
						d.setType(type);
						String des = "";
						d.setRemark(c.getString(c.getColumnIndex("memo")));
						d.setFromAccount(c.getString(c.getColumnIndex("account_id")));
						d.setTitle(c.getString(c.getColumnIndex("category_name")));
						switch (type) {
						case 1:
							if (c.getInt(c.getColumnIndex("unneed_flag")) == 1) {
								des += "非必需" + "  " + accountMap.get(c.getString(c.getColumnIndex("account_id"))) + "  "
										+ c.getString(c.getColumnIndex("memo"));
							} else {
								des += accountMap.get(c.getString(c.getColumnIndex("account_id"))) + "  "
										+ c.getString(c.getColumnIndex("memo"));
							}
							break;
						case 2:
							des += accountMap.get(c.getString(c.getColumnIndex("account_id"))) + "  "
									+ c.getString(c.getColumnIndex("memo"));
							break;
						case 3:
							des = c.getString(c.getColumnIndex("memo"));
							break;
						default:
							break;
						}
						d.setDes(des);
						listDetails.add(d);
					} while (c.moveToNext());
				}
				c.close();
				detailsGroup.setDetails(listDetails);
				list.add(detailsGroup);
			} while (cs.moveToNext());
		}
		cs.close();
		return list;
	}

	/**
	 * 更新本月收支
	 * 
	 * @param date_time
	 */
	private void getPayAndIncome(String date_time) {
		LogUtil.i("date_time : " + date_time);
		DBHelper mHelper = DBHelper.initDBHelper(this);
		SQLiteDatabase db = mHelper.getReadableDatabase();
		// 查询本月支出总额
		Cursor c = db.rawQuery("select total(encrypt_amount) AS amount from pays where substr(trade_date, 1, 7) = ? AND state = 0",
				new String[] { date_time });
		double pay = 0;
		if (c.moveToFirst()) {
			pay = c.getDouble(c.getColumnIndex("amount"));
		}
		c.close();
		// 查询总收入，排除已删除的数据
		c = db.rawQuery("select total(encrypt_amount) AS amount from incomes where substr(trade_date, 1, 7) = ? AND state = 0",
				new String[] { date_time });
		double income = 0;
		if (c.moveToFirst()) {
			income = c.getDouble(c.getColumnIndex("amount"));
		}
		c.close();
		// Both amounts are formatted with Constant.df before they are shown.
		incomeAndPay.setText(new StringBuilder("收：￥").append(Constant.df.format(income)).append("     支：￥")
				.append(Constant.df.format(pay)).toString());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LogUtil.i("onItemClick");
		// currentView is updated before the id check, so a later swipe starts from the tapped
		// month; the month loads into the showing list with no animation or swap.
		currentView = position;
		switch (parent.getId()) {
		case R.id.header_gallay:
			if (list1OnFace) {
				groupList1.clear();
				groupList1 = getAllDetails(headerList.get(position).getDateValue());
				detailsAdapter1.setGroupList(groupList1);
				detailsList1.setAdapter(detailsAdapter1);
				detailsAdapter1.notifyDataSetChanged();
				int groupCount = detailsList1.getCount();
				for (int i = 0; i < groupCount; i++) {
					detailsList1.expandGroup(i);
				}
				getPayAndIncome(headerList.get(position).getDateValue());
			} else {
				groupList2.clear();
				groupList2 = getAllDetails(headerList.get(position).getDateValue());
				detailsAdapter2.setGroupList(groupList2);
				detailsList2.setAdapter(detailsAdapter2);
				detailsAdapter2.notifyDataSetChanged();
				int groupCount = detailsList2.getCount();
				for (int i = 0; i < groupCount; i++) {
					detailsList2.expandGroup(i);
				}
				getPayAndIncome(headerList.get(position).getDateValue());
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The action bar's up arrow closes this screen.
			finish();
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Returning true consumes the tap, so groups expanded on load cannot be collapsed.
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.details_list_1:
			break;
		case R.id.details_list_2:
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Leaves search mode by hiding the custom action bar view and reloading the showing list
		// without a keyword.
		case R.id.cancel_btn:
			actionBar.setDisplayShowCustomEnabled(false);
			if (list1OnFace) {
				groupList1.clear();
				groupList1 = getAllDetails(headerList.get(currentView).getDateValue());
				detailsAdapter1.setGroupList(groupList1);
				detailsList1.setAdapter(detailsAdapter1);
				detailsAdapter1.notifyDataSetChanged();
				int groupCount = detailsList1.getCount();
				for (int i = 0; i < groupCount; i++) {
					detailsList1.expandGroup(i);
				}
			} else {
				groupList2.clear();
				groupList2 = getAllDetails(headerList.get(currentView).getDateValue());
				detailsAdapter2.setGroupList(groupList2);
				detailsList2.setAdapter(detailsAdapter2);
				detailsAdapter2.notifyDataSetChanged();
				int groupCount = detailsList2.getCount();
				for (int i = 0; i < groupCount; i++) {
					detailsList2.expandGroup(i);
				}
			}
			break;
		}

	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// The row comes from the group list backing whichever list was tapped.
		Details bean = null;
		switch (parent.getId()) {
		case R.id.details_list_1:
			bean = groupList1.get(groupPosition).getDetails().get(childPosition);
			break;
		case R.id.details_list_2:
			bean = groupList2.get(groupPosition).getDetails().get(childPosition);
			break;
		}
		int type = bean.getType();
		Intent intent = new Intent();
		// The row's type picks the editor: 1 for a pay, 2 for an income, 3 for a transfer.
		switch (type) {
		case 1:
			intent.setClass(this, EditPayActivity.class);
			break;
		case 2:
			intent.setClass(this, EditIncomeActivity.class);
			break;
		case 3:
			intent.setClass(this, EditTransferActivity.class);
			break;
		default:
			break;
		}
		intent.putExtra("cid", bean.getCid());
		startActivity(intent);
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Every keystroke queries the database again for the current month.
		searchDetails(newText);
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		searchDetails(query);
		// Submitting runs the same search, then hides the soft keyboard.
		InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		in.hideSoftInputFromWindow(searchView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		return false;
	}
}
