/*
 * Backs an expandable list of city groups. Group rows show each CityGroup's name and child rows
 * the names of its cities, both in platform one-line layouts that are reused when the list hands a
 * view back.
 */
package com.telvevel.accountbook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.telvevel.accountbook.data.CityGroup;

import java.util.List;

/**
 * Groups of cities: the group row shows the group name, the child row the city name. The list
 * set by setGroup is kept, so callers fill it and call notifyDataSetChanged.
 */
public class CityAdapter extends BaseExpandableListAdapter {

	private LayoutInflater inflater;
	private List<CityGroup> groups;

	public CityAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setGroup(List<CityGroup> groups) {
		this.groups = groups;
	}

	@Override
	public int getGroupCount() {
		// No list yet counts as zero groups. The other getters index the list directly, so they
		// need it to be set.
		if (groups != null) {
			return groups.size();
		} else {
			return 0;
		}
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A group whose city list is null has no children and expands to no rows.
		if (groups.get(groupPosition).getCitys() != null) {
			return groups.get(groupPosition).getCitys().size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getCitys().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Ids are positions, so they change when the list changes; false tells the list not to rely on
	 * them.
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// A recycled view comes from this same layout, so the cast holds. Otherwise the platform
		// row is inflated with attachToRoot false, because the list adds it itself.
		TextView view = (TextView) convertView;
		if (view == null) {
			view = (TextView) inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		}
		view.setText(groups.get(groupPosition).getGroupName());
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		TextView view = (TextView) convertView;
		if (view == null) {
			view = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		view.setText(groups.get(groupPosition).getCitys().get(childPosition).getName());
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
