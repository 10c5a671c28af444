/*
 * Shows the new-template fragments for expense, income and transfer as tabs, and sends the save
 * action to the fragment of the current tab.
 */
package com.telvevel.accountbook;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.telvevel.accountbook.view.IncomeTemplateFragment;
import com.telvevel.accountbook.view.PayTemplateFragment;
import com.telvevel.accountbook.view.TransferTemplateFragment;

/**
 * 新增快捷记：支出、收入、转账三个标签
 */
public class CreateTemplateTabhostActivity extends TabhostActivity {

	private PayTemplateFragment payFragment;
	private IncomeTemplateFragment incomeFragment;
	private TransferTemplateFragment transferFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The three fragments are made anew below, so none is restored from a saved state.
		super.onCreate(null);

		payFragment = new PayTemplateFragment();
		incomeFragment = new IncomeTemplateFragment();
		transferFragment = new TransferTemplateFragment();
		// Index 0 always opens the expense tab; no extra chooses another one.
		setupTabs(new Fragment[] { payFragment, incomeFragment, transferFragment }, 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.create_template, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Every item returns true, so unknown items are consumed too. Home closes the screen
		// without saving.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_save:
			// A successful save finishes this screen itself.
			switch (tabHost.getCurrentTab()) {
			// Indexes match the order given to setupTabs: 0 expense, 1 income, 2 transfer.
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
