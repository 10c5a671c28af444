/*
 * Drives an expandable list of transactions grouped by trade date: each DetailsGroup is a header
 * row, and its Details list holds the child rows. Group rows turn the group's yyyy-MM-dd date into
 * month-day text followed by the weekday. Child rows show the title, the formatted amount, an
 * optional description and a text colour chosen by transaction type. The count and lookup methods
 * treat a null group list, a null details list or an index past the end as empty rather than
 * throwing.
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
import com.telvevel.accountbook.data.Details;
import com.telvevel.accountbook.data.DetailsGroup;
import com.telvevel.accountbook.util.LogUtil;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DetailsAdapter extends BaseExpandableListAdapter {
	private LayoutInflater inflater;
	private List<DetailsGroup> groupList;
	private Context context;

	public DetailsAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.groupList = new ArrayList<DetailsGroup>();
	}

	public void setGroupList(List<DetailsGroup> groupList) {
		this.groupList = groupList;
	}

	/**
	 * A position outside the current data returns null, so callers must handle a missing child.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		if (groupList != null && groupList.size() > groupPosition
				&& groupList.get(groupPosition).getDetails() != null
				&& groupList.get(groupPosition).getDetails().size() > childPosition) {
			return groupList.get(groupPosition).getDetails().get(childPosition);
		} else {
			return null;
		}
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		LinearLayout view = null;
		if (convertView != null) {
			view = (LinearLayout) convertView;
		} else {
			view = (LinearLayout)inflater.inflate(R.layout.details_item, null);
		}
		
		// The positions must be valid here, because this line reads the lists directly without the
		// checks that getChild makes.
		Details details = groupList.get(groupPosition).getDetails().get(childPosition);
		TextView title = (TextView)view.findViewById(R.id.title);
		TextView amount = (TextView)view.findViewById(R.id.amount);
		TextView des = (TextView)view.findViewById(R.id.des);
		
		DecimalFormat df = new DecimalFormat("###,###,##0.00");
		amount.setText("￥"+df.format(details.getAmount()));
		// A description that is null, empty or the literal text "null" is shown as blank. This
		// also clears any text left over from a recycled row.
		if (details.getDes() != null && !details.getDes().equals("null") && !details.getDes().equals("")) {
			des.setText(details.getDes());
		} else {
			des.setText("");
		}
		
		// type: 1 = pay, 2 = income, 3 = transfer
		switch(details.getType()) {
		case 1:
			title.setText(details.getTitle());
			amount.setTextColor(context.getResources().getColor(R.color.pay_amount_color));
			break;
		case 2:
			title.setText("收入-"+details.getTitle());
			amount.setTextColor(context.getResources().getColor(R.color.income_amount_color));
			break;
		case 3:
			// Transfer rows ignore the stored title and always show 转账.
			title.setText("转账");
			amount.setTextColor(context.getResources().getColor(R.color.transfer_amount_color));
			break;
		}
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		if (groupList != null && groupList.size() > groupPosition && groupList.get(groupPosition).getDetails() != null) {
			return groupList.get(groupPosition).getDetails().size();
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		if (groupList != null && groupList.size() > groupPosition) {
			return groupList.get(groupPosition);
		}
		return null;
	}

	@Override
	public int getGroupCount() {
		if (groupList != null) {
			return groupList.size();
		}
		return 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		LinearLayout view = null;
		if (convertView == null) {
			view = (LinearLayout)inflater.inflate(R.layout.details_group, null);
		} else {
			view = (LinearLayout)convertView;
		}

		try {
			TextView date = (TextView)view.findViewById(R.id.group_name);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date datetime = sdf.parse(groupList.get(groupPosition).getTradeDate());
			
			SimpleDateFormat sdw = new SimpleDateFormat("E");
			SimpleDateFormat sdfmd = new SimpleDateFormat("M月d日");
			
			// For a trade date on day 7 of March, the text is "3月7日", two spaces, then the default
			// locale's short weekday name, such as "Sat" in an English locale.
			date.setText(sdfmd.format(datetime)+"  "+sdw.format(datetime));
			
		} catch (ParseException e) {
			// If the date cannot be parsed, the exception is logged and the header keeps its
			// current text; for a recycled view that is an earlier group's date.
			LogUtil.i(e.getMessage(), e);
		}
		
		return view;
	}

	@Override
	public boolean hasStableIds() {
		// Group and child ids are plain positions that change when the data changes, so ids are
		// reported as not stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
