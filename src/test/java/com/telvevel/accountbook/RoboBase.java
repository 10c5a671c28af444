package com.telvevel.accountbook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvevel.accountbook.data.DBHelper;
import com.telvevel.accountbook.session.SessionManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;

/**
 * Shared test support: the app's process-wide singletons (the database helper, the session) outlive
 * a Robolectric test, so each test ends by dropping them, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RoboBase {

	@After
	public void dropSingletons() throws Exception {
		Field helper = DBHelper.class.getDeclaredField("helper");
		helper.setAccessible(true);
		if (helper.get(null) != null) {
			((DBHelper) helper.get(null)).close();
			helper.set(null, null);
		}
		Constructor<SessionManager> ctor = SessionManager.class.getDeclaredConstructor();
		ctor.setAccessible(true);
		Field instance = SessionManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, ctor.newInstance());
	}

	/** The launcher screen, created as Android creates it. */
	protected static MainActivity startMain() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** A new process on the same data: the singletons dropped, ClientApp started again, then the launcher. */
	protected MainActivity restart() throws Exception {
		dropSingletons();
		ClientApp.getInstance().onCreate();
		return startMain();
	}

	/** Opens the activity that {@code from} started last. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		idle();
		return controller.get();
	}

	/** Like follow, for a screen the test pauses and resumes: checks it is {@code cls} and returns its controller. */
	protected static <T extends Activity> ActivityController<T> followController(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		idle();
		return controller;
	}

	/** Opens the side menu and taps that row (1 明细, 2 分析, 3 预算, 4 设置). */
	protected static void tapMenuRow(MainActivity main, int row) {
		main.showMenu();
		idle();
		ListView menu = (ListView) main.findViewById(android.R.id.list);
		menu.performItemClick(menu.getChildAt(row), row, row);
	}

	/** The side menu's row, then the screen it starts. */
	protected static <T extends Activity> T openFromMenu(MainActivity main, int row) throws ClassNotFoundException {
		tapMenuRow(main, row);
		return follow(main);
	}

	/** Types the keys (digits and '.') on the keypad dialog and presses 确定. */
	protected static void keypad(String keys) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		int[] digits = { R.id.zero_btn, R.id.one_btn, R.id.two_btn, R.id.three_btn, R.id.four_btn,
				R.id.five_btn, R.id.six_btn, R.id.seven_btn, R.id.eight_btn, R.id.nine_btn };
		for (char c : keys.toCharArray()) {
			dialog.findViewById(c == '.' ? R.id.point_btn : digits[c - '0']).performClick();
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** A quick-entry button of the home screen, then the amount on its keypad. */
	protected static void quickEntry(MainActivity main, String template, String amount) {
		View home = main.findViewById(R.id.content);
		Button button = button(home, template);
		if (button == null) {
			throw new AssertionError(template + " not in " + texts(home));
		}
		button.performClick();
		keypad(amount);
	}

	/** The shown button with exactly that text, null if none. */
	protected static Button button(View root, String text) {
		if (root instanceof Button && ((Button) root).getText().toString().equals(text) && root.isShown()) {
			return (Button) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				Button b = button(((ViewGroup) root).getChildAt(i), text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	/** Picks that row of a spinner and lets the screen take it. */
	protected static void select(Activity screen, int spinner, int position) {
		((Spinner) screen.findViewById(spinner)).setSelection(position);
		idle();
	}

	/** What the screen's text view shows. */
	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Cursors the class (or a class inside it) opened and left open (Robolectric keeps each open CloseGuard). */
	protected static int openCursors(Class<?> cls) {
		int open = 0;
		for (Throwable opened : ShadowCloseGuard.getErrors()) {
			for (StackTraceElement frame : opened.getStackTrace()) {
				if (frame.getClassName().startsWith(cls.getName())) {
					open++;
					break;
				}
			}
		}
		return open;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	protected static SQLiteDatabase db() {
		return DBHelper.initDBHelper(ClientApp.getInstance()).getWritableDatabase();
	}

	protected static String query(String sql, String... args) {
		Cursor c = db().rawQuery(sql, args);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	protected static double number(String sql, String... args) {
		return Double.parseDouble(query(sql, args));
	}

	protected static double balance(String name) {
		return number("select encrypt_amount from accounts where name = ?", name);
	}

	/** Every text a view shows, joined by "|", so a test can see what the screen says. */
	protected static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('|');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
