/*
 * Stand-in for the charting library's chart renderer
 * (org.achartengine.renderer.XYMultipleSeriesRenderer), which no registry serves. A small
 * replacement written from the app's calls, not the real library: the axis ranges, the pan
 * limits, the grid switch and one XYSeriesRenderer per series. Settings the stand-in does not
 * draw (labels, legend, zoom, values, spacing) are only stored.
 */
package org.achartengine.renderer;

import java.util.ArrayList;

public class XYMultipleSeriesRenderer {

	private final ArrayList<XYSeriesRenderer> _renderers = new ArrayList<XYSeriesRenderer>();

	private double _x_min = 0;
	private double _x_max = 0;
	private double _y_min = 0;
	private double _y_max = 0;
	/** {x min, x max, ...}; null means the x window may pan anywhere. */
	private double[] _pan_limits = null;

	private boolean _show_grid = false;
	private boolean _antialiasing = true;

	private boolean _in_scroll = false;
	private boolean _zoom_buttons_visible = false;
	private boolean _display_values = false;
	private boolean _show_legend = true;
	private boolean _show_labels = true;
	private float _labels_text_size = 10;
	private boolean _zoom_x_enabled = true;
	private boolean _zoom_y_enabled = true;
	private double _bar_spacing = 0;

	public void addSeriesRenderer(int index, XYSeriesRenderer renderer) {
		_renderers.add(index, renderer);
	}

	public void removeAllRenderers() {
		_renderers.clear();
	}

	public int getSeriesRendererCount() {
		return _renderers.size();
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return _renderers.get(index);
	}

	public void setXAxisMin(double min) {
		_x_min = min;
	}

	public double getXAxisMin() {
		return _x_min;
	}

	public void setXAxisMax(double max) {
		_x_max = max;
	}

	public double getXAxisMax() {
		return _x_max;
	}

	public void setYAxisMin(double min) {
		_y_min = min;
	}

	public double getYAxisMin() {
		return _y_min;
	}

	public void setYAxisMax(double max) {
		_y_max = max;
	}

	public double getYAxisMax() {
		return _y_max;
	}

	public void setPanLimits(double[] limits) {
		_pan_limits = limits;
	}

	public double[] getPanLimits() {
		return _pan_limits;
	}

	public void setShowGrid(boolean show) {
		_show_grid = show;
	}

	public boolean isShowGrid() {
		return _show_grid;
	}

	public void setAntialiasing(boolean antialiasing) {
		_antialiasing = antialiasing;
	}

	public boolean isAntialiasing() {
		return _antialiasing;
	}

	public void setInScroll(boolean in_scroll) {
		_in_scroll = in_scroll;
	}

	public void setZoomButtonsVisible(boolean visible) {
		_zoom_buttons_visible = visible;
	}

	public void setDisplayValues(boolean display) {
		_display_values = display;
	}

	public void setShowLegend(boolean show) {
		_show_legend = show;
	}

	public void setShowLabels(boolean show) {
		_show_labels = show;
	}

	public void setLabelsTextSize(float size) {
		_labels_text_size = size;
	}

	public void setZoomEnabled(boolean x_enabled, boolean y_enabled) {
		_zoom_x_enabled = x_enabled;
		_zoom_y_enabled = y_enabled;
	}

	public void setBarSpacing(double spacing) {
		_bar_spacing = spacing;
	}
}
