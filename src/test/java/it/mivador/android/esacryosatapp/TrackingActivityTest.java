/*
 * Exercises TrackingActivity from launch. The tests cover the TLE lines it downloads or its
 * built-in fallback, the device location, the scene controller built from them, and the View and
 * Visibility tabs, whose labels show target angles and the next pass. Labels are checked two ways:
 * full-screen flows use values from the orbit and are matched by patterns such as DEGREES and DATE
 * and by assertPass, while direct calls to the fragments' update methods with fixed numbers are
 * compared as exact strings. Options screens are started with HostHelper.startNextActivity, and
 * their result is handed back through returnResult.
 */
package it.mivador.android.esacryosatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import it.mivador.android.esacryosatapp.servers.WebServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * J9-J13: TrackingActivity from its start, the TLE from the stub web server, the device location
 * from the host helper.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingActivityTest {

	/**
	 * Fallback TLE lines the activity keeps when the download fails; compared verbatim.
	 */
	private static final String BUILT_IN_LINE_1 = "1 36508U 10013A   11156.50947324  .00000003  00000-0  00000+0 0  3597";
	private static final String BUILT_IN_LINE_2 = "2 36508  92.0251  29.2128 0008172 286.9843  73.0468 14.52174596 61374";
	/**
	 * One to three integer digits, two decimals and the degree sign, for example 12.35°.
	 */
	private static final String DEGREES = "\\d{1,3}\\.\\d{2}\u00B0";
	/**
	 * Three-letter month, two-digit day, four-digit year, then 12-hour time with AM or PM.
	 */
	private static final String DATE = "[A-Z][a-z]{2} \\d{2}, \\d{4}, \\d{2}:\\d{2} [AP]M";
	/**
	 * Placeholder the AOS and LOS labels show when there is no pass.
	 */
	private static final String DASHES = "--- --, ----, --:-- --";

	/**
	 * Set by start() or by a test; text() and click() read it.
	 */
	private TrackingActivity _activity;

	@Before
	public void setUp() {
		// Kept in a static field across activities: each test builds its own.
		ReflectionHelpers.setStaticField(TrackingActivity.class, "_tracking_controller", null);
	}

	@Test
	public void tleReplyBuildsTheControllerAtTheDeviceLocation() throws Exception {
		List<String> lines = Files.readAllLines(Paths.get("stubs/data/www/NORAD/elements/science.txt"));
		// Index of the name line; the two TLE lines follow it in the served file.
		int name = lines.indexOf(lines.stream().filter(l -> l.contains("CRYOSAT 2")).findFirst().get());

		start();

		assertEquals(lines.get(name + 1), _activity._tle_line_1_string);
		assertEquals(lines.get(name + 2), _activity._tle_line_2_string);
		assertControllerReady();
	}

	@Test
	public void downloadErrorBuildsTheControllerWithTheBuiltInLines() {
		// Makes the TLE download fail, so the activity falls back to its built-in lines.
		System.setProperty(WebServer.DOWN, "true");
		try {
			start();
		} finally {
			System.clearProperty(WebServer.DOWN);
		}
		assertEquals(BUILT_IN_LINE_1, _activity._tle_line_1_string);
		assertEquals(BUILT_IN_LINE_2, _activity._tle_line_2_string);
		// The controller is still built and the screen unlocked despite the failure.
		assertControllerReady();
	}

	@Test
	public void viewLabelsFollowTheActiveStation() {
		start();
		assertEquals("Local", text(R.id.tracking_target_label));
		assertTrue(text(R.id.tracking_latitude_label).matches(DEGREES + " [NS]"));
		assertTrue(text(R.id.tracking_longitude_label).matches(DEGREES + " [EW]"));
		assertTrue(text(R.id.tracking_azimuth_label).matches(DEGREES + " [NSEW]{1,2}"));
		assertTrue(text(R.id.tracking_elevation_label).matches("-?" + DEGREES));
		// Kept to show that changing the target recomputes azimuth and elevation.
		String local_azimuth = text(R.id.tracking_azimuth_label);
		String local_elevation = text(R.id.tracking_elevation_label);

		click(R.id.tracking_target_next_btn);
		assertEquals("Kiruna", text(R.id.tracking_target_label));
		assertNotEquals(local_azimuth, text(R.id.tracking_azimuth_label));
		assertNotEquals(local_elevation, text(R.id.tracking_elevation_label));

		// From Kiruna, two steps back pass Local and wrap to Svalbard, so the target list runs
		// Local, Kiruna, Svalbard and cycles.
		click(R.id.tracking_target_prev_btn);
		click(R.id.tracking_target_prev_btn);
		assertEquals("Svalbard", text(R.id.tracking_target_label));
	}

	@Test
	public void visibilityTabShowsThePassesOverTheTarget() throws Exception {
		start();
		click(R.id.tracking_visibility_btn);
		// Opening the Visibility tab hides the View fragment.
		assertFalse(_activity._fragment_view.isVisible());
		String aos = text(R.id.tracking_AOS_label);
		assertPass(aos, text(R.id.tracking_LOS_label), text(R.id.tracking_duration_label));

		click(R.id.tracking_visi_target_next_btn);
		String next_aos = text(R.id.tracking_AOS_label);
		// The next target gives a different pass, and prev restores the first one exactly.
		assertNotEquals(aos, next_aos);
		assertPass(next_aos, text(R.id.tracking_LOS_label), text(R.id.tracking_duration_label));
		click(R.id.tracking_visi_target_prev_btn);
		assertEquals(aos, text(R.id.tracking_AOS_label));

		// The tabs' views made again show the labels without a press.
		click(R.id.tracking_view_btn);
		assertEquals("Local", text(R.id.tracking_target_label));
		assertTrue(text(R.id.tracking_latitude_label).matches(DEGREES + " [NS]"));
		click(R.id.tracking_visibility_btn);
		assertEquals(aos, text(R.id.tracking_AOS_label));
	}

	@Test
	public void recreatedScreenKeepsOneOfEachTabAndBackLeaves() {
		ActivityController<TrackingActivity> controller = HostHelper.start(TrackingActivity.class);
		controller.recreate();
		HostHelper.idle();
		_activity = controller.get();
		// One child per tab: recreating must not add a second copy of either fragment.
		assertEquals(2, ((ViewGroup) _activity.findViewById(R.id.trackingFragmentForChange)).getChildCount());
		// FRAGMENT_VIEW is the tag the View tab's fragment is found by.
		View view = _activity.getFragmentManager().findFragmentByTag("FRAGMENT_VIEW").getView();
		assertEquals("Local", ((TextView) view.findViewById(R.id.tracking_target_label)).getText().toString());
		// On a device Back first pops the back stack (Robolectric's Activity only finishes).
		assertEquals(0, _activity.getFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void noPassShowsDashes() {
		start();
		// The service's reply for a file that ends at the name line: no first line, so no orbit.
		Intent truncated = new Intent().putExtra("satellite_name", "CRYOSAT 2").putExtra("TLE_line_2", BUILT_IN_LINE_2);
		// Delivered as a reply to the TLE request: result code 0 and an intent with the name and
		// second line but no TLE_line_1.
		HostHelper.deliverResult(_activity, _activity._fragment_view.UPDATE_TLE_REQUEST_CODE, 0, truncated);
		HostHelper.idle();
		click(R.id.tracking_visibility_btn);

		assertEquals(DASHES, text(R.id.tracking_AOS_label));
		assertEquals(DASHES, text(R.id.tracking_LOS_label));
		assertEquals("-- min : -- sec", text(R.id.tracking_duration_label));
	}

	@Test
	public void viewOptionsSetTheNavigationCentreAndMask() throws Exception {
		start();
		click(R.id.tracking_options_btn);
		Activity options = HostHelper.startNextActivity().get();
		Intent request = options.getIntent();
		assertEquals(TrackingViewOptionsActivity.class.getName(), request.getComponent().getClassName());
		// Navigation centres are offered in this order, so index 3, chosen by pick(3), is Kiruna.
		assertEquals(Arrays.asList("Earth", "CryoSat", "Local", "Kiruna", "Svalbard"),
				request.getStringArrayListExtra("navigation_center_obj"));

		options.findViewById(R.id.center_nav_btn).performClick();
		pick(3);
		assertEquals("Kiruna", ((TextView) options.findViewById(R.id.center_nav_btn)).getText().toString());
		// Each radio click writes the result intent at once, before Done is pressed.
		options.findViewById(R.id.radio_earth).performClick();
		assertEquals("Earth", shadowOf(options).getResultIntent().getStringExtra("visibility_from"));
		// Satellite is the last choice made, so the returned mask flag must be on.
		options.findViewById(R.id.radio_satellite).performClick();
		options.findViewById(R.id.tracking_view_done_btn).performClick();
		assertTrue(options.isFinishing());

		returnResult(request, options);
		NativeInterface.AndroidTrackingInterface controller = _activity.getTrackingSceneController();
		// Kiruna's index in the offered list becomes the controller's navigation centre id.
		assertEquals(3, controller.getTrackingSceneControllerNavigationCenterId());
		assertTrue(controller.getTrackingSceneControllerMaskVisibilityFrom());
	}

	@Test
	public void visibilityOptionsSetTheTargetAndTimeMode() throws Exception {
		start();
		click(R.id.tracking_visibility_btn);
		String local_pass = text(R.id.tracking_AOS_label) + text(R.id.tracking_LOS_label);
		click(R.id.tracking_options_btn);
		Activity options = HostHelper.startNextActivity().get();
		Intent request = options.getIntent();
		assertEquals(TrackingVisibilityOptionsActivity.class.getName(), request.getComponent().getClassName());
		// pick(2) chooses Svalbard, so the controller's visibility id becomes 2.
		assertEquals(Arrays.asList("Local", "Kiruna", "Svalbard"), request.getStringArrayListExtra("target_visibility_obj"));

		options.findViewById(R.id.visibility_target_btn).performClick();
		pick(2);
		options.findViewById(R.id.radio_utc).performClick();
		options.findViewById(R.id.tracking_visibility_done_btn).performClick();

		returnResult(request, options);
		NativeInterface.AndroidTrackingInterface controller = _activity.getTrackingSceneController();
		assertEquals(2, controller.getTrackingVisibilitySceneControllerVisibilityFromId());
		assertTrue(controller.getTrackingVisibilitySceneControllerUTCMode());
		// The new target changes the pass shown, and that pass still meets assertPass.
		assertNotEquals(local_pass, text(R.id.tracking_AOS_label) + text(R.id.tracking_LOS_label));
		assertPass(text(R.id.tracking_AOS_label), text(R.id.tracking_LOS_label), text(R.id.tracking_duration_label));
	}

	@Test
	public void viewLabelsFoldAnglesAndHighlightLocal() {
		start();
		TrackingViewFragment fragment = _activity._fragment_view;
		// Latitude 100 folds past the pole to 80 S, and longitude 200 wraps to 160 W. Azimuth 100
		// lies in the E sector, and elevation 12.345 rounds to 12.35. The target label stays white
		// for any name except exactly Local.
		fragment.doUpdateViewTrackingLabels("Kiruna", 100, 200, 100, 12.345);
		assertViewLabels(Color.WHITE, "80.00\u00B0 S", "160.00\u00B0 W", "100.00\u00B0 E", "12.35\u00B0");
		fragment.doUpdateViewTrackingLabels("Local", -100, -200, 350, -5);
		// Negative inputs mirror: -100 gives 80 N and -200 gives 160 E. 350 falls in N because
		// that sector spans both sides of 0, and only exact Local turns the label pink.
		assertViewLabels(Color.rgb(250, 0, 150), "80.00\u00B0 N", "160.00\u00B0 E", "350.00\u00B0 N", "-5.00\u00B0");
		fragment.doUpdateViewTrackingLabels("local", 0, 180, 22.5, 0);
		assertViewLabels(Color.WHITE, "0.00\u00B0 N", "180.00\u00B0 E", "22.50\u00B0 NE", "0.00\u00B0");

		// Sectors are 45 degrees wide, centred on the compass points, with each boundary value
		// opening the next sector: 22.5 gives NE, 67.5 gives E, and so on; -10 counts as N.
		String[][] sectors = { { "67.5", "E" }, { "112.5", "SE" }, { "157.5", "S" }, { "202.5", "SW" },
				{ "247.5", "W" }, { "292.5", "NW" }, { "337.5", "N" }, { "-10", "N" } };
		for (String[] sector : sectors) {
			fragment.doUpdateViewTrackingLabels("Kiruna", 0, 0, Double.parseDouble(sector[0]), 0);
			assertTrue(sector[0], text(R.id.tracking_azimuth_label).endsWith("\u00B0 " + sector[1]));
		}
	}

	@Test
	public void visibilityLabelsConvertJulianDates() {
		start();
		TrackingVisibilityFragment fragment = _activity._fragment_visibility;
		// Julian days start at noon, so a day ending in .0 prints 12:00 PM and one ending in .75
		// prints 06:00 AM. Seconds are padded to two digits, so 5 gives 05.
		fragment.doUpdateVisibilityTrackingLabels(2451545.0, 2460384.75, 10, 5);
		assertEquals("Jan 01, 2000, 12:00 PM", text(R.id.tracking_AOS_label));
		assertEquals("Mar 15, 2024, 06:00 AM", text(R.id.tracking_LOS_label));
		assertEquals("10 min : 05 sec", text(R.id.tracking_duration_label));

		// All-zero input is treated as no pass and shows the dash placeholders.
		fragment.doUpdateVisibilityTrackingLabels(0, 0, 0, 0);
		assertEquals(DASHES, text(R.id.tracking_AOS_label));
		assertEquals(DASHES, text(R.id.tracking_LOS_label));
		assertEquals("-- min : -- sec", text(R.id.tracking_duration_label));
	}

	@Test
	public void onlySatelliteAndUtcTurnTheFlagsOn() {
		start();
		NativeInterface.AndroidTrackingInterface controller = _activity.getTrackingSceneController();
		// The match is case-sensitive: only exactly Satellite sets the mask flag, and any other
		// string clears it, even after it was on.
		_activity.setMaskVisibilityFrom("Satellite");
		assertTrue(controller.getTrackingSceneControllerMaskVisibilityFrom());
		_activity.setMaskVisibilityFrom("satellite");
		assertFalse(controller.getTrackingSceneControllerMaskVisibilityFrom());
		_activity.setMaskVisibilityFrom("Satellite");
		_activity.setMaskVisibilityFrom("Earth");
		assertFalse(controller.getTrackingSceneControllerMaskVisibilityFrom());

		// The same rule holds for the time mode: only exactly UTC turns it on.
		_activity.setTimeMode("UTC");
		assertTrue(controller.getTrackingVisibilitySceneControllerUTCMode());
		_activity.setTimeMode("utc");
		assertFalse(controller.getTrackingVisibilitySceneControllerUTCMode());
		_activity.setTimeMode("UTC");
		_activity.setTimeMode("Local");
		assertFalse(controller.getTrackingVisibilitySceneControllerUTCMode());
	}

	private void start() {
		_activity = HostHelper.start(TrackingActivity.class).get();
	}

	/** Built at the device location, whichever TLE came back. */
	private void assertControllerReady() {
		// Expected location comes from the location system property, or this default when it is
		// unset.
		String[] location = System.getProperty("location", "41.90,12.50").split(",");
		assertEquals(Double.parseDouble(location[0]), _activity._gps_latitude, 0);
		assertEquals(Double.parseDouble(location[1]), _activity._gps_longitude, 0);
		assertTrue(_activity.getTrackingSceneController() != null);
		// A hidden progress bar and message, plus both buttons enabled, mean the TLE update has
		// finished.
		assertEquals(View.INVISIBLE, _activity.findViewById(R.id.updateTLE_progressBar).getVisibility());
		assertEquals(View.INVISIBLE, _activity.findViewById(R.id.updateTLE_textView).getVisibility());
		assertTrue(_activity.findViewById(R.id.tracking_options_btn).isEnabled());
		assertTrue(_activity.findViewById(R.id.tracking_visibility_btn).isEnabled());
		assertTrue(text(R.id.tracking_latitude_label).matches(DEGREES + " [NS]"));
	}

	/** AOS and LOS are dates at most 48 h ahead, the LOS not past, and the duration their gap. */
	private static void assertPass(String aos, String los, String duration) throws Exception {
		assertTrue(aos, aos.matches(DATE));
		assertTrue(duration, duration.matches("\\d{2} min : \\d{2} sec"));
		SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy, hh:mm aa");
		long aos_ms = format.parse(aos).getTime();
		long los_ms = format.parse(los).getTime();
		long now = System.currentTimeMillis();
		// LOS may be at most two minutes in the past, and AOS must begin within 48 hours.
		assertTrue(los, los_ms > now - 120000 && aos_ms < now + 48 * 3600000L);
		long minutes = Long.parseLong(duration.substring(0, 2));
		// Labels keep only minutes, so the gap may differ from the duration by one: AOS 10:00 and
		// LOS 10:12 give 12, and any duration from 11 to 13 passes.
		assertEquals(minutes, (los_ms - aos_ms) / 60000, 1);
	}

	private void assertViewLabels(int colour, String latitude, String longitude, String azimuth, String elevation) {
		assertEquals(colour, ((TextView) _activity.findViewById(R.id.tracking_target_label)).getCurrentTextColor());
		assertEquals(latitude, text(R.id.tracking_latitude_label));
		assertEquals(longitude, text(R.id.tracking_longitude_label));
		assertEquals(azimuth, text(R.id.tracking_azimuth_label));
		assertEquals(elevation, text(R.id.tracking_elevation_label));
	}

	/** The item at position in the options screen's list dialog. */
	private static void pick(int position) {
		// The latest dialog is the list the options button just opened.
		ListView list = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
		list.performItemClick(null, position, position);
		HostHelper.idle();
	}

	/** The options screen's result back to TrackingActivity, as the OS hands it. */
	private void returnResult(Intent request, Activity options) {
		// receiveResult hands the options screen's result code and intent to the tracking
		// activity's onActivityResult.
		shadowOf(_activity).receiveResult(request, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
		HostHelper.idle();
	}

	private void click(int id) {
		_activity.findViewById(id).performClick();
		// Idle after each click so posted label updates land before text() reads them.
		HostHelper.idle();
	}

	private String text(int id) {
		return ((TextView) _activity.findViewById(id)).getText().toString();
	}
}
