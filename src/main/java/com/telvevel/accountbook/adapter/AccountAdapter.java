/*
 * Feeds a list or spinner with one row per Account, showing only the account name in the
 * account_item layout. The caller passes the data in through setAccounts, and the widget reads it
 * through getCount and getView.
 */
package com.telvevel.accountbook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvevel.accountbook.R;
import com.telvevel.accountbook.data.Account;

import java.util.ArrayList;
import java.util.List;

public class AccountAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Account> accounts;
	private Context context;

	public AccountAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		accounts = new ArrayList<Account>();
	}

	/**
	 * The list is stored as given, so later changes to it appear on the next redraw. A null list
	 * makes getCount report zero rows.
	 */
	public void setAccounts(List<Account> list) {
		accounts = list;
	}

	@Override
	public int getCount() {
		if (accounts != null) {
			return accounts.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		if (accounts != null && position < accounts.size()) {
			return accounts.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Row ids are plain positions, so they shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout view = null;
		if (convertView != null) {
			view = (LinearLayout) convertView;
		} else {
			view = (LinearLayout) inflater.inflate(R.layout.account_item, null);
		}
		TextView name = (TextView) view.findViewById(R.id.account_name);
		name.setText(accounts.get(position).getName());
		return view;
	}

}
