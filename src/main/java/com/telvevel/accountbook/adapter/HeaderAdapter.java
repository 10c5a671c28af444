/*
 * Shows a flat list of DetailsHeader entries, one details_header_item row per header, each
 * displaying the header's date value text. The list is replaced through setDetails and kept as
 * given. A null list counts as empty, and getItem returns null past the end.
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
import com.telvevel.accountbook.data.DetailsHeader;

import java.util.ArrayList;
import java.util.List;

public class HeaderAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<DetailsHeader> headers;

	public HeaderAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		headers = new ArrayList<DetailsHeader>();
	}

	public void setDetails(List<DetailsHeader> headers) {
		this.headers = headers;
	}

	@Override
	public int getCount() {
		if (headers != null) {
			return headers.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (headers != null && position < headers.size()) {
			return headers.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they change when the header list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout view = null;
		if (convertView == null) {
			view = (LinearLayout)inflater.inflate(R.layout.details_header_item, null);
		} else {
			view = (LinearLayout)convertView;
		}
		TextView item = (TextView)view.findViewById(R.id.header_item);
		// The position must be valid for the current list, because this line reads it without the
		// checks that getItem makes.
		item.setText(headers.get(position).getDateValue());
		return view;
	}

}
