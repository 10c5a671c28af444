/*
 * Drives the budget screens through the UI and checks what reaches the budgets table: a month
 * budget typed on the keypad, category budgets set from the list screen, and the rule that the
 * month budget is never left below the categories' sum. Month-budget rows are those with an empty
 * category, read for the current yyyy-MM through MONTH. Each test opens the budget screen from
 * main-menu row 3 and follows the activity each click starts.
 */
package com.telvevel.accountbook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class BudgetTest extends RoboBase {

	/**
	 * The first seven characters of created_at are the yyyy-MM month, so only the current month's
	 * row is matched.
	 */
	private static final String MONTH = "select encrypt_amount from budgets where category = '' and substr(created_at, 1, 7) = ?";
	private final String month = new SimpleDateFormat("yyyy-MM").format(new Date());

	@Test
	public void monthBudgetIsMadeSetByKeypadAndNeverBelowTheCategories() throws Exception {
		MainActivity main = startMain();
		BudgetActivity budget = openFromMenu(main, 3);
		assertEquals(0, number(MONTH, month), 0);
		assertEquals("￥0.00", header(budget));

		budget.findViewById(R.id.month_budget_value).performClick();
		keypad("1000");
		assertEquals(1000, number(MONTH, month), 0);
		assertEquals("￥1,000.00", header(budget));

		// Category budgets 衣容 400 and 食品 600 from the footer's 设置分类预算.
		budget.findViewById(R.id.category_budget_set).performClick();
		BudgetListActivity list = follow(budget);
		setCategory(list, 0, "400");
		setCategory(list, 1, "600");

		// 800 is below the categories' 1000: the month budget becomes their sum.
		budget.findViewById(R.id.month_budget_set).performClick();
		keypad("800");
		assertEquals(1000, number(MONTH, month), 0);

		BudgetActivity reopened = openFromMenu(main, 3);
		// Reopening must not add a second month row: exactly one row with an empty category
		// remains.
		assertEquals(1, number("select count(*) from budgets where category = ''"), 0);
		assertEquals("￥1,000.00", header(reopened));
		assertEquals("食品|￥600.00|衣容|￥400.00|", rows((ListView) reopened.findViewById(R.id.budget_value_list)));
	}

	@Test
	public void categoryBudgetsRaiseTheMonthBudgetAndClear() throws Exception {
		MainActivity main = startMain();
		BudgetActivity budget = openFromMenu(main, 3);
		budget.findViewById(R.id.category_budget_set).performClick();
		BudgetListActivity list = follow(budget);
		setCategory(list, 1, "300");
		// Row 1 is 食品, stored as category '9'. Its 300 raises an empty month budget to 300, and
		// 200 on row 0 brings the sum to 500.
		assertEquals(300, number(MONTH, month), 0);
		setCategory(list, 0, "200");
		assertEquals(500, number(MONTH, month), 0);
		// Lowering a category keeps its one row and leaves the month budget as it is.
		setCategory(list, 1, "100");
		assertEquals(1, number("select count(*) from budgets where category = '9'"), 0);
		assertEquals(500, number(MONTH, month), 0);

		budget.findViewById(R.id.category_budget_set).performClick();
		BudgetListActivity reopened = follow(budget);
		ListView rows = (ListView) reopened.findViewById(R.id.budget_list);
		assertEquals("衣容|￥200.00|食品|￥100.00|居家|￥0.00|交通|￥0.00|杂项|￥0.00|子女|￥0.00|购物|￥0.00|", rows(rows));

		// Clearing removes every category row but keeps the month row, so 500 stays.
		shadowOf(reopened).clickMenuItem(R.id.action_clear);
		assertEquals(0, number("select count(*) from budgets where category <> ''"), 0);
		assertEquals(500, number(MONTH, month), 0);
		assertEquals("衣容|￥0.00|食品|￥0.00|居家|￥0.00|交通|￥0.00|杂项|￥0.00|子女|￥0.00|购物|￥0.00|", rows(rows));
	}

	private static void setCategory(BudgetListActivity list, int row, String digits) {
		ListView rows = (ListView) list.findViewById(R.id.budget_list);
		rows.performItemClick(rows.getChildAt(row), row, row);
		keypad(digits);
	}

	private static String header(BudgetActivity budget) {
		return ((TextView) budget.findViewById(R.id.month_budget_value)).getText().toString();
	}

	/** The texts of the list's own rows, without header and footer. */
	private static String rows(ListView list) {
		String texts = "";
		// Header views come first in the adapter and footers last, so the loop spans the header
		// count up to the count minus the footers. getView with a null convertView builds a fresh
		// row for each position.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			texts += texts(list.getAdapter().getView(i, null, list));
		}
		return texts;
	}
}
