// Stand-in for the SlidingMenu library's SlidingActivity: only the members this app calls.
package com.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.slidingmenu.lib.SlidingMenu;

/**
 * The window holds one FrameLayout: the content set by setContentView, and over it the
 * SlidingMenu holding the behind view, so both are in the view hierarchy from onCreate on.
 */
public class SlidingActivity extends FragmentActivity {

	private FrameLayout content;
	private SlidingMenu slidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout root = new FrameLayout(this);
		content = new FrameLayout(this);
		root.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		slidingMenu = new SlidingMenu(this);
		root.addView(slidingMenu);
		super.setContentView(root);
	}

	@Override
	public void setContentView(int layoutResID) {
		content.removeAllViews();
		getLayoutInflater().inflate(layoutResID, content);
	}

	public void setBehindContentView(int layoutResID) {
		slidingMenu.removeAllViews();
		getLayoutInflater().inflate(layoutResID, slidingMenu);
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	public void toggle() {
		slidingMenu.toggle();
	}
}
