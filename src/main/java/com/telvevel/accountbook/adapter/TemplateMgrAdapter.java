/*
 * Lists templates for a management screen, one row per Template, showing its name and a usage line
 * built from getCachedCount. setTemplates swaps in the list that getCount, getItem and getView all
 * read. A null list counts as empty for getCount and getItem.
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
import com.telvevel.accountbook.data.Template;

import java.util.ArrayList;
import java.util.List;

public class TemplateMgrAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Template> templates;

	public TemplateMgrAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		templates = new ArrayList<Template>();
	}

	public void setTemplates(List<Template> templates) {
		this.templates = templates;
	}

	public int getCount() {
		return templates != null ? templates.size() : 0;
	}

	/**
	 * A null list or a position past the end gives null instead of throwing. Negative positions
	 * are not checked.
	 */
	public Object getItem(int position) {
		return (templates == null || templates.size() <= position) ? null
				: templates.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// Rows are reused through convertView. The cast requires the root of mgr_template_item to
		// be a LinearLayout.
		LinearLayout linear = null;
		if (convertView != null)
			linear = (LinearLayout) convertView;
		else
			linear = (LinearLayout) inflater.inflate(R.layout.mgr_template_item, null);

		TextView name = (TextView) linear.findViewById(R.id.template_name);
		name.setText(templates.get(position).getName());
		

		TextView count = (TextView) linear.findViewById(R.id.cached_count);
		// The count sits between a fixed prefix and suffix. For example, a cached count of 5 gives
		// the prefix, then "5", then the suffix.
		count.setText("已使用 ：" + templates.get(position).getCachedCount()
				+ "次");

		return linear;
	}
}
