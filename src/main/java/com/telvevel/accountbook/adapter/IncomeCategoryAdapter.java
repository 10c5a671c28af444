/*
 * Shows income categories from a String array of rows, displaying column 1 of each row in the
 * account_item layout.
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

public class IncomeCategoryAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private String[][] incomeCategorys;

	/**
	 * The array stays null until setCategorys is called, and getCount reads its length directly,
	 * so it must be set before the adapter is attached.
	 */
	public IncomeCategoryAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setCategorys(String[][] list) {
		this.incomeCategorys = list;
	}

	@Override
	public int getCount() {
		return incomeCategorys.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the whole row, not just the column-1 text that the row displays.
		return incomeCategorys[position];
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
			view = (LinearLayout) inflater.inflate(R.layout.account_item, null);
		}
		TextView name = (TextView) view.findViewById(R.id.account_name);
		name.setText(incomeCategorys[position][1]);
		
		return view;
	}
}
