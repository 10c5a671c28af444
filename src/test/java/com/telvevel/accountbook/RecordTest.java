/*
 * Creates expense, income and transfer records through the tabbed record screen and checks the
 * rows, account balances and sync broadcast that a save leaves behind. open starts the home
 * screen, presses the record button and switches tabs programmatically; keypad, calendar, tap and
 * ok then drive the dialogs that the amount and date fields open. Saving happens through the
 * host's menu items, after which the tests read SQLite through RoboBase's query helpers. They rely
 * on the first-run accounts, such as 现金, 信用卡 and 储蓄, all starting at a zero balance.
 */
package com.telvevel.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.telvevel.accountbook.broadcast.BroadcastControl;
import com.telvevel.accountbook.calendar.CalendarView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RecordTest extends RoboBase {

	@Test
	public void expenseTakesCategoryDateAndUnneedAndLowersTheAccount() throws Exception {
		CreateRecordTabhostActivity host = open(0);
		keypad(host, R.id.pay_amount_edit, "12.5");
		// The keypad's "12.5" is shown as the amount with two decimals and a ￥ sign.
		assertEquals("￥12.50", text(host, R.id.pay_amount_edit));

		host.findViewById(R.id.pay_category).performClick();
		// The category field starts the picker for a result; the test builds that activity itself
		// and then feeds its result back to the host.
		Intent request = shadowOf(host).getNextStartedActivity();
		CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, request).setup().get();
		ExpandableListView list = (ExpandableListView) category.findViewById(R.id.category_list);
		list.expandGroup(0);
		list.performItemClick(null, 1, 0); // group 0 (衣容), its first child (衣服裤子)
		assertTrue(category.isFinishing());
		shadowOf(host).receiveResult(request, shadowOf(category).getResultCode(), shadowOf(category).getResultIntent());
		assertEquals("衣容 - 衣服裤子", text(host, R.id.pay_category));

		Calendar day = Calendar.getInstance();
		// The day is set to the 15th of last month, so the calendar must first be moved back one
		// month with btnLeft.
		day.add(Calendar.MONTH, -1);
		day.set(Calendar.DAY_OF_MONTH, 15);
		CalendarView calendar = calendar(host, R.id.pay_time);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnLeft).performClick();
		// The header shows the year and month joined by "-", with the month unpadded because it is
		// plain integer arithmetic.
		assertEquals(day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1),
				text(ShadowAlertDialog.getLatestAlertDialog(), R.id.btCenter));
		tap(calendar, day);
		// A tapped cell gets non-empty highlight bounds, which shows the touch landed on a day.
		assertFalse(calendar.mDecoraClick.getBounds().isEmpty());
		ok();
		String date = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
		assertEquals(date, text(host, R.id.pay_time));

		select(host, R.id.pay_account, 1); // 信用卡
		// Marking the expense as unneeded sets unneed_flag to 1 and copies the whole amount into
		// real_unneed_amount.
		host.findViewById(R.id.unneed).performClick();
		((EditText) host.findViewById(R.id.pay_remark)).setText("外套");
		shadowOf(host).clickMenuItem(R.id.action_save);

		// Every saved date gets the fixed time 12:00:00, and the account is stored as the cid of
		// the chosen account.
		assertEquals("8|14|衣容 - 衣服裤子|12.5|" + date + " 12:00:00|1|12.5|外套|" + cid("信用卡"),
				query("select category || '|' || subcategory || '|' || category_name || '|' || encrypt_amount"
						+ " || '|' || trade_date || '|' || unneed_flag || '|' || real_unneed_amount || '|' || memo"
						+ " || '|' || account_id from pays"));
		// The expense lowers 信用卡 from 0 to -12.5, while 现金 stays at 0.
		assertEquals(-12.5, balance("信用卡"), 0);
		assertEquals(0, balance("现金"), 0);
		assertSaved(host);
	}

	@Test
	public void incomeRaisesTheAccountAndSaveAndNewReopensTheIncomeTab() throws Exception {
		CreateRecordTabhostActivity host = open(1);
		keypad(host, R.id.income_amount_edit, "300");
		select(host, R.id.income_category, 1); // 加班费
		select(host, R.id.income_account, 2); // 储蓄
		Calendar day = Calendar.getInstance();
		// Day 1 is used unless today is the 1st, in which case day 2 is used, so the chosen date
		// always differs from the default.
		day.set(Calendar.DAY_OF_MONTH, day.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1); // not today
		tap(calendar(host, R.id.income_time), day);
		ok();
		String date = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
		// Save-and-new saves the record and then starts a fresh record screen.
		shadowOf(host).clickMenuItem(R.id.action_save_new);

		assertEquals("2|加班费|300.0|" + date + " 12:00:00|" + cid("储蓄"),
				query("select category || '|' || category_name || '|' || encrypt_amount || '|' || trade_date"
						+ " || '|' || account_id from incomes"));
		// The income raises 储蓄 from 0 to 300.
		assertEquals(300, balance("储蓄"), 0);
		assertSaved(host);
		CreateRecordTabhostActivity again = follow(host);
		// The new screen opens on the income tab, the same tab the save came from.
		assertEquals(1, ((TabHost) again.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertTrue(again.findViewById(R.id.income_amount_edit).isShown());
		assertFalse(again.findViewById(R.id.pay_amount_edit).isShown());
	}

	@Test
	public void transferNeedsTwoAccountsAndMovesTheAmountToANewOne() throws Exception {
		CreateRecordTabhostActivity host = open(2);
		keypad(host, R.id.transfer_amount_edit, "50");
		// Both transfer spinners start on the same account, so the save is refused and no row is
		// written.
		shadowOf(host).clickMenuItem(R.id.action_save);
		assertEquals(host.getString(R.string.from_equal_to), ShadowToast.getTextOfLatestToast());
		assertEquals(0, number("select count(*) from transfer"), 0);

		select(host, R.id.from_account, 2); // 储蓄
		Spinner to = (Spinner) host.findViewById(R.id.to_account);
		// The last row of an account spinner is 新增..., which opens the add-account dialog instead
		// of selecting an account.
		select(host, R.id.to_account, to.getCount() - 1); // 新增...
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) add.findViewById(R.id.account_name)).setText("工资卡");
		((EditText) add.findViewById(R.id.amount_value)).setText("1000");
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the dialog's result reach both spinners.
		idle();
		assertEquals("工资卡", ((TextView) to.getSelectedView().findViewById(R.id.account_name)).getText().toString());
		Spinner from = (Spinner) host.findViewById(R.id.from_account);
		assertEquals(to.getCount(), from.getCount()); // listed on the other side too, above its own 新增...
		assertEquals("储蓄", ((TextView) from.getSelectedView().findViewById(R.id.account_name)).getText().toString());
		shadowOf(host).clickMenuItem(R.id.action_save);

		// The description is built as "<from>到<to>".
		assertEquals(cid("储蓄") + "|" + cid("工资卡") + "|储蓄到工资卡|50.0",
				query("select from_account_id || '|' || to_account_id || '|' || des || '|' || encrypt_amount from transfer"));
		// The transfer moves 50: 储蓄 goes from 0 to -50 and 工资卡 from its opening 1000 to 1050.
		assertEquals(-50, balance("储蓄"), 0);
		assertEquals(1050, balance("工资卡"), 0);
		assertSaved(host);
	}

	@Test
	public void anAccountAddedOnEachTabKeepsTheChosenType() throws Exception {
		// Each spinner's index in this array matches its tab: expense, income, transfer.
		int[] spinners = { R.id.pay_account, R.id.income_account, R.id.to_account };
		for (int tab = 0; tab < 3; tab++) {
			CreateRecordTabhostActivity host = open(tab);
			Spinner account = (Spinner) host.findViewById(spinners[tab]);
			select(host, spinners[tab], account.getCount() - 1); // 新增...
			AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
			// An empty name is refused with a toast, and the spinner falls back to row 0.
			add.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // no name yet
			idle();
			assertEquals("账户名称不能为空", ShadowToast.getTextOfLatestToast());
			assertEquals(0, account.getSelectedItemPosition()); // back off 新增...
			select(host, spinners[tab], account.getCount() - 1);
			add = ShadowAlertDialog.getLatestAlertDialog();
			EditText amount = (EditText) add.findViewById(R.id.amount_value);
			// Enter formats a lone "." as a zero amount with two decimals.
			amount.setText(".");
			amount.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			assertEquals("￥0.00", amount.getText().toString());
			((EditText) add.findViewById(R.id.account_name)).setText("卡" + tab);
			((Spinner) add.findViewById(R.id.account_type)).setSelection(1); // 信用卡
			// The idle lets the dialog take the new type before it is saved.
			idle();
			add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			// The chosen type is kept whichever tab the account was added from, and a pay_day of
			// 10 is stored each time.
			assertEquals("credit_card|10", query("select account_type || '|' || pay_day from accounts where name = ?", "卡" + tab));
		}
	}

	@Test
	public void withNoAccountLeftAnExpenseOrAnIncomeIsNotSaved() throws Exception {
		startMain();
		// Every account is marked inactive, so each account spinner holds only its 新增... row.
		db().execSQL("update accounts set active_flag = 0");
		int[] fields = { R.id.pay_amount_edit, R.id.income_amount_edit };
		for (int tab = 0; tab < 2; tab++) {
			CreateRecordTabhostActivity host = open(tab);
			// the only row is 新增..., so the add dialog opens; the user cancels it
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			idle();
			keypad(host, fields[tab], "20");
			shadowOf(host).clickMenuItem(R.id.action_save);
			// The save is refused with a toast, and the screen stays open.
			assertEquals("请先新增账户", ShadowToast.getTextOfLatestToast());
			assertFalse(host.isFinishing());
		}
		// Neither tab wrote a row.
		assertEquals(0, number("select (select count(*) from pays) + (select count(*) from incomes)"), 0);
	}

	@Test
	public void emptyOrZeroAmountSavesNothingOnEachTab() throws Exception {
		int[] fields = { R.id.pay_amount_edit, R.id.income_amount_edit, R.id.transfer_amount_edit };
		for (int tab = 0; tab < 3; tab++) {
			CreateRecordTabhostActivity host = open(tab);
			shadowOf(host).clickMenuItem(R.id.action_save);
			// An empty amount gets amount_is_null; the "0" typed next gets the separate
			// amount_is_zero message.
			assertEquals(host.getString(R.string.amount_is_null), ShadowToast.getTextOfLatestToast());
			keypad(host, fields[tab], "0");
			shadowOf(host).clickMenuItem(R.id.action_save);
			assertEquals(host.getString(R.string.amount_is_zero), ShadowToast.getTextOfLatestToast());
			assertFalse(host.isFinishing());
		}
		// Adding the total of all balances checks that no balance moved either, since every
		// first-run account starts at 0.
		assertEquals(0, number("select (select count(*) from pays) + (select count(*) from incomes)"
				+ " + (select count(*) from transfer) + (select sum(encrypt_amount) from accounts)"), 0);
	}

	/** 记一笔 on the home screen, then the given tab (Robolectric's TabHost keeps no tab views to tap). */
	private static CreateRecordTabhostActivity open(int tab) throws Exception {
		MainActivity main = startMain();
		main.findViewById(R.id.main_record_btn).performClick();
		CreateRecordTabhostActivity host = follow(main);
		((TabHost) host.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
		// The idle lets the tab switch show its views before the caller uses them.
		idle();
		return host;
	}

	/** Opens the keypad from the amount field, types the keys and presses 确定. */
	private static void keypad(CreateRecordTabhostActivity host, int field, String keys) {
		host.findViewById(field).performClick();
		keypad(keys);
	}

	private static CalendarView calendar(CreateRecordTabhostActivity host, int field) {
		host.findViewById(field).performClick();
		idle();
		// The date field opens a dialog that holds the calendar view.
		return (CalendarView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.calendar);
	}

	/** Taps the cell of the given day in the shown month, found as a user sees the grid (weeks from Sunday). */
	private static void tap(CalendarView calendar, Calendar day) {
		Calendar first = (Calendar) day.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// Grid index of the day counted from the first cell: for example, a month starting on
		// Wednesday (DAY_OF_WEEK 4) puts the 15th at 4 - 1 + 15 - 1 = 17, which is column 3 of
		// week row 2.
		int index = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day.get(Calendar.DAY_OF_MONTH) - 1;
		float w = calendar.getWidth() / 7f;
		// The height is split into seven rows: a header row and then six week rows, which is why
		// 1.5 rows are added to reach the middle of a cell.
		float h = calendar.getHeight() / 7f;
		long now = SystemClock.uptimeMillis();
		// Only ACTION_UP is sent, and it is enough to select the day.
		calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
				(index % 7 + 0.5f) * w, (index / 7 + 1.5f) * h, 0));
	}

	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static String cid(String account) {
		// Records point at accounts through the cid column.
		return query("select cid from accounts where name = ?", account);
	}

	/** The save told the sync receiver and closed the host. */
	private static void assertSaved(CreateRecordTabhostActivity host) {
		int syncs = 0;
		// Every broadcast sent since the test began is counted, so each test may make only one
		// save that sends a sync.
		for (Intent sent : shadowOf(ClientApp.getInstance()).getBroadcastIntents()) {
			syncs += BroadcastControl.SYNC_DATA.equals(sent.getAction()) ? 1 : 0;
		}
		assertEquals(1, syncs);
		assertTrue(host.isFinishing());
	}
}
