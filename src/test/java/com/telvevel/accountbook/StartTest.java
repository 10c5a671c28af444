/*
 * Checks a first start of the app: the tables hold the seeded accounts, members, active templates
 * and both kinds of hot city, and home shows the quick-entry buttons. Each side-menu row after the
 * first must then start its own activity. The intent from each row is built into a real activity
 * and set up, and that activity must not be finishing once the looper is idle.
 */
package com.telvevel.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends RoboBase {

	@Test
	public void firstRunSeedsTheBookAndTheSideMenuOpensEachScreen() {
		MainActivity main = startMain();
		// number returns a double, so the third argument is a zero delta and the counts must match
		// exactly.
		assertEquals(5, number("select count(*) from accounts"), 0);
		assertEquals(5, number("select count(*) from members"), 0);
		assertEquals(4, number("select count(*) from templates where active_flag = 1"), 0);
		// Only presence is checked for hot = 1 and hot = 2, so this holds for any non-empty seed
		// of either kind.
		assertTrue(number("select count(*) from city where hot = 1") > 0);
		assertTrue(number("select count(*) from city where hot = 2") > 0);
		String home = texts(main.findViewById(R.id.content));
		for (String name : new String[] {"记一笔", "吃饭", "车费", "买菜", "工资", "添加"}) {
			assertTrue(home, home.contains(name));
		}

		main.showMenu();
		idle();
		ListView menu = (ListView) main.findViewById(android.R.id.list);
		// texts ends every text with a bar, so five rows give five bars, including the last.
		assertEquals("首页|明细|分析|预算|设置|", texts(menu));
		// Slot 0 is null and the loop starts at 1 because row 0, 首页, is the screen already
		// showing.
		String[] screens = {null, "DetailsActivity", "AnalysisActivity", "BudgetActivity", "SettingActivity"};
		for (int i = 1; i < 5; i++) {
			// Position and id are both the row index.
			menu.performItemClick(menu.getChildAt(i), i, i);
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(getClass().getPackage().getName() + "." + screens[i], started.getComponent().getClassName());
			Activity screen = Robolectric.buildActivity(activityClass(started), started).setup().get();
			idle();
			assertTrue(screens[i], !screen.isFinishing());
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<Activity> activityClass(Intent intent) {
		try {
			return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
