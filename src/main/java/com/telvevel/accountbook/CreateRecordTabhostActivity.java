/*
 * Hosts the record-entry fragments for expense, income and transfer as tabs, and sends shared
 * input to whichever tab is current. Each fragment gets this activity as its input listener. The
 * amount keypad dialog and the calendar dialog both hand their result to the current tab's
 * fragment by tab index 0, 1 or 2, the same order given to setupTabs. onTouch fills tmpTime with
 * the tapped day and the calendar's OK button reads it. The "tab_index" extra picks the first tab
 * and defaults to 0.
 */
package com.telvevel.accountbook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.telvevel.accountbook.calendar.CalendarView;
import com.telvevel.accountbook.calendar.Cell;
import com.telvevel.accountbook.util.LogUtil;
import com.telvevel.accountbook.view.IncomeFragment;
import com.telvevel.accountbook.view.InputListener;
import com.telvevel.accountbook.view.InputNumView;
import com.telvevel.accountbook.view.PayFragment;
import com.telvevel.accountbook.view.TransferFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 记一笔：支出、收入、转账三个标签
 */
public class CreateRecordTabhostActivity extends TabhostActivity implements InputListener, CalendarView.OnCellTouchListener {

	private PayFragment payFragment;
	private IncomeFragment incomeFragment;
	private TransferFragment transferFragment;

	/** 日历布局对象 */
	private CalendarView mView = null;
	/** 中间年 月显示按钮对象 */
	private Button btCenter;
	/** 选中的日期，未点选时为null **/
	private String tmpTime;

	/**
	 * Used by onTouch to run the title refresh and the month toast after the touch handling
	 * returns.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The three fragments are made anew below, so none is restored from a saved state.
		super.onCreate(null);

		payFragment = new PayFragment();
		payFragment.setInputListener(this);
		incomeFragment = new IncomeFragment();
		incomeFragment.setInputListener(this);
		transferFragment = new TransferFragment();
		transferFragment.setInputListener(this);
		setupTabs(new Fragment[] { payFragment, incomeFragment, transferFragment }, getIntent().getIntExtra("tab_index", 0));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.create_record, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_save:
			save(true);
			break;
		case R.id.action_save_new:
			save(false);
			break;
		}
		return true;
	}

	/**
	 * 保存当前标签的记录；false表示保存后再记一笔
	 */
	private void save(boolean issave) {
		// Tab indexes follow the fragment order given to setupTabs: 0 expense, 1 income, 2
		// transfer. Any other index saves nothing.
		switch (tabHost.getCurrentTab()) {
		case 0:
			payFragment.savePay(issave);
			break;
		case 1:
			incomeFragment.saveIncome(issave);
			break;
		case 2:
			transferFragment.saveTransfer(issave);
			break;
		}
	}

	/**
	 * Opens the amount keypad. On OK its value goes, as text, to the current tab's fragment;
	 * cancel leaves the amount as it was.
	 */
	public void showNumDialog() {
		final InputNumView view = (InputNumView) LayoutInflater.from(this).inflate(R.layout.input_num_view, null);
		view.initView();
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setView(view);
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String amountStr = view.getAmountValue();
				switch (tabHost.getCurrentTab()) {
				case 0:
					payFragment.setAmount(amountStr);
					break;
				case 1:
					incomeFragment.setAmount(amountStr);
					break;
				case 2:
					transferFragment.setAmount(amountStr);
					break;
				}
			}
		}).setNegativeButton("取消", null);
		dialog.show();
	}

	/**
	 * Builds a fresh calendar each time it opens, on the current month. tmpTime is cleared first
	 * so that a day tapped in an earlier opening is not applied.
	 */
	public void showCalendar() {
		tmpTime = null;
		View calendarView = LayoutInflater.from(this).inflate(R.layout.calendar, null);
		mView = (CalendarView) calendarView.findViewById(R.id.calendar);
		mView.setOnCellTouchListener(this);
		btCenter = (Button) calendarView.findViewById(R.id.btCenter);
		// getMonth is 0-based, so 1 is added: month index 2 shows as 3.
		btCenter.setText(mView.getYear() + "-" + (mView.getMonth() + 1));
		Button btLeft = (Button) calendarView.findViewById(R.id.btnLeft);
		Button btRight = (Button) calendarView.findViewById(R.id.btRight);
		// 向左单击事件
		btLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mView.previousMonth();
				btCenter.setText(mView.getYear() + "-" + (mView.getMonth() + 1));
			}
		});
		// 向右单击事件
		btRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mView.nextMonth();
				btCenter.setText(mView.getYear() + "-" + (mView.getMonth() + 1));
			}
		});

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setView(calendarView);
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Without a tapped day the fragment keeps its date.
				if (tmpTime == null) {
					return;
				}
				switch (tabHost.getCurrentTab()) {
				case 0:
					payFragment.setDatetime(tmpTime);
					break;
				case 1:
					incomeFragment.setDatetime(tmpTime);
					break;
				case 2:
					transferFragment.setDatetime(tmpTime);
					break;
				}
			}
		}).setNegativeButton("取消", null);
		dialog.show();
	}

	/**
	 * Gray cells belong to the previous month and light-gray cells to the next, as CalendarView
	 * paints them. Tapping either one turns the shown month instead of picking a day.
	 */
	public void onTouch(Cell cell) {
		if (cell.mPaint.getColor() == Color.GRAY) {
			/** 如果点击上月日期 **/
			mView.previousMonth();
			btCenter.setText(mView.getYear() + "-" + (mView.getMonth() + 1));
		} else if (cell.mPaint.getColor() == Color.LTGRAY) {
			/** 如果点击下月日期 **/
			mView.nextMonth();
			btCenter.setText(mView.getYear() + "-" + (mView.getMonth() + 1));
		} else {
			/** 如果点击当月日期 **/
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// The grid gives year, 1-based month and day without padding. Parsing with yyyy-M-d
			// and formatting with yyyy-MM-dd zero-pads them, so month 3, day 5 becomes -03-05.
			SimpleDateFormat oldSdf = new SimpleDateFormat("yyyy-M-d");
			try {
				tmpTime = sdf.format(oldSdf.parse(mView.getYear() + "-" + (mView.getMonth() + 1) + "-" + cell.getDayOfMonth()));
			} catch (ParseException e) {
				LogUtil.e(e.getMessage(), e);
			}
			// Moves the highlight to the tapped cell. The return skips the month toast, since the
			// month did not change.
			mView.mDecoraClick.setBounds(cell.getBound());
			mView.invalidate();
			return;
		}
		// Reached only after a month turn: the title is set again and the new month's name and
		// year appear in a toast.
		mHandler.post(new Runnable() {
			public void run() {
				btCenter.setText(mView.getYear() + "-" + (mView.getMonth() + 1));
				Toast.makeText(CreateRecordTabhostActivity.this, DateUtils.getMonthString(mView.getMonth(), DateUtils.LENGTH_LONG) + " " + mView.getYear(), Toast.LENGTH_SHORT).show();
			}
		});
	}
}
