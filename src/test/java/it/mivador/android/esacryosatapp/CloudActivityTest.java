/*
 * Drives CloudActivity through Robolectric against the server at the cloud address, which
 * StubServers.start() runs. Each test starts the screen through start(). start() drops the shared
 * SocketClient connection, resets the static sort type and stores a fresh cloud id, so no state
 * from an earlier test carries over. Helpers pick the newest real alert, press tab buttons and
 * idle the main looper through HostHelper. Monitor rows are read as a TextView holding the product
 * on its first line and the detail on its second. cloud() and alert() are static because the area
 * selection tests call them too.
 */
package it.mivador.android.esacryosatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.DatePicker;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import it.mivador.android.esacryosatapp.servers.StubServers;
import it.mivador.android.esacryosatapp.servers.WebServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The cloud screen (J25-J28): time range, single and multi download pickers, and the monitor
 * against the cloud server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudActivityTest {

	/**
	 * SERVED and SERVED_2 are products the server has. MISSING is one it lacks, and it shows as a
	 * grey "no product on server" row.
	 */
	private static final String SERVED = "CS_OFFL_SIR_GDR_2__20110710T094437_20110710T112353_C001.DBL";
	private static final String SERVED_2 = "CS_OFFL_SIR_GDR_2__20110701T020756_20110701T034712_C001.DBL";
	private static final String MISSING = "CS_OFFL_SIR_GDR_2__20110705T000000_20110705T013000_C001.DBL";

	/**
	 * Both the single and the multi pickers settle on this window when nothing else is picked.
	 */
	private static final String LAST_WINDOW = "July 08, 2011, 12:00:00 AM - July 10, 2011, 12:00:00 AM";

	/**
	 * A new id for each test instance keeps each test's operations apart on the shared server.
	 */
	private final String _uuid = UUID.randomUUID().toString();

	@Test
	public void timeRangeUnlocksTheTabsAndHomeOpensTheAccessTab() {
		CloudActivity activity = start();
		assertTrue(activity.findViewById(R.id.cloud_next_btn).isEnabled());
		assertTrue(activity.findViewById(R.id.cloud_multi_download_btn).isEnabled());
		assertTrue(activity.findViewById(R.id.cloud_monitor_btn).isEnabled());
		// No progress dialog may still be open once the screen has started.
		assertFalse(activity._progress_dialog.isShowing());

		activity.findViewById(R.id.cloud_home_btn).performClick();
		Intent data = shadowOf(activity).getNextStartedActivity();
		assertEquals(DataActivity.class.getName(), data.getComponent().getClassName());
		assertTrue(data.getBooleanExtra("access_fragment_on", false));
		// Home starts DataActivity on its access tab and finishes this screen.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void failedTimeRangeShowsTheAlertAndKeepsTheTabsLocked() {
		CloudActivity activity;
		// With WebServer.DOWN set, the range download fails, as the alert below shows. The
		// property is cleared in finally so later tests see a working server even if start throws.
		System.setProperty(WebServer.DOWN, "true");
		try {
			activity = start();
		} finally {
			System.clearProperty(WebServer.DOWN);
		}
		assertEquals("Unable to download CryoSat-2 data time range information.", alert());
		assertFalse(activity._progress_dialog.isShowing());
		assertFalse(activity.findViewById(R.id.cloud_next_btn).isEnabled());
		assertFalse(activity.findViewById(R.id.cloud_multi_download_btn).isEnabled());
		assertFalse(activity.findViewById(R.id.cloud_monitor_btn).isEnabled());
	}

	@Test
	public void singlePickerClampsTheTwoDayWindowAndOpensTheProducts() {
		CloudActivity activity = start();
		DatePicker date = (DatePicker) activity.findViewById(R.id.datePicker);
		assertEquals(LAST_WINDOW, labels(activity));

		// A start on the range's first day snaps to its start; a window past the end to the last one.
		date.updateDate(2011, Calendar.JULY, 1);
		assertEquals("July 01, 2011, 12:00:00 AM - July 03, 2011, 12:00:00 AM", labels(activity));
		date.updateDate(2011, Calendar.JULY, 9);
		assertEquals(LAST_WINDOW, labels(activity));

		// Coming back from another tab, the view is made again with the range.
		date.updateDate(2011, Calendar.JULY, 2);
		// Switching to the multi tab and back rebuilds the single view, so the picked July 2 is
		// lost and LAST_WINDOW shows again.
		switchTabs(activity, R.id.cloud_multi_download_btn, R.id.cloud_single_download_btn);
		assertEquals(LAST_WINDOW, labels(activity));
		date = (DatePicker) activity.findViewById(R.id.datePicker);
		date.updateDate(2011, Calendar.JULY, 4);
		((TimePicker) activity.findViewById(R.id.timePicker)).setCurrentHour(13);
		// Hour 13 on July 4 shows as 01:00:00 PM, and the end label is exactly 48 hours later.
		assertEquals("July 04, 2011, 01:00:00 PM - July 06, 2011, 01:00:00 PM", labels(activity));

		activity.findViewById(R.id.cloud_next_btn).performClick();
		Intent products = shadowOf(activity).getNextStartedActivity();
		assertEquals(DataProductsActivity.class.getName(), products.getComponent().getClassName());
		// Dividing by 1000 and multiplying back drops the milliseconds the pickers take from the
		// clock. The extra then equals the whole-second value from local().
		assertEquals(local(4, 13), products.getLongExtra("picker_date", 0) / 1000 * 1000);
		// Next also stores the product source in the cloud settings before the screen finishes.
		assertEquals("ProductsFromCloud", activity.getSharedPreferences(UtilsActivity.CLOUD_SETTINGS, 0).getString("ProductsFrom", ""));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void singleViewMadeWithAPickedDateShowsIt() {
		ActivityController<CloudActivity> controller = Robolectric.buildActivity(CloudActivity.class);
		// The date is set before setup, so onCreate builds the single view from it and the time
		// picker shows hour 13.
		controller.get()._single_picker_date = local(4, 13);
		TimePicker time = (TimePicker) controller.setup().get().findViewById(R.id.timePicker);
		assertEquals(13, (int) time.getCurrentHour());
	}

	@Test
	public void multiPickersClampAndSelectionOpensTheAreaSelection() {
		CloudActivity activity = start();
		switchTabs(activity, R.id.cloud_multi_download_btn);
		DatePicker start = (DatePicker) activity.findViewById(R.id.startDatePicker);
		DatePicker end = (DatePicker) activity.findViewById(R.id.endDatePicker);
		assertEquals(LAST_WINDOW, labels(activity));

		// The start stays two days before the range end; the end stays inside the range.
		start.updateDate(2011, Calendar.JULY, 9);
		// A start of July 9 is pulled back to July 8 and an end of July 12 to July 10, which gives
		// LAST_WINDOW.
		end.updateDate(2011, Calendar.JULY, 12);
		assertEquals(LAST_WINDOW, labels(activity));

		start.updateDate(2011, Calendar.JULY, 3);
		// An end of July 2 before a start of July 3 makes Next show an alert instead of starting
		// anything.
		end.updateDate(2011, Calendar.JULY, 2);
		activity.findViewById(R.id.cloud_next_btn).performClick();
		assertEquals("Please, check that End range date is greater than Start range date", alert());

		end.updateDate(2011, Calendar.JULY, 6);
		activity.findViewById(R.id.cloud_next_btn).performClick();
		Intent selection = shadowOf(activity).getNextStartedActivity();
		assertEquals(CloudMultiAreaSelectionActivity.class.getName(), selection.getComponent().getClassName());
		assertEquals(local(3, 0), selection.getLongExtra("from_picker_date", 0) / 1000 * 1000);
		assertEquals(local(6, 0), selection.getLongExtra("to_picker_date", 0) / 1000 * 1000);
		// Unlike the single tab, the multi tab keeps this screen open when it starts the area
		// selection.
		assertFalse(activity.isFinishing());

		// Coming back from another tab, the pickers keep their dates and the range.
		switchTabs(activity, R.id.cloud_single_download_btn, R.id.cloud_multi_download_btn);
		start = (DatePicker) activity.findViewById(R.id.startDatePicker);
		assertEquals(3, start.getDayOfMonth());
		// The start picker's minimum is still midnight on July 1, the start of the range.
		assertEquals(local(1, 0), start.getMinDate());
	}

	@Test
	public void monitorListsTheOperationsAndActsOnThem() {
		// Operation 1 comes before the registration (no Dropbox), 2 is served, 3 is not.
		cloud(_uuid, "1:" + _uuid + ":" + SERVED, "0:" + _uuid + ":token  esauser esapass",
				"1:" + _uuid + ":" + SERVED_2, "1:" + _uuid + ":" + MISSING);
		CloudActivity activity = start();
		switchTabs(activity, R.id.cloud_monitor_btn);
		TableLayout table = (TableLayout) activity.findViewById(R.id.monitorTableLayout);
		// The three operation rows are followed by 14 further rows, and every count checked in
		// these tests carries that same 14. products() stops at the first of those rows, which has
		// the status tag -20.
		assertEquals(3 + 14, table.getChildCount());
		assertRow(table, 0, SERVED, "no Dropbox connection", Color.GRAY);
		// A served product shows 20 as its detail on the #aefbc0 background.
		assertRow(table, 1, SERVED_2, "20", Color.parseColor("#aefbc0"));
		assertRow(table, 2, MISSING, "no product on server", Color.GRAY);

		// An error row offers Re-Download, the others Delete; both refresh the table.
		table.getChildAt(0).performClick();
		rowAction("Re-Download");
		// After the registration, Re-Download turns the first row into a served row like the
		// second.
		assertRow(table, 0, SERVED, "20", Color.parseColor("#aefbc0"));
		table.getChildAt(1).performClick();
		rowAction("Delete");
		// Delete removes the served SERVED_2 row and the refresh leaves two operation rows.
		assertEquals(2 + 14, table.getChildCount());
		assertEquals(Arrays.asList(SERVED, MISSING), products(table));

		// Option 1 puts MISSING before SERVED, and option 0 brings back the earlier order.
		option(activity, 1);
		assertEquals(Arrays.asList(MISSING, SERVED), products(table));
		option(activity, 0);
		assertEquals(Arrays.asList(SERVED, MISSING), products(table));

		option(activity, 2);
		// Clear all leaves only the 14 trailing rows and empties the server's listing for this id.
		assertEquals(14, table.getChildCount());
		assertEquals(0, cloud(_uuid).size());
		assertFalse(activity._progress_dialog.isShowing());

		// A lost connection turns the cloud off, and the next refresh says so.
		SocketClient.getInstance().closeSocket();
		activity.findViewById(R.id.cloud_monitor_refresh_button).performClick();
		HostHelper.idle();
		assertEquals("FALSE", activity.getSharedPreferences(UtilsActivity.CLOUD_SETTINGS, 0).getString("Cloud_enabled", ""));
		activity.findViewById(R.id.cloud_monitor_refresh_button).performClick();
		assertEquals("Your device is NOT connected to the Cloud.", alert());
	}

	@Test
	public void monitorRowsFromServerLines() {
		CloudActivity activity = start();
		switchTabs(activity, R.id.cloud_monitor_btn);
		CloudMonitorFragment monitor = activity._fragment_cloud_monitor;
		// These lines are fed straight into the fragment without the server. Each is
		// comma-separated as detail, product, state and operation id.
		monitor._socket_input_messages = new ArrayList<>(Arrays.asList(
				"2011-07-08_10-00-00-Collection, CS_A.DBL, 2, 7",
				"queued, CS_B.DBL, 1",
				"only a detail",
				"x, CS_C.DBL, -1, 4", "x, CS_D.DBL, -2, 5", "x, CS_E.DBL, -5, 6"));
		monitor.doRefreshMonitorTable();

		TableLayout table = (TableLayout) activity.findViewById(R.id.monitorTableLayout);
		assertEquals(6 + 14, table.getChildCount());
		assertRow(table, 0, "CS_A.DBL", "2011-07-08_10-00-00-Collection", Color.parseColor("#f4f884"));
		assertEquals(7, table.getChildAt(0).getTag(R.string.cloud_monitor_operationId));
		// Without a state the row counts as state 1, without an id as operation 0.
		assertRow(table, 1, "CS_B.DBL", "queued", Color.parseColor("#a8d9dd"));
		assertEquals(0, table.getChildAt(1).getTag(R.string.cloud_monitor_operationId));
		// A line with a single field becomes the detail, and the product line is empty.
		assertRow(table, 2, "", "only a detail", Color.parseColor("#a8d9dd"));
		// The negative states -1, -2 and -5 each map to their own error text, all on a grey
		// background.
		assertRow(table, 3, "CS_C.DBL", "no ESA connection", Color.GRAY);
		assertRow(table, 4, "CS_D.DBL", "no correct ESA credential", Color.GRAY);
		assertRow(table, 5, "CS_E.DBL", "over Dropbox storage quota", Color.GRAY);
		// Row 6, just after the six operation rows, is the first trailing row and carries status
		// -20.
		assertEquals(-20, table.getChildAt(6).getTag(R.string.cloud_monitor_operationStatus));
	}

	/** Starts the cloud screen with this test's cloud id, the shared socket and the sort reset. */
	private CloudActivity start() {
		// Drops any connection left open by an earlier test.
		SocketClient.getInstance().closeSocket();
		// _sort_type is static, so without this a sort chosen in one test would persist into the
		// next.
		ReflectionHelpers.setStaticField(CloudMonitorFragment.class, "_sort_type", 0);
		RuntimeEnvironment.getApplication().getSharedPreferences(UtilsActivity.CLOUD_SETTINGS, 0).edit()
				.putString("UUID_cloud", _uuid).commit();
		return HostHelper.start(CloudActivity.class).get();
	}

	/**
	 * Sends the messages to the cloud server stand-in on a connection of its own, then returns its
	 * listing of the device's operations (by id).
	 */
	static List<String> cloud(String uuid, String... messages) {
		StubServers.start();
		try (Socket socket = new Socket(UtilsActivity.CLOUD_SERVER_IP, UtilsActivity.CLOUD_SERVER_PORT)) {
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			for (String message : messages)
				out.print(message);
			out.print("3:" + uuid + ":0");
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			List<String> lines = new ArrayList<>();
			// Collects lines up to the endmonitor marker, which is not included. Each line
			// describes one operation of this id.
			for (String line; !(line = in.readLine()).equals("endmonitor");)
				lines.add(line);
			return lines;
		} catch (IOException e) {
			// Wrapping as unchecked lets the helper run inside lambdas such as the idleUntil
			// condition in the area selection test.
			throw new UncheckedIOException(e);
		}
	}

	/** The message of the latest alert shown (progress dialogs left out). */
	static String alert() {
		Dialog dialog = latestAlert();
		// Fails if the newest alert has already been dismissed.
		assertTrue(dialog.isShowing());
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	private static AlertDialog latestAlert() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Scans from the newest dialog. ProgressDialog extends AlertDialog, so it must be excluded
		// explicitly.
		for (int i = dialogs.size() - 1; i >= 0; i--)
			if (dialogs.get(i) instanceof AlertDialog && !(dialogs.get(i) instanceof ProgressDialog))
				return (AlertDialog) dialogs.get(i);
		throw new AssertionError("no alert shown");
	}

	private static void rowAction(String action) {
		AlertDialog dialog = latestAlert();
		// The positive button's label is checked before it is clicked. The idle lets the table
		// refresh triggered by the click complete.
		assertEquals(action, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		HostHelper.idle();
	}

	/** Picks an item of the monitor's options: 0 sort by date, 1 by type, 2 clear all. */
	private static void option(CloudActivity activity, int item) {
		activity.findViewById(R.id.cloud_monitor_option_button).performClick();
		// clickOnItem selects a list item of the options dialog by its index.
		shadowOf(latestAlert()).clickOnItem(item);
		HostHelper.idle();
	}

	private static void switchTabs(CloudActivity activity, int... tabs) {
		for (int tab : tabs) {
			// The looper is idled after each click, so each tab's fragment transaction completes
			// before the next tab is pressed.
			activity.findViewById(tab).performClick();
			HostHelper.idle();
		}
	}

	/** The From - To labels of the tab shown (a detached tab has no view). */
	private static String labels(CloudActivity activity) {
		HostHelper.idle();
		// Only the single tab has data_acquisition_from_label, so whether it is found tells which
		// tab is attached.
		boolean single = activity.findViewById(R.id.data_acquisition_from_label) != null;
		return ((TextView) activity.findViewById(single ? R.id.data_acquisition_from_label : R.id.cloud_acquisition_from_label)).getText()
				+ " - " + ((TextView) activity.findViewById(single ? R.id.data_acquisition_to_label : R.id.cloud_acquisition_to_label)).getText();
	}

	/** Local time on a day of July 2011, as the pickers give it (they keep the clock's milliseconds). */
	private static long local(int day, int hour) {
		Calendar calendar = Calendar.getInstance();
		// clear() zeroes the seconds and milliseconds, which is why callers round picker values
		// down to whole seconds before comparing.
		calendar.clear();
		calendar.set(2011, Calendar.JULY, day, hour, 0);
		return calendar.getTimeInMillis();
	}

	private static void assertRow(TableLayout table, int index, String product, String detail, int color) {
		TextView text = (TextView) ((TableRow) table.getChildAt(index)).getChildAt(0);
		String[] lines = text.getText().toString().split("\n");
		assertEquals(product, lines[0]);
		// Only the start of the trimmed second line is matched, so a detail may carry more text
		// after the expected part. The line itself serves as the failure message.
		assertTrue(lines[1], lines[1].trim().startsWith(detail));
		assertEquals(color, ((ColorDrawable) text.getBackground()).getColor());
	}

	private static List<String> products(TableLayout table) {
		List<String> products = new ArrayList<>();
		// Walks the rows until the first one tagged with status -20 and takes the product line of
		// each row before it.
		for (int r = 0; !table.getChildAt(r).getTag(R.string.cloud_monitor_operationStatus).equals(-20); r++)
			products.add(((TextView) ((TableRow) table.getChildAt(r)).getChildAt(0)).getText().toString().split("\n")[0]);
		return products;
	}
}
