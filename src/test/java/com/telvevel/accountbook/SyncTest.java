/*
 * Each test starts with a fresh server under target/server and a connected WiFi network, so the
 * app's sync requests can go out. One test fills a book on one device and logs in so it uploads.
 * It then wipes the app data and logs in again, and the downloaded book must match the dump from
 * book(). The other test turns 自动同步 off and checks that an entry waits for the sync row, and that
 * a rejected secret clears the session and opens the login screen. Waiting is done by polling
 * preferences in synced and until.
 */
package com.telvevel.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.telvevel.accountbook.broadcast.BroadcastControl;
import com.telvevel.accountbook.session.SessionManager;

import accountbook.server.AccountBookServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Sync with the server stand-in: two devices sharing one account, and the 自动同步 switch. */
public class SyncTest extends RoboBase {

	@Before
	public void serverAndWifi() throws Exception {
		// The server is given its data directory and the same city properties asset the app ships.
		AccountBookServer.start(new File("target/server"), new File("src/main/assets/city.properties"));
		ConnectivityManager cm = (ConnectivityManager) ClientApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		// WiFi is reported connected so the sync screen's 仅在WiFi下同步 setting does not hold requests
		// back.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void aSecondDeviceLoggingInGetsTheSameBook() throws Exception {
		// The account exists on the server before either device logs in.
		String email = register("two");
		ActivityController<MainActivity> device1 = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = device1.get();
		quickEntry(main, "吃饭", "12.5");
		quickEntry(main, "工资", "3000");
		// 添加 on home opens the create-template screen that follow returns.
		button(main.findViewById(R.id.content), "添加").performClick();
		CreateTemplateTabhostActivity template = follow(main);
		((TabHost) template.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		((EditText) template.findViewById(R.id.income_template_name_edit)).setText("奖金");
		// Tab 1 is the income tab, so the saved template 奖金 is an income template.
		shadowOf(template).clickMenuItem(R.id.action_save);
		// a budget set last month, then this month's through 预算
		Calendar last = Calendar.getInstance();
		// A month back, so the book holds a budget from a month other than the one set through 预算.
		last.add(Calendar.MONTH, -1);
		String lastMonth = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(last.getTime());
		// The budget is inserted directly with an empty category and year, using the same
		// timestamp for budget_date, created_at and updated_at.
		db().execSQL("insert into budgets (category, budget_date, encrypt_amount, surrency, year, created_at, updated_at)"
				+ " values ('', ?, 1500, '￥', '', ?, ?)", new Object[] {lastMonth, lastMonth, lastMonth});
		BudgetActivity budget = openFromMenu(main, 3);
		budget.findViewById(R.id.month_budget_set).performClick();
		keypad("2000");
		String book = book();
		// The cash line is 3000 income minus 12.5 paid, which gives 2987.5. The budget line has
		// two spaces because its category is ''.
		assertTrue(book, book.contains("现金 cash 2987.5") && book.contains("budget " + lastMonth.substring(0, 7) + "  1500"));

		logIn(main, email);
		// After the upload the local book is unchanged: the sync neither dropped nor doubled a
		// row.
		assertEquals(book, book());
		// The true default makes this fail if force_sync was never written.
		assertFalse(main.getSharedPreferences("account_book", Context.MODE_PRIVATE).getBoolean("force_sync", true));
		// A null id marks a pay the server has not yet acknowledged, so none may be left.
		assertEquals("0", query("select count(*) from pays where id is null"));

		// The first device is taken down before its data directory is wiped.
		device1.pause().stop().destroy();
		newDevice();
		// The second device starts from an empty book and must download everything.
		logIn(startMain(), email);
		assertEquals(book, book());
		// The count of open cursors is read from BroadcastControl.
		assertEquals(0, openCursors(BroadcastControl.class)); // the download closed what it looked up per row
	}

	@Test
	public void withAutoSyncOffChangesWaitForTheSyncRow() throws Exception {
		String email = register("auto");
		MainActivity main = startMain();
		SettingActivity settings = logIn(main, email);
		SyncSetingActivity sync = syncScreen(settings);
		SharedPreferences prefs = main.getSharedPreferences("account_book", Context.MODE_PRIVATE);
		// The expected text takes the time straight from sync_time, so a login sync must already
		// have stamped it.
		assertEquals(email + "|立即同步|上次更新时间：" + prefs.getString("sync_time", null) + "|自动同步|仅在WiFi下同步|",
				texts(sync.findViewById(android.R.id.content)));
		// With auto sync on, recording alone starts a sync, and synced waits for it to end.
		synced(() -> quickEntry(main, "吃饭", "8"));
		// A non-null server id shows that the pay was uploaded.
		assertNotNull(query("select id from pays where memo = '吃饭'"));

		// The click turns auto sync off.
		sync.findViewById(R.id.auto_sync_box).performClick();
		SyncSetingActivity again = syncScreen(settings); // opened again, the screen keeps it off
		assertFalse(((CheckBox) again.findViewById(R.id.auto_sync_box)).isChecked());
		// The dash is a marker: any sync that starts overwrites it.
		prefs.edit().putString("sync_time", "-").commit(); // a sync that starts stamps its time here
		quickEntry(main, "买菜", "5");
		// The marker is still there, so no sync began.
		assertEquals("-", prefs.getString("sync_time", null));
		// No id means the pay was never uploaded.
		assertNull(query("select id from pays where memo = '买菜'"));

		// The sync row starts a sync even with auto sync off.
		synced(() -> again.findViewById(R.id.sync_no_layout).performClick());
		assertEquals("上次更新时间：" + prefs.getString("sync_time", null), ((TextView) again.findViewById(R.id.sync_time)).getText());
		assertNotNull(query("select id from pays where memo = '买菜'"));

		// the server no longer knows the login: the next sync asks to log in again
		SessionManager.getInstance().setSecret("stale");
		again.findViewById(R.id.sync_no_layout).performClick();
		// The session secret becoming null shows that the app handled the rejection.
		until(() -> SessionManager.getInstance().getSecret() == null);
		assertEquals(main.getString(R.string.secret_error), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the progress dialog of the row's sync ends
		// The login screen is started from main, the activity that holds the session.
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** Accounts with balances, members, records, budgets with their months and templates, as the device holds them. */
	private static String book() {
		// Every row becomes one sorted text line, joined with ' / '. Two devices can then be
		// compared as one string whatever their row order. In SQLite, concatenating a null gives
		// null and group_concat skips nulls, so a row whose account join finds nothing drops out.
		return query("select group_concat(x, ' / ') from ("
				+ "select name || ' ' || account_type || ' ' || encrypt_amount as x from accounts where active_flag = 1"
				+ " union all select 'member ' || name from members"
				+ " union all select 'pay ' || p.category_name || ' ' || p.encrypt_amount || ' ' || p.trade_date || ' ' || a.name"
				+ " from pays p left join accounts a on a.cid = p.account_id"
				+ " union all select 'income ' || i.category_name || ' ' || i.encrypt_amount || ' ' || i.trade_date || ' ' || a.name"
				+ " from incomes i left join accounts a on a.cid = i.account_id"
				+ " union all select 'budget ' || substr(created_at, 1, 7) || ' ' || category || ' ' || encrypt_amount from budgets"
				+ " union all select 'template ' || t.name || ' ' || t.book_type || ' ' || t.category || ' ' || a.name"
				+ " from templates t left join accounts a on a.cid = t.account_id where t.active_flag = 1"
				+ " order by x)");
	}

	/** A fresh app data directory: no singletons, no database, no preferences; ClientApp starts again. */
	private void newDevice() throws Exception {
		// Order matters: the data is cleared before onCreate runs again, so the app starts as on
		// an empty device.
		dropSingletons();
		ClientApp app = ClientApp.getInstance();
		app.deleteDatabase("account_book.db");
		app.getSharedPreferences("account_book", Context.MODE_PRIVATE).edit().clear().commit();
		app.onCreate();
	}

	/** 设置 → 数据同步 → the account row → 登录; waits until the sync after login is done. */
	private static SettingActivity logIn(MainActivity main, String email) throws Exception {
		// Row 4 of the side menu is 设置.
		SettingActivity settings = openFromMenu(main, 4);
		SyncSetingActivity sync = syncScreen(settings);
		// The account row opens LoginActivity, which follow returns.
		sync.findViewById(R.id.sync_account_layout).performClick();
		LoginActivity login = follow(sync);
		((EditText) login.findViewById(R.id.username)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText("pw123456");
		// Login starts a sync, so synced returns only after that sync has stamped last_time.
		synced(() -> login.findViewById(R.id.login_btn).performClick());
		return settings;
	}

	private static SyncSetingActivity syncScreen(SettingActivity settings) throws Exception {
		((ExpandableListView) settings.findViewById(R.id.setting_list)).performItemClick(null, 5, 0);
		return follow(settings);
	}

	/** Registers a new account on the server (the request RegisterActivity sends) and returns its email. */
	static String register(String name) throws Exception {
		// nanoTime makes each call's email differ, so repeated runs against the same server data
		// directory never collide.
		String email = name + System.nanoTime() + "@example.com";
		HttpURLConnection c = (HttpURLConnection) new URL("https://www.app-service.example/mobile/sqzba/users/register").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			// Form-encoded body; the password is the fixed one that logIn types.
			out.write(("ver=1.0&password=pw123456&email=" + email).getBytes("UTF-8"));
		}
		try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
			// Only this exact first line is accepted, so any other reply fails before an email is
			// returned.
			assertEquals("{\"code\":101}", in.readLine());
		}
		return email;
	}

	/** Runs the action and waits until the sync it starts is done (its last step stamps last_time, which nothing reads). */
	static void synced(Runnable action) throws InterruptedException {
		SharedPreferences prefs = ClientApp.getInstance().getSharedPreferences("account_book", Context.MODE_PRIVATE);
		// The stamp is removed first so a value left by an earlier sync cannot satisfy the wait at
		// once.
		prefs.edit().remove("last_time").commit();
		action.run();
		until(() -> prefs.getString("last_time", null) != null);
	}

	/** Lets the app's requests run until done holds (bounded). */
	static void until(BooleanSupplier done) throws InterruptedException {
		// At most 1000 rounds of 10 ms sleep plus an idle of the main looper, so about ten seconds
		// before giving up.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		// The check is repeated after the loop, so a timeout fails with this message rather than
		// passing silently.
		assertTrue("no answer from the server", done.getAsBoolean());
	}
}
