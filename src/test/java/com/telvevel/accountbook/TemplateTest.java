/*
 * Tests the quick-entry templates (快捷记) from the home buttons and from the template manager
 * reached through 设置. A tap records a pay, income or transfer with the template's account and
 * category, counts the use and moves balances. A missing or zero amount saves nothing. The create
 * and edit screens validate names, save, delete and stop at twelve. The last two tests drive the
 * 新增... row of each account spinner on both the create and the edit screen. Helpers find list rows
 * by their joined texts and click expandable-list children by flat position.
 */
package com.telvevel.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.telvevel.accountbook.broadcast.BroadcastControl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TemplateTest extends RoboBase {

	@Test
	public void quickEntryRecordsTheTemplateAndCountsIt() throws Exception {
		MainActivity main = startMain();
		// The account is looked up through the template row, so the test holds whatever the seeded
		// account is called.
		String cash = query("select name from accounts where cid = (select account_id from templates where name = '吃饭')");

		quickEntry(main, "吃饭", "12.5");
		// The pay copies the template's category, subcategory and label, and stores the amount as
		// typed.
		assertEquals("9|21|食品-外食支出|12.5|2", query(
				"select category || '|' || subcategory || '|' || category_name || '|' || p.encrypt_amount || '|' || unneed_flag from pays p"
						+ " join accounts a on a.cid = p.account_id where a.name = ?", cash));
		// The account starts at 0, so one pay of 12.5 leaves -12.5.
		assertEquals(-12.5, balance(cash), 0.001);
		// Only the time part is fixed, at noon; the date is not checked.
		assertTrue(query("select trade_date from pays").endsWith(" 12:00:00"));
		// Recording sends a SYNC_DATA broadcast through the application.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> BroadcastControl.SYNC_DATA.equals(i.getAction())));

		// The manager's rows show the use counter that the quick entry just raised.
		String mgr = texts(openManager(main).get().findViewById(R.id.tempalte_list));
		assertTrue(mgr, mgr.contains("吃饭|已使用 ：1次|"));
		assertTrue(mgr, mgr.contains("车费|已使用 ：0次|"));
	}

	@Test
	public void zeroOrEmptyAmountSavesNothing() throws Exception {
		MainActivity main = startMain();
		// An empty amount takes the 金额必须大于0 branch.
		quickEntry(main, "吃饭", "");
		assertEquals("金额必须大于0", ShadowToast.getTextOfLatestToast());

		// The keypad always shows an amount; a blank one takes the other branch.
		click(main, "吃饭");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.amount_value)).setText("");
		// With the amount field blanked, the positive button reaches the other check.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("请输入金额", ShadowToast.getTextOfLatestToast());

		// Neither branch may leave a pay, a balance change or a counted use behind.
		assertEquals(0, number("select count(*) from pays"), 0);
		assertEquals(0, number("select sum(encrypt_amount) from accounts"), 0);
		assertEquals(0, number("select sum(cached_count) from templates"), 0);
	}

	@Test
	public void incomeAndTransferTemplatesMoveTheirAccounts() throws Exception {
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = home.get();
		String cash = query("select name from accounts order by cid limit 1");
		// Offset 2 is the third account by cid, the same one that spinner position 2 picks below.
		String saving = query("select name from accounts order by cid limit 1 offset 2");
		quickEntry(main, "工资", "100");
		assertEquals("1|薪资|100.0", query("select category || '|' || category_name || '|' || i.encrypt_amount from incomes i"
				+ " join accounts a on a.cid = i.account_id where a.name = ?", cash));
		// Income adds to the account, which starts at 0.
		assertEquals(100, balance(cash), 0.001);

		click(main, "添加");
		// Home is stopped so that the later restart reloads its buttons, including the new
		// template.
		home.pause().stop();
		CreateTemplateTabhostActivity create = follow(main);
		// Robolectric's TabHost keeps no tab views to tap.
		((TabHost) create.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		idle();
		((EditText) create.findViewById(R.id.transfer_template_name_edit)).setText("存钱");
		((Spinner) create.findViewById(R.id.to_account)).setSelection(2);
		idle();
		shadowOf(create).clickMenuItem(R.id.action_save);
		// A valid save finishes the screen.
		assertTrue(create.isFinishing());

		// Resuming home reloads the template buttons so 存钱 can be tapped.
		home.restart().start().resume();
		idle();
		quickEntry(main, "存钱", "40");
		// des is the from account, then 到, then the to account.
		assertEquals(cash + "到" + saving + "|40.0", query("select des || '|' || encrypt_amount from transfer"));
		// 100 - 40 leaves 60 in cash, and saving goes from 0 to 40.
		assertEquals(60, balance(cash), 0.001);
		assertEquals(40, balance(saving), 0.001);
	}

	@Test
	public void templateCreatedInTheManagerShowsOnHomeAndRecords() throws Exception {
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = home.get();
		ActivityController<TemplateMgrActivity> manager = openManager(main);
		TemplateMgrActivity mgr = manager.get();
		home.pause().stop();

		shadowOf(mgr).clickMenuItem(R.id.action_add);
		CreateTemplateTabhostActivity create = follow(mgr);
		// Saving with no name must keep the screen open and show the toast.
		shadowOf(create).clickMenuItem(R.id.action_save);
		assertEquals("请输入快捷记名称", ShadowToast.getTextOfLatestToast());
		assertFalse(create.isFinishing());

		((EditText) create.findViewById(R.id.pay_template_name_edit)).setText("午餐");
		create.findViewById(R.id.pay_category).performClick();
		// The request is read before follow so the picker's result can be sent back to it.
		Intent pick = shadowOf(create).peekNextStartedActivityForResult().intent;
		CategoryActivity category = follow(create);
		ExpandableListView list = (ExpandableListView) category.findViewById(R.id.category_list);
		// Group 1, child 1 is the subcategory that ends up as 9|21 on the recorded pay.
		clickChild(list, 1, 1);
		// The result is delivered by hand because the test plays both activities.
		shadowOf(create).receiveResult(pick, Activity.RESULT_OK, shadowOf(category).getResultIntent());
		shadowOf(create).clickMenuItem(R.id.action_save);
		assertTrue(create.isFinishing());

		// Pausing and resuming the manager reloads its list from the database.
		manager.pause().resume();
		idle();
		String rows = texts(mgr.findViewById(R.id.tempalte_list));
		assertTrue(rows, rows.contains("午餐|已使用 ：0次|"));
		home.restart().start().resume();
		idle();
		quickEntry(main, "午餐", "8");
		// The label built from the picker has spaces round the dash, unlike the seeded template's
		// 食品-外食支出.
		assertEquals("9|21|食品 - 外食支出|8.0",
				query("select category || '|' || subcategory || '|' || category_name || '|' || encrypt_amount from pays"));

		// Twelve active templates: the manager refuses a thirteenth and home drops its 添加 button.
		for (int i = 6; i <= 12; i++) {
			ContentValues cv = new ContentValues();
			cv.put("name", "模板" + i);
			cv.put("book_type", "Pay");
			cv.put("created_at", "2024-01-01 00:00:00");
			cv.put("updated_at", "2024-01-01 00:00:00");
			db().insert("templates", null, cv);
		}
		manager.pause().resume();
		idle();
		shadowOf(mgr).clickMenuItem(R.id.action_add);
		assertEquals("快捷记最多只能添加12个", ShadowToast.getTextOfLatestToast());
		// The cap shows a toast and starts no activity.
		assertNull(shadowOf(mgr).getNextStartedActivity());
		home.pause().resume();
		idle();
		String buttons = texts(main.findViewById(R.id.main_template_list));
		assertTrue(buttons, buttons.contains("模板12|"));
		// With twelve templates the home list shows them all and no 添加 button.
		assertFalse(buttons, buttons.contains("添加"));
	}

	@Test
	public void editedTemplateRecordsItsNewValuesAndADeletedOneDisappears() throws Exception {
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = home.get();
		ActivityController<TemplateMgrActivity> manager = openManager(main);
		TemplateMgrActivity mgr = manager.get();
		home.pause().stop();

		// openRow opens the edit screen for the row whose text starts with 吃饭.
		EditTemplateTabhostActivity edit = openRow(mgr, "吃饭");
		EditText name = (EditText) edit.findViewById(R.id.pay_template_name_edit);
		assertEquals("吃饭", name.getText().toString());
		name.setText("早餐");
		Spinner account = (Spinner) edit.findViewById(R.id.pay_account);
		// Position 2 is the third account by cid, checked again below with offset 2.
		account.setSelection(2);
		idle();
		shadowOf(edit).clickMenuItem(R.id.action_save);
		assertTrue(edit.isFinishing());

		edit = openRow(mgr, "车费");
		// Delete from the edit screen also finishes it.
		shadowOf(edit).clickMenuItem(R.id.action_delete);
		assertTrue(edit.isFinishing());

		manager.pause().resume();
		idle();
		String rows = texts(mgr.findViewById(R.id.tempalte_list));
		assertTrue(rows, rows.contains("早餐|"));
		assertFalse(rows, rows.contains("吃饭") || rows.contains("车费"));
		home.restart().start().resume();
		idle();
		String buttons = texts(main.findViewById(R.id.main_template_list));
		assertFalse(buttons, buttons.contains("吃饭") || buttons.contains("车费"));

		quickEntry(main, "早餐", "3");
		String third = query("select name from accounts order by cid limit 1 offset 2");
		assertEquals("食品-外食支出|3.0", query("select category_name || '|' || p.encrypt_amount from pays p"
				+ " join accounts a on a.cid = p.account_id where a.name = ?", third));
		// The template now charges the third account, so its balance goes from 0 to -3.
		assertEquals(-3, balance(third), 0.001);

		// Deleting the last ones empties both lists.
		home.pause().stop();
		// After the rename and the delete, these three are all the templates left.
		for (String last : new String[] {"早餐", "买菜", "工资"}) {
			shadowOf(openRow(mgr, last)).clickMenuItem(R.id.action_delete);
		}
		manager.pause().resume();
		idle();
		// An empty list gives an empty string, with no bars.
		assertEquals("", texts(mgr.findViewById(R.id.tempalte_list)));
		home.restart().start().resume();
		idle();
		// With no templates the home list holds only the 添加 button.
		assertEquals("添加|", texts(main.findViewById(R.id.main_template_list)));
	}

	@Test
	public void addAccountDialogOfEachTemplateTabKeepsWhatIsPicked() throws Exception {
		// Index 0 is the create screen and index 1 is the edit screen for 吃饭.
		Activity[] screens = createAndEdit();
		int[] spinners = { R.id.pay_account, R.id.income_account, R.id.from_account };
		// n runs across both screens, so the names 卡1 to 卡6 never repeat.
		int n = 0;
		for (Activity screen : screens) {
			for (int tab = 0; tab < 3; tab++) {
				((TabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
				idle();
				Spinner account = (Spinner) screen.findViewById(spinners[tab]);
				String name = "卡" + ++n;
				AlertDialog add = pickAdd(screen, spinners[tab]);
				// The edit screen's income tab has no empty-name check.
				if (screen == screens[0] || tab != 1) {
					add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
					idle();
					assertEquals("账户名称不能为空", ShadowToast.getTextOfLatestToast());
					// After the empty-name rejection the spinner goes back to position 0, so
					// pickAdd can select 新增... again.
					assertEquals(name, 0, account.getSelectedItemPosition()); // back off 新增...
					add = pickAdd(screen, spinners[tab]);
				}
				EditText amount = (EditText) add.findViewById(R.id.amount_value);
				// A bare dot followed by Enter must become the formatted zero ￥0.00.
				amount.setText(".");
				amount.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
				assertEquals("￥0.00", amount.getText().toString());
				((EditText) add.findViewById(R.id.account_name)).setText(name);
				((Spinner) add.findViewById(R.id.account_type)).setSelection(1); // 信用卡
				idle();
				add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				idle();
				// The new credit card is stored with pay_day 10 and the formatted zero amount.
				assertEquals(name, "credit_card|10|0.00",
						query("select account_type || '|' || pay_day || '|' || encrypt_amount from accounts where name = ?", name));
				// The new account becomes the spinner's selection.
				assertEquals(name, selected(account));
			}
		}
	}

	@Test
	public void anAccountAddedOnOneTransferSideLeavesTheOtherSideItsAddEntry() throws Exception {
		Activity[] screens = createAndEdit();
		for (Activity screen : screens) {
			((TabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTab(2);
			idle();
			Spinner from = (Spinner) screen.findViewById(R.id.from_account);
			Spinner to = (Spinner) screen.findViewById(R.id.to_account);
			// This is the to side's selection before an account is added on the from side.
			String first = selected(to);
			AlertDialog add = pickAdd(screen, R.id.from_account);
			((EditText) add.findViewById(R.id.account_name)).setText("新卡" + (screen == screens[0] ? 1 : 2));
			add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			// Both sides list the new account, so their counts stay equal.
			assertEquals(from.getCount(), to.getCount());
			// The to side keeps its own selection.
			assertEquals(first, selected(to));

			AlertDialog again = pickAdd(screen, R.id.to_account);
			// Picking 新增... on the to side opens a new dialog, not the one used for the from side.
			assertTrue(again != add && again.isShowing());
			// The neutral button closes the dialog without adding, and the to side keeps its
			// previous choice.
			again.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			idle();
			assertEquals(first, selected(to));
		}
	}

	/** The screens that 添加 and the manager's row 吃饭 open, both left open. */
	private static Activity[] createAndEdit() throws Exception {
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = home.get();
		click(main, "添加");
		CreateTemplateTabhostActivity create = follow(main);
		ActivityController<TemplateMgrActivity> manager = openManager(main);
		// Home is stopped, while both template screens stay open for the caller.
		home.pause().stop();
		return new Activity[] { create, openRow(manager.get(), "吃饭") };
	}

	/** Picks the spinner's last row, 新增..., and returns the dialog it opens. */
	private static AlertDialog pickAdd(Activity screen, int spinner) {
		// The last row is at count - 1; select fires the spinner's choice, which opens the dialog.
		select(screen, spinner, ((Spinner) screen.findViewById(spinner)).getCount() - 1);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String selected(Spinner account) {
		// A spinner row shows its name in R.id.account_name, so this reads the visible choice.
		return ((TextView) account.getSelectedView().findViewById(R.id.account_name)).getText().toString();
	}

	/** Side menu 设置, then 快捷记管理 (group 0, child 1). */
	private static ActivityController<TemplateMgrActivity> openManager(MainActivity main) throws Exception {
		SettingActivity setting = openFromMenu(main, 4);
		// Group 0, child 1 is 快捷记管理.
		clickChild((ExpandableListView) setting.findViewById(R.id.setting_list), 0, 1);
		// The controller is returned so callers can pause and resume the manager to reload it.
		return followController(setting, TemplateMgrActivity.class);
	}

	private static EditTemplateTabhostActivity openRow(TemplateMgrActivity mgr, String name) throws Exception {
		ListView list = (ListView) mgr.findViewById(R.id.tempalte_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			// The match is on name plus the bar, so a row whose name only begins with the same
			// text is not taken.
			if (texts(list.getChildAt(i)).startsWith(name + "|")) {
				list.performItemClick(list.getChildAt(i), i, i);
				return follow(mgr);
			}
		}
		// The failure message lists every row, to show what was there instead.
		throw new AssertionError(name + " not in " + texts(list));
	}

	private static void clickChild(ExpandableListView list, int group, int child) {
		// The group is expanded first, or its children have no flat position.
		list.expandGroup(group);
		idle();
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		// The flat position minus the first visible one gives the child view's index among the
		// views on screen.
		list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
		idle();
	}

	/** Taps a home button. */
	private static void click(MainActivity main, String text) {
		View root = main.findViewById(R.id.main_template_list);
		Button button = button(root, text);
		// button returns null when no home button has this text.
		if (button == null) {
			throw new AssertionError(text + " not in " + texts(root));
		}
		button.performClick();
		idle();
	}
}
