/*
 * Drives the settings screen row by row and checks what each row leaves in SQLite, on external
 * storage and in the broadcasts and intents the app sends. The tap helper finds a row by its label
 * and clicks it, and most rows then open a dialog whose items or buttons the tests press. These
 * rows cover account management with its sync broadcasts, the CSV export, backup and restore,
 * clearing the data and the about and rating rows. clearData confirms the clear dialog, and syncs
 * counts the "sync_data" broadcasts that have been sent.
 */
package com.telvevel.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends RoboBase {

	@Test
	public void accountsAreAddedEditedAndSoftDeletedEachSendingASync() throws Exception {
		SettingActivity settings = openFromMenu(startMain(), 4);
		tap(settings, "账户管理");
		AccountMgrActivity mgr = follow(settings);
		// Broadcasts sent before this point are counted as a baseline, so only the three account
		// edits below are measured.
		int syncs = syncs();

		shadowOf(mgr).clickMenuItem(R.id.action_add);
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) add.findViewById(R.id.account_name);
		name.setText("工资卡");
		((Spinner) add.findViewById(R.id.account_type)).setSelection(2);
		EditText amount = (EditText) add.findViewById(R.id.amount_value);
		// The amount is formatted when it loses focus: a lone "." becomes ￥0.00.
		amount.requestFocus();
		amount.setText(".");
		name.requestFocus();
		assertEquals("￥0.00", amount.getText().toString());
		amount.requestFocus();
		amount.setText("1234");
		// Enter followed by a focus change formats 1234 with grouping as ￥1,234.00, while the
		// database stores 1234.00.
		amount.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		name.requestFocus();
		assertEquals("￥1,234.00", amount.getText().toString());
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("saving|1234.00|1", query("select account_type || '|' || encrypt_amount || '|' || active_flag from accounts where name = ?", "工资卡"));
		ListView list = (ListView) mgr.findViewById(R.id.account_list);
		assertTrue(texts(list), texts(list).contains("工资卡|￥1,234.00|"));

		// Rows 0 to 4 hold the five first-run accounts, so the new account is row 5.
		list.performItemClick(list.getChildAt(5), 5, 5);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.account_name)).setText("旅行卡");
		edit.findViewById(R.id.amount_value).requestFocus(); // tapped, left as it was: the balance stays
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("saving|1234.00|1", query("select account_type || '|' || encrypt_amount || '|' || active_flag from accounts where name = ?", "旅行卡"));

		list.performItemClick(list.getChildAt(5), 5, 5);
		// The negative button removes the account softly: the row stays with active_flag 0 and
		// leaves the list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("0", query("select active_flag from accounts where name = ?", "旅行卡"));
		assertTrue(texts(list), !texts(list).contains("旅行卡"));
		// The add, the edit and the delete each sent one sync.
		assertEquals(syncs + 3, syncs());
	}

	@Test
	public void exportWritesEveryLiveRecordToTheCard() throws Exception {
		MainActivity main = startMain();
		quickEntry(main, "吃饭", "25");
		quickEntry(main, "买菜", "7");
		quickEntry(main, "工资", "9000");
		// 明细 opens a record's edit screen by its cid
		Intent details = new Intent(main, EditPayActivity.class).putExtra("cid", query("select cid from pays where memo = ?", "买菜"));
		// The 买菜 expense is deleted, so the export must leave it out.
		shadowOf(Robolectric.buildActivity(EditPayActivity.class, details).setup().get()).clickMenuItem(R.id.action_delete);
		main.findViewById(R.id.main_record_btn).performClick();
		CreateRecordTabhostActivity create = follow(main);
		((TabHost) create.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		((EditText) create.findViewById(R.id.transfer_amount_edit)).setText("100");
		((Spinner) create.findViewById(R.id.to_account)).setSelection(1);
		idle();
		shadowOf(create).clickMenuItem(R.id.action_save);
		SettingActivity settings = openFromMenu(main, 4);

		tap(settings, "导出");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Item 0 exports to the card; while storage is not mounted, the export is refused with
		// no_sdcard.
		assertEquals(settings.getString(R.string.no_sdcard), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		tap(settings, "导出");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(settings.getString(R.string.export_sd_success), ShadowToast.getTextOfLatestToast());
		List<String> lines = Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "account_details.csv").toPath(), StandardCharsets.UTF_8);
		// The file starts with a byte-order mark before the header row.
		assertEquals("\uFEFF类型,时间,支出金额,支出账户,收入金额,收入账户,一级分类,二级分类,非必需,备注", lines.get(0));
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// The records are compared as a set because their order is not fixed.
		assertEquals(new HashSet<String>(Arrays.asList("支出," + today + ",25.0,现金,,,食品,外食支出,否,吃饭",
				"收入," + today + ",,,9000.0,现金,薪资,,,工资", "转账," + today + ",100.0,现金,100.0,信用卡,,,,")),
				new HashSet<String>(lines.subList(1, lines.size())));
		// A header and three records: the deleted expense is missing and nothing is repeated.
		assertEquals(4, lines.size());
	}

	@Test
	public void aRestoredBackupBringsBackTheRecordsMadeBeforeIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = startMain();
		SettingActivity settings = openFromMenu(main, 4);
		tap(settings, "备份/恢复");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Restoring before any backup exists is refused with not_find_copy_db_file.
		assertEquals(settings.getString(R.string.not_find_copy_db_file), ShadowToast.getTextOfLatestToast());

		quickEntry(main, "吃饭", "25");
		tap(settings, "备份/恢复");
		// Item 0 backs up and item 1 restores.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(settings.getString(R.string.copy_to_sdcard_success), ShadowToast.getTextOfLatestToast());
		clearData(settings);
		assertEquals(0, number("select count(*) from pays"), 0);

		tap(settings, "备份/恢复");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(settings.getString(R.string.resume_from_copy_success), ShadowToast.getTextOfLatestToast());
		assertEquals("吃饭", query("select group_concat(memo) from pays"));
		// The restore brings back the 现金 balance of -25 as well as the row.
		assertEquals(-25, balance("现金"), 0);
	}

	@Test
	public void clearingTheDataBringsBackTheFirstRunBookAndDropsTheLock() throws Exception {
		MainActivity main = startMain();
		quickEntry(main, "工资", "9000");
		SettingActivity settings = openFromMenu(main, 4);
		tap(settings, "账户管理");
		AccountMgrActivity mgr = follow(settings);
		ListView list = (ListView) mgr.findViewById(R.id.account_list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Row 0 is 现金, and the negative button removes it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// A lock is set through LockTest's helper, so the restart below can show that clearing the
		// data removed it.
		LockTest.setLock(settings, R.id.no, "");

		clearData(settings);
		assertEquals(0, number("select count(*) from incomes"), 0);
		// After the clear, all five first-run accounts are back, active and at zero, including the
		// removed 现金, and no other account is left.
		assertEquals("现金,信用卡,储蓄,在线支付,储值/购物卡", query("select group_concat(name) from (select name from accounts where active_flag = 1 and encrypt_amount = 0 order by cid)"));
		assertEquals(5, number("select count(*) from accounts"), 0);
		assertEquals("自己,家庭,子女,配偶,其他", query("select group_concat(name) from (select name from members order by cid)"));
		assertEquals("吃饭,车费,买菜,工资", query("select group_concat(name) from (select name from templates where active_flag = 1 and account_id = 1 order by cid)"));
		assertEquals(4, number("select count(*) from templates"), 0);

		main = restart();
		// With the lock gone, the launcher starts no other screen.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aboutShowsTheVersionAndRatingOpensTheMarketPage() throws Exception {
		SettingActivity settings = openFromMenu(startMain(), 4);
		tap(settings, "关于易投");
		String about = texts(follow(settings).getWindow().getDecorView());
		assertTrue(about, about.contains("记账本|版本 1.0|"));

		tap(settings, "给我评分");
		// The rating row starts a view intent for this app's market page.
		Intent market = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("https://market.android.com/details?id=com.telvevel.accountbook", market.getDataString());
	}

	private static void clearData(SettingActivity settings) {
		tap(settings, "清除数据");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button confirms the clear, and the idle lets it run.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static int syncs() {
		int n = 0;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// The action is matched by its literal name.
			if ("sync_data".equals(i.getAction())) {
				n++;
			}
		}
		return n;
	}

	/** Taps the settings row of that name. */
	static void tap(SettingActivity settings, String row) {
		ExpandableListView list = (ExpandableListView) settings.findViewById(R.id.setting_list);
		for (int i = 0; i < list.getCount(); i++) {
			if (row.equals(list.getItemAtPosition(i))) {
				// The view index is the position minus the first visible row, because getChildAt
				// counts only the child views that are currently laid out.
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
				idle();
				return;
			}
		}
		// A missing label fails the test rather than silently clicking nothing.
		throw new AssertionError("no row " + row);
	}
}
