/*
 * On-screen number pad that builds a raw amount string from key presses and shows it as currency
 * text in the amount_value view. initView must run after the child views exist: it resets the
 * string and wires every key to onClick with an asset font. onClick limits entry to ten
 * characters, one decimal point, at most two digits after it and no leading zero. The back key
 * clears the entry. getAmountValue returns the formatted display, not the raw string.
 */
package com.telvevel.accountbook.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvevel.accountbook.R;

import java.text.DecimalFormat;

public class InputNumView extends LinearLayout implements View.OnClickListener {
	private TextView amountValue;
	private String inputStr;
	/**
	 * Counts digits typed after the decimal point; digit keys stop working once it reaches 2.
	 */
	private int leftNumOfPoint = 0;
	/**
	 * Limit on the raw string length, with the point counted as a character.
	 */
	private int maxLength = 10;
	/**
	 * Groups thousands and always shows two decimals, so "1234.5" displays as "1,234.50".
	 */
	private DecimalFormat df = new DecimalFormat("###,###,##0.00");
	private Context context;

	public InputNumView(Context context) {
		super(context);
		this.context = context;		
	}

	public InputNumView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public InputNumView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	/**
	 * Also sets inputStr to "", which onClick needs before it appends keys.
	 */
	public void initView() {
		inputStr = "";
		amountValue = (TextView) findViewById(R.id.amount_value);
		Typeface type = Typeface.createFromAsset(context.getAssets(),
				"font/Roboto_Light.ttf");
		Button btn = (Button) findViewById(R.id.zero_btn);
		btn.setOnClickListener(this);
		btn.setTypeface(type);
		btn = (Button) findViewById(R.id.one_btn);
		btn.setOnClickListener(this);
		btn.setTypeface(type);
		btn = (Button) findViewById(R.id.two_btn);
		btn.setOnClickListener(this);
		btn.setTypeface(type);
		btn = (Button) findViewById(R.id.three_btn);
		btn.setOnClickListener(this);
		btn.setTypeface(type);
		btn = (Button) findViewById(R.id.four_btn);
		btn.setOnClickListener(this);
		btn.setTypeface(type);
		btn = (Button) findViewById(R.id.five_btn);
		btn.setOnClickListener(this);
		btn.setTypeface(type);
		btn = (Button) findViewById(R.id.six_btn);
		btn.setOnClickListener(this);
		btn.setTypeface(type);
		btn = (Button) findViewById(R.id.seven_btn);
		btn.setOnClickListener(this);
		btn.setTypeface(type);
		btn = (Button) findViewById(R.id.eight_btn);
		btn.setOnClickListener(this);
		btn.setTypeface(type);
		btn = (Button) findViewById(R.id.nine_btn);
		btn.setOnClickListener(this);
		btn.setTypeface(type);
		btn = (Button) findViewById(R.id.point_btn);
		btn.setOnClickListener(this);
		btn.setTypeface(type);
		btn = (Button) findViewById(R.id.back_btn);
		btn.setOnClickListener(this);
		btn.setTypeface(type);
	}

	/**
	 * Returns the display text, e.g. "￥1,234.50", including the sign and commas.
	 */
	public String getAmountValue() {
		return amountValue.getText().toString();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Clears the whole entry, not just the last character.
		case R.id.back_btn:
			inputStr = "";
			amountValue.setText("￥0.00");
			leftNumOfPoint = 0;
			break;
		case R.id.one_btn:
		case R.id.two_btn:
		case R.id.three_btn:
		case R.id.four_btn:
		case R.id.five_btn:
		case R.id.six_btn:
		case R.id.seven_btn:
		case R.id.eight_btn:
		case R.id.nine_btn:
			// Trace: from "12." pressing 5 gives "12.5" and a count of 1; pressing 7 gives "12.57"
			// and a count of 2; further digits are ignored.
			if (inputStr.length() < maxLength && leftNumOfPoint < 2) {
				Button btn = (Button) v;
				String value = btn.getText().toString();
				inputStr = inputStr + value;

				// A string that starts with the point still parses, so ".5" displays as "￥0.50".
				amountValue.setText("￥" + df.format(Double.parseDouble(inputStr)));

				if (inputStr.contains(".")) {
					leftNumOfPoint++;
				}
			}
			break;
		case R.id.zero_btn:
			// Zero is ignored while the entry is empty, so the amount never starts with 0.
			if (inputStr.length() > 0 && inputStr.length() < maxLength && leftNumOfPoint < 2) {
				inputStr = inputStr + "0";
				amountValue.setText("￥" + df.format(Double.parseDouble(inputStr)));

				if (inputStr.contains(".")) {
					leftNumOfPoint++;
				}
			}
			break;
		case R.id.point_btn:
			// Accepts only one point and does not refresh the display; "12." still shows "￥12.00"
			// until the next digit.
			if (inputStr.length() < maxLength && !inputStr.contains(".")) {
				inputStr = inputStr + ".";
			}
			break;
		}
	}
}
