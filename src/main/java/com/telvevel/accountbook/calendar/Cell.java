package com.telvevel.accountbook.calendar;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * One day of the month grid. The colour of mPaint tells callers which month the day belongs to:
 * Color.GRAY the previous month, Color.LTGRAY the next one, any other colour the shown month.
 */
public class Cell {

	public Paint mPaint;

	private int dayOfMonth;

	private Rect bound;

	public Cell(int dayOfMonth, Rect bound, int color, float textSize) {
		this.dayOfMonth = dayOfMonth;
		this.bound = bound;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(color);
		mPaint.setTextSize(textSize);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public int getDayOfMonth() {
		return dayOfMonth;
	}

	public Rect getBound() {
		return bound;
	}

	public void draw(Canvas canvas) {
		float y = bound.centerY() - (mPaint.ascent() + mPaint.descent()) / 2;
		canvas.drawText(String.valueOf(dayOfMonth), bound.centerX(), y, mPaint);
	}
}
