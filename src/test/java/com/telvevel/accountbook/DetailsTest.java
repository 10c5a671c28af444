/*
 * Creates expenses, incomes and transfers on the record screen's tabs, then checks the details
 * screen that lists them by month and day: paging by swipe and gallery, search, and editing or
 * deleting each kind of record. After each edit or delete, the accounts' stored balances are
 * recomputed from the live records, so every change must both rewrite its row and adjust the
 * accounts it touches. Deleted records keep their row with state 99 and drop out of lists and
 * balances, which count only state 0. Edit screens are reached by tapping a row and pausing the
 * details controller; resuming it shows the refreshed list.
 */
package com.telvevel.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.SearchView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// tall enough for a month's rows to be laid out at once
@Config(qualifiers = "h1000dp")
public class DetailsTest extends RoboBase {

	// Seeded accounts, in spinner order
	private static final int CASH = 0, CREDIT = 1, SAVING = 2;

	@Test
	public void monthsAreListedByDaySwipedAndSearched() throws Exception {
		MainActivity main = startMain();
		// Three records fall in December and one in November, so the screen opens on December with
		// two months in its gallery.
		pay("￥30.00", "2023-11-20", CASH, "早餐", false);
		income("￥500.00", "2023-12-01", CASH, "工资");
		transfer("￥200.00", "2023-12-02", SAVING, CASH, "取现");
		pay("￥45.00", "2023-12-02", CREDIT, "午饭", false);
		ActivityController<DetailsActivity> controller = openDetails(main);
		DetailsActivity details = controller.get();

		// newest month first, newest day first, with the month's totals
		assertEquals("2023-11|2023-12|", texts(details.findViewById(R.id.header_gallay)));
		// December's totals are 500 income and 45 expense; the 200 transfer counts in neither.
		assertEquals("收：￥500.00     支：￥45.00", text(details, R.id.income_and_pay));
		String list = shown(showing(details));
		assertTrue(list, list.startsWith("12月2日"));
		assertTrue(list, list.indexOf("12月1日") > list.indexOf("取现"));
		assertTrue(list, list.contains("转账|取现|￥200.00|"));
		assertTrue(list, list.contains("信用卡  午饭|￥45.00|"));
		assertTrue(list, list.contains("收入-薪资|现金  工资|￥500.00|"));
		assertFalse(list, list.contains("早餐"));

		// a swipe to the right shows the month before
		swipe(details, 100, 400);
		// Gallery position 0 is 2023-11, the older month, matching the order of the header texts.
		assertEquals(0, ((Gallery) details.findViewById(R.id.header_gallay)).getSelectedItemPosition());
		assertEquals("收：￥0.00     支：￥30.00", text(details, R.id.income_and_pay));
		list = shown(showing(details));
		assertTrue(list, list.startsWith("11月20日") && list.contains("现金  早餐|￥30.00|"));
		assertFalse(list, list.contains("午饭"));

		// back from another screen the newest month shows again, in the list on the face
		controller.pause().resume();
		idle();
		list = shown(showing(details));
		assertTrue(list, list.contains("午饭") && !list.contains("早餐"));

		// the search filters the month by memo, category and account
		SearchView search = searchView(details.getWindow().getDecorView());
		// Each search matches a different field: 取现 the transfer memo, 薪资 the income category, 信用卡
		// the expense account. 早餐 is a November memo, so December shows nothing.
		assertEquals("12月2日|转账|取现|￥200.00|", search(details, search, "取现"));
		assertEquals("12月1日|收入-薪资|现金  工资|￥500.00|", search(details, search, "薪资"));
		assertEquals("12月2日|食品 - 外食支出|信用卡  午饭|￥45.00|", search(details, search, "信用卡"));
		assertEquals("", search(details, search, "早餐"));
		// The month totals ignore the search filter.
		assertEquals("收：￥500.00     支：￥45.00", text(details, R.id.income_and_pay));

		// a tap on the gallery goes to that month
		Gallery gallery = (Gallery) details.findViewById(R.id.header_gallay);
		// Position 0 is November; the click needs no view.
		gallery.performItemClick(null, 0, 0);
		idle();
		assertTrue(shown(showing(details)).contains("早餐"));
		// and a swipe to the left shows the month after
		swipe(details, 400, 100);
		assertEquals("收：￥500.00     支：￥45.00", text(details, R.id.income_and_pay));
		list = shown(showing(details));
		assertTrue(list, list.contains("午饭") && !list.contains("早餐"));
		// and every cursor the screen opened for all this is closed again
		assertEquals(0, openCursors(DetailsActivity.class));
	}

	@Test
	public void anExpenseIsEditedAndDeleted() throws Exception {
		MainActivity main = startMain();
		pay("￥100.00", "2023-11-20", CASH, "早餐", false);
		income("￥500.00", "2023-11-21", SAVING, "工资");
		ActivityController<DetailsActivity> details = openDetails(main);

		EditPayActivity edit = open(details, "早餐");
		assertEquals("￥100.00", text(edit, R.id.pay_amount_edit));
		assertEquals("2023-11-20", text(edit, R.id.pay_time));
		keypad(edit.findViewById(R.id.pay_amount_edit), "250");
		select(edit, R.id.pay_account, CREDIT);
		String day = pickDay(edit.findViewById(R.id.pay_time));
		shadowOf(edit).clickMenuItem(R.id.action_save);
		assertTrue(edit.isFinishing());
		// Spinner position CREDIT is stored as account_id 2, and a picked day gets the fixed time
		// 12:00:00.
		assertEquals("250.0|2|" + day + " 12:00:00", query("select encrypt_amount || '|' || account_id || '|' || trade_date from pays"));
		assertBalances();
		// Moving the 250 expense to the credit account leaves cash at 0 and credit at −250.
		assertEquals(-250, balance("信用卡"), 0.001);
		assertEquals(0, balance("现金"), 0.001);
		String list = resume(details);
		assertTrue(list, list.contains("信用卡  早餐|￥250.00|"));

		edit = open(details, "早餐");
		shadowOf(edit).clickMenuItem(R.id.action_delete);
		assertEquals("支出已删除", ShadowToast.getTextOfLatestToast());
		// Deleting keeps the row with state 99, which the balances and the list no longer count.
		assertEquals("99", query("select state from pays"));
		assertBalances();
		assertEquals(0, balance("信用卡"), 0.001);
		list = resume(details);
		assertFalse(list, list.contains("早餐"));
	}

	@Test
	public void anIncomeIsEditedAndDeleted() throws Exception {
		MainActivity main = startMain();
		income("￥500.00", "2023-11-21", SAVING, "工资");
		pay("￥100.00", "2023-11-21", CASH, "早餐", false);
		ActivityController<DetailsActivity> details = openDetails(main);

		EditIncomeActivity edit = open(details, "工资");
		assertEquals("2023-11-21", text(edit, R.id.income_time));
		keypad(edit.findViewById(R.id.income_amount_edit), "800");
		select(edit, R.id.income_account, CASH);
		select(edit, R.id.income_category, 1);
		String day = pickDay(edit.findViewById(R.id.income_time));
		shadowOf(edit).clickMenuItem(R.id.action_save);
		assertTrue(edit.isFinishing());
		// Category position 1 stores code 2 with the name 加班费, and CASH stores account_id 1.
		assertEquals("800.0|1|2|加班费|" + day + " 12:00:00",
				query("select encrypt_amount || '|' || account_id || '|' || category || '|' || category_name || '|' || trade_date from incomes"));
		assertBalances();
		// The 800 income minus the 100 cash expense leaves cash at 700; savings loses its 500 and
		// is back at 0.
		assertEquals(700, balance("现金"), 0.001);
		assertEquals(0, balance("储蓄"), 0.001);
		assertTrue(resume(details).contains("收入-加班费|现金  工资|￥800.00|"));

		edit = open(details, "工资");
		shadowOf(edit).clickMenuItem(R.id.action_delete);
		assertEquals("收入已删除", ShadowToast.getTextOfLatestToast());
		assertEquals("99", query("select state from incomes"));
		assertBalances();
		assertEquals(-100, balance("现金"), 0.001);
		assertFalse(resume(details).contains("工资"));
	}

	@Test
	public void aTransferIsEditedAndDeleted() throws Exception {
		MainActivity main = startMain();
		transfer("￥200.00", "2023-11-22", SAVING, CASH, "取现");
		ActivityController<DetailsActivity> details = openDetails(main);

		EditTransferActivity edit = open(details, "取现");
		keypad(edit.findViewById(R.id.transfer_amount_edit), "120");
		select(edit, R.id.from_account, CASH);
		select(edit, R.id.to_account, CREDIT);
		shadowOf(edit).clickMenuItem(R.id.action_save);
		assertTrue(edit.isFinishing());
		// des is rebuilt from the newly chosen accounts, and the trade date keeps its 12:00:00
		// time.
		assertEquals("120.0|1|2|现金到信用卡|2023-11-22 12:00:00",
				query("select encrypt_amount || '|' || from_account_id || '|' || to_account_id || '|' || des || '|' || trade_date from transfer"));
		assertBalances();
		assertEquals(0, balance("储蓄"), 0.001);
		// 120 now moves from cash to credit; savings, no longer the source, returns to 0.
		assertEquals(-120, balance("现金"), 0.001);
		assertEquals(120, balance("信用卡"), 0.001);
		assertTrue(resume(details).contains("转账|取现|￥120.00|"));

		edit = open(details, "取现");
		shadowOf(edit).clickMenuItem(R.id.action_delete);
		assertEquals("转账已删除", ShadowToast.getTextOfLatestToast());
		assertEquals("99", query("select state from transfer"));
		assertBalances();
		assertEquals(0, balance("现金"), 0.001);
		assertEquals(0, balance("信用卡"), 0.001);
		// the only record gone, the screen is empty
		assertEquals("", resume(details));
		assertEquals("", text(details.get(), R.id.income_and_pay));
	}

	@Test
	public void theUnneedListShowsTheMonthsUnneedExpensesWithTheirAccounts() throws Exception {
		startMain();
		// a second cash account, added from the expense screen's 新增... row
		CreateRecordTabhostActivity screen = recordScreen(0);
		// The new account, named 钱包 in the dialog, ends up on the saved 奶茶 expense.
		select(screen, R.id.pay_account, 5);
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) add.findViewById(R.id.account_name)).setText("钱包");
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		save(screen, R.id.pay_amount_edit, "￥12.00", R.id.pay_time, "2023-11-03", R.id.pay_remark, "奶茶", true);
		pay("￥80.00", "2023-11-05", CASH, "电影", true);
		pay("￥9.00", "2023-11-05", CASH, "地铁", false);
		pay("￥60.00", "2023-12-05", CASH, "唱歌", true);

		// date_time picks the month to list, as yyyy-MM.
		Intent intent = new Intent(ClientApp.getInstance(), UnneedPayActivity.class).putExtra("date_time", "2023-11");
		UnneedPayActivity unneed = Robolectric.buildActivity(UnneedPayActivity.class, intent).setup().get();
		idle();
		// Only November's unneed expenses appear, newest first: 地铁 is not flagged and 唱歌 falls in
		// December.
		assertEquals("11月5日|食品 - 外食支出|非必需  现金  电影|￥80.00|11月3日|食品 - 外食支出|非必需  钱包  奶茶|￥12.00|",
				shown(unneed.findViewById(R.id.unneed_details_list)));
	}

	// --- records, made on the app's record screen ---

	private static CreateRecordTabhostActivity recordScreen(int tab) {
		// tab_index chooses the tab: pay uses 0, income 1 and transfer 2.
		Intent intent = new Intent(ClientApp.getInstance(), CreateRecordTabhostActivity.class).putExtra("tab_index", tab);
		CreateRecordTabhostActivity screen = Robolectric.buildActivity(CreateRecordTabhostActivity.class, intent).setup().get();
		idle();
		return screen;
	}

	/**
	 * Writes amount, date and memo straight into their fields, bypassing the keypad and calendar
	 * dialogs, then saves; a finishing screen shows the save was accepted. The unneed box is
	 * looked up only when flagged, which only expenses do.
	 */
	private static void save(Activity screen, int amount, String value, int time, String date, int remark, String memo, boolean unneed) {
		if (unneed) {
			((CheckBox) screen.findViewById(R.id.unneed)).setChecked(true);
		}
		((TextView) screen.findViewById(amount)).setText(value);
		((TextView) screen.findViewById(time)).setText(date);
		((TextView) screen.findViewById(remark)).setText(memo);
		shadowOf(screen).clickMenuItem(R.id.action_save);
		assertTrue(screen.isFinishing());
	}

	private static void pay(String amount, String date, int account, String memo, boolean unneed) {
		CreateRecordTabhostActivity screen = recordScreen(0);
		select(screen, R.id.pay_account, account);
		save(screen, R.id.pay_amount_edit, amount, R.id.pay_time, date, R.id.pay_remark, memo, unneed);
	}

	private static void income(String amount, String date, int account, String memo) {
		CreateRecordTabhostActivity screen = recordScreen(1);
		select(screen, R.id.income_account, account);
		save(screen, R.id.income_amount_edit, amount, R.id.income_time, date, R.id.income_remark, memo, false);
	}

	private static void transfer(String amount, String date, int from, int to, String memo) {
		CreateRecordTabhostActivity screen = recordScreen(2);
		select(screen, R.id.from_account, from);
		select(screen, R.id.to_account, to);
		save(screen, R.id.transfer_amount_edit, amount, R.id.transfer_time, date, R.id.transfer_remark, memo, false);
	}

	// --- the details screen ---

	private static ActivityController<DetailsActivity> openDetails(MainActivity main) {
		// Row 1 of the main menu starts the details screen; the returned controller lets tests
		// pause and resume it.
		tapMenuRow(main, 1);
		return followController(main, DetailsActivity.class);
	}

	private static ExpandableListView showing(Activity details) {
		View list1 = details.findViewById(R.id.details_list_1);
		// The screen holds two lists and shows one of them; the visible one is returned, otherwise
		// the second.
		return (ExpandableListView) (list1.getVisibility() == View.VISIBLE ? list1 : details.findViewById(R.id.details_list_2));
	}

	/** Taps the row showing {@code text} and opens the edit screen it starts. */
	private static <T extends Activity> T open(ActivityController<DetailsActivity> details, String text) throws Exception {
		ExpandableListView list = showing(details.get());
		// Only laid-out children are searched, which is why the class asks for a 1000dp height;
		// rows never laid out would not be found.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (texts(row).contains(text)) {
				// Child index i maps to adapter position firstVisible + i; for example, with
				// position 3 first visible, child 2 is position 5.
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
				// Pausing first mimics leaving the screen, so the later resume shows the list
				// again.
				details.pause();
				return follow(details.get());
			}
		}
		throw new AssertionError(text + " not in " + texts(list));
	}

	/** Back on the details screen: what its list shows. */
	private static String resume(ActivityController<DetailsActivity> details) {
		details.resume();
		idle();
		return shown(showing(details.get()));
	}

	private static void swipe(Activity details, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// The drag is cut into four equal steps. From 100 to 400 the step is 75, so moves land at
		// 175, 250 and 325, 10 ms apart, and the lift comes at 400 after 40 ms, with y fixed at
		// 300.
		float step = (toX - fromX) / 4;
		details.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		for (int i = 1; i <= 3; i++) {
			details.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + i * step, 300, 0));
		}
		details.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
		idle();
	}

	/** The action bar's search field. */
	private static SearchView searchView(View v) {
		// Walks depth-first from the given view and returns the first SearchView found, or null
		// when there is none.
		if (v instanceof SearchView) {
			return (SearchView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			SearchView found = searchView(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String search(Activity details, SearchView search, String key) {
		// false sets the text without submitting, so the list must filter on text changes alone.
		search.setQuery(key, false);
		idle();
		return shown(showing(details));
	}

	// --- keypad and calendar dialogs ---

	private static void keypad(View field, String digits) {
		// The click opens the keypad dialog for this field; idle lets it show before the digits
		// are typed.
		field.performClick();
		idle();
		keypad(digits);
	}

	/** Taps a day of this month in the calendar dialog and returns it as yyyy-MM-dd. */
	private static String pickDay(View field) {
		field.performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View calendar = dialog.findViewById(R.id.calendar);
		// The calendar is split into a 7×7 grid of equal cells; the touch lands in the centre of
		// column 3, row 2.
		int w = calendar.getWidth() / 7, h = calendar.getHeight() / 7;
		// cell 10 (second week, fourth column) always lies in the shown month
		calendar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 3 * w + w / 2, 2 * h + h / 2, 0));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Calendar day = Calendar.getInstance();
		day.set(Calendar.DAY_OF_MONTH, 1);
		// With Sunday-first weeks the 1st sits in column DAY_OF_WEEK − 1, so cell 10 is day 11
		// minus that. A 1st on a Wednesday gives the 8th, and any weekday gives a day from 5 to
		// 11.
		day.add(Calendar.DAY_OF_MONTH, 10 - (day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
		String picked = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
		// The field must show the same date, proving the dialog and this computation agree.
		assertEquals(picked, ((TextView) field).getText().toString());
		return picked;
	}

	// --- checks ---

	/** What a list shows, the day headers without their weekday. */
	private static String shown(View list) {
		// Keeps 日 and drops the two spaces and everything up to the next |, so a day header reads,
		// for example, 12月2日|.
		return texts(list).replaceAll("(日)  [^|]*", "$1");
	}

	/** Every account holds its opening amount (0 when seeded) + incomes − expenses + transfers in − out. */
	private static void assertBalances() {
		Cursor c = db().rawQuery("select cid, name, encrypt_amount from accounts", null);
		while (c.moveToNext()) {
			String cid = c.getString(0);
			double expected = sum("incomes where account_id", cid) - sum("pays where account_id", cid)
					+ sum("transfer where to_account_id", cid) - sum("transfer where from_account_id", cid);
			// The account name serves as the failure message; the 0.001 tolerance absorbs
			// floating-point sums.
			assertEquals(c.getString(1), expected, c.getDouble(2), 0.001);
		}
		c.close();
	}

	private static double sum(String rows, String cid) {
		// total() gives 0.0 when no row matches, so an account without records expects 0; state =
		// 0 leaves deleted rows out.
		return number("select total(encrypt_amount) from " + rows + " = ? and state = 0", cid);
	}
}
