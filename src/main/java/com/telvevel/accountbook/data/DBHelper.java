/*
 * Creates and opens the app's SQLite database through SQLiteOpenHelper, shared through one lazily
 * built instance. When the database is first created, it builds every table (accounts, pays,
 * incomes, budgets, templates, members, load and borrow shares and trades, common trades and
 * shares, transfer, messages, city, financial). It also builds two views, each merging several
 * tables into one list. Each table has an autoincrement cid key. Most record tables also carry id,
 * created_by, synced_at and text timestamps, with amounts held in columns named encrypt_amount.
 */
package com.telvevel.accountbook.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	/**
	 * The file name under the app's databases directory. Changing it leads to a new, empty
	 * database being created.
	 */
	private static final String DATABASE_NAME = "account_book.db";

	/**
	 * SQLiteOpenHelper compares this with the version stored in the file. Raising it runs
	 * onUpgrade on existing databases, while a new install runs only onCreate.
	 */
	private static final int DATABASE_VERSION = 2;

	/**
	 * Private, so instances can only come from initDBHelper.
	 */
	private DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	private static DBHelper helper = null;

	/**
	 * Builds the helper on the first call and returns that same one afterwards. Contexts passed on
	 * later calls are ignored.
	 */
	public static DBHelper initDBHelper(Context context) {
		if (helper == null)
			helper = new DBHelper(context);
		return helper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper runs onCreate inside one transaction, so if any statement below fails,
		// none of the schema is kept. In accounts, active_flag defaults to 1, so new rows count as
		// active unless a value is given.
		db.execSQL("CREATE TABLE accounts (cid INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE,"
				+ " id INTEGER,"
				+ " account_type VARCHAR,"
				+ " name VARCHAR,"
				+ " bank_id VARCHAR,"
				+ " bank_name VARCHAR,"
				+ " card_number VARCHAR,"
				+ " encrypt_amount VARCHAR,"
				+ " credit_line FLOAT,"
				+ " bill_day INTEGER,"
				+ " current_period_flag INTEGER,"
				+ " pay_type VARCHAR,"
				+ " pay_day INTEGER,"
				+ " refund_type INTEGER,"
				+ " memo VARCHAR,"
				+ " active_flag INTEGER default 1,"
				+ " created_by VARCHAR,"
				+ " synced_at VARCHAR,"
				+ " external_id INTEGER,"
				+ "created_at VARCHAR NOT NULL, updated_at VARCHAR NOT NULL)");

		// state and real_unneed_amount default to 0. unneed_flag and image_name are read by
		// accountview.
		db.execSQL("CREATE TABLE pays (cid INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE,"
				+ " id INTEGER,"
				+ " category VARCHAR,"
				+ " subcategory VARCHAR,"
				+ " category_name VARCHAR,"
				+ " encrypt_amount VARCHAR,"
				+ " surrency INTEGER,"
				+ " trade_date VARCHAR,"
				+ " member INTEGER,"
				+ " memo TEXT,"
				+ " allow_flag INTEGER,"
				+ " credit_card_flag INTEGER,"
				+ " unneed_flag INTEGER,"
				+ " input_from VARCHAR,"
				+ " account_id INTEGER,"
				+ " budget_flag INTEGER,"
				+ " created_by VARCHAR,"
				+ " synced_at VARCHAR,"
				+ " external_id INTEGER,"
				+ " accounting_item INTEGER,"
				+ " created_at VARCHAR NOT NULL, updated_at VARCHAR NOT NULL, state INTEGER default 0, real_unneed_amount VARCHAR default 0,"
				+ " image_name VARCHAR)");

		// Has no subcategory, unneed_flag or image_name, so accountview supplies constants for
		// them.
		db.execSQL("CREATE TABLE incomes (cid INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE,"
				+ " id INTEGER,"
				+ " category VARCHAR,"
				+ " category_name VARCHAR,"
				+ " encrypt_amount VARCHAR,"
				+ " surrency INTEGER,"
				+ " trade_date VARCHAR,"
				+ " member INTEGER,"
				+ " memo TEXT,"
				+ " credit_card_flag INTEGER,"
				+ " account_id INTEGER,"
				+ " accounting_item INTEGER,"
				+ " created_by VARCHAR,"
				+ " synced_at VARCHAR,"
				+ " created_at VARCHAR NOT NULL, updated_at VARCHAR NOT NULL, state INTEGER default 0 )");

		// Unlike the other tables, encrypt_amount here is FLOAT.
		db.execSQL("CREATE TABLE budgets (cid INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE, "
				+ "id INTEGER,"
				+ " budget_date VARCHAR,"
				+ " category VARCHAR,"
				+ " encrypt_amount FLOAT,"
				+ " surrency INTEGER,"
				+ " plan_id VARCHAR,"
				+ " year VARCHAR,"
				+ " created_by VARCHAR,"
				+ " synced_at VARCHAR,"
				+ " external_id INTEGER,"
				+ "created_at VARCHAR NOT NULL, updated_at VARCHAR NOT NULL, state INTEGER default 0)");

		// cached_count starts at 0 and is the figure TemplateMgrAdapter shows. active_flag
		// defaults to 1.
		db.execSQL("CREATE TABLE templates (cid INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE, "
				+ "id INTEGER,"
				+ " book_type VARCHAR,"
				+ " book_id INTEGER,"
				+ " category VARCHAR,"
				+ " subcategory VARCHAR,"
				+ " account_id INTEGER,"
				+ " member INTEGER,"
				+ " cached_count INTEGER default 0,"
				+ " memo VARCHAR,"
				+ " created_by VARCHAR,"
				+ " synced_at VARCHAR,"
				+ " created_at VARCHAR NOT NULL, updated_at VARCHAR NOT NULL, name VARCHAR, to_account_id INTEGER,"
				+ " accounting_item VARCHAR, unneed INTEGER, allow_flag INTEGER, trade_type VARCHAR,"
				+ " category_name VARCHAR,"
				+ " active_flag INTEGER default 1)");

		db.execSQL("CREATE TABLE members (cid INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE, "
				+ "id INTEGER,"
				+ " name VARCHAR,"
				+ " active_flag INTEGER default 1,"
				+ " synced_at VARCHAR, created_by VARCHAR, updated_at VARCHAR NOT NULL, created_at VARCHAR NOT NULL)");

		// Shares its column layout with borrow_shares, except that the due date is repay_date
		// rather than refund_date. state defaults to 0, which is the value borrowAndLoadview
		// keeps.
		db.execSQL("CREATE TABLE load_shares (cid INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE,"
				+ " id INTEGER,"
				+ " borrower VARCHAR,"
				+ " des VARCHAR,"
				+ " repay_date VARCHAR,"
				+ " encrypt_amount VARCHAR,"
				+ " surrency VARCHAR,"
				+ " rate FLOAT,"
				+ " state INTEGER default 0,"
				+ " currency INTEGER,"
				+ " memo TEXT,"
				+ " remind INTEGER,"
				+ " trade_date VARCHAR,"
				+ " created_by VARCHAR,"
				+ " synced_at VARCHAR,"
				+ " created_at VARCHAR NOT NULL, updated_at VARCHAR NOT NULL)");

		db.execSQL("CREATE TABLE load_trades (cid INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE ,"
				+ "id INTEGER,"
				+ " load_share_id INTEGER,"
				+ " trade_type VARCHAR,"
				+ " trade_date VARCHAR,"
				+ " encrypt_amount VARCHAR,"
				+ " change_type INTEGER,"
				+ " currency INTEGER,"
				+ " mome TEXT,"
				+ " account_id INTEGER,"
				+ " created_by VARCHAR,"
				+ " synced_at VARCHAR,"
				+ " created_at VARCHAR NOT NULL, upadated_at VARCHAR NOT NULL)");

		db.execSQL("CREATE TABLE borrow_shares (cid INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE,"
				+ " id INTEGER,"
				+ " borrower VARCHAR,"
				+ " des VARCHAR,"
				+ " refund_date VARCHAR,"
				+ " encrypt_amount VARCHAR,"
				+ " surrency VARCHAR,"
				+ " rate FLOAT,"
				+ " state INTEGER default 0,"
				+ " currency INTEGER,"
				+ " memo TEXT,"
				+ " remind INTEGER,"
				+ " trade_date VARCHAR,"
				+ " created_by VARCHAR,"
				+ " synced_at VARCHAR,"
				+ " created_at VARCHAR NOT NULL, updated_at VARCHAR NOT NULL)");

		// invest_type, change_type and invest_id are the only source of those columns in
		// accountview. Every other branch fills them with constants.
		db.execSQL("CREATE TABLE common_trades (cid INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE,"
				+ " id INTEGER,"
				+ " invest_id INTEGER,"
				+ " des VARCHAR,"
				+ " invest_type VARCHAR,"
				+ " trade_type VARCHAR,"
				+ " trade_date VARCHAR,"
				+ " encrypt_amount VARCHAR,"
				+ " change_type INTEGER,"
				+ " surrency VARCHAR,"
				+ " memo TEXT,"
				+ " created_by VARCHAR,"
				+ " synced_at VARCHAR, account_id VARCHAR, "
				+ "created_at VARCHAR NOT NULL, updated_at VARCHAR NOT NULL)");

		db.execSQL("CREATE TABLE common_shares (cid INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE ,"
				+ " id INTEGER,"
				+ " share_type VARCHAR,"
				+ " name VARCHAR,"
				+ " encrypt_amount VARCHAR,"
				+ " lookup_period INTEGER,"
				+ " lookup_period_unit varchar,"
				+ " due_date VARCHAR,"
				+ " expected_profit FLOAT,"
				+ " state INTEGER,"
				+ " currency INTEGER,"
				+ " created_by VARCHAR,"
				+ " synced_at VARCHAR,"
				+ " created_at VARCHAR NOT NULL, upadated_at VARCHAR NOT NULL)");

		db.execSQL("CREATE TABLE transfer (cid INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE ,"
				+ " id INTEGER,"
				+ " from_account_id INTEGER,"
				+ " to_account_id INTEGER,"
				+ " des VARCHAR,"
				+ " encrypt_amount VARCHAR,"
				+ " trade_date VARCHAR,"
				+ " surrency VARCHAR,"
				+ " memo VARCHAR, created_by VARCHAR, synced_at VARCHAR, created_at VARCHAR NOT NULL, updated_at VARCHAR NOT NULL, state INTEGER default 0)");

		// Unions five selects onto one column list: d is the date, time is hours and minutes only,
		// and trade_time is the full datetime. type is 1 for incomes, 2 for pays, 3 for transfer
		// and 4 for common_trades. Columns a table lacks are filled with '', 0 or '-1'. Transfers
		// appear twice, once under from_account_id and once under to_account_id, so filtering by
		// account_id finds a transfer from either side. UNION drops rows that are identical in
		// every column. For example, a transfer whose from and to accounts match gives two
		// identical rows, which collapse into one.
		db.execSQL("CREATE VIEW accountview AS " +

		"SELECT cid, date(trade_date) AS d, strftime('%H:%M', time(trade_date)) AS time, memo, encrypt_amount, category_name, 1 AS type, 0 AS unneed, datetime(trade_date) AS trade_time,"
				+ " account_id, '' AS invest_type, 0 AS change_type, '-1' AS invest_id, '' AS image_name FROM incomes "
				+ "UNION "
				+ "SELECT cid, date(trade_date) AS d, strftime('%H:%M', time(trade_date)) AS time, memo, encrypt_amount, category_name, 2 AS type, unneed_flag AS unneed, datetime(trade_date) AS trade_time,"
				+ " account_id, '' AS invest_type, 0 AS change_type, '-1' AS invest_id, image_name FROM pays "
				+ "UNION "
				+ "SELECT cid, date(trade_date) AS d, strftime('%H:%M', time(trade_date)) AS time, memo, encrypt_amount, des AS category_name, 3 AS type, 0 AS unneed, datetime(trade_date) AS trade_time,"
				+ " from_account_id AS account_id, '' AS invest_type, 0 AS change_type, '-1' AS invest_id, '' AS image_name FROM transfer "
				+ "UNION "
				+ "SELECT cid, date(trade_date) AS d, strftime('%H:%M', time(trade_date)) AS time, memo, encrypt_amount, des AS category_name, 4 AS type, 0 AS unneed, datetime(trade_date) AS trade_time,"
				+ " account_id, invest_type, change_type, invest_id, '' AS image_name FROM common_trades "
				+ "UNION "
				+ "SELECT cid, date(trade_date) AS d, strftime('%H:%M', time(trade_date)) AS time, memo, encrypt_amount, des AS category_name, 3 AS type, 0 AS unneed, datetime(trade_date) AS trade_time,"
				+ " to_account_id AS account_id, '' AS invest_type, 0 AS change_type, '-1' AS invest_id, '' AS image_name FROM transfer");

		// Keeps only rows with state = 0. borrow_shares rows get type 1 and load_shares rows get
		// type 2. refund_date is renamed to repay_date so both halves share the same columns.
		db.execSQL("CREATE VIEW borrowAndLoadview AS " +

		"SELECT cid, " +
				"id, " +
				"borrower, " +
				"des, " +
				"refund_date AS repay_date, " +
				"encrypt_amount, " +
				"surrency, " +
				"rate, " +
				"state, " +
				"currency, " +
				"memo, " +
				"remind, " +
				"trade_date, " +
				"created_by, " +
				"synced_at, " +
				"created_at, " +
				"updated_at, " +
				"1 AS type " +
				"FROM borrow_shares " +
				"WHERE state = 0 " +
				"UNION " +
				"SELECT cid, " +
				"id, " +
				"borrower, " +
				"des, " +
				"repay_date, " +
				"encrypt_amount, " +
				"surrency, " +
				"rate, " +
				"state, " +
				"currency, " +
				"memo, " +
				"remind, " +
				"trade_date, " +
				"created_by, " +
				"synced_at, " +
				"created_at, " +
				"updated_at, " +
				"2 AS type " +
				"FROM load_shares " +
				"WHERE state = 0");

		// delete_flag defaults to 0. Unlike the record tables, this table has no id, synced_at or
		// updated_at.
		db.execSQL("CREATE TABLE messages (cid INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL UNIQUE,"
				+ "message VARCHAR, "
				+ "level INTEGER, "
				+ "unread INTEGER, "
				+ "type INTEGER, "
				+ "invest_type VARCHAR, "
				+ "invest_id INTEGER, "
				+ "created_at VARCHAR NOT NULL, "
				+ "delete_flag INTEGER "
				+ " default 0, " + "url VARCHAR)");

		// Has no id or timestamp columns, only codes, names and the hot value.
		db.execSQL("CREATE TABLE city (cid INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL UNIQUE, "
				+ "code_chain VARCHAR, "
				+ "code VARCHAR, "
				+ "spell VARCHAR, "
				+ "name VARCHAR, " + "hot INTEGER)");
		
		// Every value is stored as text except hot_line, and there are no timestamp columns.
		db.execSQL("CREATE TABLE financial (cid INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL UNIQUE, " 
				+ "profit_type VARCHAR, "
				+ "id VARCHAR, "
				+ "amt VARCHAR, " 
				+ "profit VARCHAR, "
				+ "hot_line INTEGER, "
				+ "website VARCHAR, "
				+ "name VARCHAR, "
				+ "advise VARCHAR, "
				+ "bank VARCHAR, "
				+ "period VARCHAR, "
				+ "sale_date VARCHAR, "
				+ "logo_url VARCHAR)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
