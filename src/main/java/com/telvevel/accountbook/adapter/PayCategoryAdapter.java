/*
 * Backs an expandable list of expense categories. Each Category in the list is a group and its
 * getCategorys list gives the children. Both kinds of row show getName in platform one-line
 * layouts, and views handed back by the list are reused instead of inflated again.
 */
package com.telvevel.accountbook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.telvevel.accountbook.data.Category;

import java.util.List;

/**
 * Groups are the top categories, children their subcategories. A null list shows nothing.
 */
public class PayCategoryAdapter extends BaseExpandableListAdapter {
	private LayoutInflater inflater;
	private List<Category> categoryList;

	public PayCategoryAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setCategoryList(List<Category> categoryList) {
		this.categoryList = categoryList;
	}

	@Override
	public int getGroupCount() {
		return categoryList != null ? categoryList.size() : 0;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A null child list and an empty one both give zero children.
		List<Category> children = categoryList.get(groupPosition).getCategorys();
		return children != null ? children.size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return categoryList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Assumes a non-null child list; getChildrenCount returns 0 for a null one, so no child
		// position is asked for.
		return categoryList.get(groupPosition).getCategorys().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Reused views come from the same platform layout, so the cast to TextView holds.
		TextView text = (TextView) (convertView != null ? convertView
				: inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false));
		text.setText(((Category) getGroup(groupPosition)).getName());
		return text;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		TextView text = (TextView) (convertView != null ? convertView
				: inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
		text.setText(((Category) getChild(groupPosition, childPosition)).getName());
		return text;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
