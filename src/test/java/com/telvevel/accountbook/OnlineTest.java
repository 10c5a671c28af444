/*
 * Exercises the online account screens and the city picker against a server that the @Before
 * starts from files before each test. Screens are opened through RoboBase's helpers, which follow
 * each started intent into a real activity, and SyncTest's waits poll until an asynchronous answer
 * shows up. The answer helper records the toast count, presses a button and waits for a newer
 * toast, so a stale toast cannot pass a check. Results are read back from the server's mail log,
 * the "account_book" preferences and the SessionManager singleton.
 */
package com.telvevel.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.telvevel.accountbook.session.SessionManager;

import accountbook.server.AccountBookServer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The online account (register, log in, find the password, mail the book) and the city. */
public class OnlineTest extends RoboBase {

	private AccountBookServer server;

	@Before
	public void startServer() throws Exception {
		// Runs before every test, so each test talks to a server started afresh; the city list is
		// read from the same asset file the app ships with.
		server = AccountBookServer.start(new File("target/server"), new File("src/main/assets/city.properties"));
	}

	@Test
	public void registerThenLogIn() throws Exception {
		MainActivity main = startMain();
		LoginActivity login = login(openFromMenu(main, 4));
		// System.nanoTime keeps the address different on every run, so registering never meets an
		// account left in the server's directory by an earlier run.
		String email = "reg" + System.nanoTime() + "@example.com";
		// An address without "@" is refused on the device before any request, which is why the
		// toast can be checked at once without waiting.
		type(login, R.id.username, "reg.example.com");
		type(login, R.id.password, "pw123456");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals(main.getString(R.string.email_format_error), ShadowToast.getTextOfLatestToast());

		type(login, R.id.username, email);
		// The same address is registered twice: the first pass must succeed and the second must be
		// refused with username_or_password_error, so a duplicate account is rejected.
		for (int answer : new int[] {R.string.register_success, R.string.username_or_password_error}) {
			login.findViewById(R.id.register_btn).performClick();
			RegisterActivity register = follow(login);
			// The register screen arrives prefilled from the login fields; texts adds "|" after
			// each shown text, giving "email|pw123456|".
			assertEquals(email + "|pw123456|", texts(register.findViewById(R.id.username)) + texts(register.findViewById(R.id.password_1)));
			type(register, R.id.password_2, "pw123456");
			answer(register, R.id.register_btn, answer);
		}

		type(login, R.id.password, "wrong");
		answer(login, R.id.login_btn, R.string.username_or_password_error);
		type(login, R.id.password, "pw123456");
		login.findViewById(R.id.login_btn).performClick();
		// A successful log in closes the login screen, so its finishing marks that the server's
		// answer has arrived.
		SyncTest.until(login::isFinishing);
		assertEquals(email, main.getSharedPreferences("account_book", Context.MODE_PRIVATE).getString("username", null));
		// The stored secret must be the very one the session holds, so a restarted app can stay
		// logged in.
		assertEquals(SessionManager.getInstance().getSecret(), main.getSharedPreferences("account_book", Context.MODE_PRIVATE).getString("secret", null));
		assertTrue(SessionManager.getInstance().isLogined());
	}

	@Test
	public void findPasswordMailsIt() throws Exception {
		// The account is created with the password "pw123456", which the mail checked below must
		// contain.
		String email = SyncTest.register("find");
		LoginActivity login = login(openFromMenu(startMain(), 4));
		shadowOf(login).clickMenuItem(R.id.action_find_pwd);
		FindTelvevelPasswordActivity find = follow(login);
		// An address with no account is answered by the error toast and the screen stays open.
		type(find, R.id.email, "nobody" + System.nanoTime() + "@example.com");
		answer(find, R.id.commit_btn, R.string.username_or_password_error);
		type(find, R.id.email, email);
		find.findViewById(R.id.commit_btn).performClick();
		SyncTest.until(find::isFinishing);
		FindPasswordResultActivity result = follow(find);
		assertTrue(texts(result.findViewById(android.R.id.content)).startsWith("密码已发送到您的邮箱"));
		// lastMail returns the latest mail the server sent to that address.
		assertTrue(server.lastMail(email).contains("pw123456"));
	}

	@Test
	public void mailExportSendsTheSyncedBookOrAsksToLogIn() throws Exception {
		String email = SyncTest.register("mail");
		ConnectivityManager cm = (ConnectivityManager) ClientApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The connectivity manager is made to report a connected Wi-Fi network before the mail
		// export runs.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		MainActivity main = startMain();
		quickEntry(main, "车费", "23");
		SettingActivity settings = openFromMenu(main, 4);
		// While logged out, the mail export starts the login screen instead of sending.
		export(settings);
		LoginActivity login = follow(settings);
		type(login, R.id.username, email);
		type(login, R.id.password, "pw123456");
		SyncTest.synced(() -> login.findViewById(R.id.login_btn).performClick());

		export(settings);
		// Once logged in, the export finishes the settings screen after the server has accepted
		// the mail.
		SyncTest.until(settings::isFinishing);
		assertEquals(main.getString(R.string.export_email_success), ShadowToast.getTextOfLatestToast());
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// The book arrives as CSV lines; the quick entry is dated today at 12:00:00, and the
		// amount appears as 23.0.
		assertTrue(server.lastMail(email).contains("支出," + today + " 12:00:00,23.0,现金,11,33,车费"));
	}

	@Test
	public void theChosenCityStaysAfterARestart() throws Exception {
		MainActivity main = startMain();
		Button city = (Button) main.findViewById(R.id.main_city_btn);
		assertEquals("全国", city.getText().toString());
		String shown = pickCity(main, "杭州");
		// shown holds every row text followed by "|", so the list must begin with the fixed
		// headers and contain 杭州 right after the H index row.
		assertTrue(shown, shown.startsWith("当前城市|正在定位...|热门城市|北京|上海|") && shown.contains("|H|杭州|"));
		assertEquals("杭州", city.getText().toString());
		assertEquals("杭州", SessionManager.getInstance().getCity());

		// restart drops the singletons and recreates the app, so the city must come back from
		// storage.
		assertEquals("杭州", ((Button) restart().findViewById(R.id.main_city_btn)).getText().toString());

		// no cities stored: the list comes from the server
		db().delete("city", null, null);
		main = startMain();
		assertEquals(shown, pickCity(main, "北京"));
		// The choice is kept in the "account_book" preferences under "city".
		assertEquals("北京", main.getSharedPreferences("account_book", Context.MODE_PRIVATE).getString("city", null));
	}

	/** The home city button, then the city as the user taps it; returns what the list showed. */
	private static String pickCity(MainActivity main, String name) throws Exception {
		main.findViewById(R.id.main_city_btn).performClick();
		Intent request = shadowOf(main).getNextStartedActivity();
		SwitchCityActivity pick = Robolectric.buildActivity(SwitchCityActivity.class, request).setup().get();
		ExpandableListView list = (ExpandableListView) pick.findViewById(R.id.city_list);
		// The list loads asynchronously; more than one row means the cities have arrived.
		SyncTest.until(() -> list.getCount() > 1);
		String shown = "";
		int at = -1;
		for (int i = 0; i < list.getCount(); i++) {
			String text = ((TextView) list.getAdapter().getView(i, null, list)).getText().toString();
			shown += text + "|";
			// Only the first child row with that text is taken, so 北京 is picked under 热门城市, which
			// comes before its letter group, and header rows never match.
			if (at < 0 && text.equals(name) && ExpandableListView.getPackedPositionType(list.getExpandableListPosition(i)) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				at = i;
			}
		}
		list.performItemClick(null, at, 0);
		assertTrue(pick.isFinishing());
		// Hands the picker's result back to the home screen, as Android would after the picker
		// finishes.
		shadowOf(main).receiveResult(request, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		return shown;
	}

	/** 数据同步 → the account row, not logged in. */
	private static LoginActivity login(SettingActivity settings) throws Exception {
		((ExpandableListView) settings.findViewById(R.id.setting_list)).performItemClick(null, 5, 0);
		SyncSetingActivity sync = follow(settings);
		sync.findViewById(R.id.sync_account_layout).performClick();
		return follow(sync);
	}

	/** 导出 → 导出到邮件. */
	private static void export(SettingActivity settings) {
		((ExpandableListView) settings.findViewById(R.id.setting_list)).performItemClick(null, 6, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
	}

	private static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	/** Presses the button and waits for the server's answer, shown as the named toast. */
	private static void answer(Activity screen, int button, int toast) throws Exception {
		// Counting toasts before the click means only a toast shown after it can end the wait.
		int shown = ShadowToast.shownToastCount();
		screen.findViewById(button).performClick();
		SyncTest.until(() -> ShadowToast.shownToastCount() > shown);
		assertEquals(screen.getString(toast), ShadowToast.getTextOfLatestToast());
	}
}
