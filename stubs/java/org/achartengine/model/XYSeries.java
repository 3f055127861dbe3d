/*
 * Stand-in for the charting library's series (org.achartengine.model.XYSeries), which no registry
 * serves. A small replacement written from the app's calls, not the real library: a title and the
 * x / y values in the order they were added.
 */
package org.achartengine.model;

import java.util.ArrayList;

public class XYSeries {

	private final String _title;
	private final ArrayList<Double> _x = new ArrayList<Double>();
	private final ArrayList<Double> _y = new ArrayList<Double>();

	public XYSeries(String title) {
		_title = title;
	}

	public String getTitle() {
		return _title;
	}

	public void add(double x, double y) {
		_x.add(x);
		_y.add(y);
	}

	public int getItemCount() {
		return _x.size();
	}

	public double getX(int index) {
		return _x.get(index);
	}

	public double getY(int index) {
		return _y.get(index);
	}
}
