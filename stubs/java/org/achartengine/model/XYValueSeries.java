/*
 * Stand-in for the charting library's value series (org.achartengine.model.XYValueSeries), which
 * no registry serves. A small replacement written from the app's calls, not the real library. The
 * app only adds x / y pairs, so it is a plain XYSeries.
 */
package org.achartengine.model;

public class XYValueSeries extends XYSeries {

	public XYValueSeries(String title) {
		super(title);
	}
}
