// Stand-in for the SlidingMenu library: only the members this app calls.
package com.slidingmenu.lib;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the behind view (the side menu) over the left part of the content. Hidden at start;
 * toggle() shows or hides it. Shadow, fade and touch mode are only kept.
 */
public class SlidingMenu extends FrameLayout {

	private int shadowWidth;
	private int shadowDrawable;
	private float fadeDegree;
	private int touchModeAbove;

	public SlidingMenu(Context context) {
		super(context);
		setBackgroundColor(Color.WHITE);
		// Touches on the menu's empty parts must not reach the content beneath.
		setClickable(true);
		setVisibility(View.GONE);
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT));
	}

	public void toggle() {
		setVisibility(getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	public void setShadowWidth(int width) {
		shadowWidth = width;
	}

	public void setShadowDrawable(int resId) {
		shadowDrawable = resId;
	}

	/** The menu covers the screen width less this offset. */
	public void setBehindOffset(int offset) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
		params.width = getResources().getDisplayMetrics().widthPixels - offset;
		setLayoutParams(params);
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}
}
