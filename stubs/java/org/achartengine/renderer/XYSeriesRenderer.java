/*
 * Stand-in for the charting library's series renderer (org.achartengine.renderer.XYSeriesRenderer),
 * which no registry serves. A small replacement written from the app's calls, not the real
 * library: the line colour and the fills under the line.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;

public class XYSeriesRenderer {

	private int _color = Color.BLUE;
	private float _chart_values_spacing = 0;
	private final ArrayList<FillOutsideLine> _fills = new ArrayList<FillOutsideLine>();

	/**
	 * A fill between the series line and the plot edge, drawn in its own colour.
	 */
	public static class FillOutsideLine {

		public enum Type {
			/** From the line down to the bottom of the plot. */
			BOUNDS_ALL
		}

		private final Type _type;
		private int _color = Color.argb(125, 0, 0, 200);

		public FillOutsideLine(Type type) {
			_type = type;
		}

		public Type getType() {
			return _type;
		}

		public void setColor(int color) {
			_color = color;
		}

		public int getColor() {
			return _color;
		}
	}

	public void setColor(int color) {
		_color = color;
	}

	public int getColor() {
		return _color;
	}

	/** Stored only: the stand-in draws no value labels. */
	public void setChartValuesSpacing(float spacing) {
		_chart_values_spacing = spacing;
	}

	public void addFillOutsideLine(FillOutsideLine fill) {
		_fills.add(fill);
	}

	public FillOutsideLine[] getFillOutsideLine() {
		return _fills.toArray(new FillOutsideLine[0]);
	}
}
