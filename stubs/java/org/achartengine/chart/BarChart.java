// Stand-in for achartengine's BarChart: only the members this app calls (the bar types).
package org.achartengine.chart;

public class BarChart {

	/** DEFAULT: the series side by side at each x. STACKED: drawn over each other from 0, later on top. */
	public enum Type {
		DEFAULT, STACKED
	}
}
