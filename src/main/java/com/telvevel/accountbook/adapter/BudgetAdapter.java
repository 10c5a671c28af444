/*
 * Lists budgets as rows with a colour swatch, the category name and the amount, using the
 * budget_value_item layout. Swatch colours come from the color_array resource and are matched to
 * budgets by position, so row n always gets the nth colour string.
 */
package com.telvevel.accountbook.adapter;

import android.content.Context;
import android.graphics.Color;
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

public class BudgetAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * This field is static, so every instance shares it and each constructor call reloads it. It
	 * must hold at least as many entries as there are budgets, because getView indexes it by
	 * position.
	 */
	private static String[] COLORS;
	/**
	 * The pattern groups thousands and always keeps two decimals, so 1234.5 becomes "1,234.50" and
	 * 0 becomes "0.00".
	 */
	private DecimalFormat df = new DecimalFormat("###,###,##0.00");
	private List<Budget> budgets;

	public BudgetAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		budgets = new ArrayList<Budget>();
		COLORS = context.getResources().getStringArray(R.array.color_array);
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
		if (budgets != null && budgets.size() > position) {
			return budgets.get(position);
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
			view = (LinearLayout) inflater.inflate(R.layout.budget_value_item, null);
		}
		TextView color = (TextView)view.findViewById(R.id.budget_color);
		// Each entry must be a colour string that Color.parseColor accepts, such as "#RRGGBB";
		// otherwise parseColor throws IllegalArgumentException.
		color.setBackgroundColor(Color.parseColor(COLORS[position]));
		TextView category = (TextView)view.findViewById(R.id.category_name);
		category.setText(budgets.get(position).getCategoryName());
		TextView amount = (TextView)view.findViewById(R.id.budget_value);
		amount.setText("￥"+df.format(budgets.get(position).getEncryptAmount()));
		return view;
	}

}
