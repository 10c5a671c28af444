// Stand-in for achartengine's GraphicalView: only the members this app calls. It draws the bar
// charts (grouped or stacked) and the pie from the dataset and renderers as they are at draw time.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.text.DecimalFormat;
import java.util.Map;

public class GraphicalView extends View {

	private XYMultipleSeriesDataset dataset;
	private CategorySeries pieSeries;
	private DefaultRenderer renderer;
	private BarChart.Type type;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private DecimalFormat valueFormat = new DecimalFormat("0.##");

	GraphicalView(Context context, XYMultipleSeriesDataset dataset, CategorySeries pieSeries,
			DefaultRenderer renderer, BarChart.Type type) {
		super(context);
		this.dataset = dataset;
		this.pieSeries = pieSeries;
		this.renderer = renderer;
		this.type = type;
	}

	public void repaint() {
		// achartengine's repaint posts the invalidate through a handler, so any thread may call
		// it; this one invalidates at once, which Android requires on the UI thread.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Unlike achartengine, neither chart draws a legend or numeric axis labels.
		if (dataset != null) {
			drawBars(canvas, (XYMultipleSeriesRenderer) renderer);
		} else {
			drawPie(canvas);
		}
	}

	private void drawPie(Canvas canvas) {
		int n = pieSeries.getItemCount();
		int colors = renderer.getSeriesRendererCount();
		double total = 0;
		for (int i = 0; i < n; i++) {
			total += pieSeries.getValue(i);
		}
		if (total <= 0 || colors == 0) {
			return;
		}
		int[] m = renderer.getMargins();
		float left = m[1], top = m[0], right = getWidth() - m[3], bottom = getHeight() - m[2];
		float radius = Math.min(right - left, bottom - top) / 2 * 0.9f;
		float cx = (left + right) / 2, cy = (top + bottom) / 2;
		RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
		paint.setStyle(Paint.Style.FILL);
		float angle = renderer.getStartAngle();
		for (int i = 0; i < n; i++) {
			float sweep = (float) (pieSeries.getValue(i) / total * 360);
			paint.setColor(renderer.getSeriesRendererAt(i % colors).getColor());
			canvas.drawArc(oval, angle, sweep, true, paint);
			angle += sweep;
		}
	}

	private void drawBars(Canvas canvas, XYMultipleSeriesRenderer r) {
		int count = Math.min(dataset.getSeriesCount(), r.getSeriesRendererCount());
		double xMin = r.getXAxisMin(), xMax = r.getXAxisMax(), yMin = r.getYAxisMin(), yMax = yMin;
		for (int s = 0; s < count; s++) {
			XYSeries series = dataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				yMax = Math.max(yMax, series.getY(i));
			}
		}
		// achartengine takes an unset x range from the data; here nothing is drawn until
		// setXAxisMax is above the x minimum.
		if (xMax <= xMin) {
			return;
		}
		if (yMax <= yMin) {
			yMax = yMin + 1;
		}
		float textSize = r.getLabelsTextSize();
		Map<Double, String> labels = r.getXTextLabels();
		int[] m = r.getMargins();
		float left = m[1], right = getWidth() - m[3];
		float top = m[0] + (r.isDisplayValues() ? textSize * 1.5f : 0);
		float bottom = getHeight() - m[2] - (labels.isEmpty() ? 0 : textSize * 1.5f);
		float unit = (float) ((right - left) / (xMax - xMin));
		float scale = (float) ((bottom - top) / (yMax - yMin));
		// Grouped bars share one slot per x; stacked bars all take the whole slot.
		int perSlot = type == BarChart.Type.STACKED ? 1 : Math.max(count, 1);
		float width = (float) (unit / (1 + r.getBarSpacing()) / perSlot);
		if (r.getBarWidth() > 0) {
			width = Math.min(width, r.getBarWidth());
		}
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);
		for (int s = 0; s < count; s++) {
			XYSeries series = dataset.getSeriesAt(s);
			int color = r.getSeriesRendererAt(s).getColor();
			for (int i = 0; i < series.getItemCount(); i++) {
				double y = series.getY(i);
				float cx = left + (float) (series.getX(i) - xMin) * unit;
				float barLeft = type == BarChart.Type.STACKED ? cx - width / 2 : cx - perSlot * width / 2 + s * width;
				float barTop = bottom - (float) (y - yMin) * scale;
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(color);
				canvas.drawRect(barLeft, Math.min(barTop, bottom), barLeft + width, Math.max(barTop, bottom), paint);
				if (r.isDisplayValues()) {
					paint.setColor(r.getLabelsColor());
					canvas.drawText(valueFormat.format(y), barLeft + width / 2, Math.min(barTop, bottom) - textSize * 0.3f, paint);
				}
			}
		}
		paint.setColor(r.getLabelsColor());
		for (Map.Entry<Double, String> label : labels.entrySet()) {
			float cx = left + (float) (label.getKey() - xMin) * unit;
			canvas.drawText(label.getValue(), cx, bottom + textSize * 1.2f, paint);
		}
		if (r.isShowAxes()) {
			paint.setColor(r.getXAxisColor());
			canvas.drawLine(left, bottom, right, bottom, paint);
		}
	}
}
