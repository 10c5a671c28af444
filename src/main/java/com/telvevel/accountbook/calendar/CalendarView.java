/*
 * Keeps the shown month in calendar, set to the first day of that month. initCells rebuilds the 42
 * cells from the view size whenever the size or the month changes. onDraw paints the weekday
 * header, then the highlight, then the cells. On a touch release, the cell under the finger goes
 * to the listener.
 */
package com.telvevel.accountbook.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.Date;

/**
 * Month grid: a row of weekday names, then 6 weeks of 7 days starting on Sunday. Days of the
 * previous month are painted Color.GRAY and days of the next month Color.LTGRAY; the callers
 * read these colours to turn the month. A tap hands the cell under it to the listener.
 */
public class CalendarView extends View {

	private static final String[] WEEK = { "日", "一", "二", "三", "四", "五", "六" };

	/** 点击日期的背景，调用者设置位置后 invalidate() **/
	public Drawable mDecoraClick;

	private Calendar calendar;

	/**
	 * initCells fills this once the view has a size. Until then the entries stay null, and onDraw
	 * and onTouchEvent skip them.
	 */
	private Cell[] cells = new Cell[42];

	private Paint weekPaint;

	private OnCellTouchListener listener;

	public interface OnCellTouchListener {
		void onTouch(Cell cell);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		mDecoraClick = new ColorDrawable(0x6633B5E5);
		mDecoraClick.setBounds(0, 0, 0, 0);
		weekPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		weekPaint.setColor(Color.DKGRAY);
		weekPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnCellTouchListener(OnCellTouchListener listener) {
		this.listener = listener;
	}

	public int getYear() {
		return calendar.get(Calendar.YEAR);
	}

	/** 0-based, as Calendar.MONTH **/
	public int getMonth() {
		return calendar.get(Calendar.MONTH);
	}

	/** The first day of the shown month **/
	public Date getDate() {
		return calendar.getTime();
	}

	public void previousMonth() {
		calendar.add(Calendar.MONTH, -1);
		changeMonth();
	}

	public void nextMonth() {
		calendar.add(Calendar.MONTH, 1);
		changeMonth();
	}

	private void changeMonth() {
		mDecoraClick.setBounds(0, 0, 0, 0);
		initCells();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Without a width bound, 320dp is used. Height is seven rows, each three quarters of a
		// cell width, in integer steps: a width of 700 gives a cell of 100, a row of 75 and a
		// height of 525.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			width = (int) (320 * getResources().getDisplayMetrics().density);
		}
		// 星期一行加六周，每格高度为宽度的 3/4
		setMeasuredDimension(width, width / 7 * 3 / 4 * 7);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		initCells();
	}

	private void initCells() {
		int cellWidth = getWidth() / 7;
		int cellHeight = getHeight() / 7;
		float textSize = cellHeight / 2f;
		weekPaint.setTextSize(textSize * 0.8f);

		Calendar day = (Calendar) calendar.clone();
		int thisMonth = day.get(Calendar.MONTH);
		// Steps back to the Sunday on or before the 1st: if the 1st is a Wednesday (DAY_OF_WEEK
		// 4), it moves back 3 days. 42 cells then cover any month, even a 31-day month that starts
		// on a Saturday (6 + 31 = 37).
		day.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - day.get(Calendar.DAY_OF_WEEK));
		for (int i = 0; i < 42; i++) {
			int color;
			int month = day.get(Calendar.MONTH);
			if (month == thisMonth) {
				color = Color.BLACK;
			} else if (day.before(calendar)) {
				color = Color.GRAY;
			} else {
				color = Color.LTGRAY;
			}
			int left = (i % 7) * cellWidth;
			// Row 0 is the weekday header, so the day rows start one cell height down.
			int top = (i / 7 + 1) * cellHeight;
			cells[i] = new Cell(day.get(Calendar.DAY_OF_MONTH),
					new Rect(left, top, left + cellWidth, top + cellHeight), color, textSize);
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int cellWidth = getWidth() / 7;
		int cellHeight = getHeight() / 7;
		// Centres the weekday text in the header row. Ascent is negative, so subtracting the mean
		// of ascent and descent moves the baseline below the middle.
		float y = cellHeight / 2 - (weekPaint.ascent() + weekPaint.descent()) / 2;
		for (int i = 0; i < 7; i++) {
			canvas.drawText(WEEK[i], i * cellWidth + cellWidth / 2, y, weekPaint);
		}
		// The highlight is drawn before the cells so that the day numbers stay on top of it.
		mDecoraClick.draw(canvas);
		for (Cell cell : cells) {
			if (cell != null) {
				cell.draw(canvas);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the release picks a cell. Returning true for every event keeps the gesture coming
		// to this view, so ACTION_UP arrives.
		if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
			for (Cell cell : cells) {
				if (cell != null && cell.getBound().contains((int) event.getX(), (int) event.getY())) {
					listener.onTouch(cell);
					break;
				}
			}
		}
		return true;
	}
}
