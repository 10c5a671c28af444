/*
 * Shows the expenses flagged as unneeded within one month, grouped by day, and opens the editor
 * for a tapped entry. onCreate loads a map from account id to name once. Each onResume rereads the
 * month from the "date_time" intent extra and rebuilds the groups with one query for the days plus
 * one per day. It then sets a fresh adapter and expands every group. Group clicks are consumed, so
 * groups stay expanded.
 */
package com.telvevel.accountbook;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.telvevel.accountbook.adapter.DetailsAdapter;
import com.telvevel.accountbook.data.DBHelper;
import com.telvevel.accountbook.data.Details;
import com.telvevel.accountbook.data.DetailsGroup;
import com.telvevel.accountbook.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UnneedPayActivity extends BaseActivity implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener{
	
	private ExpandableListView unneedDetailsList;
	/**
	 * Maps account cid to name and is filled once in onCreate; accounts added later are missing
	 * until the activity is recreated.
	 */
	private HashMap<String, String> accountMap;
	private List<DetailsGroup> groupList;
	private DetailsAdapter detailsAdapter;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unneed_pay);
        
        final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bg_color));
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView title = (TextView)findViewById(titleId);
		title.setTextColor(getResources().getColor(R.color.white));
        
		accountMap = new HashMap<String, String>();
		getAllAccounts();
		
		unneedDetailsList = (ExpandableListView)findViewById(R.id.unneed_details_list);
		unneedDetailsList.setOnGroupClickListener(this);
		unneedDetailsList.setOnChildClickListener(this);
		
		groupList = new ArrayList<DetailsGroup>();
		
	}
	
	private void getAllAccounts(){
    	Cursor cs = DBHelper.initDBHelper(this).getReadableDatabase().rawQuery("select cid, name from accounts", null);
    	if (cs.moveToFirst()){
    		do{
    			accountMap.put(cs.getString(cs.getColumnIndex("cid")), cs.getString(cs.getColumnIndex("name")));
    		} while (cs.moveToNext());
    	}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on each resume so that changes saved in the editor screens show when the user
		// comes back.
		groupList = getAllDetails(getIntent().getStringExtra("date_time"));
		detailsAdapter = new DetailsAdapter(this);
		detailsAdapter.setGroupList(groupList);
		unneedDetailsList.setAdapter(detailsAdapter);
		
		
		// Right after setAdapter every group is collapsed, so the item count equals the group
		// count.
		int groupCount = unneedDetailsList.getCount();
		for (int i = 0; i < groupCount; i++){
			unneedDetailsList.expandGroup(i);
		}
	}
	
	private List<DetailsGroup> getAllDetails(String date) {
		LogUtil.i("getAllDetails" + date);
		SQLiteDatabase db = DBHelper.initDBHelper(this).getReadableDatabase();
		List<DetailsGroup> groups = new ArrayList<DetailsGroup>();
		// The month argument is matched against the first seven characters of trade_date, and each
		// group is a distinct ten-character day prefix, newest first; only rows with state 0 and
		// unneed_flag 1 qualify.
		Cursor cs = db.rawQuery(
				"select distinct substr(trade_date, 1, 10) AS trade_date from pays LEFT JOIN accounts ON pays.account_id = accounts.cid "
						+ "where substr(trade_date, 1, 7) = ? AND state = 0 AND unneed_flag = 1 order by trade_date DESC",
				new String[] { date });
		if (cs.moveToFirst()) {
			do {
				LogUtil.i("trade_date : " + cs.getString(cs.getColumnIndex("trade_date")));
				DetailsGroup group = new DetailsGroup();
				String tradeDate = cs.getString(cs.getColumnIndex("trade_date"));
				group.setTradeDate(tradeDate);
				List<Details> details = new ArrayList<Details>();
				// The per-day query repeats the state and unneed filters and selects the constant
				// 1 as type, so every entry built here is a pay.
				Cursor c = db.rawQuery("select pays.cid, pays.encrypt_amount, pays.unneed_flag, pays.memo, pays.category_name, pays.account_id, 1 AS type, pays.trade_date " +
						"from pays LEFT JOIN accounts ON pays.account_id = accounts.cid where substr(trade_date, 1, 10) = ? AND state = 0 AND unneed_flag = 1",
						new String[] { tradeDate });
				if (c.moveToFirst()) {
					do {
						LogUtil.i("encrypt_amount : " + c.getString(c.getColumnIndex("cid")));
						Details des = new Details();
						des.setAmount(c.getDouble(c.getColumnIndex("encrypt_amount")));
						des.setCid(c.getString(c.getColumnIndex("cid")));
						des.setType(c.getInt(c.getColumnIndex("type")));
						des.setRemark(c.getString(c.getColumnIndex("memo")));
						des.setFromAccount(c.getString(c.getColumnIndex("account_id")));
						des.setTitle(c.getString(c.getColumnIndex("category_name")));
						// An account id missing from accountMap puts the text null into the
						// description, as Java string concatenation does with a null value.
						String str = "非必需  " + accountMap.get(c.getString(c.getColumnIndex("account_id"))) + "  " + c.getString(c.getColumnIndex("memo"));
						des.setDes(str);
						details.add(des);
					} while (c.moveToNext());
				}
				group.setDetails(details);
				groups.add(group);
			} while (cs.moveToNext());
		}
		// A month with no matching rows gives an empty list and so an empty view.
		return groups;
	}
	

	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return false;
    }

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Returning true consumes the click, so tapping a group never collapses it.
		return true;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Indexes groupList, the same list the adapter was given in onResume, so the positions
		// line up.
		Details details = groupList.get(groupPosition).getDetails().get(childPosition);
		int type = details.getType();
		Intent intent = new Intent();
		// 1 = pay, 2 = income, 3 = transfer
		switch(type){
		// Since getAllDetails sets type 1 for every entry, only this case is reached with the data
		// loaded here.
		case 1:
			intent.setClass(this, EditPayActivity.class);
			break;
		case 2:
			intent.setClass(this, EditIncomeActivity.class);
			break;
		case 3:
			intent.setClass(this, EditTransferActivity.class);
			break;
		}
		intent.putExtra("cid", details.getCid());
		startActivity(intent);
		return false;
	}
	
}
