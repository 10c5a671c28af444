/*
 * Shows a city picker as an expandable list built from the local SQLite "city" table. The first
 * group holds the current city, the second the hot cities, and then comes one group per distinct
 * spell value. If the table is empty, the list is fetched from the server and inserted in one
 * transaction, and getAllCitys runs again to rebuild the list. A "current_city" broadcast renames
 * the single entry in the first group. Tapping a city stores a "force_city" flag in preferences
 * and returns the name as the "city" result extra. exportToCSV writes a given string to citys.csv
 * on external storage.
 */
package com.telvevel.accountbook;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telvevel.accountbook.adapter.CityAdapter;
import com.telvevel.accountbook.data.City;
import com.telvevel.accountbook.data.CityGroup;
import com.telvevel.accountbook.data.DBHelper;
import com.telvevel.accountbook.session.SessionManager;
import com.telvevel.accountbook.util.HttpUtil;
import com.telvevel.accountbook.util.LogUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwitchCityActivity extends Activity implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {
	//更新当前城市广播相关字符串
	public static final String REFRESH_CURRENT_CITY = "current_city";
	
	private ExpandableListView cityListView;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only runs while this activity
	 * exists.
	 */
	private RefreshBroadcastReceiver receiver;
	private SessionManager sm = SessionManager.getInstance();

	private ProgressDialog pDialog;
	
	/**
	 * Filled by getAllCitys and indexed by onChildClick and the receiver. When non-empty, index 0
	 * is the current-city group.
	 */
	private List<CityGroup> citys;
	private CityAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_switch_city);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
        //设置背景
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bg_color));
		//设置标题字体
		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView title = (TextView) findViewById(actionBarTitleId);
		title.setTextColor(getResources().getColor(R.color.white));
		
		// The filter uses the same literal as REFRESH_CURRENT_CITY, and onReceive checks that
		// action again.
		receiver = new RefreshBroadcastReceiver();
		//注册过滤器
		IntentFilter filter = new IntentFilter("current_city");
		//注册刷新当前城市广播接收者
		registerReceiver(receiver, filter);
		
		cityListView = (ExpandableListView) findViewById(R.id.city_list);
		cityListView.setOnChildClickListener(this);
		cityListView.setOnGroupClickListener(this);
		
		citys = new ArrayList<CityGroup>();
		adapter = new CityAdapter(this);
		adapter.setGroup(citys);
		cityListView.setAdapter(adapter);
		
		getAllCitys();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause under the same page name, so time on this screen is
		// counted per visit.
		StatService.onPageStart(this, "切换城市");
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "切换城市");
	}

	@Override	
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				break;
			}
			default:
				break;
		}
		return false;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	
	/**
	 * 获取所有城市列表
	 */
	private void getAllCitys() {
		DBHelper helper = DBHelper.initDBHelper(this);
		SQLiteDatabase db = helper.getReadableDatabase();

		// The distinct spell values, sorted ascending, drive the per-letter groups. No rows means
		// the table is empty and must be downloaded.
		Cursor c = db.rawQuery("select distinct spell from city order by spell ASC", null);
		if (c.moveToFirst()) {
			//将当前城市添加
			CityGroup currentGroup = new CityGroup();
			currentGroup.setGroupName("当前城市");
			List<City> current = new ArrayList<City>();
			City currentCity = new City();
			if (sm.getCurrentCity() != null) {
				currentCity.setName(sm.getCurrentCity());
			} else {
				currentCity.setName("正在定位...");
			}
			current.add(currentCity);
			currentGroup.setCitys(current);
			citys.add(currentGroup);
			
			//将热门城市加入
			Cursor cs = db.rawQuery("select * from city where hot = 1", null);
			if (cs.moveToFirst()) {
				CityGroup hotGroup = new CityGroup();
				hotGroup.setGroupName("热门城市");
				List<City> hots = new ArrayList<City>();
				do {
					City city = new City();
					city.setSpell(cs.getString(cs.getColumnIndex("spell")));
					city.setName(cs.getString(cs.getColumnIndex("name")));
					
					hots.add(city);
				} while (cs.moveToNext());
				hotGroup.setCitys(hots);
				citys.add(hotGroup);
			}
			
			//开始将其它城市加入
			do {
				CityGroup group = new CityGroup();
				cs.close();
				cs = db.rawQuery("select * from city where hot = 2 AND spell = ?", new String[] {c.getString(c.getColumnIndex("spell"))});
				if (cs.moveToFirst()) {
					group.setGroupName(c.getString(c.getColumnIndex("spell")));
					List<City> unhots = new ArrayList<City>();
					do {
						City city = new City();
						city.setSpell(cs.getString(cs.getColumnIndex("spell")));
						city.setName(cs.getString(cs.getColumnIndex("name")));
						
						unhots.add(city);
					} while (cs.moveToNext());
					group.setCitys(unhots);
					citys.add(group);
				}
			} while (c.moveToNext());
			cs.close();
			adapter.notifyDataSetChanged();
			// Every group is expanded. onGroupClick consumes taps, so the groups stay open.
			int groupCount = cityListView.getCount();
	        for (int i=0; i<groupCount; i++) {
	        	cityListView.expandGroup(i);
	        }
		} else {
			//没有城市 去网上请求
			requestCitys();
		}
		c.close();
	}
	

	/**
	 * 从服务端获取城市列表
	 */
	private void requestCitys() {
		// Dismissed in onFinish, which the handler calls after success or failure.
		pDialog = ProgressDialog.show(this, "", "正在请求城市列表...");
		RequestParams params = new RequestParams();
		params.put("ver", "1.0");
		String url = "http://www.accountbook.example/mobile/sqzba/utilities/city_list?";
		
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				DBHelper helper = DBHelper.initDBHelper(SwitchCityActivity.this);
				SQLiteDatabase db = helper.getWritableDatabase();
				try {
					JSONObject obj = new JSONObject(response);
					LogUtil.i("response : " + obj.toString());
					// Only code 101 writes data. Every other code shows a toast, and the
					// transaction started below ends without being marked successful.
					int code = obj.getInt("code");
					ContentValues cv = new ContentValues();
					db.beginTransaction();
					if (code == 101) {
						//将热门城市写入数据库中
						JSONArray hotArray = obj.getJSONArray("hot");
						for (int i=0; i<hotArray.length(); i++) {
							cv.clear();
							JSONObject json = hotArray.getJSONObject(i);
							cv.put("code", json.getString("code"));
							cv.put("spell", json.getString("spell"));
							cv.put("name", json.getString("name"));
							cv.put("hot", 1);
							db.insert("city", null, cv);
						}
						
						//将非热门城市插入数据库中
						JSONObject other = obj.getJSONObject("other");
						Iterator<?> keys = other.keys();
						while (keys.hasNext()) {
							JSONArray array = other.getJSONArray(keys.next().toString());
							for (int i=0; i<array.length(); i++) {
								cv.clear();
								JSONObject cityjson = array.getJSONObject(i);
								cv.put("code", cityjson.getString("code"));
								cv.put("spell", cityjson.getString("spell"));
								cv.put("name", cityjson.getString("name"));
								cv.put("hot", 2);
								db.insert("city", null, cv);
							}
						}
						// The transaction is ended before getAllCitys rereads the table. The
						// inTransaction check in finally then skips a second endTransaction.
						db.setTransactionSuccessful();
						db.endTransaction();
						
						//重新加载城市列表
						getAllCitys();
					} else if (code == 203) {
						makeToast(R.string.params_error);
					} else if (code == 102) {
						makeToast(R.string.username_or_password_error);
					} else {
						makeToast(R.string.username_or_password_error);
					}
				} catch (JSONException e1) {
					LogUtil.e(e1.getMessage(), e1);
				} finally {
					//未成功时结束事务
					if (db.inTransaction()) {
						db.endTransaction();
					}
				}
			}

			@Override
			public void onFailure(Throwable error) {
				makeToast(R.string.onfailure);
			}
			
			@Override
			public void onFinish() {
				pDialog.dismiss();
			}
		});
	}
	
	/**
	 * 将数据导出到SD卡的citys.csv文件
	 */
	public void exportToCSV(String json) {
		//获取SD卡根目录
		File sdCardDir = Environment.getExternalStorageDirectory();
		//新建文件
		File saveFile = new File(sdCardDir, "citys.csv");
		FileWriter fw;
		try {
			fw = new FileWriter(saveFile);
			String bom = new String(new byte[]{(byte)0xef, (byte)0xbb, (byte)0xbf});
			//写入utf-8的bom
			fw.write(new String(bom));

			// The marker is written through fw before the buffered wrapper. Closing bfw also
			// closes fw.
			BufferedWriter bfw = new BufferedWriter(fw);
			bfw.write(json);
			//冲刷缓存
			bfw.flush();
			
			bfw.close();
			makeToast(R.string.export_sd_success);
		} catch (IOException e) {
			makeToast(R.string.export_sd_failure);
			LogUtil.e(e.getMessage(), e);
		}
	}

	private void makeToast(int strId) {
		Toast.makeText(this, strId, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// The group and child positions are used directly as indices into citys.
		City city = citys.get(groupPosition).getCitys().get(childPosition);
		SharedPreferences settings = getSharedPreferences("account_book", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// force_city is true only when the session has a current city and the picked name differs
		// from it. For example, with current "X", picking "Y" gives true and picking "X" gives
		// false. With no current city it is always false.
		if (sm.getCurrentCity() != null) {
			if (sm.getCurrentCity().equals(city.getName())) {
				editor.putBoolean("force_city", false);
			} else {
				editor.putBoolean("force_city", true);
			}
		} else {
			editor.putBoolean("force_city", false);
		}
		editor.commit();
		
		Intent intent = new Intent();
		intent.putExtra("city", city.getName());
		this.setResult(RESULT_OK, intent);
		finish();
		return false;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		// Returning true consumes group taps, so the groups cannot be collapsed.
		return true;
	}
	
	/**
	 * 广播接收者
	 *
	 */
	class RefreshBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent.getAction().equals("current_city")) {
				// The rename is skipped while the list is still empty, but the adapter is
				// refreshed either way.
				if (citys != null && citys.size() > 0) {
					citys.get(0).getCitys().get(0).setName(intent.getStringExtra("city"));
				}
				//通知界面执行刷新
				adapter.notifyDataSetChanged();
			}
		}
	}
}
