/*
 * Plain stand-in for the tab strip of the maker's UI utility library, which no registry serves.
 * One tab per ViewPager page showing the page title, a tap selects the page, and a line under the
 * selected tab follows the paging.
 */
package it.mivador.android.sam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SlidingTabLayout extends HorizontalScrollView {

	private static final int INDICATOR_HEIGHT_DIPS = 3;

	private final TabStrip _tab_strip;
	private int _tab_view_layout_id;
	private int _tab_view_text_view_id;
	private ViewPager _view_pager;

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// Stretches the strip to the view's width, so weight-1 tabs share it when they fit.
		setFillViewport(true);
		_tab_strip = new TabStrip(context);
		addView(_tab_strip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public void setCustomTabView(int layout_res_id, int text_view_id) {
		_tab_view_layout_id = layout_res_id;
		_tab_view_text_view_id = text_view_id;
	}

	public void setSelectedIndicatorColors(int... colors) {
		_tab_strip._indicator_paint.setColor(colors[0]);
		_tab_strip.invalidate();
	}

	public void setViewPager(ViewPager view_pager) {
		_view_pager = view_pager;
		_tab_strip.removeAllViews();
		PagerAdapter adapter = view_pager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView title_view;
			View tab_view;
			if (_tab_view_layout_id != 0) {
				tab_view = LayoutInflater.from(getContext()).inflate(_tab_view_layout_id, _tab_strip, false);
				title_view = (TextView) tab_view.findViewById(_tab_view_text_view_id);
			} else {
				title_view = new TextView(getContext());
				title_view.setGravity(Gravity.CENTER);
				tab_view = title_view;
			}
			// The title carries the tab's icon as an ImageSpan, so it is set as it is.
			title_view.setText(adapter.getPageTitle(i));
			final int position = i;
			tab_view.setOnClickListener(v -> _view_pager.setCurrentItem(position));
			_tab_strip.addView(tab_view, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		}
		_tab_strip.onPageMoved(view_pager.getCurrentItem(), 0f);
		view_pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float offset, int offset_pixels) {
				_tab_strip.onPageMoved(position, offset);
			}

			@Override
			public void onPageSelected(int position) {
				_tab_strip.onPageMoved(position, 0f);
			}
		});
	}

	/** The row of tabs, drawing the indicator line under the selected one. */
	private static class TabStrip extends LinearLayout {

		private final Paint _indicator_paint = new Paint();
		private final int _indicator_height;
		private int _selected_position;
		private float _selection_offset;

		TabStrip(Context context) {
			super(context);
			setWillNotDraw(false);
			_indicator_height = (int) (INDICATOR_HEIGHT_DIPS * getResources().getDisplayMetrics().density);
		}

		void onPageMoved(int position, float offset) {
			_selected_position = position;
			_selection_offset = offset;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			View selected = getChildAt(_selected_position);
			if (selected == null)
				return;
			float left = selected.getLeft();
			float right = selected.getRight();
			View next = getChildAt(_selected_position + 1);
			// While paging, the line slides from the selected tab towards the next one.
			if (_selection_offset > 0f && next != null) {
				left += _selection_offset * (next.getLeft() - left);
				right += _selection_offset * (next.getRight() - right);
			}
			canvas.drawRect(left, getHeight() - _indicator_height, right, getHeight(), _indicator_paint);
		}
	}
}
