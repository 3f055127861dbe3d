/*
 * Stand-in for the charting library's dataset (org.achartengine.model.XYMultipleSeriesDataset),
 * which no registry serves. A small replacement written from the app's calls, not the real
 * library: an ordered list of series.
 */
package org.achartengine.model;

import java.util.ArrayList;

public class XYMultipleSeriesDataset {

	private final ArrayList<XYSeries> _series = new ArrayList<XYSeries>();

	public void addSeries(int index, XYSeries series) {
		_series.add(index, series);
	}

	public void clear() {
		_series.clear();
	}

	public int getSeriesCount() {
		return _series.size();
	}

	/** Read back by GraphicalView when drawing. */
	public XYSeries getSeriesAt(int index) {
		return _series.get(index);
	}
}
