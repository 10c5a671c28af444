/*
 * Runs a two-way sync between the local SQLite account book and a remote server, started by a
 * broadcast. A receiver checks login, auto-sync and Wi-Fi settings, then calls doSync. doSync
 * uploads changed accounts, members and budgets, and a reply with code 101 stores the returned
 * server ids before chaining to synceBaseData, which does the same for pays, incomes, templates
 * and transfers. That step chains to getWebData, which applies downloaded server rows to the local
 * tables, and syncCid then reports the resulting local row ids to the server. Each step is an
 * asynchronous POST whose callback starts the next, and the fields isLastUser, showProgrssDialog
 * and pDialog carry state across the whole chain.
 */
package com.telvevel.accountbook.broadcast;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telvevel.accountbook.Constant;
import com.telvevel.accountbook.LoginActivity;
import com.telvevel.accountbook.R;
import com.telvevel.accountbook.SyncSetingActivity;
import com.telvevel.accountbook.data.DBHelper;
import com.telvevel.accountbook.session.SessionManager;
import com.telvevel.accountbook.util.HttpUtil;
import com.telvevel.accountbook.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance owns one registered receiver plus the state of the sync in progress; a new
 * broadcast overwrites isLastUser and showProgrssDialog, and callbacks of a chain still running
 * read the new values.
 */
public class BroadcastControl {
	/**
	 * Only the most recent receiver created by registBroad is kept here, and only that one can be
	 * removed by unregistBroad.
	 */
	SyncBroadcastReceiver receiver;
	/**
	 * Used for receiver registration, preferences, the database helper, the progress dialog,
	 * toasts and starting LoginActivity.
	 */
	Context context;
	/**
	 * Supplies login state, sync settings and credentials, and receives the last sync times
	 * written by doSync and syncCid.
	 */
	private SessionManager session = SessionManager.getInstance();
	/**
	 * The action onReceive acts on; a receiver registered for any other action ignores every
	 * intent it gets.
	 */
	public static String SYNC_DATA = "sync_data";
	/**
	 * Shared by every step of the chain: each path that ends it (a non-101 code, a JSONException
	 * in a reply, a network failure, or the end of syncCid) dismisses it if showing, while
	 * code-101 paths return early so it stays open for the next step.
	 */
	ProgressDialog pDialog;
	Activity activity;
	/**
	 * Set from the is_last_user extra; when true the two upload stages send the session's old
	 * username and secret instead of the current ones, while getWebData and syncCid always use the
	 * current ones.
	 */
	private boolean isLastUser;
	/**
	 * Set from the show_progress_dialog extra; besides showing the dialog, it lets a sync run even
	 * when the session's auto-sync setting is off.
	 */
	private boolean showProgrssDialog;
	HashMap<String, String> payCategoryMap;
	HashMap<String, String> incomeCategoryMap;
	
	public BroadcastControl(Context context, Activity activity) {
		this.context = context;
		this.activity = activity;
		payCategoryMap = new HashMap<String, String>();
		incomeCategoryMap = new HashMap<String, String>();
	}

	/**
	 * Registers a new SyncBroadcastReceiver on context for actionType; onReceive does nothing
	 * unless the intent's action equals SYNC_DATA.
	 */
	public void registBroad(String actionType) {
		receiver = new SyncBroadcastReceiver();
		IntentFilter filter = new IntentFilter(actionType);
		context.registerReceiver(receiver, filter);
	}

	/**
	 * Needs a prior registBroad: with a receiver that is not currently registered,
	 * Context.unregisterReceiver throws IllegalArgumentException.
	 */
	public void unregistBroad() {
		context.unregisterReceiver(receiver);
	}

	/**
	 * Decides from the session and the network state whether a received broadcast should start
	 * doSync on the outer instance.
	 */
	class SyncBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both extras default to false and are written to the outer fields before any check,
			// so even a broadcast that is then ignored changes them.
			isLastUser = intent.getBooleanExtra("is_last_user", false);
			showProgrssDialog = intent.getBooleanExtra("show_progress_dialog", false);
			// Runs only when the action is SYNC_DATA, the user is logged in, and either auto sync
			// is on or a dialog was requested. Example: auto sync off with show_progress_dialog
			// true still syncs; auto sync off with the extra absent does nothing.
			if (action.equals(SYNC_DATA) && session.isLogined() && (session.isAutoSync() || showProgrssDialog)) {
				// With the Wi-Fi-only setting on, the sync starts only when the Wi-Fi network
				// state is CONNECTED; in any other state this broadcast is dropped and nothing
				// schedules another attempt.
				if(session.isWifiSync()) {
					// Reaches the connectivity service through the outer context rather than the
					// context passed to onReceive.
					NetworkInfo info = ((ConnectivityManager) BroadcastControl.this.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					State wifi = info.getState();
				    if(wifi == State.CONNECTED){
				    	doSync();
				    }
				} else {
					doSync();
				}
			}
		}

	}
	
	
	/**
	 * First stage of the chain: collects changed accounts, members and budgets, posts them, and on
	 * code 101 writes the returned server ids back before calling synceBaseData; with nothing to
	 * upload it calls synceBaseData directly.
	 */
	private void doSync() {
		LogUtil.i("doSync");
		// Avoids stacking a second dialog when one from an earlier chain is still showing.
		if(showProgrssDialog &&( pDialog == null || !pDialog.isShowing() )) {
			pDialog = ProgressDialog.show(context, "", "正在同步...");
		}
		// The minute-precision sync_time is saved to preferences and the session before any
		// upload, so it changes even when the upload later fails.
		SharedPreferences settings = context
				.getSharedPreferences("account_book", Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String syncTime = sdf.format(new Date());
		editor.putString("sync_time", syncTime);
		editor.commit();
		session.setLastSyncTime(syncTime);
		// All three queries share one selection test: a row is sent when synced_at is NULL or
		// julianday(updated_at) minus julianday(synced_at) is 0 or more. Example: synced at 10:00
		// and edited at 10:05 gives a positive difference and is sent; identical timestamps give 0
		// and are also sent.
		SQLiteDatabase db = DBHelper.initDBHelper(context).getReadableDatabase();
		JSONObject data = new JSONObject();
		try {
			// encrypt_amount is read under the alias real_amount, so the JSON key real_amount
			// carries the stored encrypted value; cid goes out as a_cid so the reply can name the
			// local row it belongs to.
			Cursor c = db.rawQuery("SELECT cid, id, account_type, name, bank_id, bank_name, card_number, encrypt_amount AS real_amount, credit_line, bill_day, current_period_flag, pay_type, pay_day, refund_type, memo, active_flag, created_by, synced_at, created_at, updated_at FROM accounts WHERE synced_at isNull OR julianday(updated_at) - julianday(synced_at) >= 0", null);
			if(c.moveToFirst()) {
				JSONArray array = new JSONArray();
				do {
					// JSONObject.put with a null value removes the key, so a column that is NULL
					// in this row is left out of the object rather than sent as null.
					JSONObject account = new JSONObject();
					account.put("a_cid", c.getString(c.getColumnIndex("cid")));
					account.put("id", c.getString(c.getColumnIndex("id")));
					account.put("account_type", c.getString(c.getColumnIndex("account_type")));
					account.put("name", c.getString(c.getColumnIndex("name")));
					account.put("bank_id", c.getString(c.getColumnIndex("bank_id")));
					account.put("bank_name", c.getString(c.getColumnIndex("bank_name")));
					account.put("card_number", c.getString(c.getColumnIndex("card_number")));
					account.put("real_amount", c.getString(c.getColumnIndex("real_amount")));
					account.put("credit_line", c.getString(c.getColumnIndex("credit_line")));
					account.put("bill_day", c.getString(c.getColumnIndex("bill_day")));
					account.put("current_period_flag", c.getString(c.getColumnIndex("current_period_flag")));
					account.put("pay_type", c.getString(c.getColumnIndex("pay_type")));
					account.put("pay_day", c.getString(c.getColumnIndex("pay_day")));
					account.put("refund_type", c.getString(c.getColumnIndex("refund_type")));
					account.put("memo", c.getString(c.getColumnIndex("memo")));
					account.put("active_flag", c.getString(c.getColumnIndex("active_flag")));
					account.put("created_by", c.getString(c.getColumnIndex("created_by")));
					account.put("synced_at", c.getString(c.getColumnIndex("synced_at")));
					account.put("created_at", c.getString(c.getColumnIndex("created_at")));
					account.put("updated_at", c.getString(c.getColumnIndex("updated_at")));
					array.put(account);
				} while (c.moveToNext());
				// A table key appears in data only when its query returned at least one row, so
				// the server never receives an empty array.
				if(array.length()>0) {
					data.put("accounts", array);
				}
			}
			c.close();
			// Every member column is selected but only seven are copied; synced_at is not among
			// them.
			c = db.rawQuery("SELECT * FROM members WHERE synced_at isNull OR julianday(updated_at) - julianday(synced_at) >= 0", null);
			if(c.moveToFirst()) {
				JSONArray array = new JSONArray();
				do {
					JSONObject member = new JSONObject();
					member.put("a_cid", c.getString(c.getColumnIndex("cid")));
					member.put("id", c.getString(c.getColumnIndex("id")));
					member.put("name", c.getString(c.getColumnIndex("name")));
					member.put("active_flag", c.getString(c.getColumnIndex("active_flag")));
					member.put("created_by", c.getString(c.getColumnIndex("created_by")));
					member.put("updated_at", c.getString(c.getColumnIndex("updated_at")));
					member.put("created_at", c.getString(c.getColumnIndex("created_at")));
					array.put(member);
				} while (c.moveToNext());
				if(array.length()>0) {
					data.put("members", array);
				}
			}
			c.close();
			// The currency column is spelled surrency in the table, the JSON key and the download
			// code, and the spelling must match in all of them.
			c = db.rawQuery("SELECT cid, id, budget_date, category, encrypt_amount AS real_amount, surrency, plan_id, year, created_by, synced_at , external_id, created_at, updated_at FROM budgets WHERE synced_at isNull OR julianday(updated_at) - julianday(synced_at) >= 0", null);
			if(c.moveToFirst()) {
				JSONArray array = new JSONArray();
				do {
					JSONObject budget = new JSONObject();
					budget.put("a_cid", c.getString(c.getColumnIndex("cid")));
					budget.put("budget_date", c.getString(c.getColumnIndex("budget_date")));
					budget.put("id", c.getString(c.getColumnIndex("id")));
					budget.put("category", c.getString(c.getColumnIndex("category")));
					budget.put("real_amount", c.getString(c.getColumnIndex("real_amount")));
					budget.put("surrency", c.getString(c.getColumnIndex("surrency")));
					budget.put("plan_id", c.getString(c.getColumnIndex("plan_id")));
					budget.put("year", c.getString(c.getColumnIndex("year")));
					budget.put("created_by", c.getString(c.getColumnIndex("created_by")));
					budget.put("synced_at", c.getString(c.getColumnIndex("synced_at")));
					budget.put("external_id", c.getString(c.getColumnIndex("external_id")));
					budget.put("created_at", c.getString(c.getColumnIndex("created_at")));
					budget.put("updated_at", c.getString(c.getColumnIndex("updated_at")));
					array.put(budget);
				} while (c.moveToNext());
				if(array.length() >0) {
					data.put("budgets", array);
				}
			}
			c.close();
		} catch (JSONException e) {
			LogUtil.e(e.getMessage(), e);
		}
		// An empty data object means nothing changed in these three tables, so no request is sent
		// and control goes straight to synceBaseData.
		if(data.length()>0) {
			RequestParams params = new RequestParams();
			params.put("ver", "1.0");
			// When isLastUser is set, the session's old username and secret are sent instead of
			// the current ones.
			if(isLastUser) {
				params.put("email", session.getOldUsername());
				params.put("secret", session.getOldSecret());
			} else {
				params.put("email", session.getUsername());
				params.put("secret", session.getSecret());
			}
			params.put("book_data", data.toString());
			LogUtil.i("data : " + data.toString());
			// Both upload stages post to the same endpoint, with book_data holding the JSON text
			// built above.
			String url = "https://www.accountbook.example/mobile/sqzba/books/sync_app?";
			// The reply is parsed as JSON with an integer code; for code 101 it carries id_list,
			// whose arrays hold {id, a_cid} pairs giving a server id and the local cid it belongs
			// to.
			HttpUtil.post(url, params, new AsyncHttpResponseHandler(){

				@Override
				public void onSuccess(String content) {
					JSONObject obj;
					try {
						obj = new JSONObject(content);
						LogUtil.i("response : " + obj.toString());
						int code = obj.getInt("code");
						if(code == 101) {
							// Write-back stamps synced_at with a seconds-precision time and stores
							// the server id against each local cid; a pair whose a_cid matches no
							// row updates nothing.
							SQLiteDatabase db = DBHelper.initDBHelper(context).getWritableDatabase();
							SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							String datetime = format.format(new Date());
							// A 101 reply without id_list throws JSONException, which skips the
							// write-back and synceBaseData and reaches the dismiss below.
							JSONObject list = obj.getJSONObject("id_list");
							ContentValues cv = new ContentValues();
							if(list.has("budgets")) {
								JSONArray budgetArray = list.getJSONArray("budgets");
								for(int i=0; i<budgetArray.length(); i++) {
									// cv is reused for every row, so it is cleared first to keep
									// one row's values out of the next update.
									cv.clear();
									JSONObject json = budgetArray.getJSONObject(i);
									cv.put("id", json.getString("id"));
									cv.put("synced_at", datetime);
									db.update("budgets", cv, "cid = ?" , new String[]{json.getString("a_cid")});
								}
							}
							if(list.has("members")) {
								JSONArray memberArray = list.getJSONArray("members");
								for(int i=0; i<memberArray.length(); i++) {
									cv.clear();
									JSONObject json = memberArray.getJSONObject(i);
									cv.put("id", json.getString("id"));
									cv.put("synced_at", datetime);
									db.update("members", cv, "cid = ?" , new String[]{json.getString("a_cid")});
								}
							}
							if(list.has("accounts")) {
								JSONArray accountArray = list.getJSONArray("accounts");
								for(int i=0; i<accountArray.length(); i++) {
									cv.clear();
									JSONObject json = accountArray.getJSONObject(i);
									cv.put("id", json.getString("id"));
									cv.put("synced_at", datetime);
									db.update("accounts", cv, "cid = ?" , new String[]{json.getString("a_cid")});
								}
							}
							// Called only after all write-backs, so the joined queries in
							// synceBaseData can turn account and member cids into the server ids
							// stored just now.
							synceBaseData();
							// the next step carries the progress dialog on; any other answer ends it below
							return;
						} else if(code == 203) {
							makeToast(R.string.params_error);
						} else if(code == 201){
							// Code 201 clears the stored secret in the session and in preferences,
							// records the current username as old_username with no old_secret, and
							// opens LoginActivity; the dialog is then dismissed below.
							makeToast(R.string.secret_error);
							session.setSecret(null);
							Editor editor = context.getSharedPreferences("account_book", Context.MODE_PRIVATE).edit();
							editor.putString("secret", null);
							editor.putString("old_username", session.getUsername());
							editor.putString("old_secret", null);
							editor.commit();
							Intent intent = new Intent();
							intent.setClass(context, LoginActivity.class);
							context.startActivity(intent);
						} else {
							// Any other code shows the same message as 201 but leaves the stored
							// credentials as they are.
							makeToast(R.string.secret_error);
						}
					} catch (JSONException e) {
						LogUtil.e(e.getMessage(), e);
					}
					// Reached for every non-101 code and after a JSONException, ending the chain
					// here.
					if( pDialog!=null && pDialog.isShowing()) {
						pDialog.dismiss();
					}
				}
				
				@Override
				public void onFailure(Throwable error) {
					// A network or HTTP failure ends the chain without calling synceBaseData, so
					// pays and incomes are not uploaded and nothing is downloaded in this round.
					if( pDialog!=null && pDialog.isShowing()) {
						pDialog.dismiss();
					}
					makeToast(R.string.onfailure);
				}
				
				@Override
				public void onFinish() {
				}
				
			});
		} else {
			// Nothing changed in the first three tables, so the second stage runs at once, with no
			// request.
			synceBaseData();
		}
	}

	/**
	 * Second stage: the same upload-and-write-back pattern for pays, incomes, templates and
	 * transfers, then getWebData. Its queries LEFT JOIN members and accounts on the local cid
	 * stored in each reference column and send members.id or accounts.id, the server ids, in its
	 * place.
	 */
	private void synceBaseData() {
		JSONObject data = new JSONObject();
		JSONArray array;
		SQLiteDatabase db = DBHelper.initDBHelper(context).getReadableDatabase();
		// The LEFT JOIN keeps a pay whose member or account has no matching row; member_id or
		// account_id is then NULL and, through JSONObject.put, left out of the object.
		Cursor c = db.rawQuery("SELECT pays.cid AS cid, pays.id, pays.category, pays.subcategory, pays.encrypt_amount AS real_amount, pays.surrency, pays.trade_date, members.id AS member_id, pays.memo, pays.allow_flag, pays.credit_card_flag, pays.unneed_flag, pays.input_from, accounts.id AS account_id, pays.budget_flag, pays.created_by, pays.synced_at, pays.accounting_item, pays.created_at, pays.updated_at, pays.state, pays.real_unneed_amount, image_name FROM pays LEFT JOIN members on pays.member = members.cid LEFT JOIN accounts ON pays.account_id = accounts.cid WHERE pays.synced_at isNull OR julianday(pays.updated_at) - julianday(pays.synced_at) >= 0", null);
		try {
			if(c.moveToFirst()) {
				array = new JSONArray();
				do {
					JSONObject pay = new JSONObject();
					pay.put("id", c.getString(c.getColumnIndex("id")));
					pay.put("a_cid", c.getString(c.getColumnIndex("cid")));
					pay.put("category", c.getString(c.getColumnIndex("category")));
					pay.put("subcategory", c.getString(c.getColumnIndex("subcategory")));
					pay.put("real_amount", c.getString(c.getColumnIndex("real_amount")));
					pay.put("surrency", c.getString(c.getColumnIndex("surrency")));
					pay.put("trade_date", c.getString(c.getColumnIndex("trade_date")));
					pay.put("member_id", c.getString(c.getColumnIndex("member_id")));
					pay.put("memo", c.getString(c.getColumnIndex("memo")));
					pay.put("allow_flag", c.getString(c.getColumnIndex("allow_flag")));
					pay.put("credit_card_flag", c.getString(c.getColumnIndex("credit_card_flag")));
					pay.put("unneed_flag", c.getString(c.getColumnIndex("unneed_flag")));
					pay.put("input_from", c.getString(c.getColumnIndex("input_from")));
					pay.put("account_id", c.getString(c.getColumnIndex("account_id")));
					pay.put("budget_flag", c.getString(c.getColumnIndex("budget_flag")));
					pay.put("created_by", c.getString(c.getColumnIndex("created_by")));
					pay.put("synced_at", c.getString(c.getColumnIndex("synced_at")));
					pay.put("accounting_item", c.getString(c.getColumnIndex("accounting_item")));
					pay.put("created_at", c.getString(c.getColumnIndex("created_at")));
					pay.put("state", c.getString(c.getColumnIndex("state")));
					pay.put("real_unneed_amount", c.getString(c.getColumnIndex("real_unneed_amount")));
					pay.put("image_name", c.getString(c.getColumnIndex("image_name")));
					array.put(pay);
				} while (c.moveToNext());
				if(array.length()>0) {
					data.put("pays", array);
				}
			}
			c.close();
			// credit_card_flag and accounting_item are unqualified here, so they must stay
			// unambiguous across incomes, members and accounts, or SQLite rejects the query.
			c = db.rawQuery("SELECT incomes.cid AS cid, incomes.id, incomes.category, incomes.encrypt_amount AS real_amount, incomes.surrency, incomes.trade_date, members.id AS member_id, incomes.memo, credit_card_flag, accounts.id AS account_id, accounting_item, incomes.created_by, incomes.synced_at, incomes.created_at, incomes.updated_at, incomes.state FROM incomes LEFT JOIN members ON incomes.member = members.cid LEFT JOIN accounts ON incomes.account_id = accounts.cid WHERE incomes.synced_at isNull OR julianday(incomes.updated_at) - julianday(incomes.synced_at) >= 0", null);
			if(c.moveToFirst()) {
				array = new JSONArray();
				do {
					JSONObject income = new JSONObject();
					income.put("id", c.getString(c.getColumnIndex("id")));
					income.put("a_cid", c.getString(c.getColumnIndex("cid")));
					income.put("category", c.getString(c.getColumnIndex("category")));
					income.put("real_amount", c.getString(c.getColumnIndex("real_amount")));
					income.put("surrency", c.getString(c.getColumnIndex("surrency")));
					income.put("trade_date", c.getString(c.getColumnIndex("trade_date")));
					income.put("member_id", c.getString(c.getColumnIndex("member_id")));
					income.put("memo", c.getString(c.getColumnIndex("memo")));
					income.put("credit_card_flag", c.getString(c.getColumnIndex("credit_card_flag")));
					income.put("account_id", c.getString(c.getColumnIndex("account_id")));
					income.put("accounting_item", c.getString(c.getColumnIndex("accounting_item")));
					income.put("created_by", c.getString(c.getColumnIndex("created_by")));
					income.put("synced_at", c.getString(c.getColumnIndex("synced_at")));
					income.put("created_at", c.getString(c.getColumnIndex("created_at")));
					income.put("updated_at", c.getString(c.getColumnIndex("updated_at")));
					income.put("state", c.getString(c.getColumnIndex("state")));
					array.put(income);
				} while (c.moveToNext());
				if(array.length()>0) {
					data.put("incomes", array);
				}
			}
			c.close();
			// accounts is joined twice, as fromAccount and toAccount, so both account references
			// become server ids; book_type and book_id are renamed to the referer_type and
			// referer_id keys the server receives.
			c = db.rawQuery("SELECT templates.cid AS cid, templates.id, book_type AS referer_type, book_id AS referer_id, templates.category, templates.subcategory, fromAccount.id AS account_id, members.id AS member_id, templates.cached_count, templates.memo, templates.created_by, templates.synced_at, templates.created_at, templates.updated_at, templates.name, toAccount.id AS to_account_id, templates.accounting_item, templates.unneed, templates.allow_flag, templates.trade_type, templates.category_name, templates.active_flag  FROM templates LEFT JOIN members ON templates.member = members.cid LEFT JOIN accounts AS toAccount ON templates.to_account_id = toAccount.cid LEFT JOIN accounts AS fromAccount ON templates.account_id = fromAccount.cid WHERE templates.synced_at isNull  OR julianday(templates.updated_at) - julianday(templates.synced_at) >= 0", null);
			if(c.moveToFirst()) {
				array = new JSONArray();
				do {
					JSONObject template = new JSONObject();
					template.put("id", c.getString(c.getColumnIndex("id")));
					template.put("a_cid", c.getString(c.getColumnIndex("cid")));
					template.put("referer_type", c.getString(c.getColumnIndex("referer_type")));
					template.put("referer_id", c.getString(c.getColumnIndex("referer_id")));
					template.put("category", c.getString(c.getColumnIndex("category")));
					template.put("subcategory", c.getString(c.getColumnIndex("subcategory")));
					template.put("account_id", c.getString(c.getColumnIndex("account_id")));
					template.put("member_id", c.getString(c.getColumnIndex("member_id")));
					template.put("cached_count", c.getString(c.getColumnIndex("cached_count")));
					template.put("memo", c.getString(c.getColumnIndex("memo")));
					template.put("created_by", c.getString(c.getColumnIndex("created_by")));
					template.put("synced_at", c.getString(c.getColumnIndex("synced_at")));
					template.put("created_at", c.getString(c.getColumnIndex("created_at")));
					template.put("updated_at", c.getString(c.getColumnIndex("updated_at")));
					template.put("name", c.getString(c.getColumnIndex("name")));
					template.put("to_account_id", c.getString(c.getColumnIndex("to_account_id")));
					template.put("accounting_item", c.getString(c.getColumnIndex("accounting_item")));
					template.put("unneed", c.getString(c.getColumnIndex("unneed")));
					template.put("allow_flag", c.getString(c.getColumnIndex("allow_flag")));
					template.put("trade_type", c.getString(c.getColumnIndex("trade_type")));
					template.put("category_name", c.getString(c.getColumnIndex("category_name")));
					template.put("active_flag", c.getString(c.getColumnIndex("active_flag")));
					array.put(template);
				} while (c.moveToNext());
				if(array.length()>0) {
					data.put("templates", array);
				}
			}
			c.close();
			// The same double join for transfers; rows go under the key transfer_trades while the
			// local table is named transfer, and the write-back maps that key back to the transfer
			// table.
			c = db.rawQuery("SELECT transfer.cid AS cid, transfer.id, fromAccount.id AS from_account_id, toAccount.id AS to_account_id, des, transfer.encrypt_amount AS real_amount, trade_date, transfer.surrency, transfer.memo, transfer.created_by, transfer.synced_at, transfer.created_at, transfer.updated_at, transfer.state FROM transfer LEFT JOIN accounts AS fromAccount ON transfer.from_account_id = fromAccount.cid LEFT JOIN accounts AS toAccount ON transfer.to_account_id = toAccount.cid WHERE transfer.synced_at isNull OR julianday(transfer.updated_at) - julianday(transfer.synced_at) >= 0", null);
			if(c.moveToFirst()) {
				array = new JSONArray();
				do {
					JSONObject transfer = new JSONObject();
					transfer.put("id", c.getString(c.getColumnIndex("id")));
					transfer.put("a_cid", c.getString(c.getColumnIndex("cid")));
					transfer.put("from_account_id", c.getString(c.getColumnIndex("from_account_id")));
					transfer.put("to_account_id", c.getString(c.getColumnIndex("to_account_id")));
					transfer.put("des", c.getString(c.getColumnIndex("des")));
					transfer.put("real_amount", c.getString(c.getColumnIndex("real_amount")));
					transfer.put("trade_date", c.getString(c.getColumnIndex("trade_date")));
					transfer.put("surrency", c.getString(c.getColumnIndex("surrency")));
					transfer.put("memo", c.getString(c.getColumnIndex("memo")));
					transfer.put("created_by", c.getString(c.getColumnIndex("created_by")));
					transfer.put("synced_at", c.getString(c.getColumnIndex("synced_at")));
					transfer.put("created_at", c.getString(c.getColumnIndex("created_at")));
					transfer.put("updated_at", c.getString(c.getColumnIndex("updated_at")));
					transfer.put("state", c.getString(c.getColumnIndex("state")));
					array.put(transfer);
				} while (c.moveToNext());
				if(array.length()>0) {
					data.put("transfer_trades", array);
				}
			}
			c.close();
			// With no changes in these four tables, no request is sent and the download stage runs
			// directly.
			if(data.length()>0) {
				RequestParams params = new RequestParams();
				params.put("ver", "1.0");
				if(isLastUser) {
					params.put("email", session.getOldUsername());
					params.put("secret", session.getOldSecret());
				} else {
					params.put("email", session.getUsername());
					params.put("secret", session.getSecret());
				}
				params.put("book_data", data.toString());
				LogUtil.i("data : " + data.toString());
				String url = "https://www.accountbook.example/mobile/sqzba/books/sync_app?";
				HttpUtil.post(url, params, new AsyncHttpResponseHandler(){

					@Override
					public void onSuccess(String content) {
						JSONObject obj;
						try {
							obj = new JSONObject(content);
							LogUtil.i("response : " + obj.toString());
							int code = obj.getInt("code");
							if(code == 101) {
								SQLiteDatabase db = DBHelper.initDBHelper(context).getWritableDatabase();
								SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								String datetime = format.format(new Date());
								// Every row in this reply gets the same seconds-precision
								// synced_at; a missing id_list throws and ends the chain at the
								// dismiss below.
								JSONObject list = obj.getJSONObject("id_list");
								ContentValues cv = new ContentValues();
								if(list.has("pays")) {
									JSONArray payArray = list.getJSONArray("pays");
									for(int i=0; i<payArray.length(); i++) {
										cv.clear();
										JSONObject json = payArray.getJSONObject(i);
										cv.put("id", json.getString("id"));
										cv.put("synced_at", datetime);
										db.update("pays", cv, "cid = ?" , new String[]{json.getString("a_cid")});
									}
								}
								if(list.has("incomes")) {
									JSONArray incomeArray = list.getJSONArray("incomes");
									for(int i=0; i<incomeArray.length(); i++) {
										cv.clear();
										JSONObject json = incomeArray.getJSONObject(i);
										cv.put("id", json.getString("id"));
										cv.put("synced_at", datetime);
										db.update("incomes", cv, "cid = ?" , new String[]{json.getString("a_cid")});
									}
								}
								if(list.has("transfer_trades")) {
									JSONArray transferArray = list.getJSONArray("transfer_trades");
									for(int i=0; i<transferArray.length(); i++) {
										cv.clear();
										JSONObject json = transferArray.getJSONObject(i);
										cv.put("id", json.getString("id"));
										cv.put("synced_at", datetime);
										db.update("transfer", cv, "cid = ?" , new String[]{json.getString("a_cid")});
									}
								}
								if(list.has("templates")) {
									JSONArray templateArray = list.getJSONArray("templates");
									for(int i=0; i<templateArray.length(); i++) {
										cv.clear();
										JSONObject json = templateArray.getJSONObject(i);
										cv.put("id", json.getString("id"));
										cv.put("synced_at", datetime);
										db.update("templates", cv, "cid = ?" , new String[]{json.getString("a_cid")});
									}
								}
								// The download starts only after this write-back, and the early
								// return keeps the dialog open for it.
								getWebData();
								return;
							} else if(code == 203) {
								makeToast(R.string.params_error);
							} else if(code == 201){
								// Unlike doSync, code 201 here only shows the message and keeps
								// the stored credentials.
								makeToast(R.string.secret_error);
							} else {
								makeToast(R.string.secret_error);
							}
						} catch (JSONException e) {
							LogUtil.e(e.getMessage(), e);
						}
						if( pDialog!=null && pDialog.isShowing()) {
							pDialog.dismiss();
						}
					}

					@Override
					public void onFailure(Throwable error) {
						if( pDialog!=null && pDialog.isShowing()) {
							pDialog.dismiss();
						}
						makeToast(R.string.onfailure);
					}

					@Override
					public void onFinish() {
						
					}
					
				});
			} else {
				getWebData();
			}
		} catch (JSONException e) {
			LogUtil.e(e.getMessage(), e);
		}
	}
	
	/**
	 * Download stage: asks the server for book data with the current credentials and force_flag,
	 * applies each returned row to the local tables by update or insert, then hands the resulting
	 * pairs of server id and local cid to syncCid.
	 */
	private void getWebData() {
		RequestParams params = new RequestParams();
		params.put("ver", "1.0");
		params.put("email", session.getUsername());
		params.put("secret", session.getSecret());
		// force_flag is "1" when the session's force-sync setting is on; the same setting later
		// wipes the local tables before the reply is applied and sends every row down the insert
		// path.
		if(session.isForceSync()) {
			params.put("force_flag", "1");
		} else {
			params.put("force_flag", "0");
		}
		String url = "https://www.accountbook.example/mobile/sqzba/books/sync_web?";
		HttpUtil.post(url, params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				try {
					JSONObject obj = new JSONObject(content);
					LogUtil.i("response : " + obj.toString());
					int code = obj.getInt("code");
					if(code == 101) {
						SQLiteDatabase db = DBHelper.initDBHelper(context).getWritableDatabase();
						// resetDateBase runs inside the reply handler, so local rows are deleted
						// only once a code-101 reply has arrived; a failed request leaves them in
						// place.
						if(session.isForceSync()) {
							resetDateBase();
						}
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String datetime = format.format(new Date());
						// book_data holds one array per table, applied in the order accounts,
						// members, budgets, templates, pays, incomes, transfer_trades, so account
						// and member rows already exist when later rows look them up by server id.
						JSONObject list = obj.getJSONObject("book_data");
						ContentValues cv = new ContentValues();
						// acid holds the rowid returned by db.insert, or -1 when no insert ran or
						// the insert failed; the accounts, members, budgets, templates and pays
						// loops report a pair only when acid is not -1.
						long acid = -1;
						JSONArray cidArray;
						// Collects the {id, a_cid} pairs per table for syncCid, under the same
						// table keys as the download.
						JSONObject allCidObject = new JSONObject();
						if(list.has("accounts")) {
							JSONArray accountArray = list.getJSONArray("accounts");
							cidArray = new JSONArray();
							for(int i=0; i<accountArray.length(); i++) {
								cv.clear();
								acid = -1;
								LogUtil.i("list : " + list.getJSONArray("accounts").get(i));
								JSONObject json = accountArray.getJSONObject(i);
								// A row counts as known locally when its a_cid is present, is not
								// JSON null (getString returns the text "null" for it) and force
								// sync is off; it then updates the row with that cid, otherwise it
								// inserts. A missing a_cid key makes get throw, abandoning the
								// rest of the reply.
								if (json.get("a_cid") != null && !json.getString("a_cid").equals("null")  && !session.isForceSync()) {
									cv.put("id", json.getString("id"));
									cv.put("account_type", json.getString("account_type"));
									cv.put("name", json.getString("name"));
									cv.put("encrypt_amount", json.getString("encrypt_amount"));
									// The server's boolean active_flag is stored as the text 1 or
									// 0.
									if(json.getBoolean("active_flag")) {
										cv.put("active_flag", "1");
									} else {
										cv.put("active_flag", "0");
									}
									cv.put("pay_day", json.getString("pay_day"));
									cv.put("refund_type", json.getString("refund_type"));
									cv.put("bank_id", json.getString("bank_id"));
									cv.put("bill_day", json.getString("bill_day"));
									cv.put("synced_at", datetime);
									cv.put("pay_type", json.getString("pay_type"));
									cv.put("card_number", json.getString("card_number"));
									// The update branch reports the pair with the server's a_cid
									// and leaves acid at -1, so the check below does not add it a
									// second time.
									db.update("accounts", cv, "cid = ?" , new String[]{json.getString("a_cid")});
									JSONObject o = new JSONObject();
									o.put("id", json.getString("id"));
									o.put("a_cid", json.getString("a_cid"));
									cidArray.put(o);
								} else {
									cv.put("account_type", json.getString("account_type"));
									cv.put("name", json.getString("name"));
									cv.put("encrypt_amount", json.getString("encrypt_amount"));
									if (json.getBoolean("active_flag")) {
										cv.put("active_flag", "1");
									} else {
										cv.put("active_flag", "0");
									}
									cv.put("created_at", datetime);
									cv.put("updated_at", datetime);
									cv.put("pay_day", json.getString("pay_day"));
									cv.put("refund_type", json.getString("refund_type"));
									cv.put("bank_id", json.getString("bank_id"));
									cv.put("bill_day", json.getString("bill_day"));
									cv.put("synced_at", datetime);
									cv.put("pay_type", json.getString("pay_type"));
									cv.put("card_number", json.getString("card_number"));
									cv.put("created_by", json.getString("created_by"));
									cv.put("id", json.getString("id"));
									cv.put("current_period_flag", json.getString("current_period_flag"));
									LogUtil.i("insert into account");
									// insert returns the new rowid, which becomes the a_cid
									// reported for this server id.
									acid = db.insert("accounts", null, cv);
								}
								if(acid != -1) {
									JSONObject o = new JSONObject();
									o.put("id", json.getString("id"));
									o.put("a_cid", acid);
									cidArray.put(o);
								}
							}
							if(cidArray.length()>0) {
								allCidObject.put("accounts", cidArray);
							}
						}
						if(list.has("members")) {
							JSONArray memberArray = list.getJSONArray("members");
							cidArray = new JSONArray();
							for(int i=0; i<memberArray.length(); i++) {
								cv.clear();
								acid = -1;
								JSONObject json = memberArray.getJSONObject(i);
								// Same update-or-insert rule as accounts; the update also sets
								// updated_at to the same time as synced_at.
								if (json.getString("a_cid") != null && !json.getString("a_cid").equals("null") && !session.isForceSync()) {
									cv.put("id", json.getString("id"));
									cv.put("synced_at", datetime);
									cv.put("name", json.getString("name"));
									if (json.getBoolean("active_flag")) {
										cv.put("active_flag", "1");
									} else {
										cv.put("active_flag", "0");
									}
									cv.put("updated_at", datetime);
									db.update("members", cv, "cid = ?" , new String[]{json.getString("a_cid")});
									JSONObject o = new JSONObject();
									o.put("id", json.getString("id"));
									o.put("a_cid", json.getString("a_cid"));
									cidArray.put(o);
								} else {
									cv.put("id", json.getString("id"));
									cv.put("name", json.getString("name"));
									if (json.getBoolean("active_flag")) {
										cv.put("active_flag", "1");
									} else {
										cv.put("active_flag", "0");
									}
									cv.put("created_at", datetime);
									cv.put("updated_at", datetime);
									cv.put("synced_at", datetime);
									acid = db.insert("members", null, cv);
								}
								if(acid != -1) {
									JSONObject o = new JSONObject();
									o.put("id", json.getString("id"));
									o.put("a_cid", acid);
									cidArray.put(o);
								}
							}
							if(cidArray.length()>0) {
								allCidObject.put("members", cidArray);
							}
						}
						if(list.has("budgets")) {
							JSONArray budgetArray = list.getJSONArray("budgets");
							cidArray = new JSONArray();
							for(int i=0; i<budgetArray.length(); i++) {
								cv.clear();
								acid = -1;
								JSONObject json = budgetArray.getJSONObject(i);
								if (json.getString("a_cid") != null && !json.getString("a_cid").equals("null") && !session.isForceSync()) {
									// A JSON null category or year is stored as an empty string,
									// and a missing budget_date or created_at falls back to the
									// current time through optString.
									if (json.getString("category") != null && !json.getString("category").equals("null") ) {
										cv.put("category", json.getString("category"));
									} else {
										cv.put("category", "");
									}
									cv.put("budget_date", json.optString("budget_date", datetime));
									cv.put("encrypt_amount", json.getString("encrypt_amount"));
									cv.put("id", json.getString("id"));
									if(json.getString("year") != null && !json.getString("year").equals("null")) {
										cv.put("year", json.getString("year"));
									} else {
										cv.put("year", "");
									}
									cv.put("created_by", json.getString("created_by"));
									cv.put("created_at", json.optString("created_at", datetime));
									cv.put("updated_at", datetime);
									cv.put("synced_at", datetime);
									db.update("budgets", cv, "cid = ?" , new String[]{json.getString("a_cid")});
									JSONObject o = new JSONObject();
									o.put("id", json.getString("id"));
									o.put("a_cid", json.getString("a_cid"));
									cidArray.put(o);
								} else {
									if (json.getString("category") != null && !json.getString("category").equals("null")) {
										cv.put("category", json.getString("category"));
									} else {
										cv.put("category", "");
									}
									if(json.getString("year") != null && !json.getString("year").equals("null")) {
										cv.put("year", json.getString("year"));
									} else {
										cv.put("year", "");
									}
									cv.put("budget_date", json.optString("budget_date", datetime));
									cv.put("encrypt_amount", json.getString("encrypt_amount"));
									// Inserted budgets get ￥ as their currency; updated ones keep
									// the value already stored.
									cv.put("surrency", "￥");
									cv.put("id", json.getString("id"));
									cv.put("created_by", json.getString("created_by"));
									cv.put("created_at", json.optString("created_at", datetime));
									cv.put("updated_at", datetime);
									acid = db.insert("budgets", null, cv);
								}
								if(acid != -1) {
									JSONObject o = new JSONObject();
									o.put("id", json.getString("id"));
									o.put("a_cid", acid);
									cidArray.put(o);
								}
							}
							if(cidArray.length()>0) {
								allCidObject.put("budgets", cidArray);
							}
						}
						// Maps each category code to its display name, built from the two-column
						// tables in Constant, with column 0 as the key and column 1 as the value;
						// a repeated key keeps the later row.
						HashMap<String, String> payCategoryMap = new HashMap<String, String>();
						for(int i = 0; i<Constant.payCategorys.length ; i++ ) {
							payCategoryMap.put(Constant.payCategorys[i][0], Constant.payCategorys[i][1]);
						}
						HashMap<String, String> incomeCategoryMap = new HashMap<String, String>();
						for(int i = 0; i<Constant.incomeCategorys.length ; i++ ) {
							incomeCategoryMap.put(Constant.incomeCategorys[i][0], Constant.incomeCategorys[i][1]);
						}
						if(list.has("templates")) {
							JSONArray templateArray = list.getJSONArray("templates");
							cidArray = new JSONArray();
							for(int i=0; i<templateArray.length(); i++) {
								cv.clear();
								acid = -1;
								JSONObject json = templateArray.getJSONObject(i);
								// referer_type selects the template kind; a template whose type is
								// not Pay, Income or Transfer is neither stored nor reported.
								String type = json.getString("referer_type");
								if(type.equals("Pay")) {
									// Server account and member ids are mapped to local cids; an
									// account not found locally falls back to cid "1" and a member
									// not found to an empty string.
									Cursor cursor = db.rawQuery("select * from accounts where id = ?", new String[]{json.getString("account_id")});
									String accountId = "1";
									// The display name joins the category and subcategory names
									// with a hyphen; a code missing from the map adds the text
									// null through string concatenation.
									String categoryName = payCategoryMap.get(json.getString("category")) + "-" + payCategoryMap.get(json.getString("subcategory"));
									if(cursor.moveToFirst()) {
										accountId = cursor.getString(cursor.getColumnIndex("cid"));
									}
									String memberid = "";
									cursor.close();
									cursor = db.rawQuery("select * from members where id = ?", new String[]{json.getString("member_id")});
									if(cursor.moveToFirst()) {
										memberid = cursor.getString(cursor.getColumnIndex("cid"));
									}
									cursor.close();
									if (json.getString("a_cid") != null && !json.getString("a_cid").equals("null") && !session.isForceSync()) {
										cv.put("id", json.getString("id"));
										cv.put("name", json.getString("name"));
										// book_type and trade_type are fixed per branch: Pay
										// writes 支出, Income writes 收入, and Transfer writes 转账 on
										// insert only.
										cv.put("book_type", "Pay");
										cv.put("trade_type", "支出");
										cv.put("category", json.getString("category"));
										cv.put("subcategory", json.getString("subcategory"));
										cv.put("category_name", categoryName);
										cv.put("member", memberid);
										cv.put("memo", json.getString("memo"));
										cv.put("allow_flag", json.getString("allow_flag"));
										cv.put("unneed", json.getString("unneed_flag"));
										cv.put("account_id", accountId);
										cv.put("updated_at", datetime);
										cv.put("accounting_item", json.getString("accounting_item"));
										cv.put("synced_at", datetime);
										db.update("templates", cv, "cid = ?" , new String[]{json.getString("a_cid")});
										JSONObject o = new JSONObject();
										o.put("id", json.getString("id"));
										o.put("a_cid", json.getString("a_cid"));
										cidArray.put(o);
									} else {
										cv.put("id", json.getString("id"));
										cv.put("name", json.getString("name"));
										cv.put("book_type", "Pay");
										cv.put("trade_type", "支出");
										cv.put("category", json.getString("category"));
										cv.put("subcategory", json.getString("subcategory"));
										cv.put("category_name", categoryName);
										cv.put("member", memberid);
										cv.put("memo", json.getString("memo"));
										cv.put("allow_flag", json.getString("allow_flag"));
										cv.put("unneed", json.getString("unneed_flag"));
										cv.put("account_id", accountId);
										cv.put("created_by", json.getString("created_by"));
										cv.put("created_at", datetime);
										cv.put("updated_at", datetime);
										cv.put("accounting_item", json.getString("accounting_item"));
										cv.put("synced_at", datetime);
										acid = db.insert("templates", null, cv);
									}
									if(acid != -1) {
										JSONObject o = new JSONObject();
										o.put("id", json.getString("id"));
										o.put("a_cid", acid);
										cidArray.put(o);
									}
								} else if(type.equals("Income")) {
									Cursor cursor = db.rawQuery("select * from accounts where id = ?", new String[]{json.getString("account_id")});
									String accountId = "1";
									// Income templates have no subcategory, so the display name is
									// the category name alone.
									String categoryName = incomeCategoryMap.get(json.getString("category"));
									if(cursor.moveToFirst()) {
										accountId = cursor.getString(cursor.getColumnIndex("cid"));
									}
									String memberid = "";
									cursor.close();
									cursor = db.rawQuery("select * from members where id = ?", new String[]{json.getString("member_id")});
									if(cursor.moveToFirst()) {
										memberid = cursor.getString(cursor.getColumnIndex("cid"));
									}
									cursor.close();
									if (json.getString("a_cid") != null && !json.getString("a_cid").equals("null") && !session.isForceSync()) {
										cv.put("id", json.getString("id"));
										cv.put("name", json.getString("name"));
										cv.put("book_type", "Income");
										cv.put("trade_type", "收入");
										cv.put("category", json.getString("category"));
										cv.put("category_name", categoryName);
										cv.put("member", memberid);
										cv.put("memo", json.getString("memo"));
										cv.put("allow_flag", json.getString("allow_flag"));
										cv.put("account_id", accountId);
										cv.put("updated_at", datetime);
										cv.put("accounting_item", json.getString("accounting_item"));
										cv.put("synced_at", datetime);
										db.update("templates", cv, "cid = ?" , new String[]{json.getString("a_cid")});
										JSONObject o = new JSONObject();
										o.put("id", json.getString("id"));
										o.put("a_cid", json.getString("a_cid"));
										cidArray.put(o);
									} else {
										cv.put("id", json.getString("id"));
										cv.put("name", json.getString("name"));
										cv.put("book_type", "Income");
										cv.put("trade_type", "收入");
										cv.put("category", json.getString("category"));
										cv.put("category_name", categoryName);
										cv.put("member", memberid);
										cv.put("memo", json.getString("memo"));
										cv.put("allow_flag", json.getString("allow_flag"));
										cv.put("account_id", accountId);
										cv.put("created_by", json.getString("created_by"));
										cv.put("created_at", datetime);
										cv.put("updated_at", datetime);
										cv.put("accounting_item", json.getString("accounting_item"));
										cv.put("synced_at", datetime);
										acid = db.insert("templates", null, cv);
									}
									if(acid != -1) {
										JSONObject o = new JSONObject();
										o.put("id", json.getString("id"));
										o.put("a_cid", acid);
										cidArray.put(o);
									}
								} else if(type.equals("Transfer")) {
									// The display name joins the two account names with 到:
									// accounts named A and B give A到B, and if the source account
									// is not found locally the name starts empty, giving 到B.
									Cursor cursor = db.rawQuery("select * from accounts where id = ?", new String[]{json.getString("account_id")});
									String accountId = "1";
									String categoryName = "";
									if(cursor.moveToFirst()) {
										accountId = cursor.getString(cursor.getColumnIndex("cid"));
										categoryName = cursor.getString(cursor.getColumnIndex("name"));
									}
									cursor.close();
									cursor = db.rawQuery("select * from accounts where id = ?", new String[]{json.getString("to_account_id")});
									String toAccountId = "1";
									if(cursor.moveToFirst()) {
										toAccountId = cursor.getString(cursor.getColumnIndex("cid"));
										categoryName = categoryName + "到"+ cursor.getString(cursor.getColumnIndex("name"));
									}
									cursor.close();
									if (json.getString("a_cid") != null && !json.getString("a_cid").equals("null") && !session.isForceSync()) {
										cv.put("id", json.getString("id"));
										cv.put("name", json.getString("name"));
										cv.put("account_id", accountId);
										cv.put("to_account_id", toAccountId);
										cv.put("category_name", categoryName);
										cv.put("book_type", "Transfer");
										cv.put("memo", json.getString("memo"));
										cv.put("updated_at", datetime);
										cv.put("synced_at", datetime);
										db.update("templates", cv, "cid = ?" , new String[]{json.getString("a_cid")});
										JSONObject o = new JSONObject();
										o.put("id", json.getString("id"));
										o.put("a_cid", json.getString("a_cid"));
										cidArray.put(o);
									} else {
										cv.put("id", json.getString("id"));
										cv.put("name", json.getString("name"));
										cv.put("account_id", accountId);
										cv.put("to_account_id", toAccountId);
										cv.put("category_name", categoryName);
										cv.put("book_type", "Transfer");
										cv.put("trade_type", "转账");
										cv.put("memo", json.getString("memo"));
										cv.put("created_by", json.getString("created_by"));
										cv.put("created_at", datetime);
										cv.put("updated_at", datetime);
										cv.put("synced_at", datetime);
										acid = db.insert("templates", null, cv);
									}
									if(acid != -1) {
										JSONObject o = new JSONObject();
										o.put("id", json.getString("id"));
										o.put("a_cid", acid);
										cidArray.put(o);
									}
								}
							}
							if(cidArray.length()>0) {
								allCidObject.put("templates", cidArray);
							}
						}
						if(list.has("pays")) {
							JSONArray payArray = list.getJSONArray("pays");
							cidArray = new JSONArray();
							for(int i=0; i<payArray.length(); i++) {
								JSONObject json = payArray.getJSONObject(i);
								cv.clear();
								acid = -1;
								// Each pay's account and member are resolved to local cids with
								// the same fallbacks as templates: cid "1" for an unknown account
								// and an empty string for an unknown member.
								Cursor cursor = db.rawQuery("select * from accounts where id = ?", new String[]{json.getString("account_id")});
								String accountId = "1";
								if(cursor.moveToFirst()) {
									accountId = cursor.getString(cursor.getColumnIndex("cid"));
								}
								String memberid = "";
								cursor.close();
								cursor = db.rawQuery("select * from members where id = ?", new String[]{json.getString("member_id")});
								if(cursor.moveToFirst()) {
									memberid = cursor.getString(cursor.getColumnIndex("cid"));
								}
								cursor.close();
								if (json.getString("a_cid") != null && !json.getString("a_cid").equals("null") && !session.isForceSync()) {
									cv.put("id", json.getString("id"));
									cv.put("category", json.getString("category"));
									cv.put("subcategory", json.getString("subcategory"));
									// The name gains a hyphen and the subcategory name only when
									// subcategory is not JSON null, and a null subcategory is
									// stored as an empty string; ContentValues keeps the last put
									// per key, so this replaces the subcategory put just above.
									String categoryName = payCategoryMap.get(json.getString("category"));
									if(json.getString("subcategory") != null && !json.getString("subcategory").equals("null")) {
										categoryName = categoryName + "-" + payCategoryMap.get(json.getString("subcategory"));
										cv.put("subcategory", json.getString("subcategory"));
									} else {
										cv.put("subcategory", "");
									}
									cv.put("category_name", categoryName);
									cv.put("encrypt_amount", json.getString("encrypt_amount"));
									cv.put("trade_date", json.getString("trade_date"));
									cv.put("member", memberid);
									// A JSON null memo becomes an empty string instead of the text
									// null.
									if(json.getString("memo") != null && !json.getString("memo").equals("null")) {
										cv.put("memo", json.getString("memo"));
									} else {
										cv.put("memo", "");
									}
									cv.put("allow_flag", json.getString("allow_flag"));
									cv.put("unneed_flag", json.getString("unneed_flag"));
									// The server's encrypt_unneed_amount goes into the local
									// real_unneed_amount column, the same column the upload reads
									// it from.
									cv.put("real_unneed_amount", json.getString("encrypt_unneed_amount"));
									cv.put("input_from", json.getString("input_from"));
									cv.put("account_id", accountId);
									cv.put("updated_at", datetime);
									cv.put("accounting_item", json.getString("accounting_item"));
									db.update("pays", cv, "cid = ?" , new String[]{json.getString("a_cid")});
									JSONObject o = new JSONObject();
									o.put("id", json.getString("id"));
									o.put("a_cid", json.getString("a_cid"));
									cidArray.put(o);
								} else {
									cv.put("id", json.getString("id"));
									cv.put("category", json.getString("category"));
									String categoryName = payCategoryMap.get(json.getString("category"));
									if(json.getString("subcategory") != null && !json.getString("subcategory").equals("null")) {
										categoryName = categoryName + "-" + payCategoryMap.get(json.getString("subcategory"));
										cv.put("subcategory", json.getString("subcategory"));
									} else {
										cv.put("subcategory", "");
									}
									cv.put("category_name", categoryName);
									cv.put("encrypt_amount", json.getString("encrypt_amount"));
									cv.put("surrency", "￥");
									cv.put("trade_date", json.getString("trade_date"));
									cv.put("member", memberid);
									if(json.getString("memo") != null && !json.getString("memo").equals("null")) {
										cv.put("memo", json.getString("memo"));
									} else {
										cv.put("memo", "");
									}
									cv.put("allow_flag", json.getString("allow_flag"));
									cv.put("unneed_flag", json.getString("unneed_flag"));
									cv.put("real_unneed_amount", json.getString("encrypt_unneed_amount"));
									cv.put("input_from", json.getString("input_from"));
									cv.put("account_id", accountId);
									cv.put("created_by", json.getString("created_by"));
									cv.put("created_at", datetime);
									cv.put("updated_at", datetime);
									cv.put("accounting_item", json.getString("accounting_item"));
									acid = db.insert("pays", null, cv);
								}
								if(acid != -1) {
									JSONObject o = new JSONObject();
									o.put("id", json.getString("id"));
									o.put("a_cid", acid);
									cidArray.put(o);
								}
							}
							if(cidArray.length()>0) {
								allCidObject.put("pays", cidArray);
							}
						}
						if(list.has("incomes")) {
							JSONArray incomeArray = list.getJSONArray("incomes");
							cidArray = new JSONArray();
							for(int i=0; i<incomeArray.length(); i++) {
								JSONObject json = incomeArray.getJSONObject(i);
								cv.clear();
								Cursor cursor = db.rawQuery("select * from accounts where id = ?", new String[]{json.getString("account_id")});
								String accountId = "1";
								if(cursor.moveToFirst()) {
									accountId = cursor.getString(cursor.getColumnIndex("cid"));
								}
								String memberId = "";
								cursor.close();
								cursor = db.rawQuery("select * from members where id = ?", new String[]{json.getString("member_id")});
								if(cursor.moveToFirst()) {
									memberId = cursor.getString(cursor.getColumnIndex("cid"));
								}
								cursor.close();
								// The income display name is the category name alone, looked up
								// once and used by both branches.
								String categoryName = incomeCategoryMap.get(json.getString("category"));
								if (json.getString("a_cid") != null && !json.getString("a_cid").equals("null") && !session.isForceSync()) {
									cv.put("id", json.getString("id"));
									cv.put("category", json.getString("category"));
									cv.put("category_name", categoryName);
									cv.put("encrypt_amount", json.getString("encrypt_amount"));
									cv.put("trade_date", json.getString("trade_date"));
									cv.put("member", memberId);
									if(json.getString("memo") != null && !json.getString("memo").equals("null")) {
										cv.put("memo", json.getString("memo"));
									} else {
										cv.put("memo", "");
									}
									cv.put("account_id", accountId);
									cv.put("updated_at", datetime);
									cv.put("accounting_item", json.getString("accounting_item"));
									long updateCount = db.update("incomes", cv, "cid = ?" , new String[]{json.getString("a_cid")});
									JSONObject o = new JSONObject();
									o.put("id", json.getString("id"));
									o.put("a_cid", json.getString("a_cid"));
									cidArray.put(o);
								} else {
									cv.put("id", json.getString("id"));
									cv.put("category", json.getString("category"));
									cv.put("category_name", categoryName);
									cv.put("encrypt_amount", json.getString("encrypt_amount"));
									cv.put("surrency", "￥");
									cv.put("trade_date", json.getString("trade_date"));
									cv.put("member", memberId);
									if(json.getString("memo") != null && !json.getString("memo").equals("null")) {
										cv.put("memo", json.getString("memo"));
									} else {
										cv.put("memo", "");
									}
									cv.put("account_id", accountId);
									cv.put("created_by", json.getString("created_by"));
									cv.put("created_at", datetime);
									cv.put("updated_at", datetime);
									cv.put("accounting_item", json.getString("accounting_item"));
									acid = db.insert("incomes", null, cv);
									JSONObject o = new JSONObject();
									o.put("id", json.getString("id"));
									o.put("a_cid", acid);
									cidArray.put(o);
								}
							}
							if(cidArray.length()>0) {
								allCidObject.put("incomes", cidArray);
							}
						}
						if(list.has("transfer_trades")) {
							JSONArray transferArray = list.getJSONArray("transfer_trades");
							cidArray = new JSONArray();
							for(int i=0; i<transferArray.length(); i++) {
								JSONObject json = transferArray.getJSONObject(i);
								cv.clear();
								// The source and target server account ids map to local cids with
								// the same fallback of "1", and des receives the A到B name built
								// from the two account names.
								Cursor cursor = db.rawQuery("select * from accounts where id = ?", new String[]{json.getString("from_account_id")});
								String accountId = "1";
								String categoryName = "";
								if(cursor.moveToFirst()) {
									accountId = cursor.getString(cursor.getColumnIndex("cid"));
									categoryName = cursor.getString(cursor.getColumnIndex("name"));
								}
								cursor.close();
								cursor = db.rawQuery("select * from accounts where id = ?", new String[]{json.getString("to_account_id")});
								String toAccountId = "1";
								if(cursor.moveToFirst()) {
									toAccountId = cursor.getString(cursor.getColumnIndex("cid"));
									categoryName = categoryName + "到" + cursor.getString(cursor.getColumnIndex("name"));
								}
								cursor.close();
								if (json.getString("a_cid") != null && !json.getString("a_cid").equals("null") && !session.isForceSync()) {
									cv.put("id", json.getString("id"));
									cv.put("from_account_id", accountId);
									cv.put("to_account_id", toAccountId);
									cv.put("des", categoryName);
									cv.put("encrypt_amount", json.getString("encrypt_amount"));
									cv.put("trade_date", json.getString("trade_date"));
									cv.put("memo", json.getString("memo"));
									cv.put("updated_at", datetime);
									cv.put("synced_at", datetime);
									db.update("transfer", cv, "cid = ?" , new String[]{json.getString("a_cid")});
									JSONObject o = new JSONObject();
									o.put("id", json.getString("id"));
									o.put("a_cid", json.getString("a_cid"));
									cidArray.put(o);
								} else {
									cv.put("id", json.getString("id"));
									cv.put("from_account_id", accountId);
									cv.put("to_account_id", toAccountId);
									cv.put("des", categoryName);
									cv.put("encrypt_amount", json.getString("encrypt_amount"));
									cv.put("surrency", "￥");
									cv.put("trade_date", json.getString("trade_date"));
									cv.put("memo", json.getString("memo"));
									cv.put("created_by", json.getString("created_by"));
									cv.put("created_at", datetime);
									cv.put("updated_at", datetime);
									cv.put("synced_at", datetime);
									acid = db.insert("transfer", null, cv);
									JSONObject o = new JSONObject();
									o.put("id", json.getString("id"));
									o.put("a_cid", acid);
									cidArray.put(o);
								}
							}
							if(cidArray.length()>0) {
								allCidObject.put("transfer_trades", cidArray);
							}
						}
						// Force sync is cleared in the session and in preferences after the reply
						// is applied, so the next sync uses the normal update-or-insert path and
						// does not wipe the tables again.
						session.setForceSync(false);
						Editor editor = context.getSharedPreferences("account_book", Context.MODE_PRIVATE).edit();
						editor.putBoolean("force_sync", false);
						editor.commit();
						// When there are pairs to report, the dialog is dismissed by syncCid's
						// onFinish; otherwise it is dismissed here.
						if(allCidObject.length()>0) {
							syncCid(allCidObject);
						} else if( pDialog!=null && pDialog.isShowing()) {
							pDialog.dismiss();
						}
						// Returns so that the shared dismiss below runs only for other codes or a
						// JSONException.
						return;
					} else if(code == 203) {
						makeToast(R.string.params_error);
					} else if(code == 201){
						makeToast(R.string.secret_error);
					} else {
						makeToast(R.string.secret_error);
					}
				} catch (JSONException e) {
					LogUtil.e(e.getMessage(), e);
				}
				if( pDialog!=null && pDialog.isShowing()) {
					pDialog.dismiss();
				}
			}
			
			@Override
			public void onFailure(Throwable error) {
				if( pDialog!=null && pDialog.isShowing()) {
					pDialog.dismiss();
				}
				makeToast(R.string.onfailure);
			}

			// onFinish runs after either onSuccess or onFailure, so SyncSetingActivity is notified
			// whether or not the download worked.
			@Override
			public void onFinish() {
				SyncSetingActivity.sendSyncMsg();
			}
			
		});
	}
	
	/**
	 * Final step: posts the collected pairs as id_list with the current credentials; on code 101
	 * it records the time as last_time.
	 */
	private void syncCid(JSONObject cids) {
		RequestParams params = new RequestParams();
		params.put("ver", "1.0");
		params.put("email", session.getUsername());
		params.put("secret", session.getSecret());
		params.put("id_list", cids.toString());
		String url = "https://www.accountbook.example/mobile/sqzba/books/sync_cid?";
		HttpUtil.post(url, params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				try {
					JSONObject obj = new JSONObject(content);
					LogUtil.i("response : " + obj.toString());
					int code = obj.getInt("code");
					// last_time uses seconds precision and is stored in preferences and in the
					// session; it is separate from the minute-precision sync_time written by
					// doSync.
					if(code == 101) {
						SharedPreferences settings = context.getSharedPreferences("account_book", Context.MODE_PRIVATE);
						Editor editor = settings.edit();
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String synTime = format.format(new Date());
						editor.putString("last_time", synTime);
						editor.commit();
						SessionManager session = SessionManager.getInstance();
						session.setLastDateTime(synTime);
					} else if(code == 203) {
						makeToast(R.string.params_error);
					} else if(code == 102) {
						// Codes other than 101 and 203 show the username-or-password message.
						makeToast(R.string.username_or_password_error);
					} else {
						makeToast(R.string.username_or_password_error);
					}
				} catch (JSONException e) {
					LogUtil.e(e.getMessage(), e);
				}
			}

			@Override
			public void onFailure(Throwable error) {
				if( pDialog!=null && pDialog.isShowing()) {
					pDialog.dismiss();
				}
				makeToast(R.string.onfailure);
			}

			// Dismisses the dialog after either outcome, ending the chain started by doSync.
			@Override
			public void onFinish() {
				if( pDialog!=null && pDialog.isShowing()) {
					pDialog.dismiss();
				}
			}
			
		});
	}

	/**
	 * Shows a string resource as a long toast on context.
	 */
	private void makeToast(int strId) {
		Toast.makeText(context, strId, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Deletes every row from twelve local tables and sets each table's sqlite_sequence counter to
	 * 0, so the next AUTOINCREMENT rowid in each starts again at 1; for a table with no
	 * sqlite_sequence entry the update matches nothing and the table is only emptied.
	 */
	public void resetDateBase() {
		SQLiteDatabase db = DBHelper.initDBHelper(context).getWritableDatabase();
		// Each statement runs on its own with no surrounding transaction, so a failure partway
		// leaves the earlier tables already emptied.
		db.execSQL("DELETE FROM accounts");
		db.execSQL("update sqlite_sequence set seq = 0 where name = 'accounts'");
		db.execSQL("DELETE FROM pays");
		db.execSQL("update sqlite_sequence set seq = 0 where name = 'pays'");
		db.execSQL("DELETE FROM incomes");
		db.execSQL("update sqlite_sequence set seq = 0 where name = 'incomes'");
		db.execSQL("DELETE FROM budgets");
		db.execSQL("update sqlite_sequence set seq = 0 where name = 'budgets'");
		db.execSQL("DELETE FROM templates");
		db.execSQL("update sqlite_sequence set seq = 0 where name = 'templates'");
		db.execSQL("DELETE FROM members");
		db.execSQL("update sqlite_sequence set seq = 0 where name = 'members'");
		db.execSQL("DELETE FROM load_shares");
		db.execSQL("update sqlite_sequence set seq = 0 where name = 'load_shares'");
		db.execSQL("DELETE FROM load_trades");
		db.execSQL("update sqlite_sequence set seq = 0 where name = 'load_trades'");
		db.execSQL("DELETE FROM borrow_shares");
		db.execSQL("update sqlite_sequence set seq = 0 where name = 'borrow_shares'");
		db.execSQL("DELETE FROM common_trades");
		db.execSQL("update sqlite_sequence set seq = 0 where name = 'common_trades'");
		db.execSQL("DELETE FROM common_shares");
		db.execSQL("update sqlite_sequence set seq = 0 where name = 'common_shares'");
		db.execSQL("DELETE FROM transfer");
		db.execSQL("update sqlite_sequence set seq = 0 where name = 'transfer'");
	}
}
