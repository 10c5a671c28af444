/*
 * Feeds a list view one row per Analysis item. Each row is a recycled or newly inflated
 * analysis_item layout showing the title and the income and expense amounts, each amount in its
 * own colour. setAnalysisList only stores the list; the adapter does not notify itself.
 */
package com.telvevel.accountbook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvevel.accountbook.Constant;
import com.telvevel.accountbook.R;
import com.telvevel.accountbook.data.Analysis;

import java.util.List;

/**
 * One row a month: the title and the month's income and expense. The budget is not shown.
 */
public class AnalysisAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Analysis> analysisList;
	private int incomeColor;
	private int payColor;

	public AnalysisAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		// The colours are read once here, so each row only has to apply them.
		incomeColor = context.getResources().getColor(R.color.income_amount_color);
		payColor = context.getResources().getColor(R.color.pay_amount_color);
	}

	public void setAnalysisList(List<Analysis> list) {
		analysisList = list;
	}

	@Override
	public int getCount() {
		// A list that is not yet set counts as empty, so no rows show. getItem and getView assume
		// the list is set.
		if (analysisList != null) {
			return analysisList.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		return analysisList.get(position);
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
			view = (LinearLayout) inflater.inflate(R.layout.analysis_item, null);
		}
		Analysis analysis = analysisList.get(position);
		TextView title = (TextView) view.findViewById(R.id.month_title);
		title.setText(analysis.getTitle());
		TextView income = (TextView) view.findViewById(R.id.month_income);
		income.setTextColor(incomeColor);
		// A negative amount keeps its sign through Constant.df: -8 shows as "￥-8.00".
		income.setText("￥" + Constant.df.format(analysis.getIncome()));
		TextView pay = (TextView) view.findViewById(R.id.month_pay);
		pay.setTextColor(payColor);
		pay.setText("￥" + Constant.df.format(analysis.getPay()));
		return view;
	}

}
