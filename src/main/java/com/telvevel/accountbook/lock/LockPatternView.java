/*
 * Draws a 3×3 dot grid, lines joining the chosen dots, and a live segment from the last dot to the
 * finger. onTouchEvent hit-tests each touch against the nine dot centres, adds newly reached dots
 * to the pattern list and reports through OnPatternListener. onDraw reads the same list, the
 * display mode and the last touch point. Cells are shared instances, so patterns are compared and
 * searched by identity.
 */
package com.telvevel.accountbook.lock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 3×3 gesture pattern. Dragging over the dots adds each newly touched dot to the pattern in order;
 * lifting the finger reports the pattern. The drawn pattern stays until clearPattern() or the next
 * touch.
 */
public class LockPatternView extends View {

	/** One dot; the nine instances are shared, so a pattern is a List of them **/
	public static class Cell {
		/**
		 * Built once in the static block. of() always returns these same instances, so
		 * List.contains finds a dot without Cell defining equals.
		 */
		private static final Cell[][] CELLS = new Cell[3][3];
		static {
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					CELLS[i][j] = new Cell(i, j);
				}
			}
		}

		private final int row;
		private final int column;

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		/**
		 * There is no range check: a row or column outside 0..2 throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public static Cell of(int row, int column) {
			return CELLS[row][column];
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		/**
		 * Receives the view's live list, not a copy. onPatternDetected, by contrast, gets a copy.
		 */
		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	public enum DisplayMode {
		Correct, Wrong
	}

	private OnPatternListener listener;

	/**
	 * Holds the dots in touch order. addCell adds each dot at most once, so the list never holds
	 * more than nine.
	 */
	private ArrayList<Cell> pattern = new ArrayList<Cell>(9);

	private DisplayMode displayMode = DisplayMode.Correct;

	/**
	 * True from the first dot hit until the finger lifts. It decides whether onPatternDetected
	 * fires and whether the segment to the finger is drawn.
	 */
	private boolean inProgress = false;

	/**
	 * The last touch position, where the segment from the last dot ends.
	 */
	private float touchX;
	private float touchY;

	private Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The stroke colour and width are set in every onDraw, because they depend on the mode and
		// the cell size.
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		this.listener = listener;
	}

	public void setDisplayMode(DisplayMode mode) {
		displayMode = mode;
		invalidate();
	}

	/**
	 * Does not call the listener itself; onTouchEvent reports onPatternCleared after calling this.
	 */
	public void clearPattern() {
		pattern.clear();
		displayMode = DisplayMode.Correct;
		inProgress = false;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Makes the view square using its smaller side; if one side measures 0, the larger side is
		// used. For example, 600×400 becomes 400×400, and 600×0 becomes 600×600.
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		int size = Math.min(width, height);
		if (size == 0) {
			size = Math.max(width, height);
		}
		setMeasuredDimension(size, size);
	}

	/**
	 * Each cell is a third of the shorter side, and the 3×3 block is centred, so any extra length
	 * becomes equal margins.
	 */
	private float cellSize() {
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	private float centerX(int column) {
		// For a width of 400 and a height of 600, cellSize is 133.3. centerX(0) is 0 + 66.7, and
		// centerY(0) is (600 − 400) / 2 + 66.7 = 166.7.
		return (getWidth() - cellSize() * 3) / 2 + cellSize() * (column + 0.5f);
	}

	private float centerY(int row) {
		return (getHeight() - cellSize() * 3) / 2 + cellSize() * (row + 0.5f);
	}

	/** The dot within a third of a cell of (x, y), or null **/
	private Cell hitCell(float x, float y) {
		// The hit radius is a third of a cell, while adjacent centres are a whole cell apart, so
		// no two hit circles overlap and at most one dot can match.
		float radius = cellSize() / 3;
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				float dx = x - centerX(j);
				float dy = y - centerY(i);
				if (dx * dx + dy * dy <= radius * radius) {
					return Cell.of(i, j);
				}
			}
		}
		return null;
	}

	private void addCell(Cell cell) {
		// A touch that hit no dot (null) and a dot already in the pattern are both ignored, so
		// dragging back over a dot neither adds it again nor calls the listener.
		if (cell == null || pattern.contains(cell)) {
			return;
		}
		pattern.add(cell);
		if (listener != null) {
			listener.onPatternCellAdded(pattern);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		// A new touch always wipes the previous pattern and reports onPatternCleared, even when it
		// lands between dots.
		case MotionEvent.ACTION_DOWN:
			clearPattern();
			if (listener != null) {
				listener.onPatternCleared();
			}
			Cell cell = hitCell(x, y);
			// A touch that starts between dots leaves inProgress false; ACTION_MOVE then starts
			// the pattern at the first dot reached.
			if (cell != null) {
				inProgress = true;
				if (listener != null) {
					listener.onPatternStart();
				}
				addCell(cell);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			cell = hitCell(x, y);
			// onPatternStart fires once per gesture, on the first dot hit by either the down or a
			// move.
			if (cell != null && !inProgress) {
				inProgress = true;
				if (listener != null) {
					listener.onPatternStart();
				}
			}
			addCell(cell);
			break;
		case MotionEvent.ACTION_UP:
			// Reports a copy, so the listener may keep it while the view changes. A gesture that
			// hit no dot reports nothing, and the finished pattern stays drawn.
			if (inProgress) {
				inProgress = false;
				if (listener != null) {
					listener.onPatternDetected(new ArrayList<Cell>(pattern));
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			clearPattern();
			if (listener != null) {
				listener.onPatternCleared();
			}
			break;
		default:
			break;
		}
		// Stored for every action, so the next onDraw draws the segment to where the finger is
		// now.
		touchX = x;
		touchY = y;
		invalidate();
		// Returning true keeps the rest of the gesture coming to this view after ACTION_DOWN.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Wrong draws in red; Correct uses the fixed ARGB value.
		int color = displayMode == DisplayMode.Wrong ? Color.RED : 0xFF33B5E5;
		float size = cellSize();
		linePaint.setColor(color);
		// The line is a twelfth of a cell wide. Chosen dots get a radius of a quarter cell, the
		// others an eighth.
		linePaint.setStrokeWidth(size / 12);
		// Starts at 1 so that each segment joins dot i − 1 to dot i.
		for (int i = 1; i < pattern.size(); i++) {
			Cell a = pattern.get(i - 1);
			Cell b = pattern.get(i);
			canvas.drawLine(centerX(a.getColumn()), centerY(a.getRow()),
					centerX(b.getColumn()), centerY(b.getRow()), linePaint);
		}
		if (inProgress && pattern.size() > 0) {
			Cell last = pattern.get(pattern.size() - 1);
			canvas.drawLine(centerX(last.getColumn()), centerY(last.getRow()), touchX, touchY, linePaint);
		}
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				if (pattern.contains(Cell.of(i, j))) {
					dotPaint.setColor(color);
					canvas.drawCircle(centerX(j), centerY(i), size / 4, dotPaint);
				} else {
					dotPaint.setColor(Color.LTGRAY);
					canvas.drawCircle(centerX(j), centerY(i), size / 8, dotPaint);
				}
			}
		}
	}
}
