/*
 * Base for the three-tab screens. Subclasses build the expense, income and transfer fragments and
 * call setupTabs, which adds all of them under one container and wires the TabHost. The TabHost's
 * own tab content is an empty view from createTabContent; what the user sees is the fragment shown
 * in onTabChanged. Subclasses read tabHost to find the current tab.
 */
package com.telvevel.accountbook;

import android.app.ActionBar;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * 支出、收入、转账三个标签的界面：记一笔、新增快捷记、编辑快捷记
 */
public abstract class TabhostActivity extends BaseActivity implements TabHost.OnTabChangeListener,
		TabHost.TabContentFactory {

	protected TabHost tabHost;
	private Fragment[] fragments;

	/**
	 * Shows the three fragments as the tabs 支出/收入/转账, the one at index first. All three stay
	 * added; switching tabs only shows one and hides the others, so each keeps what was typed into it.
	 */
	protected void setupTabs(Fragment[] fragments, int index) {
		this.fragments = fragments;
		setContentView(R.layout.activity_tabhost);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bg_color));
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView title = (TextView) findViewById(titleId);
		title.setTextColor(getResources().getColor(R.color.white));

		// The fragments array needs three entries to match the three tabs added below, because
		// onTabChanged compares fragment indexes with the tab index.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			ft.add(R.id.tab_fragment, fragments[i]);
			if (i != index) {
				ft.hide(fragments[i]);
			}
		}
		ft.commit();

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		tabHost.addTab(tabHost.newTabSpec("pay_tab").setIndicator("支出").setContent(this));
		tabHost.addTab(tabHost.newTabSpec("income_tab").setIndicator("收入").setContent(this));
		tabHost.addTab(tabHost.newTabSpec("transfer_tab").setIndicator("转账").setContent(this));
		// The listener is set after setCurrentTab, so this first selection does not run
		// onTabChanged. The transaction above has already hidden the other fragments.
		tabHost.setCurrentTab(index);
		tabHost.setOnTabChangedListener(this);
	}

	public View createTabContent(String tag) {
		return new View(this);
	}

	public void onTabChanged(String tabId) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			if (i == tabHost.getCurrentTab()) {
				ft.show(fragments[i]);
			} else {
				ft.hide(fragments[i]);
			}
		}
		ft.commit();
	}
}
