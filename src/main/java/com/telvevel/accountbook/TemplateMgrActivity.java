/*
 * Lists the active templates stored in the database and lets the user open one for editing or
 * start creating a new one. onCreate binds the adapter to a single list that getAllTemplate
 * refills in place on each onResume, so the adapter and the click handler see the same items in
 * the same order. Adding is refused with a toast once twelve or more templates are loaded.
 */
package com.telvevel.accountbook;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.telvevel.accountbook.adapter.TemplateMgrAdapter;
import com.telvevel.accountbook.data.DBHelper;
import com.telvevel.accountbook.data.Template;

import java.util.ArrayList;
import java.util.List;

public class TemplateMgrActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	
	private ListView templateList;
	/**
	 * Shared with the adapter; it is cleared and refilled, never replaced, so the adapter keeps
	 * pointing at the current data.
	 */
	private List<Template> templates;
	private TemplateMgrAdapter adapter;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template);
        
        final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bg_color));
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView title = (TextView)findViewById(titleId);
		title.setTextColor(getResources().getColor(R.color.white));
        
        templateList = (ListView)findViewById(R.id.tempalte_list);
        templateList.setOnItemClickListener(this);
        
        templates = new ArrayList<Template>();
        
        adapter = new TemplateMgrAdapter(this);
        adapter.setTemplates(templates);
        templateList.setAdapter(adapter);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onPageStart(TemplateMgrActivity.this, "快捷记管理");
		getAllTemplate();
	}
	
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(TemplateMgrActivity.this, "快捷记管理");
	}
	
	
	/**
	 * Reloads on every resume, so templates added, edited or deleted elsewhere show as they are.
	 */
	private void getAllTemplate(){
    	SQLiteDatabase db = DBHelper.initDBHelper(this).getReadableDatabase();
    	// Only rows with active_flag 1 are listed; every other row is left out of both the list
    	// and the template count.
    	Cursor c = db.rawQuery("select * from templates where active_flag = 1", null);
    	// Cleared after the query so the list is rebuilt from scratch; an empty result leaves it
    	// empty.
    	templates.clear();
    	if (c.moveToFirst()){
    		do{
    			Template template = new Template();
    			template.setCid(c.getString(c.getColumnIndex("cid")));
    			template.setCachedCount(c.getLong(c.getColumnIndex("cached_count")));
    			template.setName(c.getString(c.getColumnIndex("name")));
    			template.setAccountId(c.getString(c.getColumnIndex("account_id")));
    			template.setToAccount(c.getString(c.getColumnIndex("to_account_id")));
    			template.setCategory(c.getString(c.getColumnIndex("category")));
    			template.setSubCategory(c.getString(c.getColumnIndex("subcategory")));
    			template.setUnneed(c.getInt(c.getColumnIndex("unneed")));
    			template.setMemo(c.getString(c.getColumnIndex("memo")));
    			templates.add(template);
    		}
    		while(c.moveToNext());
    	}
    	c.close();
    	// Needed because the list was changed in place; without it the view keeps showing the old
    	// rows.
    	adapter.notifyDataSetChanged();
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.template, menu);
        return true;
    }

	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_add:
    			addTemplate();
                break;
            default:
                break;
        }
        return false;
    }
	
	private void addTemplate(){
		// The limit counts only the active templates loaded at the last resume: with 11 loaded the
		// create screen opens, with 12 the toast shows.
		if (templates.size() < 12){
			Intent intent=new Intent();  
			intent.setClass(TemplateMgrActivity.this, CreateTemplateTabhostActivity.class);  
			startActivity(intent);
		}else{
			Toast.makeText(this, R.string.template_max, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void editTemplate(Template template){
		Intent intent = new Intent();
		intent.setClass(this, EditTemplateTabhostActivity.class);
		// Only the template's cid travels in the intent, under the key cid.
		intent.putExtra("cid", template.getCid());
		startActivity(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position indexes templates directly because the adapter is backed by that same list.
		editTemplate(templates.get(position));
	}
}
