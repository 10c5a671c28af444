package com.telvevel.accountbook;

import android.app.ActionBar;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.telvevel.accountbook.view.IncomeTemplateFragment;
import com.telvevel.accountbook.view.PayTemplateFragment;
import com.telvevel.accountbook.view.TransferTemplateFragment;

/**
 * 新增快捷记：支出、收入、转账三个标签
 */
public class CreateTemplateTabhostActivity extends BaseActivity implements TabHost.OnTabChangeListener,
		TabHost.TabContentFactory {

	private TabHost tabHost;
	private PayTemplateFragment payFragment;
	private IncomeTemplateFragment incomeFragment;
	private TransferTemplateFragment transferFragment;
	private Fragment[] fragments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The three fragments are made anew below, so none is restored from a saved state.
		super.onCreate(null);
		setContentView(R.layout.activity_tabhost);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bg_color));
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView title = (TextView) findViewById(titleId);
		title.setTextColor(getResources().getColor(R.color.white));

		payFragment = new PayTemplateFragment();
		incomeFragment = new IncomeTemplateFragment();
		transferFragment = new TransferTemplateFragment();
		fragments = new Fragment[] { payFragment, incomeFragment, transferFragment };

		// All three stay added; switching tabs only shows one and hides the others.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			ft.add(R.id.tab_fragment, fragments[i]);
			if (i != 0) {
				ft.hide(fragments[i]);
			}
		}
		ft.commit();

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		tabHost.addTab(tabHost.newTabSpec("pay_tab").setIndicator("支出").setContent(this));
		tabHost.addTab(tabHost.newTabSpec("income_tab").setIndicator("收入").setContent(this));
		tabHost.addTab(tabHost.newTabSpec("transfer_tab").setIndicator("转账").setContent(this));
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.create_template, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_save:
			// A successful save finishes this screen itself.
			switch (tabHost.getCurrentTab()) {
			case 0:
				payFragment.savePayTemplate();
				break;
			case 1:
				incomeFragment.saveIncomeTemplate();
				break;
			case 2:
				transferFragment.saveTransferTemplate();
				break;
			}
			break;
		}
		return true;
	}
}
