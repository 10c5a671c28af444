/*
 * Builds the side menu from an array of labels. The first five rows use the menu_item layout with
 * a fixed icon each, and later rows use the menu_item_fund layout.
 */
package com.telvevel.accountbook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvevel.accountbook.R;

public class MenuAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private String[] menuList;

	public MenuAdapter(Context context) {
		layoutInflater = LayoutInflater.from(context);
	}

	public void setMenuList(String[] list) {
		menuList = list;
	}

	@Override
	public int getCount() {
		if (menuList != null) {
			// The last label is left out of the count, so an array of 7 labels gives 6 rows
			// (positions 0 to 5), while getItem can still return the seventh label.
			return menuList.length - 1;
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		if (menuList != null && menuList.length > position) {
			return menuList[position];
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout view = null;
		// convertView is never reused; each call inflates a fresh view, so a recycled row of one
		// layout is never used for the other.
		if (position < 5) {
			view = (LinearLayout) layoutInflater.inflate(R.layout.menu_item, null);
		} else {
			view = (LinearLayout) layoutInflater.inflate(R.layout.menu_item_fund, null);
		}
		ImageView icon = (ImageView) view.findViewById(R.id.item_icon);
		// Positions 5 and above have no case here, so their icon is whatever the fund layout
		// defines.
		switch (position) {
		case 0:
			icon.setImageResource(R.drawable.icon_01);
			break;
		case 1:
			icon.setImageResource(R.drawable.icon_03);
			break;
		case 2:
			icon.setImageResource(R.drawable.icon_06);
			break;
		case 3:
			icon.setImageResource(R.drawable.icon_08);
			break;
		case 4:
			icon.setImageResource(R.drawable.icon_10);
			break;
		}

		TextView item = (TextView) view.findViewById(R.id.item_name);
		item.setText(menuList[position]);
		return view;
	}

}
