package com.telvevel.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.telvevel.accountbook.data.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	static int count(String sql) {
		SQLiteDatabase db = DBHelper.initDBHelper(ClientApp.getInstance()).getReadableDatabase();
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void firstRunSeedsAndSideMenuOpensEachScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(5, count("select count(*) from accounts"));
		assertEquals(5, count("select count(*) from members"));
		assertEquals(4, count("select count(*) from templates where active_flag = 1"));
		assertTrue(count("select count(*) from city where hot = 1") > 0);
		assertTrue(count("select count(*) from city where hot = 2") > 0);

		main.showMenu();
		ListView menu = (ListView) main.findViewById(android.R.id.list);
		assertEquals(5, menu.getAdapter().getCount());
		@SuppressWarnings("unchecked") Class<? extends android.app.Activity>[] screens = new Class[] {null, DetailsActivity.class, AnalysisActivity.class, BudgetActivity.class, SettingActivity.class};
		for (int i = 1; i < 5; i++) {
			menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			Robolectric.buildActivity(screens[i], started).setup();
			ShadowLooper.idleMainLooper();
		}
	}
}
