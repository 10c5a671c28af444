/*
 * Sets up the process at start: it stores itself as a static instance, starts the Baidu map
 * engine, copies saved settings from the "account_book" preferences into the SessionManager
 * singleton and, on the first run, seeds the SQLite database with default accounts, members,
 * templates and cities. The order in onCreate matters. mInstance must be set before the map engine
 * starts, because its failure toasts go through getInstance. The settings must be loaded before
 * initDateBase, which reads the session's first-time flag. The stored first-run flag is cleared
 * only after the seeding transaction commits. It also builds comma-joined device and cell
 * descriptions in getSystemData and getBaseInfo.
 */
package com.telvevel.accountbook;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.telvevel.accountbook.data.DBHelper;
import com.telvevel.accountbook.session.SessionManager;
import com.telvevel.accountbook.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientApp extends Application {

	/**
	 * Starts true and is only cleared by the permission callback when the map engine reports code
	 * 300.
	 */
	public boolean m_bKeyRight = true;
	BMapManager mBMapManager = null;
	/**
	 * Set at the top of onCreate; getInstance returns null before that.
	 */
	private static ClientApp mInstance = null;
	private SessionManager sm;

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;

		initEngineManager(this);

		sm = SessionManager.getInstance();

		initSystemInfo();

		SharedPreferences settings = getSharedPreferences("account_book",
				Context.MODE_PRIVATE);

		// Each key falls back to the given default when absent. On a fresh install, for example,
		// is_first is true, so initDateBase seeds, and locked_time is -1, which the password
		// screen treats as not locked.
		sm.setFirstTime(settings.getBoolean("is_first", true));
		sm.setLastDateTime(settings
				.getString("last_time", null));
		sm.setUsername(settings.getString("username", null));
		sm.setSecret(settings.getString("secret", null));
		// 是否开启自动同步
		sm.setAutoSync(settings
				.getBoolean("auto_sync", true));
		// 是否在Wifi下自动同步
		sm.setWifiSync(settings
				.getBoolean("wifi_sync", true));

		sm.setForceSync(settings.getBoolean("force_sync",
				false));
		sm.setLocalPassword(settings.getString(
				"local_password", null));
		sm.setFindLocalPasswordWay(settings.getInt(
				"find_password_way", -1));
		sm.setFindLocalPasswordEmail(settings.getString(
				"find_password_email", null));
		sm.setLockedTime(settings.getLong("locked_time", -1));
		sm.setCodeValue(settings
				.getString("code_value", null));
		sm.setCity(settings.getString("city", "全国"));
		sm.setForceCity(settings.getBoolean("force_city",
				false));
		sm.setLastSyncTime(settings.getString(
				"sync_time", null));
		sm.setPrizeState(settings.getBoolean("prize_state",
				false));

		initDateBase();

	}

	/**
	 * The manager is created only once, but init runs on every call. A false result is shown as a
	 * toast through the static instance, so mInstance must already be set.
	 */
	public void initEngineManager(Context context) {

		if (mBMapManager == null) {
			mBMapManager = new BMapManager(context);
		}

		if (!mBMapManager.init("YOUR_BAIDU_MAP_API_KEY", new MyGeneralListener())) {
			Toast.makeText(ClientApp.getInstance().getApplicationContext(),
					"BMapManager  初始化错误!", Toast.LENGTH_LONG).show();
		}
	}

	public static ClientApp getInstance() {
		return mInstance;
	}

	/**
	 * 获取应用版本信息（versionCode;versionName），放入会话中
	 */
	private void initSystemInfo() {
		// Builds "versionCode;versionName", for example code 12 and name 1.3 give "12;1.3"; if the
		// package lookup throws, the empty string is stored instead.
		String appVersion = "";
		try {
			PackageInfo info = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			StringBuffer sb = new StringBuffer();
			sb.append(info.versionCode).append(";").append(info.versionName);
			appVersion = sb.toString();
		} catch (Exception e) {
			LogUtil.e(e.getMessage(), e);
		}
		sm.setAppVersion(appVersion);
	}

	/**
	 * 获取设备信息
	 */
	public String getSystemData() {
		// The result has thirteen comma-separated fields: eleven build and telephony values
		// followed by the cid and lac from getBaseInfo. ret is set only after the whole string is
		// built, so any exception returns the empty string and never a partial value.
		String ret = "";
		try {
			TelephonyManager telephonyManager = (TelephonyManager) this
					.getSystemService(TELEPHONY_SERVICE);

			StringBuffer sb = new StringBuffer();
			sb.append(Build.BRAND).append(",").append(Build.MODEL)
					.append(",").append(Build.VERSION.SDK).append(",")
					.append(telephonyManager.getLine1Number()).append(",")
					.append(telephonyManager.getDeviceId()).append(",")
					.append(telephonyManager.getDeviceSoftwareVersion())
					.append(",")
					.append(telephonyManager.getNetworkOperator()).append(",")
					.append(telephonyManager.getNetworkCountryIso())
					.append(",").append(telephonyManager.getSimSerialNumber())
					.append(",")
					.append(telephonyManager.getSimOperator()).append(",")
					.append(telephonyManager.getSubscriberId()).append(",")
					.append(getBaseInfo(telephonyManager));

			ret = sb.toString();
		} catch (Exception e) {
			LogUtil.e(e.getMessage(), e);
		}
		return ret;
	}

	/**
	 * 获取基站信息（cid,lac），非GSM网络时为 0,0
	 */
	public String getBaseInfo(TelephonyManager tm) {
		// A null manager is looked up from the system. cid and lac are read only on a GSM phone
		// with a known cell location, so cid 4321 and lac 17 give "4321,17"; every other case
		// gives "0,0".
		if (tm == null) {
			tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		}
		int cellId = 0;
		int mcid = 0;
		// 仅在GSM网络下获取基站信息
		if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
			GsmCellLocation gcl = (GsmCellLocation) tm.getCellLocation();
			if (gcl != null) {
				cellId = gcl.getCid();
				mcid = gcl.getLac();
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append(cellId).append(",").append(mcid);
		return sb.toString();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * 首次启动时初始化数据库基础数据
	 */
	public void initDateBase() {

		// Runs only while the session's first-time flag is true. All inserts below share one
		// transaction, so an error before it is marked successful leaves nothing behind.
		if (sm.isFirstTime()) {

			SimpleDateFormat spdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");

			String createTime = spdf.format(new Date());

			SQLiteDatabase db = DBHelper.initDBHelper(this)
					.getWritableDatabase();

			db.beginTransaction();

			// Row columns in order are account_type, name, encrypt_amount, active_flag,
			// created_at, updated_at, pay_day and refund_type; only credit_card has a pay_day of
			// 10.
			String account[][] = {
					{ "cash", "现金", "0", "1", createTime, createTime, "0", "0" },
					{ "credit_card", "信用卡", "0", "1", createTime, createTime,
							"10", "0" },
					{ "saving", "储蓄", "0", "1", createTime,
							spdf.format(new Date()), "0", "0" },
					{ "online", "在线支付", "0", "1", createTime, createTime, "0",
							"0" },
					{ "shopping", "储值/购物卡", "0", "1", createTime, createTime,
							"0", "0" } };

			ContentValues cv = new ContentValues();

			for (int i = 0; i < account.length; i++) {
				cv.clear();
				cv.put("account_type", account[i][0]);
				cv.put("name", account[i][1]);
				cv.put("encrypt_amount", account[i][2]);
				cv.put("active_flag", account[i][3]);
				cv.put("created_at", account[i][4]);
				cv.put("updated_at", account[i][5]);
				cv.put("pay_day", account[i][6]);
				cv.put("refund_type", account[i][7]);
				db.insert("accounts", null, cv);
			}

			// Each row supplies name, active_flag and the two timestamps; cid is not supplied
			// here, and the lowest cid is read back below.
			String[][] members = { { "50", "自己", "1", createTime, createTime },
					{ "51", "家庭", "1", createTime, createTime },
					{ "52", "子女", "1", createTime, createTime },
					{ "53", "配偶", "1", createTime, createTime },
					{ "54", "其他", "1", createTime, createTime } };

			for (int i = 0; i < members.length; i++) {
				cv.clear();
				cv.put("name", members[i][1]);
				cv.put("active_flag", members[i][2]);
				cv.put("created_at", members[i][3]);
				cv.put("updated_at", members[i][4]);
				db.insert("members", null, cv);
			}

			String ss[][] = { { "8", "衣容" }, { "9", "食品" }, { "10", "居家" },
					{ "11", "交通" }, { "12", "杂项" }, { "13", "子女" },
					{ "90", "购物" }

			};

			// Each template supplies name (also used as memo), book_type, trade_type, category,
			// subcategory and, from index 7, category_name.
			String[][] templates = {
					{ "吃饭", "Pay", "支出", "9", "21", "1", "95", "食品-外食支出" },

					{ "车费", "Pay", "支出", "11", "33", "0", "95", "交通-车费集成" },

					{ "买菜", "Pay", "支出", "9", "20", "1", "95", "食品-菜钱水果" },
					{ "工资", "Income", "收入", "1", "", "1", "95", "薪资" } };

			String cid = "1";

			// Templates are linked to the account and the member with the lowest cid, read inside
			// the same transaction. If a table returns no row, the defaults "1" and "" are kept.
			Cursor c = db.rawQuery(
					"select * from accounts order by cid ASC limit 1 offset 0 ",
					null);
			if (c.moveToFirst()) {
				cid = c.getString(c.getColumnIndex("cid"));
			}

			String memberId = "";

			c = db.rawQuery(
					"select * from members order by cid ASC limit 1 offset 0",
					null);
			if (c.moveToFirst()) {
				memberId = c.getString(c.getColumnIndex("cid"));
			}

			for (int i = 0; i < templates.length; i++) {
				cv.clear();

				cv.put("name", templates[i][0]);
				cv.put("book_type", templates[i][1]);
				cv.put("trade_type", templates[i][2]);
				cv.put("category", templates[i][3]);
				cv.put("subcategory", templates[i][4]);
				cv.put("category_name", templates[i][7]);
				cv.put("member", memberId);
				cv.put("memo", templates[i][0]);
				cv.put("allow_flag", 0);
				cv.put("unneed", "2");
				cv.put("account_id", cid);
				cv.put("created_by",
						this.getResources().getString(R.string.create_by));
				String curDate = spdf.format(new Date());
				cv.put("created_at", curDate);
				cv.put("updated_at", curDate);
				cv.put("accounting_item",
						this.getResources().getString(
								R.string.default_project_id));

				db.insert("templates", null, cv);
			}

			Properties pro = new Properties();
			boolean seeded = false;

			try {
				// The asset's "citys" property holds a JSON object with a "hot" array of
				// code/spell/name objects, stored with hot 1, and an "other" object in which every
				// key maps to such an array, stored with hot 2.
				InputStream is = this.getAssets().open("city.properties");
				pro.load(is);
				JSONObject obj = new JSONObject(pro.getProperty("citys"));
				// The inner catch covers JSON errors while walking the arrays. The outer catches
				// cover an unreadable asset or an unparsable top object. In each case both
				// setTransactionSuccessful and seeded are skipped.
				try {
					// 处理热门城市数据
					JSONArray jarray = obj.getJSONArray("hot");
					for (int i = 0; i < jarray.length(); i++) {

						cv.clear();

						JSONObject json = jarray.getJSONObject(i);

						cv.put("code", json.getString("code"));
						cv.put("spell", json.getString("spell"));
						cv.put("name", json.getString("name"));
						cv.put("hot", 1);

						db.insert(
								"city",
								null, cv);
					}

					// 处理其他城市数据
					JSONObject other = obj.getJSONObject("other");

					Iterator<?> i = other.keys();
					while (i.hasNext()) {
						String key = i.next().toString();
						jarray = other.getJSONArray(key);

						for (int j = 0; j < jarray.length(); j++) {

							cv.clear();

							JSONObject json = jarray.getJSONObject(j);

							cv.put("code", json.getString("code"));
							cv.put("spell", json.getString("spell"));
							cv.put("name", json.getString("name"));
							cv.put("hot", 2);

							db.insert(
									"city",
									null, cv);
						}

					}

					// Reached only after every city row has been inserted, so accounts, members,
					// templates and cities commit together.
					db.setTransactionSuccessful();
					seeded = true;
				} catch (JSONException e) {
					LogUtil.e(e.getMessage(), e);
				}

			} catch (IOException e) {
				LogUtil.e(e.getMessage(), e);
			} catch (JSONException e) {
				LogUtil.e(e.getMessage(), e);
			}
			// Ends the transaction on an error too: it is then rolled back, and is_first stays
			// true so that the next start seeds the book again.
			db.endTransaction();
			if (!seeded) {
				return;
			}

			// is_first is written false only after a committed seed, so later starts skip seeding;
			// the session's own flag is not changed here.
			SharedPreferences settings = getSharedPreferences(
					"account_book", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit();
			edit.putBoolean("is_first", false);
			edit.commit();
		}

	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/**
	 * Receives the map engine's callbacks. It is static and reaches the app only through
	 * getInstance.
	 */
	static class MyGeneralListener implements MKGeneralListener {

		@Override
		public void onGetNetworkState(int iError) {
			// Code 2 shows the network-error toast and code 3 the message about search conditions;
			// other codes are ignored.
			if (iError == 2) {
				Toast.makeText(
						ClientApp.getInstance().getApplicationContext(),
						"您的网络出错啦！", Toast.LENGTH_LONG).show();
			} else if (iError == 3) {
				Toast.makeText(
						ClientApp.getInstance().getApplicationContext(),
						"输入正确的检索条件！", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onGetPermissionState(int iError) {
			if (iError == 300) {
				// 授权Key错误：
				Toast.makeText(
						ClientApp.getInstance().getApplicationContext(),
						"请在 DemoApplication.java文件输入正确的授权Key！",
						Toast.LENGTH_LONG).show();
				// Stays false for the rest of the process, since nothing in this class sets it
				// back to true.
				ClientApp.getInstance().m_bKeyRight = false;
			}
		}

	}

}
