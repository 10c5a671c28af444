// Stand-in for achartengine's XYMultipleSeriesRenderer: only the members this app and the stand-in chart use.
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.LinkedHashMap;
import java.util.Map;

/** No numeric axis labels, no y axis line and no pan here: those setters do nothing. */
public class XYMultipleSeriesRenderer extends DefaultRenderer {

	private double barSpacing = 0;
	private float barWidth = -1;
	private double xAxisMin = 0;
	private double xAxisMax = 0;
	private double yAxisMin = 0;
	private int xAxisColor = Color.LTGRAY;
	private Map<Double, String> xTextLabels = new LinkedHashMap<Double, String>();

	public void setXLabels(int count) {
	}

	public void setYLabels(int count) {
	}

	public void setYAxisColor(int color) {
	}

	public void setMarginsColor(int color) {
	}

	public void setPanEnabled(boolean x, boolean y) {
	}

	/** The gap between bar groups, as a fraction of a group's width. */
	public void setBarSpacing(double spacing) {
		barSpacing = spacing;
	}

	public double getBarSpacing() {
		return barSpacing;
	}

	/** At most this many pixels per bar; narrower when the bars would not fit. */
	public void setBarWidth(float width) {
		barWidth = width;
	}

	public float getBarWidth() {
		return barWidth;
	}

	public void setXAxisMin(double min) {
		xAxisMin = min;
	}

	public double getXAxisMin() {
		return xAxisMin;
	}

	public void setXAxisMax(double max) {
		xAxisMax = max;
	}

	public double getXAxisMax() {
		return xAxisMax;
	}

	public void setYAxisMin(double min) {
		yAxisMin = min;
	}

	public double getYAxisMin() {
		return yAxisMin;
	}

	public void setXAxisColor(int color) {
		xAxisColor = color;
	}

	public int getXAxisColor() {
		return xAxisColor;
	}

	public void addXTextLabel(double x, String text) {
		xTextLabels.put(x, text);
	}

	public Map<Double, String> getXTextLabels() {
		return xTextLabels;
	}
}
