/*
 * Holds a buy-amount field and a profit label, and turns a chosen amount into an expected profit.
 * initView must run after the children are inflated, because it finds the views and stores the
 * rate and time. Tapping the amount opens an InputNumView dialog; confirming copies its text into
 * the field and recomputes the profit.
 */
package com.telvevel.accountbook.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvevel.accountbook.Constant;
import com.telvevel.accountbook.R;

public class ProfitLayout extends LinearLayout implements View.OnClickListener{

	private EditText amount;
	private TextView profit;
	
	private double minAmount;
	/**
	 * profitPer and time are the factors of the profit formula in showNumDialog.
	 */
	private double profitPer;
	private int time;
	private Context context;
	
	public ProfitLayout(Context context) {
		super(context);
		this.context = context;
	}

	public ProfitLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public ProfitLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	/**
	 * Must be called before any click, because amount and profit stay null until it runs.
	 */
	public void initView(double minAmount, double profitPer, int time){
		this.minAmount = minAmount;
		this.profitPer = profitPer;
		this.time = time;
		
		amount = (EditText) findViewById(R.id.buy_amount_edit);
		amount.setOnClickListener(this);
		profit = (TextView) findViewById(R.id.profit_value);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buy_amount_edit:
			showNumDialog();
			break;

		default:
			break;
		}
	}

	private void showNumDialog() {
		InputNumView view = (InputNumView) LayoutInflater.from(context).inflate(R.layout.input_num_view, null);
		view.initView();
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setView(view)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String amountStr = view.getAmountValue();
					amount.setText(amountStr);
					// The text must parse as a double once ￥ and commas are removed. For example,
					// amount 1000, profitPer 3.65 and time 30 give 10000 × 1000 × 3.65 × 30 /
					// 36500 = 30000.
					double amountValue = Double.parseDouble(amountStr.replace("￥", "").replace(",", ""));
					// expected profit at the annual percentage rate over the given number of days
					profit.setText("￥"+Constant.df.format(10000.0 * amountValue * profitPer * time / 36500.0));
				}
			})
			.setNegativeButton("取消", null);
		dialog.show();
	}
	
}
