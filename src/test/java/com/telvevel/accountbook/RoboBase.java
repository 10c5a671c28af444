package com.telvevel.accountbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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

	/** Opens the activity that {@code from} started last. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		idle();
		return controller.get();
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
