/*
 * Robolectric tests that enter records through the same record, edit and budget screens a user
 * would. They then open the analysis screens from the main menu and check three things: the texts
 * shown, the bar heights drawn in the chart, and the intents started when rows and buttons are
 * tapped. Expected amounts are worked out from the records each test enters.
 */
package com.telvevel.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.telvevel.accountbook.view.IncomeFragment;
import com.telvevel.accountbook.view.PayFragment;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

public class AnalysisTest extends RoboBase {

	/**
	 * Native graphics mode, so drawing into a Bitmap yields the real pixels that bars() and save()
	 * read.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void eachMonthShowsTheSumsOfItsLiveRecordsNewestFirst() throws Exception {
		MainActivity main = startMain();
		// January's records all fall on its last day, February's on two days.
		income("2015-01-31", "5000", 0);
		pay("2015-01-31", "100", false, false);
		income("2015-02-01", "3000", 0);
		pay("2015-02-01", "300", false, false);
		pay("2015-02-28", "50", true, false);
		pay("2015-02-28", "999", false, false);
		// Deletes the 999 expense, the one with the highest cid. February's spending is then 300 +
		// 50 = 350, and January's is 100.
		deleteLastPay();

		AnalysisActivity analysis = openFromMenu(main, 2);
		ListView list = (ListView) analysis.findViewById(R.id.anlaysis_list);
		// Row 0 cannot be selected, so month rows start at index 1, newest month first.
		assertFalse(list.getAdapter().isEnabled(0));
		String rows = "";
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			// Joins each month row's texts with "|", in list order.
			rows += texts(list.getAdapter().getView(i, null, list));
		}
		assertEquals("2015年二月|收入 |￥3,000.00|支出 |￥350.00|2015年一月|收入 |￥5,000.00|支出 |￥100.00|", rows);

		// The chart, oldest month first: bar heights in proportion to the same sums.
		View chart = ((ViewGroup) analysis.findViewById(R.id.header_view)).getChildAt(0);
		Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(bitmap));
		List<Integer> incomes = bars(bitmap, analysis.getResources().getColor(R.color.income_amount_color));
		List<Integer> pays = bars(bitmap, analysis.getResources().getColor(R.color.pay_amount_color));
		assertEquals(2, incomes.size());
		assertEquals(2, pays.size());
		// unit is pixels per yuan, taken from January's 5000 income bar. If that bar is 250
		// pixels, unit is 0.05, so February's 3000 income bar should be 150 ± 2 pixels.
		double unit = incomes.get(0) / 5000.0;
		assertEquals(3000 * unit, incomes.get(1), 2);
		assertEquals(100 * unit, pays.get(0), 2);
		assertEquals(350 * unit, pays.get(1), 2);
		save(analysis.getWindow().getDecorView(), "target/analysis.png");

		// Taps the newest month row, February, and checks the month key and title handed to the
		// details screen.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent details = shadowOf(analysis).getNextStartedActivity();
		assertEquals(AnalysisDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("2015-02", details.getStringExtra("date_time"));
		assertEquals("2015年二月", details.getStringExtra("title"));
	}

	/**
	 * Same native graphics mode, for the PNG that save() writes.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void monthDetailsShowSharesBudgetUseAndSurplus() throws Exception {
		MainActivity main = startMain();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		income(today, "3000", 0);
		income(today, "1000", 1);
		pay(today, "300", false, false);
		// 食品 300 is essential and 食品 100 non-essential; 衣容 600 is non-essential; 食品 500 is deleted
		// below. That leaves 食品 at 400 and 衣容 at 600, a total of 1000.
		pay(today, "100", false, true);
		pay(today, "600", true, true);
		pay(today, "500", false, false);
		deleteLastPay();
		// Budgets 衣容 400 and 食品 500 through the budget screens; the month budget rises to 900.
		categoryBudgets(main, "400", "500");

		AnalysisActivity analysis = openFromMenu(main, 2);
		ListView list = (ListView) analysis.findViewById(R.id.anlaysis_list);
		list.performItemClick(list.getChildAt(1), 1, 1);
		AnalysisDetailsActivity details = follow(analysis);
		String screen = texts(details.findViewById(android.R.id.content));
		// Income shares: 3000 / 4000 = 75%. Budget use: 食品 400 / 500 = 80%, 衣容 600 / 400 = 150%.
		// Non-essential spending: 衣容 600 of 600 and 食品 100 of 400, making 700. The surplus is 4000
		// − 1000 = 3000.
		for (String part : new String[] {
				"总收入|￥4,000.00|薪资|￥3,000.00|75.00%|加班费|￥1,000.00|25.00%|",
				"预算支出|￥900.00|食品|80.00%已使用|￥500.00|衣容|150.00%已使用|￥400.00|",
				"总支出|￥1,000.00|衣容|￥600.00|60.00%|食品|￥400.00|40.00%|",
				"非必需支出|￥700.00|衣容|￥600.00/600.00|食品|￥100.00/400.00|",
				"结余|￥3,000.00|" }) {
			assertTrue(screen, screen.contains(part));
		}
		assertEquals(1, ((ViewGroup) details.findViewById(R.id.pay_chart)).getChildCount());
		save(((ViewGroup) details.findViewById(R.id.analysis_title).getParent()), "target/analysis_details.png");

		details.findViewById(R.id.unneed_details_btn).performClick();
		Intent unneed = shadowOf(details).getNextStartedActivity();
		assertEquals(UnneedPayActivity.class.getName(), unneed.getComponent().getClassName());
		// The non-essential screen gets the month as yyyy-MM, the first seven characters of today.
		assertEquals(today.substring(0, 7), unneed.getStringExtra("date_time"));
	}

	/**
	 * Row 1 is this month and row 2 is last month. The test checks that sections which start empty
	 * fill in once the data exists and the screens resume.
	 */
	@Test
	public void monthDetailsShowSectionsFilledWhileTheyWereOpen() throws Exception {
		MainActivity main = startMain();
		Calendar last = Calendar.getInstance();
		last.set(Calendar.DAY_OF_MONTH, 1);
		last.add(Calendar.MONTH, -1);
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String lastMonth = new SimpleDateFormat("yyyy-MM-dd").format(last.getTime());
		// This month only an expense, last month only an income; no budget yet.
		pay(today, "300", false, false);
		income(lastMonth, "2000", 0);

		AnalysisActivity analysis = openFromMenu(main, 2);
		ListView list = (ListView) analysis.findViewById(R.id.anlaysis_list);
		list.performItemClick(list.getChildAt(1), 1, 1);
		// The controller is kept so the test can pause and resume this screen itself.
		ActivityController<AnalysisDetailsActivity> thisDetails = followController(analysis, AnalysisDetailsActivity.class);
		list.performItemClick(list.getChildAt(2), 2, 2);
		ActivityController<AnalysisDetailsActivity> lastDetails = followController(analysis, AnalysisDetailsActivity.class);
		assertEquals(View.GONE, thisDetails.get().findViewById(R.id.income_parent_layout).getVisibility());
		assertEquals(View.GONE, thisDetails.get().findViewById(R.id.budget_pay_chart).getVisibility());
		assertEquals(View.GONE, lastDetails.get().findViewById(R.id.pay_chart).getVisibility());
		// Both screens are paused before the data changes, so what they show afterwards comes from
		// resuming.
		thisDetails.pause();
		lastDetails.pause();

		// Meanwhile an income this month, a budget of 衣容 400 and an expense last month.
		income(today, "1000", 0);
		categoryBudgets(main, "400");
		pay(lastMonth, "200", false, false);

		thisDetails.resume();
		lastDetails.resume();
		String screen = texts(thisDetails.get().findViewById(android.R.id.content));
		assertTrue(screen, screen.contains("总收入|￥1,000.00|薪资|￥1,000.00|100.00%|"));
		// 0.00% because this month's only expense, 300, is 食品, not 衣容.
		assertTrue(screen, screen.contains("预算支出|￥400.00|衣容|0.00%已使用|￥400.00|"));
		assertEquals(View.VISIBLE, thisDetails.get().findViewById(R.id.budget_pay_chart).getVisibility());
		screen = texts(lastDetails.get().findViewById(android.R.id.content));
		assertTrue(screen, screen.contains("总支出|￥200.00|食品|￥200.00|100.00%|"));
		assertEquals(View.VISIBLE, lastDetails.get().findViewById(R.id.pay_chart).getVisibility());
		assertEquals(1, ((ViewGroup) lastDetails.get().findViewById(R.id.pay_chart)).getChildCount());
		// Zero cursors left open on the details screens after both have loaded every section.
		assertEquals(0, openCursors(AnalysisDetailsActivity.class)); // and each section closed what it read
	}

	/** 预算 → 设置分类预算, then the amounts on the category rows from the top (衣容, 食品, ...). */
	private static void categoryBudgets(MainActivity main, String... amounts) throws Exception {
		BudgetActivity budget = openFromMenu(main, 3);
		budget.findViewById(R.id.category_budget_set).performClick();
		BudgetListActivity budgetList = follow(budget);
		ListView rows = (ListView) budgetList.findViewById(R.id.budget_list);
		for (int i = 0; i < amounts.length; i++) {
			// Uses getChildAt(i), so only rows already laid out can be tapped; amounts[i] is then
			// typed for row i.
			rows.performItemClick(rows.getChildAt(i), i, i);
			keypad(amounts[i]);
		}
	}

	/** An expense saved through the record screen: date, amount, 衣容 or the default 食品, 非必需 box. */
	private static void pay(String date, String amount, boolean clothes, boolean unneed) throws Exception {
		// Builds a fresh, fully set-up record screen on each call, so every record starts from the
		// default fields.
		CreateRecordTabhostActivity host = Robolectric.buildActivity(CreateRecordTabhostActivity.class).setup().get();
		PayFragment fragment = field(host, "payFragment");
		fragment.setAmount("￥" + amount);
		fragment.setDatetime(date);
		if (clothes) {
			host.findViewById(R.id.pay_category).performClick();
			// Answers the category picker with an OK result naming 衣容 - 衣服裤子, instead of driving
			// the picker screen.
			shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
					.putExtra("parent_id", "8").putExtra("category_id", "14").putExtra("category_name", "衣容 - 衣服裤子"));
		}
		((CheckBox) host.findViewById(R.id.unneed)).setChecked(unneed);
		// Saves through the action bar item, and idle() runs before the next record is made.
		shadowOf(host).clickMenuItem(R.id.action_save);
		idle();
	}

	private static void income(String date, String amount, int category) throws Exception {
		// tab_index 1 opens the tab that holds incomeFragment.
		CreateRecordTabhostActivity host = Robolectric.buildActivity(CreateRecordTabhostActivity.class,
				new Intent().putExtra("tab_index", 1)).setup().get();
		IncomeFragment fragment = field(host, "incomeFragment");
		fragment.setAmount("￥" + amount);
		fragment.setDatetime(date);
		((Spinner) host.findViewById(R.id.income_category)).setSelection(category);
		idle();
		shadowOf(host).clickMenuItem(R.id.action_save);
		idle();
	}

	/** Deletes the newest expense from its edit screen, as the details list leads there. */
	private static void deleteLastPay() {
		// max(cid) picks the pay row with the highest cid, which is passed under the "cid" extra.
		EditPayActivity edit = Robolectric.buildActivity(EditPayActivity.class,
				new Intent().putExtra("cid", query("select max(cid) from pays"))).setup().get();
		shadowOf(edit).clickMenuItem(R.id.action_delete);
		idle();
	}

	/** The height in pixels of each bar of this colour, left to right. */
	private static List<Integer> bars(Bitmap bitmap, int color) {
		List<Integer> heights = new ArrayList<Integer>();
		// Scans columns left to right. A column holding any pixel of the colour belongs to a bar,
		// and a bar's height is the largest count across its run of such columns. Column counts 0,
		// 40, 42, 42, 0 give one bar of 42.
		int current = 0;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			int count = 0;
			for (int y = 0; y < bitmap.getHeight(); y++) {
				// Only exact colour matches count, so blended edge pixels add nothing.
				if (bitmap.getPixel(x, y) == color) {
					count++;
				}
			}
			if (count > 0) {
				current = Math.max(current, count);
			} else if (current > 0) {
				heights.add(current);
				current = 0;
			}
		}
		return heights;
	}

	private static void save(View view, String file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// A white background goes under the view so that transparent areas come out white in the
		// PNG.
		bitmap.eraseColor(Color.WHITE);
		view.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object owner, String name) throws Exception {
		// getDeclaredField looks only in the owner's own class, not its superclasses. The cast is
		// unchecked, so a wrong T fails only at the caller.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}
}
