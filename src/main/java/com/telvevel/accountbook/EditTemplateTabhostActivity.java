/*
 * Loads one template by the "cid" intent extra and shows edit fragments for expense, income and
 * transfer, each given that same template. It opens the tab that matches the template's book_type.
 * Save goes to the current tab's fragment. Delete marks the row inactive with a fresh updated_at,
 * broadcasts SYNC_DATA and closes the screen.
 */
package com.telvevel.accountbook;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.telvevel.accountbook.broadcast.BroadcastControl;
import com.telvevel.accountbook.data.DBHelper;
import com.telvevel.accountbook.data.Template;
import com.telvevel.accountbook.view.EditIncomeTemplateFragment;
import com.telvevel.accountbook.view.EditPayTemplateFragment;
import com.telvevel.accountbook.view.EditTransferTemplateFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 编辑快捷记：支出、收入、转账三个标签，打开模板自身类型的标签
 */
public class EditTemplateTabhostActivity extends TabhostActivity {

	private Template template;
	private EditPayTemplateFragment payFragment;
	private EditIncomeTemplateFragment incomeFragment;
	private EditTransferTemplateFragment transferFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fragments have no no-arg constructor and are made anew below, so none is restored
		// from a saved state.
		super.onCreate(null);

		template = getTemplate(getIntent().getStringExtra("cid"));
		payFragment = new EditPayTemplateFragment(template);
		incomeFragment = new EditIncomeTemplateFragment(template);
		transferFragment = new EditTransferTemplateFragment(template);
		// A book_type of "Income" opens tab 1 and "Transfer" opens tab 2. Any other value, null
		// included, opens the expense tab 0.
		int index = 0;
		if ("Income".equals(template.getBookType())) {
			index = 1;
		} else if ("Transfer".equals(template.getBookType())) {
			index = 2;
		}
		setupTabs(new Fragment[] { payFragment, incomeFragment, transferFragment }, index);
	}

	/**
	 * Expects cid to name an existing row in templates, since moveToFirst's result is not checked.
	 * The query has no active_flag filter, so it reads inactive rows as well.
	 */
	private Template getTemplate(String cid) {
		SQLiteDatabase db = DBHelper.initDBHelper(this).getReadableDatabase();
		Cursor c = db.rawQuery("select * from templates where cid = ?", new String[] { cid });
		c.moveToFirst();
		Template t = new Template();
		t.setCid(c.getString(c.getColumnIndex("cid")));
		t.setName(c.getString(c.getColumnIndex("name")));
		t.setBookType(c.getString(c.getColumnIndex("book_type")));
		t.setCategory(c.getString(c.getColumnIndex("category")));
		t.setSubCategory(c.getString(c.getColumnIndex("subcategory")));
		t.setCategoryName(c.getString(c.getColumnIndex("category_name")));
		t.setAccountId(c.getString(c.getColumnIndex("account_id")));
		t.setToAccount(c.getString(c.getColumnIndex("to_account_id")));
		t.setUnneed(c.getInt(c.getColumnIndex("unneed")));
		t.setMemo(c.getString(c.getColumnIndex("memo")));
		t.setCachedCount(c.getLong(c.getColumnIndex("cached_count")));
		c.close();
		return t;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_template, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Home closes the screen without saving, and every item returns true.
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
		case R.id.action_delete:
			deleteTemplate();
			break;
		}
		return true;
	}

	/**
	 * 删除快捷记：只置active_flag为0，由同步上传
	 */
	private void deleteTemplate() {
		SQLiteDatabase db = DBHelper.initDBHelper(this).getWritableDatabase();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// updated_at gets the local time as yyyy-MM-dd HH:mm:ss, so the row reads as changed; the
		// row itself is kept.
		db.execSQL("update templates set active_flag = 0, updated_at = ? where cid = ?",
				new String[] { sdf.format(new Date()), template.getCid() });
		// The screen closes at once and does not wait for the sync.
		Intent intent = new Intent(BroadcastControl.SYNC_DATA);
		sendBroadcast(intent);
		finish();
	}
}
