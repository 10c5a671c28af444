// Stand-in for achartengine's XYSeries: only the members this app and the stand-in chart use.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {

	private List<double[]> points = new ArrayList<double[]>();

	XYSeries() {
	}

	void add(double x, double y) {
		points.add(new double[] {x, y});
	}

	public int getItemCount() {
		return points.size();
	}

	public double getX(int index) {
		return points.get(index)[0];
	}

	public double getY(int index) {
		return points.get(index)[1];
	}
}
