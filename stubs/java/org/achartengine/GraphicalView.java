/*
 * Stand-in for the charting library's chart view (org.achartengine.GraphicalView), which no
 * registry serves. A small replacement written from the app's calls, not the real library: it
 * draws each series as a line filled down to the bottom of the plot inside the renderer's current
 * axis ranges, and a horizontal finger drag pans the x window within the pan limits.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;

import java.util.ArrayList;

public class GraphicalView extends View {

	private static final int BACKGROUND_COLOR = Color.BLACK;
	private static final int GRID_COLOR = Color.argb(75, 200, 200, 200);
	private static final int GRID_COLUMNS = 10;
	private static final int GRID_ROWS = 5;

	private final XYMultipleSeriesDataset _dataset;
	private final XYMultipleSeriesRenderer _renderer;
	private final ArrayList<PanListener> _pan_listeners = new ArrayList<PanListener>();
	private final Paint _paint = new Paint();
	private final Path _path = new Path();

	/** Finger x of the last touch event handled, for the drag distance of the next move. */
	private float _last_x = 0;

	public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		_dataset = dataset;
		_renderer = renderer;
	}

	public void addPanListener(PanListener listener) {
		_pan_listeners.add(listener);
	}

	public void repaint() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		canvas.drawColor(BACKGROUND_COLOR);

		double x_min = _renderer.getXAxisMin();
		double x_max = _renderer.getXAxisMax();
		double y_min = _renderer.getYAxisMin();
		double y_max = _renderer.getYAxisMax();
		// No range set yet (or an empty one): nothing can be mapped to pixels.
		if (width <= 0 || height <= 0 || x_max <= x_min || y_max <= y_min)
			return;

		_paint.setAntiAlias(_renderer.isAntialiasing());

		if (_renderer.isShowGrid()) {
			_paint.setStyle(Paint.Style.STROKE);
			_paint.setStrokeWidth(1);
			_paint.setColor(GRID_COLOR);
			for (int i = 1; i < GRID_COLUMNS; i++) {
				float x = (float) width * i / GRID_COLUMNS;
				canvas.drawLine(x, 0, x, height, _paint);
			}
			for (int i = 1; i < GRID_ROWS; i++) {
				float y = (float) height * i / GRID_ROWS;
				canvas.drawLine(0, y, width, y, _paint);
			}
		}

		double x_scale = width / (x_max - x_min);
		double y_scale = height / (y_max - y_min);

		// Points outside the window map outside the view, and the canvas clips them.
		canvas.save();
		canvas.clipRect(0, 0, width, height);
		int count = Math.min(_dataset.getSeriesCount(), _renderer.getSeriesRendererCount());
		for (int s = 0; s < count; s++) {
			XYSeries series = _dataset.getSeriesAt(s);
			XYSeriesRenderer series_renderer = _renderer.getSeriesRendererAt(s);
			int n = series.getItemCount();
			if (n == 0)
				continue;

			_path.reset();
			for (int i = 0; i < n; i++) {
				float px = (float) ((series.getX(i) - x_min) * x_scale);
				float py = (float) (height - (series.getY(i) - y_min) * y_scale);
				if (i == 0)
					_path.moveTo(px, py);
				else
					_path.lineTo(px, py);
			}

			// Every fill type the app uses (BOUNDS_ALL) closes the line down to the plot bottom.
			XYSeriesRenderer.FillOutsideLine[] fills = series_renderer.getFillOutsideLine();
			if (fills.length > 0) {
				Path fill_path = new Path(_path);
				fill_path.lineTo((float) ((series.getX(n - 1) - x_min) * x_scale), height);
				fill_path.lineTo((float) ((series.getX(0) - x_min) * x_scale), height);
				fill_path.close();
				_paint.setStyle(Paint.Style.FILL);
				for (XYSeriesRenderer.FillOutsideLine fill : fills) {
					_paint.setColor(fill.getColor());
					canvas.drawPath(fill_path, _paint);
				}
			}

			_paint.setStyle(Paint.Style.STROKE);
			_paint.setStrokeWidth(1);
			_paint.setColor(series_renderer.getColor());
			canvas.drawPath(_path, _paint);
		}
		canvas.restore();
	}

	/**
	 * Returns true from ACTION_DOWN so the moves of the same gesture come here too; the app's own
	 * touch listener returns false and so leaves every event to this method.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				_last_x = event.getX();
				return true;
			case MotionEvent.ACTION_MOVE:
				float dx = event.getX() - _last_x;
				_last_x = event.getX();
				panBy(dx);
				return true;
			default:
				return true;
		}
	}

	/**
	 * Moves the x window by a drag of dx pixels: a finger moving right shows smaller x. The window
	 * keeps its width and stops at the pan limits; listeners hear only of a window that moved.
	 */
	private void panBy(float dx) {
		double x_min = _renderer.getXAxisMin();
		double x_max = _renderer.getXAxisMax();
		double range = x_max - x_min;
		if (dx == 0 || getWidth() <= 0 || range <= 0)
			return;

		double new_min = x_min - dx * range / getWidth();
		double[] limits = _renderer.getPanLimits();
		if (limits != null && limits.length >= 2) {
			if (new_min + range > limits[1])
				new_min = limits[1] - range;
			if (new_min < limits[0])
				new_min = limits[0];
		}
		if (new_min == x_min)
			return;

		_renderer.setXAxisMin(new_min);
		_renderer.setXAxisMax(new_min + range);
		for (PanListener listener : _pan_listeners)
			listener.panApplied();
		repaint();
	}
}
