/*
 * Stand-in for the charting library's factory (org.achartengine.ChartFactory), which no registry
 * serves. A small replacement written from the app's calls, not the real library.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

	private ChartFactory() {}

	/**
	 * The view keeps the dataset and renderer it is given, so later changes to them show on the
	 * next repaint.
	 */
	public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		return new GraphicalView(context, dataset, renderer);
	}
}
