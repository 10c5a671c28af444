/*
 * Lists budgets as rows with the category name and the amount in the budget_item layout, without a
 * colour swatch. The list is replaced through setBudgets and kept as given, and a null list counts
 * as empty. getView then reads the list directly for each row.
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
import com.telvevel.accountbook.data.Budget;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class BudgetSetAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private DecimalFormat df = new DecimalFormat("###,###,##0.00");
	private List<Budget> budgets;

	public BudgetSetAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		budgets = new ArrayList<Budget>();
	}

	public void setBudgets(List<Budget> list) {
		budgets = list;
	}

	@Override
	public int getCount() {
		if (budgets != null) {
			return budgets.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		// A position past the end returns null instead of throwing.
		if (budgets != null && budgets.size() > position) {
			return budgets.get(position);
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
		if (convertView != null) {
			view = (LinearLayout) convertView;
		} else {
			view = (LinearLayout) inflater.inflate(R.layout.budget_item, null);
		}
		TextView categoryName = (TextView)view.findViewById(R.id.category_name);
		categoryName.setText(budgets.get(position).getCategoryName());
		TextView budgetValue = (TextView)view.findViewById(R.id.budget_value);
		// The amount gets the yuan sign and two grouped decimals, so 1234.5 is shown as
		// "￥1,234.50".
		budgetValue.setText("￥"+df.format(budgets.get(position).getEncryptAmount()));
		return view;
	}

}
