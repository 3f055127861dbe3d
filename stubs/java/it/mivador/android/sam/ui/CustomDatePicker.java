/*
 * Plain stand-in for the date picker of the maker's UI utility library, which no registry serves.
 * The app only puts it in layouts and uses it as a DatePicker.
 */
package it.mivador.android.sam.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;

public class CustomDatePicker extends DatePicker {

	public CustomDatePicker(Context context) {
		super(context);
	}

	public CustomDatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
