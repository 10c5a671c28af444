/*
 * Exercises the pattern lock through the settings screen and app restarts: setting a pattern,
 * checking it at each start, locking after misses, changing it, and recovering by email or by
 * wiping the book. Each flow follows the activity the last tap started and checks the outcome in
 * the account_book preferences, where the pattern is kept as its dot indexes, e.g. 0125. draw and
 * setLock are package-visible and build the touch input that the lpv_lock view receives.
 */
package com.telvevel.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LockTest extends RoboBase {

	@Test
	public void aLockSetInTheSettingsIsAskedForAtEachStartAndThreeMissesLockIt() throws Exception {
		SettingActivity settings = openFromMenu(startMain(), 4);
		SettingsTest.tap(settings, "密码锁");
		Activity input = follow(settings);
		// Three dots are refused as too short, four dots move on to the confirming prompt, and a
		// differing second pattern is rejected.
		draw(input, 0, 1, 2);
		assertEquals("密码太短，最少四位，请重新输入", ShadowToast.getTextOfLatestToast());
		draw(input, 0, 1, 2, 5);
		assertEquals(input.getString(R.string.input_pwd_second), ((TextView) input.findViewById(R.id.title)).getText().toString());
		draw(input, 0, 1, 2, 4);
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		draw(input, 0, 1, 2, 5);
		follow(input).finish(); // back from 找回方式, the pattern is confirmed once more
		draw(input, 0, 1, 2, 5);
		Activity save = follow(input);
		save.findViewById(R.id.no).performClick();
		save.findViewById(R.id.commit).performClick();
		idle();
		assertTrue(input.isFinishing() && save.isFinishing());
		// The stored pattern is its dot indexes in order, and choosing no recovery way stores 3.
		assertEquals("0125", prefs().getString("local_password", null));
		assertEquals(3, prefs().getInt("find_password_way", -1));

		MainActivity main = restart();
		Activity check = follow(main);
		assertEquals(CheckLocalPasswordActivity.class, check.getClass());
		draw(check, 0, 1, 2, 5);
		assertTrue(check.isFinishing());

		check = follow(restart());
		// Three wrong patterns lock it: the right one afterwards only shows the locked toast, and
		// the screen stays open.
		for (int i = 0; i < 3; i++) {
			draw(check, 3, 4, 5, 8);
		}
		draw(check, 0, 1, 2, 5);
		assertEquals(check.getString(R.string.locked), ShadowToast.getTextOfLatestToast());
		assertFalse(check.isFinishing());

		// The lock outlasts a restart.
		check = follow(restart());
		draw(check, 0, 1, 2, 5);
		assertEquals(check.getString(R.string.locked), ShadowToast.getTextOfLatestToast());
		assertFalse(check.isFinishing());
	}

	@Test
	public void aChangedLockKeepsItsRecoveryEmailWhichRemovesTheLockForGood() throws Exception {
		SettingActivity settings = openFromMenu(startMain(), 4);
		setLock(settings, R.id.find_by_email, "me@example.com");
		SettingsTest.tap(settings, "密码锁");
		// Item 0 of the lock dialog first asks for the current pattern before a new one may be
		// drawn.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Activity check = follow(settings);
		draw(check, 0, 1, 2, 5);
		Activity input = follow(check);
		draw(input, 6, 7, 8, 5);
		draw(input, 6, 7, 8, 5);
		Activity save = follow(input);
		// The new pattern's save screen comes pre-filled with the earlier email way and address,
		// so recovery carries over to 6785.
		assertTrue(((RadioButton) save.findViewById(R.id.find_by_email)).isChecked());
		assertEquals("me@example.com", ((EditText) save.findViewById(R.id.email_edit)).getText().toString());
		save.findViewById(R.id.commit).performClick();
		idle();
		assertNull(shadowOf(save).getNextStartedActivity());
		assertTrue(check.isFinishing() && input.isFinishing() && save.isFinishing());
		assertEquals("6785", prefs().getString("local_password", null));
		assertEquals("me@example.com", prefs().getString("find_password_email", null));

		SettingsTest.tap(settings, "密码锁");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		check = follow(settings);
		check.findViewById(R.id.forget_local_password).performClick();
		Activity byEmail = follow(check);
		EditText email = (EditText) byEmail.findViewById(R.id.find_local_email_edit);
		email.setText("you@example.com");
		byEmail.findViewById(R.id.find_local_email_btn).performClick();
		// A different address is refused and the screen stays open; the stored one clears the
		// password, so a restart starts no check screen.
		assertEquals("邮箱不正确", ShadowToast.getTextOfLatestToast());
		assertFalse(byEmail.isFinishing());

		email.setText("me@example.com");
		byEmail.findViewById(R.id.find_local_email_btn).performClick();
		idle();
		assertTrue(byEmail.isFinishing() && check.isFinishing());
		assertNull(prefs().getString("local_password", null));
		assertNull(shadowOf(restart()).getNextStartedActivity());
	}

	@Test
	public void withNoRecoveryWayForgettingWipesTheBookAndTheLock() throws Exception {
		MainActivity main = startMain();
		quickEntry(main, "吃饭", "25");
		setLock(openFromMenu(main, 4), R.id.no, "");

		Activity check = follow(restart());
		check.findViewById(R.id.forget_local_password).performClick();
		Activity wipe = follow(check);
		wipe.findViewById(R.id.clear_btn).performClick();
		idle();
		assertEquals(0, number("select count(*) from pays"), 0);
		assertEquals(0, balance("现金"), 0);
		// The wipe empties the expenses, resets cash to 0 and leaves four templates with
		// cached_count 0.
		assertEquals(4, number("select count(*) from templates where cached_count = 0"), 0);
		assertNull(prefs().getString("local_password", null));
		assertNull(shadowOf(restart()).getNextStartedActivity());
	}

	/** Sets the lock from the settings row 密码锁: a pattern drawn twice, then the recovery way. */
	static void setLock(SettingActivity settings, int way, String email) throws Exception {
		SettingsTest.tap(settings, "密码锁");
		Activity input = follow(settings);
		draw(input, 0, 1, 2, 5);
		draw(input, 0, 1, 2, 5);
		Activity save = follow(input);
		save.findViewById(way).performClick();
		((EditText) save.findViewById(R.id.email_edit)).setText(email);
		save.findViewById(R.id.commit).performClick();
		idle();
	}

	/** Drags a finger over the pattern's dots (row * 3 + column) and lifts it. */
	static void draw(Activity screen, int... cells) {
		View lock = screen.findViewById(R.id.lpv_lock);
		long down = SystemClock.uptimeMillis();
		// The loop runs one step past the cells: the first step is ACTION_DOWN, the middle ones
		// ACTION_MOVE, and the extra step repeats the last dot as ACTION_UP, all 50 ms apart.
		for (int i = 0; i <= cells.length; i++) {
			int cell = cells[Math.min(i, cells.length - 1)];
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			float size = Math.min(lock.getWidth(), lock.getHeight()) / 3f;
			// Dots sit on a square grid centred in the view, each a third of its shorter side. For
			// a 300×360 view the size is 100, and cell 5 (row 1, column 2) is at x 250, y 180.
			float x = (lock.getWidth() - size * 3) / 2 + size * (cell % 3 + 0.5f);
			float y = (lock.getHeight() - size * 3) / 2 + size * (cell / 3 + 0.5f);
			MotionEvent event = MotionEvent.obtain(down, down + i * 50, action, x, y, 0);
			lock.dispatchTouchEvent(event);
			// Each event is recycled after dispatch, since obtain takes it from a pool.
			event.recycle();
		}
		idle();
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("account_book", Context.MODE_PRIVATE);
	}
}
