/*
 * Shows account types held as rows of a String array, displaying column 1 of each row in the
 * account_type_item layout. The array is fixed at construction, and getItem returns the same
 * column-1 text that the row shows.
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

public class AccountTypeAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private String[][] accountTypes;

	public AccountTypeAdapter(Context context, String[][] types) {
		accountTypes = types;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		if (accountTypes != null) {
			return accountTypes.length;
		}
		return 0;
	}

	/**
	 * The position must lie inside the array and each row needs at least two entries, because
	 * index 1 is read directly; only a null array is caught here.
	 */
	@Override
	public Object getItem(int position) {
		if (accountTypes != null) {
			return accountTypes[position][1];
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout view = null;
		if (convertView != null) {
			view = (LinearLayout) convertView;
		} else {
			view = (LinearLayout) inflater.inflate(R.layout.account_type_item,
					null);
		}
		TextView name = (TextView) view.findViewById(R.id.account_name);
		name.setText(accountTypes[position][1]);
		return view;
	}

}
