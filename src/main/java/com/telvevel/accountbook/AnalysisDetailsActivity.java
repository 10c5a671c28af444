/*
 * Shows one month's income, budget, spending and unneeded-spending breakdowns, read from the local
 * SQLite tables and rebuilt from scratch on every resume. onCreate turns the category tables into
 * code-to-label maps and binds the views. onResume then runs initIncome, initBudget, initPay and
 * initUnneedPay in that order, and writes income minus pay as the surplus, so it depends on the
 * two fields those methods set. The month key comes from the "date_time" extra and is matched
 * against the first seven characters of each stored date; the button passes the same key on to
 * UnneedPayActivity.
 */
package com.telvevel.accountbook;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.telvevel.accountbook.data.DBHelper;
import com.telvevel.accountbook.data.Unneed;
import com.telvevel.accountbook.util.LogUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * 省钱分析明细
 */
public class AnalysisDetailsActivity extends BaseActivity implements View.OnClickListener {
	
	private LinearLayout incomeParent;
	private LinearLayout payParent;
	private LinearLayout budgetPayLayout;
	private LinearLayout unneedChart;
	private LinearLayout budgetPayChart;
	
	private LinearLayout payChart;
	
	private TextView title;
	private TextView allIncomeValue;
	private TextView payValue;
	private TextView allUnneedValue;
	private TextView budgetPayValue;
	private TextView surplus;
	
	private TextView incomeLine;
	private TextView budgetLine;
	private TextView payLine;
	
	private String datetime;
	
	private HashMap<String, String> incomeMap;
	private HashMap<String, String> budgetMap;
	private HashMap<String, String> payMap;
	
	/**
	 * Rows of category code (column 0) and display label (column 1), loaded into incomeMap in
	 * onCreate; a code missing here gives a null label in the income rows.
	 */
	private String [][] incomeCategorys = {
			{"1", "薪资"},
			{"2", "加班费"},
			{"3", "佣金奖金"},
			{"4", "经营业务"},
			{"5", "稿费演讲"},
			{"102", "福利补贴"},
			{"103", "投资所得"},
			{"8", "报销款"},
			{"7", "补记"},
			{"6", "其他"}, };
	
	/**
	 * Code-to-label rows for budget categories, loaded into budgetMap; budget rows are labelled by
	 * the code stored in their category column.
	 */
	private String [][] budgets = {
			{"8", "衣容"},
			{"9", "食品"},
			{"10", "居家"},
			{"11", "交通"},
			{"12", "杂项"},
			{"13", "子女"},
			{"90", "购物"}, };
	
	private double budgetValue = 0;
	
	private String [][] payCategorys = {
			{"8", "衣容"},
			{"9", "食品"},
			{"10", "居家"},
			{"11", "交通"},
			{"12", "杂项"},
			{"13", "子女"},
			{"90", "购物"}, };
	
	/**
	 * Colour strings loaded in onCreate and passed to Color.parseColor. Each section picks them by
	 * position, so the i-th row of a section and its chart piece share COLORS[i].
	 */
	private static String [] COLORS = null;
	/**
	 * Used for every amount and percentage: thousands are grouped and two decimals are always
	 * shown, e.g. 1234.5 becomes "1,234.50".
	 */
	private DecimalFormat df = new DecimalFormat("###,###,##0.00");
	
	/**
	 * Month totals written by initIncome and initPay and read by onResume for the surplus, so both
	 * must run before that line.
	 */
	private double income = 0;
	private double pay = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_anslysis_details);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bg_color));
		// The platform action bar title has no public handle here, so its view id is looked up by
		// name in the "android" package to turn the title text white.
		int Title_ID = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView Title = (TextView) findViewById(Title_ID);
		Title.setTextColor(getResources().getColor(R.color.white));
		
		// Must be loaded before onResume, because all four init methods index into it.
		COLORS = getResources().getStringArray(R.array.color_array);
		
		incomeMap = new HashMap<String, String>();
		for (int i = 0; i < incomeCategorys.length; i++) {
			incomeMap.put(incomeCategorys[i][0], incomeCategorys[i][1]);
		}
		
		budgetMap = new HashMap<String, String>();
		for (int i = 0; i < budgets.length; i++) {
			budgetMap.put(budgets[i][0], budgets[i][1]);
		}
		
		payMap = new HashMap<String, String>();
		for (int i = 0; i < payCategorys.length; i++) {
			payMap.put(payCategorys[i][0], payCategorys[i][1]);
		}
		
		// Compared with substr(date, 1, 7) in every query, so only stored dates whose first seven
		// characters equal this key are counted.
		datetime = this.getIntent().getStringExtra("date_time");
		title = (TextView) findViewById(R.id.analysis_title);
		title.setText(this.getIntent().getStringExtra("title"));
		allIncomeValue = (TextView) findViewById(R.id.all_income_value);
		incomeParent = (LinearLayout) findViewById(R.id.income_parent_layout);
		budgetPayValue = (TextView) findViewById(R.id.budget_pay_value);
		budgetPayLayout = (LinearLayout) findViewById(R.id.budget_pay_parent);
		budgetPayChart = (LinearLayout) findViewById(R.id.budget_pay_chart);
		payValue = (TextView) findViewById(R.id.all_pay_value);
		payChart = (LinearLayout) findViewById(R.id.pay_chart);
		payParent = (LinearLayout) findViewById(R.id.pay_parent);
		allUnneedValue = (TextView) findViewById(R.id.unneed_pay_value);
		unneedChart = (LinearLayout) findViewById(R.id.unneed_pay_chart);
		unneedParent = (LinearLayout) findViewById(R.id.unneed_pay_parent);
		
		incomeLine = (TextView) findViewById(R.id.income_line);
		budgetLine = (TextView) findViewById(R.id.budget_line);
		payLine = (TextView) findViewById(R.id.pay_line);
		
		Button btn = (Button) findViewById(R.id.unneed_details_btn);
		btn.setOnClickListener(this);
		
		surplus = (TextView) findViewById(R.id.surplus_value);
	}


	@Override
	protected void onResume() {
		// Everything is recomputed here rather than in onCreate, so returning from another screen
		// shows fresh totals.
		super.onResume();
		StatService.onPageStart(this, "省钱分析明细");
		initIncome();
		initBudget();
		initPay();
		initUnneedPay();
		// DecimalFormat puts a minus sign in front when pay exceeds income.
		surplus.setText("￥" + df.format(income - pay));
	}
	

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "省钱分析明细");
	}
	
	/**
	 * Builds the spending pie chart and its legend rows. The first query totals the month into
	 * pay; SQLite total() gives 0.0 when no rows match, so an empty month sets pay to 0 and hides
	 * the section. The second query groups by category; each group adds a slice and a row with
	 * colour, label, amount and share of pay, e.g. pay 200 with 50 in category "9" shows "25.00%".
	 */
	private void initPay() {

		// Both containers are cleared first because onResume calls this again and would otherwise
		// stack duplicate charts and rows.
		payChart.removeAllViews();
		payParent.removeAllViews();
		LogUtil.i("date_time : " + datetime);
		CategorySeries mSeries = new CategorySeries("");
		DefaultRenderer mRenderer = new DefaultRenderer();
		mRenderer.setZoomButtonsVisible(false);
		mRenderer.setZoomEnabled(false);
		// A start angle of -90 puts the first slice at the top of the circle.
		mRenderer.setStartAngle(-90);
		mRenderer.setDisplayValues(false);
		mRenderer.setShowLegend(false);
		mRenderer.setShowLabels(false);
		mRenderer.setPanEnabled(false);
		mRenderer.setClickEnabled(false);
		
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		float density = dm.density;
		int screenWidth = dm.widthPixels;
		
		GraphicalView mChartView = ChartFactory.getPieChartView(this, mSeries, mRenderer);
		mChartView.setClickable(false);
		DBHelper helper = DBHelper.initDBHelper(this);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery("select total(encrypt_amount) as amount from pays where substr(trade_date, 1, 7) = ? AND state = 0", new String[] {datetime});
		if (c.moveToFirst()) {
			pay = c.getDouble(c.getColumnIndex("amount"));
			payValue.setText("￥" + df.format(pay));
			if (c.getDouble(c.getColumnIndex("amount")) > 0) {
				int i = 0;
				c.close();
				// The totals cursor is closed before c is reused for the grouped query.
				c = db.rawQuery("select total(encrypt_amount) as amount, category from pays where substr(trade_date, 1, 7) = ? AND state = 0 group by category", new String[] {datetime});
				if (c.moveToFirst()) {
					do {
						double value = c.getDouble(c.getColumnIndex("amount"));
						// Slice names are placeholders; labels and legend are turned off, and the
						// visible names come from the rows built below.
						mSeries.add("Series " + (mSeries.getItemCount() + 1), value);
						SimpleSeriesRenderer mRender = new SimpleSeriesRenderer();
						mRender.setColor(Color.parseColor(COLORS[i]));
						mRenderer.addSeriesRenderer(mRender);

						LinearLayout mLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.value_item, null);
						TextView colot = (TextView) mLayout.findViewById(R.id.item_color);
						colot.setBackgroundColor(Color.parseColor(COLORS[i]));
						
						TextView name = (TextView) mLayout.findViewById(R.id.item_name);
						name.setText(payMap.get(c.getString(c.getColumnIndex("category"))));
						
						TextView text = (TextView) mLayout.findViewById(R.id.item_value);
						text.setText("￥" + df.format(value));
						
						TextView pre = (TextView) mLayout.findViewById(R.id.item_pre);
						pre.setText(df.format(value * 100 / pay) + "%");
						payParent.addView(mLayout);
						i++;
					} while (c.moveToNext());
					mChartView.repaint();
					// The width leaves 16 dp on each side and the height is 300 dp; at density 3
					// on a 1080 px screen that is 984 by 900 px.
					payChart.addView(mChartView, new ViewGroup.LayoutParams(
							(int)(screenWidth - (16 * 2 * density)), (int)(300 * density)));
				}
				payChart.setVisibility(View.VISIBLE);
				payParent.setVisibility(View.VISIBLE);
				payLine.setVisibility(View.VISIBLE);
			} else {
				payChart.setVisibility(View.GONE);
				payParent.setVisibility(View.GONE);
				payLine.setVisibility(View.GONE);
			}
		} else {
			payChart.setVisibility(View.GONE);
			payParent.setVisibility(View.GONE);
			payLine.setVisibility(View.GONE);
		}
		c.close();
	}
	
	/**
	 * Builds the budget section for the month. The row with an empty category holds the overall
	 * budget bv; rows with a category hold per-category budgets, read largest first. Each category
	 * row shows its budget and the share of it already spent in pays, e.g. budget 500 with 600
	 * spent shows "120.00%已使用" in pay_amount_color. The bar in budgetPayChart is made of coloured
	 * TextViews whose layout weights come from these amounts.
	 */
	private void initBudget() {
		budgetPayChart.removeAllViews();
		budgetPayLayout.removeAllViews();
		DBHelper helper = DBHelper.initDBHelper(this);
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = db.rawQuery("select * from budgets where category = '' AND substr(created_at, 1, 7) = ?", new String[] {datetime});
		if (c.moveToFirst()) {
			// If the month has several empty-category rows, only the first one is used as the
			// overall budget.
			double bv = c.getDouble(c.getColumnIndex("encrypt_amount"));
			budgetPayValue.setText("￥" + df.format(bv));
			if (bv > 0) {
				int i = 0;
				c.close();
				c = db.rawQuery("select * from budgets where category <> '' AND substr(created_at, 1, 7) = ? order by encrypt_amount DESC", new String[] {datetime});
				
				double total = 0;
				if (c.moveToFirst()) {
					do {
						LinearLayout mLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.value_item, null);
						TextView colot = (TextView) mLayout.findViewById(R.id.item_color);
						colot.setBackgroundColor(Color.parseColor(COLORS[i]));
						
						TextView name = (TextView) mLayout.findViewById(R.id.item_name);
						name.setText(budgetMap.get(c.getString(c.getColumnIndex("category"))));
						
						// Here item_pre holds the budget amount and item_value the percentage, the
						// reverse of the pay rows that use the same value_item layout.
						TextView text = (TextView) mLayout.findViewById(R.id.item_pre);
						double value = c.getDouble(c.getColumnIndex("encrypt_amount"));
						text.setText("￥" + df.format(value));
						
						TextView value_text = (TextView) mLayout.findViewById(R.id.item_value);
						// Each budget row runs its own query for that category's spending in the
						// same month.
						Cursor c_pay = db.rawQuery("select total(encrypt_amount) as amount from pays where category = ? AND substr(trade_date, 1, 7) = ? AND state = 0", 
								new String[] {c.getString(c.getColumnIndex("category")), datetime});
						c_pay.moveToFirst();
						double use_percent =  c_pay.getDouble(c_pay.getColumnIndex("amount")) * 100 / value;
						c_pay.close();
						value_text.setText(df.format(use_percent) + "%已使用");
						if (use_percent > 100) {
							value_text.setTextColor(getResources().getColor(R.color.pay_amount_color));
						}
						budgetPayLayout.addView(mLayout);
						// total sums the category budgets, which gives the weight of the trailing
						// transparent view.
						total += c.getDouble(c.getColumnIndex("encrypt_amount"));
						
						TextView v = new TextView(this);
						v.setLayoutParams(
								new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.MATCH_PARENT, (float)(1 - value / bv))
								);
						v.setBackgroundColor(Color.parseColor(COLORS[i]));
						budgetPayChart.addView(v);
						i++;
					} while (c.moveToNext());
					TextView v = new TextView(this);
					// overValue is the share of bv not given to any category; in the same example
					// (1000 - 900) / 1000 = 0.1, so the trailing view's weight is 0.9.
					double overValue = (bv - total) / bv;
					v.setLayoutParams(
							new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.MATCH_PARENT, (float)(1 -overValue))
							);
					v.setBackgroundResource(R.color.clear_color);
					budgetPayChart.addView(v);
				}
				budgetPayChart.setVisibility(View.VISIBLE);
				budgetPayLayout.setVisibility(View.VISIBLE);
				budgetLine.setVisibility(View.VISIBLE);
			} else {
				budgetPayChart.setVisibility(View.GONE);
				budgetPayLayout.setVisibility(View.GONE);
				budgetLine.setVisibility(View.GONE);
			}
		} else {
			budgetPayChart.setVisibility(View.GONE);
			budgetPayLayout.setVisibility(View.GONE);
			budgetLine.setVisibility(View.GONE);
		}
		c.close();
	}
	
	/**
	 * Builds the income list (no chart) and sets the income field. Each category row shows its
	 * total and its share of the month's income, e.g. 6000 of 8000 shows "75.00%".
	 */
	private void initIncome() {
		LogUtil.i("date_time : " + datetime);
		incomeParent.removeAllViews();
		DBHelper helper = DBHelper.initDBHelper(this);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery("select total(encrypt_amount) as amount from incomes where substr(trade_date, 1, 7) = ? AND state = 0", new String[] {datetime});
		if (c.moveToFirst()) {
			income = c.getDouble(c.getColumnIndex("amount"));
			allIncomeValue.setText("￥" + df.format(income));
			if (c.getDouble(c.getColumnIndex("amount")) > 0) {
				// Unlike initPay, the section is made visible before its rows are built.
				incomeParent.setVisibility(View.VISIBLE);
				incomeLine.setVisibility(View.VISIBLE);
				c.close();
				c = db.rawQuery("select total(encrypt_amount) as amount, category from incomes where substr(trade_date, 1, 7) = ? AND state = 0 group by category", new String[] {datetime});
				if (c.moveToFirst()) {
					do {
						LinearLayout mLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.income_value_item, null);
						TextView name = (TextView) mLayout.findViewById(R.id.item_name);
						name.setText(incomeMap.get(c.getString(c.getColumnIndex("category"))));
						
						TextView text = (TextView) mLayout.findViewById(R.id.item_value);
						text.setText("￥" + df.format(c.getDouble(c.getColumnIndex("amount"))));
						
						TextView pre = (TextView) mLayout.findViewById(R.id.item_pre);
						pre.setText(df.format(c.getDouble(c.getColumnIndex("amount")) * 100 / income) + "%");
						incomeParent.addView(mLayout);
					} while (c.moveToNext());
				}
			} else {
				incomeParent.setVisibility(View.GONE);
				incomeLine.setVisibility(View.GONE);
			}
		} else {
			incomeParent.setVisibility(View.GONE);
			incomeLine.setVisibility(View.GONE);
		}
		c.close();
	}
	
	/**
	 * Fills the unneeded-spending chart and rows with three grouped queries over the month's pays:
	 * all rows, rows with unneed_flag <> 1, and rows with unneed_flag = 1. The first query creates
	 * one Unneed per non-null category. The next two write need and unneed into those same objects
	 * by category key, so the first query has to come first. unneedValue adds up the third query
	 * for the header.
	 */
	private void initUnneedPay() {
		unneedChart.removeAllViews();
		unneedParent.removeAllViews();
		HashMap<String, Unneed> unneedMap = new HashMap<String, Unneed>();
		DBHelper helper = DBHelper.initDBHelper(this);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery("select total(encrypt_amount) as amount, category from pays where substr(trade_date, 1, 7) = ? AND state = 0 group by category", new String[] {datetime});
		if (c.moveToFirst()) {
			do {
				// Grouping by category gives a group for a NULL category; that group is skipped
				// here and in the two queries below.
				if (null != c.getString(c.getColumnIndex("category"))) {
					LogUtil.i("all : " + c.getString(c.getColumnIndex("category")));
					Unneed unneed = new Unneed();
					unneed.setCategory(c.getString(c.getColumnIndex("category")));
					unneed.setAllPayAmount(c.getDouble(c.getColumnIndex("amount")));
					unneedMap.put(c.getString(c.getColumnIndex("category")), unneed);
				}
			} while (c.moveToNext());
		}
		c.close();
		
		c = db.rawQuery("select total(encrypt_amount) as amount, category from pays where substr(trade_date, 1, 7) = ? AND unneed_flag <> 1 AND state = 0 group by category", new String[] {datetime});
		if (c.moveToFirst()) {
			do {
				if (null != c.getString(c.getColumnIndex("category"))) {
					LogUtil.i("need : " + c.getString(c.getColumnIndex("category")));
					// The key is always present: this query only narrows the first one's filter,
					// so each of its non-null categories was already put in the map.
					unneedMap.get(c.getString(c.getColumnIndex("category"))).setNeed(c.getDouble(c.getColumnIndex("amount")));
				}
			} while (c.moveToNext());
		}
		c.close();
		

		double unneedValue = 0;
		c = db.rawQuery("select total(encrypt_amount) as amount, category from pays where substr(trade_date, 1, 7) = ? AND unneed_flag = 1 AND state = 0 group by category", new String[] {datetime});
		if (c.moveToFirst()) {
			do {
				if (null != c.getString(c.getColumnIndex("category"))) {
					LogUtil.i("unneed : " + c.getString(c.getColumnIndex("category")));
					double value = c.getDouble(c.getColumnIndex("amount"));
					unneedMap.get(c.getString(c.getColumnIndex("category"))).setUnneed(value);
					unneedValue += value;
				}
			} while (c.moveToNext());
		
		}
		c.close();
		
		allUnneedValue.setText("￥" + df.format(unneedValue));
		
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();  
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();  
		
		List<Unneed> unneedList = new ArrayList<Unneed>();
		// HashMap gives no defined iteration order, so the order of bars and rows is not fixed by
		// category code.
		Iterator iter = unneedMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			Unneed unneed = (Unneed) entry.getValue();
			unneedList.add(unneed);
		}
		
		int n = unneedList.size();
		CategorySeries series = null;
		series = new CategorySeries("test");
		for (int i = 0; i < n; i++) {
			// Series 0 holds every category's full month spending, one value per x position from 1
			// to n.
			series.add(unneedList.get(i).getAllPayAmount());
		}
		dataset.addSeries(series.toXYSeries());
        
        XYSeriesRenderer r = new XYSeriesRenderer();  
        r.setColor(Color.BLUE);  
        renderer.addSeriesRenderer(r); 
        
        // Category i gets its own series that holds its need amount at position i and 0 elsewhere;
        // with two categories A and B, "test1" is [needA, 0] and "test2" is [0, needB], so each
        // bar can get its own colour.
        for (int i = 0; i < n; i++) {
			series = new CategorySeries("test" + (i + 1));
			for (int j = 0; j < n; j++) {
				if (i == j) {
					series.add(unneedList.get(i).getNeed());
				} else {
					series.add(0);
				}
			}
			dataset.addSeries(series.toXYSeries());
			
			XYSeriesRenderer renderer_need = new XYSeriesRenderer();  
	        renderer_need.setColor(Color.BLUE);  
	        renderer.addSeriesRenderer(renderer_need); 
		}
        
        renderer.setXAxisColor(Color.alpha(0));
        renderer.setBarSpacing(0.5);
        // An x range of 0.5 to n + 0.5 centres the n bars on positions 1 to n.
        renderer.setXAxisMin(0.5);
        renderer.setXAxisMax(unneedList.size() + 0.5);
        renderer.setXLabels(unneedList.size());
        // Both axes end up with zero labels; category names appear in the rows below the chart
        // instead.
        renderer.setYLabels(0);
        renderer.setXLabels(0);
        renderer.setMargins(new int[] {1, 1, 1, 1});
	    renderer.setLabelsColor(Color.BLACK);
	    renderer.setLabelsTextSize(20.0f);
        renderer.setMarginsColor(Color.WHITE);
        renderer.setShowAxes(true);
        renderer.setYAxisColor(Color.WHITE);
        renderer.setXAxisColor(Color.BLACK);
        DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		float width=metric.widthPixels; 
		float density = metric.density; 
        // Bar width is 30 dp converted to pixels with the screen density.
        renderer.setBarWidth(30 * density);
        
        renderer.setPanEnabled(false, false);
        renderer.setShowLegend(false);
        // There are n + 1 renderers, so series 0 takes COLORS[0] and category i's need series
        // takes COLORS[i + 1]; this replaces the BLUE set earlier.
        int length = renderer.getSeriesRendererCount();
        for (int i = 0; i < length; i++) {
        	int color = Color.parseColor(COLORS[i]);
        	SimpleSeriesRenderer rr = renderer.getSeriesRendererAt(i);
        	rr.setColor(color);
        }
        
		GraphicalView mChartView5 = ChartFactory.getBarChartView(this, dataset, renderer, BarChart.Type.STACKED);
		// Width leaves 16 dp per side like the pie chart; the height is a fixed 400 px and does
		// not scale with density.
		unneedChart.addView(mChartView5, new ViewGroup.LayoutParams(
				(int)(width - (16 * 2 * density)), 400));
		
		for (int i = 0; i < unneedList.size(); i++) {
			LinearLayout mLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.unneed_value_item, null);
			TextView name = (TextView) mLayout.findViewById(R.id.item_name);
			name.setText(payMap.get(unneedList.get(i).getCategory()));
			
			TextView text = (TextView) mLayout.findViewById(R.id.item_value);
			text.setText("￥" + df.format(unneedList.get(i).getUnneed()) + "/" + df.format(unneedList.get(i).getAllPayAmount()));
			
			TextView color = (TextView) mLayout.findViewById(R.id.item_color);
			// i + 1 matches this row's colour to its need series, because index 0 belongs to the
			// all-spending series.
			color.setBackgroundColor(Color.parseColor(COLORS[i+1]));
			unneedParent.addView(mLayout);
		}
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return false;
	}
	
	
	/**
	 * Bound in onCreate and cleared and refilled by initUnneedPay.
	 */
	private LinearLayout unneedParent;
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.unneed_details_btn:
			Intent intent = new Intent();
			intent.setClass(this, UnneedPayActivity.class);
			intent.putExtra("date_time", datetime);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
