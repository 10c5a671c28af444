/*
 * Shows and edits the current month's budget. A row in the budgets table with an empty category
 * holds the month total, and rows with a category code hold per-category budgets; rows belong to a
 * month when the first seven characters of created_at equal today's "yyyy-MM". onCreate builds the
 * list with a header (month total and a colored bar) and footer buttons. onResume makes sure the
 * month row exists, reloads the nonzero category rows and redraws the bar. The month value or
 * button opens a numeric dialog that saves the total, but never less than the sum of the category
 * budgets, and each database write sends a SYNC_DATA broadcast.
 */
package com.telvevel.accountbook;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.telvevel.accountbook.adapter.BudgetAdapter;
import com.telvevel.accountbook.broadcast.BroadcastControl;
import com.telvevel.accountbook.data.Budget;
import com.telvevel.accountbook.data.DBHelper;
import com.telvevel.accountbook.fragment.MenuFragment;
import com.telvevel.accountbook.session.SessionManager;
import com.telvevel.accountbook.util.LogUtil;
import com.telvevel.accountbook.view.InputNumView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 預算設置
 *  1.月預算
 *  2.分類預算（動態）
 *    根據所設定的金額 
 *
 */
public class BudgetActivity extends BaseActivity implements
		View.OnClickListener {

	private ListView budgetList;
	// 月預算金額
	private TextView monthBudgetValue;
	private LinearLayout percentLayout;
	private BudgetAdapter adapter;

	/**
	 * Groups thousands and keeps two decimals, so 12345.5 shows as "12,345.50".
	 */
	private DecimalFormat df = new DecimalFormat("###,###,##0.00");

	// 月預算金額
	private double budgetValue = 0.00;
	/**
	 * Holds this month's category rows with nonzero amounts, largest first; drawPercent takes its
	 * bar colors from COLORS by the same positions.
	 */
	private List<Budget> budgetArray;

	// 預算 category
	private String[][] budgets = { { "8", "衣容" }, { "9", "食品" }, { "10", "居家" },
			{ "11", "交通" }, { "12", "杂项" }, { "13", "子女" }, { "90", "购物" } };

	/**
	 * Maps a category code to its display name, filled from budgets in onCreate; getMonthBudgets
	 * uses it, and a code missing from the table gets a null name.
	 */
	private HashMap<String, String> categoryMap;

	private SessionManager sm = SessionManager.getInstance();

	/**
	 * Filled in onCreate from the color_array resource; drawPercent gives bar segment i the color
	 * at COLORS[i].
	 */
	private static String[] COLORS;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_budget);

		// from menu fragment
		Intent fit = getIntent();
		boolean isMenu = fit.getBooleanExtra("from_menu", false);
		if (isMenu) {
			MenuFragment.showContent();
		}

		// 設置項目名稱
		ActionBar actionbar = getActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar
				.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.action_bg_color));
		// The platform's action_bar_title view id is looked up by name at run time so its text can
		// be colored white.
		int actionBarTitle = Resources.getSystem().getIdentifier(
				"action_bar_title", "id", "android");
		TextView actionBarTitleTv = (TextView) findViewById(actionBarTitle);
		actionBarTitleTv.setTextColor(getResources().getColor(R.color.white));

		COLORS = getResources().getStringArray(R.array.color_array);

		// 月預算金額
		LayoutInflater inflater = LayoutInflater.from(this);
		// The header is inflated before initMonthBudget runs, because that method writes into
		// monthBudgetValue.
		LinearLayout headerView = (LinearLayout) inflater.inflate(
				R.layout.budget_header, null);
		monthBudgetValue = (TextView) headerView
				.findViewById(R.id.month_budget_value);
		monthBudgetValue.setOnClickListener(this);
		percentLayout = (LinearLayout) headerView
				.findViewById(R.id.budget_percent);

		// 按鈕
		LinearLayout footerView = (LinearLayout) inflater.inflate(
				R.layout.budget_footer, null);
		Button monthBtn = (Button) footerView.findViewById(R.id.month_budget_set);
		monthBtn.setOnClickListener(this);
		Button categoryBtn = (Button) footerView
				.findViewById(R.id.category_budget_set);
		categoryBtn.setOnClickListener(this);

		// 如果沒有本月預算，添加一條
		initMonthBudget();

		// create category map
		categoryMap = new HashMap<String, String>();
		// categoryMap must be filled here, before onResume calls getMonthBudgets to name the rows.
		for (int i = 0; i < budgets.length; i++) {
			categoryMap.put(budgets[i][0], budgets[i][1]);
		}

		// 設置列表
		budgetList = (ListView) findViewById(R.id.budget_value_list);
		// Header and footer are attached now, before onResume first calls setAdapter.
		budgetList.addHeaderView(headerView);
		budgetList.addFooterView(footerView);
	}

	@Override
	protected void onResume() {
		super.onResume();

		StatService.onPageStart(this, "预算设置");

		// Reloads the month total on every resume, because BudgetListActivity can raise it while
		// this screen is in the background.
		initMonthBudget();

		budgetArray = new ArrayList<Budget>();
		// A new adapter is built on every resume, so the list always shows the rows just read from
		// the database.
		adapter = new BudgetAdapter(this);
		// 月預算
		budgetArray = getMonthBudgets();

		adapter.setBudgets(budgetArray);
		budgetList.setAdapter(adapter);

		// Runs after budgetArray is reloaded, because the bar segments are built from it.
		drawPercent();
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "预算设置");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reads the empty-category row for the current month; if found, it loads budgetValue and the
	 * header text, and if not, it inserts a zero row for this month so later updates have a row to
	 * match.
	 */
	private void initMonthBudget() {
		// 數據庫
		SQLiteOpenHelper dbHelper = DBHelper.initDBHelper(this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
		Cursor cs = db
				.rawQuery(
						"select * from budgets where category = '' AND substr(created_at, 1, 7) = ?",
						new String[] { sdf.format(new Date()) });
		// moveToFirst is false when the month has no total row yet.
		boolean isHasValue = cs.moveToFirst();
		if (isHasValue) {
			budgetValue = cs.getDouble(cs.getColumnIndex("encrypt_amount"));
			monthBudgetValue.setText("￥" + df.format(budgetValue));
		} else {
			// created_at is written as "yyyy-MM-dd HH:mm:ss", so its first seven characters match
			// the "yyyy-MM" filter used by every query here.
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String strDate = sdf.format(new Date());
			// 月預算設置
			ContentValues cv = new ContentValues();
			cv.clear();
			cv.put("category", "");
			cv.put("budget_date", strDate);
			cv.put("encrypt_amount", 0.0);
			cv.put("surrency", "￥");
			cv.put("year", "");
			cv.put("created_by", getResources().getString(R.string.create_by));
			cv.put("created_at", strDate);
			cv.put("updated_at", strDate);
			db.insert("budgets", null, cv);
			Intent intent = new Intent(BroadcastControl.SYNC_DATA);
			sendBroadcast(intent);

		}
		cs.close();
	}

	/**
	 * Rebuilds the bar: one colored view per category row with weight 1 - amount/budgetValue, then
	 * a clear view with weight sum/budgetValue. With a total of 1000 and rows 600 and 200, the
	 * weights are 0.4, 0.8 and 0.8.
	 */
	private void drawPercent() {
		// Old segments are removed first, so repeated calls from onResume and the dialog don't
		// stack views.
		if (percentLayout.getChildCount() > 0) {
			percentLayout.removeAllViews();
		}

		// A zero total draws nothing, which also avoids dividing by budgetValue.
		if (budgetValue > 0) {
			double remainBudget = 0;
			for (int i = 0; i < budgetArray.size(); i++) {
				remainBudget += budgetArray.get(i).getEncryptAmount();
				TextView pt = new TextView(this);
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						-1, -1, (float) (1 - budgetArray.get(i)
								.getEncryptAmount() / budgetValue));
				pt.setLayoutParams(param);
				pt.setBackgroundColor(Color.parseColor(COLORS[i]));

				percentLayout.addView(pt);
			}

			// 月預算圖型
			TextView pt = new TextView(this);
			// 1 - (budgetValue - remainBudget) / budgetValue reduces to remainBudget /
			// budgetValue, the share already given to categories.
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
					-1, -1, (float) (1 - (budgetValue - remainBudget)
							/ budgetValue));
			pt.setLayoutParams(param);
			pt.setBackgroundResource(R.color.clear_color);
			percentLayout.addView(pt);
		}
	}

	/**
	 * Returns this month's category rows ordered by amount, largest first; the empty-category
	 * month row is excluded by category <> ''.
	 */
	private List<Budget> getMonthBudgets() {
		List<Budget> list = new ArrayList<Budget>();

		// 數據庫
		SQLiteOpenHelper dbHelper = DBHelper.initDBHelper(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
		Cursor c = db
				.rawQuery(
						"select * from budgets where category <> '' and substr(created_at, 1, 7) = ? order by encrypt_amount DESC",
						new String[] { sdf.format(new Date()) });
		if (c.moveToFirst()) {
			do {
				LogUtil.i("encrypt_amount : "
						+ c.getDouble(c.getColumnIndex("encrypt_amount")));
				double amount = c.getDouble(c.getColumnIndex("encrypt_amount"));
				// Zero-amount rows are dropped, so categories set to 0 get no list row and no bar
				// segment.
				if (amount != 0.00) {
					Budget bg = new Budget();
					bg.setCategory(c.getString(c.getColumnIndex("category")));
					bg.setCategoryName(categoryMap.get(c.getString(c
							.getColumnIndex("category"))));
					bg.setEncryptAmount(amount);
					list.add(bg);
				}
			} while (c.moveToNext());
		}
		c.close();

		return list;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Any menu item, the home-up arrow included, closes the screen.
		finish();
		return false;
	}

	@Override
	public void onClick(View v) {
		// Tapping the month value and tapping the month button both open the same dialog.
		switch (v.getId()) {
		case R.id.month_budget_set:
		case R.id.month_budget_value:
			setMonthBudget();
			break;
		case R.id.category_budget_set:
			// 分類預算設置
			Intent intent = new Intent();
			intent.setClass(this, BudgetListActivity.class);
			startActivity(intent);
			break;
		}
	}

	/**
	 * 設置月預算
	 */
	private void setMonthBudget() {
		LayoutInflater inflater = LayoutInflater.from(this);
		final InputNumView view = (InputNumView) inflater.inflate(
				R.layout.input_num_view, null);
		// The numeric input view is initialised before the dialog shows it.
		view.initView();

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setView(view);
		dialog.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 金額
						String amount = view.getAmountValue();
						// The currency sign and grouping commas are removed before parsing, so
						// "￥1,200.00" becomes "1200.00" and then 1200.0.
						amount = amount.replace("￥", "");
						amount = amount.replace(",", "");
						double a = Double.parseDouble(amount);

						// 數據庫
						SQLiteOpenHelper dbHelper = DBHelper.initDBHelper(BudgetActivity.this);
						SQLiteDatabase db = dbHelper.getWritableDatabase();

						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
						// SQLite's total() returns 0.0 rather than NULL when no rows match, so
						// this cursor always has exactly one row to read.
						Cursor cs = db
								.rawQuery(
										"select total(encrypt_amount) AS encrypt_amount from budgets where category <> '' and substr(created_at, 1, 7) = ?",
										new String[] { sdf.format(new Date()) });
						cs.moveToFirst();
						double totleBudget = cs.getDouble(cs
								.getColumnIndex("encrypt_amount"));

						// An entry above the category sum is saved as typed; otherwise the sum is
						// saved. For example, with categories totalling 800, entering 500 stores
						// 800.
						if (a > totleBudget) {
							// 設置預算
							ContentValues cv = new ContentValues();
							SimpleDateFormat sdf1 = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							String strDate = sdf1.format(new Date());
							cv.put("encrypt_amount", amount);
							cv.put("updated_at", strDate);
							db.update("budgets",
									cv,
									"category = '' AND substr(created_at, 1, 7) = ?",
									new String[] { sdf.format(new Date()) });

							// initMonthBudget below re-reads the row and replaces this text with
							// the formatted "￥" value.
							monthBudgetValue.setText(amount);

							// 刷新
							initMonthBudget();
							// Redraws the bar after initMonthBudget has updated budgetValue.
							drawPercent();
							Intent intent = new Intent(
									BroadcastControl.SYNC_DATA);
							sendBroadcast(intent);
						} else {
							// 金額設置不可小于分類預算之和
							// 自動修正
							ContentValues cv = new ContentValues();
							SimpleDateFormat sdf1 = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							String strDate = sdf1.format(new Date());
							cv.put("encrypt_amount", totleBudget);
							cv.put("updated_at", strDate);
							db.update("budgets",
									cv,
									"category = '' AND substr(created_at, 1, 7) = ?",
									new String[] { sdf.format(new Date()) });

							// This text is also replaced by the formatted value when
							// initMonthBudget runs next.
							monthBudgetValue.setText(totleBudget + "");

							// 刷新
							initMonthBudget();
							drawPercent();
							Intent intent = new Intent(
									BroadcastControl.SYNC_DATA);
							sendBroadcast(intent);
						}
					}
				});
		dialog.setNegativeButton("取消", null);
		dialog.show();
	}

	private void makeToast(int strId) {
		Toast.makeText(this, strId, Toast.LENGTH_SHORT).show();
	}

}
