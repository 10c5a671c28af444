// Stand-in for achartengine's CategorySeries: only the members this app and the stand-in chart use.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** Values in order; the titles and category names are not drawn, so they are not kept. */
public class CategorySeries {

	private List<Double> values = new ArrayList<Double>();

	public CategorySeries(String title) {
	}

	public void add(double value) {
		values.add(value);
	}

	public void add(String category, double value) {
		values.add(value);
	}

	public int getItemCount() {
		return values.size();
	}

	public double getValue(int index) {
		return values.get(index);
	}

	/** The values at x = 1..n. */
	public XYSeries toXYSeries() {
		XYSeries series = new XYSeries();
		for (int i = 0; i < values.size(); i++) {
			series.add(i + 1, values.get(i));
		}
		return series;
	}
}
