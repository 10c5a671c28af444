// Stand-in for achartengine's XYSeriesRenderer: only the members this app calls.
package org.achartengine.renderer;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
}
