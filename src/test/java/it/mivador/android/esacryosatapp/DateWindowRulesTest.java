/*
 * Checks the rules DataViewFragment and CloudSingleDownloadFragment share: a range stamp becomes a
 * long label and sets a bound plus a bound two days inside it, and the date and time pickers move
 * the two-day window but keep it inside the range. The date helpers of UtilsActivity are checked
 * on unparseable input. Fragment internals are reached through ReflectionHelpers, and expected
 * millis come from DataActivityTest.time.
 */
package it.mivador.android.esacryosatapp;

import static it.mivador.android.esacryosatapp.DataActivityTest.time;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.function.LongSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The two-day window rules the Data view and the Cloud single download share, and the date helpers
 * under them.
 */
@RunWith(RobolectricTestRunner.class)
public class DateWindowRulesTest {

	@Test
	public void rangeStampsSetTheBoundsAndTheirTwoDayWindows() {
		// Both fragments run the same checks; each failure message carries the fragment's class
		// name.
		for (Fragment fragment : new Fragment[] { new DataViewFragment(), new CloudSingleDownloadFragment() }) {
			String name = fragment.getClass().getSimpleName();
			// The second argument picks the bound: "Cryosat2_from" sets _dt_from and the from
			// window's end.
			assertEquals(name, "June 30, 2011, 01:30:00 PM", label(fragment, "20110630T133000", "Cryosat2_from"));
			assertEquals(name, time(2011, 6, 30, 13, 30), bound(fragment, "_dt_from"));
			// From June 30 13:30 plus two days gives July 2 13:30.
			assertEquals(name, time(2011, 7, 2, 13, 30), bound(fragment, "_dt_from_and_2_days"));
			assertEquals(name, "August 01, 2011, 12:00:00 AM", label(fragment, "20110801T000000", "Cryosat2_to"));
			assertEquals(name, time(2011, 8, 1, 0, 0), bound(fragment, "_dt_to"));
			// August 1 00:00 less two days gives July 30 00:00.
			assertEquals(name, time(2011, 7, 30, 0, 0), bound(fragment, "_dt_to_minus_2_days"));
			// A stamp that doesn't parse gives no label and keeps the bound.
			assertEquals(name, "", label(fragment, "2011-07-05 10:00", "Cryosat2_to"));
			assertEquals(name, time(2011, 8, 1, 0, 0), bound(fragment, "_dt_to"));
		}
	}

	@Test
	public void bothPickersSnapTheWindowInsideTheRange() {
		// The fragments come from started activities so their views and pickers exist; the
		// listeners are inner classes, built with view.new.
		DataViewFragment view = HostHelper.start(DataActivity.class).get()._fragment_view;
		assertWindowRules(view, view._date_picker, view.new OnDateChangedListenerCryosat(), view.new OnTimeChangedListenerCryosat(), () -> view._picker_date);
		CloudSingleDownloadFragment single = HostHelper.start(CloudActivity.class).get()._fragment_cloud_single_d;
		assertWindowRules(single, single._date_picker, single.new OnDateChangedListenerCryosat(), single.new OnTimeChangedListenerCryosat(), () -> single._picker_date);
	}

	@Test
	public void dateHelpersOnBadInput() {
		UtilsActivity utils = UtilsActivity.getInstance();
		// Empty input yields an empty string and 0 millis.
		assertEquals("", utils.getDateTimeStringFromString("", "yyyyMMdd'T'HHmmss", "MMMM dd, yyyy"));
		assertEquals(0, utils.getDateTimeMillisFromString("", "yyyyMMdd'T'HHmmss"));
		// The epoch reads back as 0 too: the failure can't be told from it.
		String epoch = utils.getDateTimeStringFromDateTime(0, "yyyyMMdd'T'HHmmss");
		assertEquals(0, utils.getDateTimeMillisFromString(epoch, "yyyyMMdd'T'HHmmss"));
		long before = System.currentTimeMillis();
		// An unparseable date falls back to the current time, so it must lie between the two clock
		// reads.
		long date = utils.getDateFromString("", "yyyyMMdd'T'HHmmss").getTime();
		assertTrue(before <= date && date <= System.currentTimeMillis());
	}

	/**
	 * With the served range (July 1 to July 10, 2011) applied and the window on its last two days.
	 */
	private static void assertWindowRules(Fragment fragment, DatePicker date_picker, DatePicker.OnDateChangedListener date,
			TimePicker.OnTimeChangedListener time, LongSupplier picker_date) {
		String name = fragment.getClass().getSimpleName();
		// Months are zero-based: 5 is June, and June 20 is before the July 1 start, so the window
		// snaps to July 1 through July 3.
		date.onDateChanged(date_picker, 2011, 5, 20);
		assertWindow(fragment, "July 01, 2011, 12:00:00 AM", "July 03, 2011, 12:00:00 AM");
		assertEquals(name, time(2011, 7, 1, 0, 0), picker_date.getAsLong());
		// The picker itself is moved to the snapped day.
		assertEquals(name, 1, date_picker.getDayOfMonth());

		// A time change moves both ends of the window by the same amount.
		time.onTimeChanged(null, 13, 30);
		assertWindow(fragment, "July 01, 2011, 01:30:00 PM", "July 03, 2011, 01:30:00 PM");
		// The listeners keep the milliseconds of the moment of the choice.
		assertEquals(name, time(2011, 7, 1, 13, 30) / 1000, picker_date.getAsLong() / 1000);

		// July 9 leaves less than two days before July 10, so the start is pulled back to July 8.
		date.onDateChanged(date_picker, 2011, 6, 9);
		assertWindow(fragment, "July 08, 2011, 12:00:00 AM", "July 10, 2011, 12:00:00 AM");
		assertEquals(name, time(2011, 7, 8, 0, 0), picker_date.getAsLong());
		assertEquals(name, 8, date_picker.getDayOfMonth());

		// 00:01 would push the end past July 10 00:00, so the window stays at midnight.
		time.onTimeChanged(null, 0, 1);
		assertWindow(fragment, "July 08, 2011, 12:00:00 AM", "July 10, 2011, 12:00:00 AM");
		assertEquals(name, time(2011, 7, 8, 0, 0), picker_date.getAsLong());
	}

	private static void assertWindow(Fragment fragment, String from, String to) {
		String name = fragment.getClass().getSimpleName();
		assertEquals(name, from, ((TextView) fragment.getView().findViewById(R.id.data_acquisition_from_label)).getText().toString());
		assertEquals(name, to, ((TextView) fragment.getView().findViewById(R.id.data_acquisition_to_label)).getText().toString());
	}

	/**
	 * Calls the fragment's private label method with a stamp and a bound key, returning the label
	 * it builds.
	 */
	private static String label(Fragment fragment, String stamp, String bound) {
		return ReflectionHelpers.callInstanceMethod(fragment, "getDateTimeLabelFromString",
				ClassParameter.from(String.class, stamp), ClassParameter.from(String.class, bound));
	}

	/**
	 * Reads one of the fragment's long bound fields.
	 */
	private static long bound(Fragment fragment, String field) {
		return ReflectionHelpers.<Long>getField(fragment, field);
	}
}
