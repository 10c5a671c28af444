/*
 * Shows a two-level tree of expense categories read from the category.properties asset and returns
 * the chosen child category to the calling screen. getAllCategory parses the "categorys" property
 * as JSON into Category objects, and the adapter shows these as groups with child categories.
 * onChildClick puts the parent id, the child id and a combined name into a result intent and
 * finishes.
 */
package com.telvevel.accountbook;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.telvevel.accountbook.adapter.PayCategoryAdapter;
import com.telvevel.accountbook.data.Category;
import com.telvevel.accountbook.util.JSONUtil;
import com.telvevel.accountbook.util.LogUtil;
import com.telvevel.accountbook.view.PayFragment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支出分類
 */
public class CategoryActivity extends BaseActivity implements ExpandableListView.OnChildClickListener {
	
	private List<Category> categorys;
	private PayCategoryAdapter adapter;
	
	private ExpandableListView categoryList;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
    	getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bg_color));
    	int actionBarTitle = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
    	TextView actionBarTitleTv = (TextView) findViewById(actionBarTitle);
    	actionBarTitleTv.setTextColor(getResources().getColor(R.color.white));
        
        categoryList = (ExpandableListView) findViewById(R.id.category_list);
        categoryList.setOnChildClickListener(this);
        
        categorys = new ArrayList<Category>();
        
        // Replaces the empty list; if loading fails, getAllCategory returns an empty list and the
        // tree shows no groups.
        categorys = getAllCategory();
        
        adapter = new PayCategoryAdapter(this);
        adapter.setCategoryList(categorys);
        categoryList.setAdapter(adapter);
        
    }
	
	@Override
	public void onResume() {
		super.onResume();
		StatService.onPageStart(this, "支出分类");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "支出分类");
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.category, menu);
        return true;
    }

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Handle item selection
        switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		
		return false;
	}
	
	/**
	 * A missing asset or invalid JSON is logged and an empty list is returned, so the screen opens
	 * empty instead of crashing.
	 */
	private List<Category> getAllCategory() {
		List<Category> list = new ArrayList<Category>();
		
		// 讀取配置文件
		Properties pro = new Properties();
		try {
			InputStream is = getAssets().open("category.properties");
			pro.load(is);
			is.close();
			
			// The "categorys" property holds JSON text; its "category" entry is turned into
			// Category objects by JSONUtil.getList, with a new Category as the template.
			JSONObject obj = new JSONObject(pro.getProperty("categorys"));
			list = JSONUtil.getList(obj, "category", new Category());
		} catch (IOException e) {
			LogUtil.e(e.getMessage(), e);
		} catch (JSONException e) {
			LogUtil.e(e.getMessage(), e);
		}
		
		return list;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		LogUtil.i("onChildClick");
		// Group and child positions index the same nested lists the adapter was given.
		Category category1 = categorys.get(groupPosition);
		Category category2 = category1.getCategorys().get(childPosition);
		
		// This intent is only returned as result data through setResult and is never started.
		Intent intent = new Intent(this, PayFragment.class);
		// 處理後返回帶有參數
		intent.putExtra("parent_id", category1.getCid());
		intent.putExtra("category_id",  category2.getCid());
		// A parent named "A" with a child named "B" gives "A - B".
		intent.putExtra("category_name", category1.getName() + " - " + category2.getName());
		setResult(RESULT_OK, intent);
		finish();
		
		return false;
	}
	
}
