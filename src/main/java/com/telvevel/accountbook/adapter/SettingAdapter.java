/*
 * Supplies an expandable list with a fixed settings menu: three group headings, each with its own
 * array of child labels. The group position picks the child array through matching switches (0, 1,
 * 2) in getChild, getChildView and getChildrenCount, so those switches must follow the order of
 * groupArray. Rows are inflated from layouts or reused from convertView, and only their text is
 * set. IDs are plain positions.
 */
package com.telvevel.accountbook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvevel.accountbook.R;

public class SettingAdapter extends BaseExpandableListAdapter {

	/**
	 * The order here fixes which child array each switch maps to: group 0 has three children,
	 * group 1 has four and group 2 has two.
	 */
	private String[] groupArray = { "通用设置", "数据", "关于" };
	private String[] gengralArray = { "账户管理", "快捷记管理", "密码锁" };
	private String[] dataArray = { "数据同步", "导出", "备份/恢复", "清除数据" };
	private String[] aboutArray = { "关于易投", "给我评分" };

	private LayoutInflater inflater;

	public SettingAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * A group outside 0..2 gives an empty string. childPosition must fall inside the chosen array,
	 * or an ArrayIndexOutOfBoundsException is thrown.
	 */
	public Object getChild(int groupPosition, int childPosition) {
		String item = "";
		switch (groupPosition) {
		case 0:
			item = gengralArray[childPosition];
			break;
		case 1:
			item = dataArray[childPosition];
			break;
		case 2:
			item = aboutArray[childPosition];
			break;
		default:
			break;
		}
		return item;
	}

	/**
	 * Child IDs are only the index, so the same IDs appear in every group. hasStableIds returns
	 * false, so the list does not treat them as stable.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// The cast requires the root of setting_item to be a LinearLayout, for both freshly
		// inflated and recycled rows.
		LinearLayout view = null;
		if (convertView == null) {
			view = (LinearLayout) inflater
					.inflate(R.layout.setting_item, null);
		} else {
			view = (LinearLayout) convertView;
		}
		TextView itemName = (TextView) view.findViewById(R.id.item_name);
		// The text is set on every call because a recycled row still shows the label of whatever
		// child it held before.
		switch (groupPosition) {
		case 0:
			itemName.setText(gengralArray[childPosition]);
			break;
		case 1:
			itemName.setText(dataArray[childPosition]);
			break;
		case 2:
			itemName.setText(aboutArray[childPosition]);
			break;
		default:
			break;
		}
		return view;
	}

	/**
	 * An unknown group reports zero children, so the list never asks for its child views. For
	 * example, getChildrenCount(1) returns 4.
	 */
	public int getChildrenCount(int groupPosition) {
		int index = 0;
		switch (groupPosition) {
		case 0:
			index = gengralArray.length;
			break;
		case 1:
			index = dataArray.length;
			break;
		case 2:
			index = aboutArray.length;
			break;
		default:
			break;
		}
		return index;
	}

	public Object getGroup(int groupPosition) {
		return groupArray[groupPosition];
	}

	public int getGroupCount() {
		return groupArray.length;
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		LinearLayout layout = null;
		if (convertView == null) {
			layout = (LinearLayout) inflater.inflate(
					R.layout.setting_group_item, null);
		} else {
			layout = (LinearLayout)convertView;
		}
		TextView groupName = (TextView)layout.findViewById(R.id.group_name);
		groupName.setText(groupArray[groupPosition]);
		return layout;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
