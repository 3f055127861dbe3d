package it.mivador.android.esacryosatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The area selection (J29): products of the 48 h window from the TLE history and the index files,
 * those whose track crosses the area around 75 N 40 W, and their requests to the cloud server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudMultiAreaSelectionActivityTest {

	// The products of 8-10 July whose ground track passes within 1000 km of the area's centre.
	private static final List<String> CROSSING = Arrays.asList(
			"CS_OFFL_SIR_GDR_2__20110708T083416_20110708T101329_C001.DBL",
			"CS_OFFL_SIR_GDR_2__20110709T202304_20110709T220217_C001.DBL",
			"CS_OFFL_SIR_GDR_2__20110710T094437_20110710T112353_C001.DBL");

	private final String _uuid = UUID.randomUUID().toString();

	@Test
	public void orbitsSelectTheCrossingProductsAndDownloadRequestsEach() {
		CloudActivityTest.cloud(_uuid, "0:" + _uuid + ":token  esauser esapass");
		CloudMultiAreaSelectionActivity activity = start("FALSE");
		// Three index days, two products each; the baseline D product is listed as ".nc".
		List<String> products = ReflectionHelpers.getField(activity, "_cloud_products_names");
		assertEquals(6, products.size());
		assertTrue(products.contains("CS_OFFL_SIR_GDR_2__20110709T041054_20110709T055004_D001.nc"));

		SeekBar radius = (SeekBar) activity.findViewById(R.id.area_zoom_seekBar);
		assertTrue(radius.isEnabled());
		// The centre labels show from the start.
		assertEquals("75.00\u00B0 N", ((TextView) activity.findViewById(R.id.area_selection_latitude_textv)).getText().toString());
		assertEquals("40.00\u00B0 W", ((TextView) activity.findViewById(R.id.area_selection_longitude_textv)).getText().toString());

		Button orbits = (Button) activity.findViewById(R.id.cloud_area_sel_orbits_button);
		orbits.performClick();
		HostHelper.idle();
		assertEquals("Select", orbits.getText().toString());
		assertFalse(radius.isEnabled());
		assertEquals(CROSSING, selected(activity));
		orbits.performClick();
		assertEquals("Orbits", orbits.getText().toString());
		assertTrue(radius.isEnabled());

		// Download shows the orbits first, then asks; without the cloud it says so.
		activity.findViewById(R.id.cloud_area_sel_download_button).performClick();
		HostHelper.idle();
		confirmDownload("Number of products: 3\nMemory stimated: 26.70Mb");
		assertEquals("Your device is NOT connected to the Cloud.", CloudActivityTest.alert());

		activity.getSharedPreferences(UtilsActivity.CLOUD_SETTINGS, 0).edit().putString("Cloud_enabled", "TRUE").commit();
		activity.findViewById(R.id.cloud_area_sel_download_button).performClick();
		confirmDownload("Number of products: 3\nMemory stimated: 26.70Mb");
		// The requests reach the stand-in on the app's own connection: wait until it lists them.
		HostHelper.idleUntil(() -> CloudActivityTest.cloud(_uuid).size() == 3);
		for (String line : CloudActivityTest.cloud(_uuid)) {
			String[] fields = line.split(", ");
			assertTrue(line, fields[0].endsWith("-Collection") && CROSSING.contains(fields[1]) && fields[2].equals("3"));
		}
	}

	@Test
	public void windowFilterSkipsProductsEndedBeforeTheStart() {
		CloudMultiAreaSelectionActivity activity = start("TRUE");
		// 08:34:16 to 10:13:29 on 8 July: kept while it ends at or after the window's start.
		String product = CROSSING.get(0);
		assertEquals(1, filtered(activity, product, local(8, 9, 0), local(10, 9, 0)));
		assertEquals(1, filtered(activity, product, local(8, 10, 13) + 29000, local(10, 10, 13)));
		assertEquals(0, filtered(activity, product, local(8, 10, 30), local(10, 10, 30)));
		// A product after the window's end is kept too.
		assertEquals(1, filtered(activity, product, local(5, 0, 0), local(7, 0, 0)));
		// Only names with exactly two stamps are read.
		assertEquals(0, filtered(activity, product.replace("_C001", "_20110708T101329_C001"), local(8, 0, 0), local(10, 0, 0)));
		assertEquals(0, filtered(activity, "CS_OFFL_SIR_GDR_2__20110708T083416_C001.DBL", local(8, 0, 0), local(10, 0, 0)));
	}

	@Test
	public void downloadAsksWhenTheLastProductIsOutsideTheWindow() {
		CloudMultiAreaSelectionActivity activity = start("FALSE");
		// Last in the list, a product that ended before the window's start.
		ReflectionHelpers.<List<String>>getField(activity, "_cloud_products_names").add("CS_OFFL_SIR_GDR_2__20110706T050501_20110706T064415_C001.DBL");
		activity.findViewById(R.id.cloud_area_sel_download_button).performClick();
		HostHelper.idle();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.cloud_area_selection_progressBar).getVisibility());
		confirmDownload("Number of products: 3\nMemory stimated: 26.70Mb");
	}

	@Test
	public void resumedAfterSomeIndexRepliesWaitsForEveryReplyAgain() throws Exception {
		HostHelper.setUpDevice();
		ActivityController<CloudMultiAreaSelectionActivity> controller = Robolectric.buildActivity(CloudMultiAreaSelectionActivity.class, intent()).setup();
		CloudMultiAreaSelectionActivity activity = controller.get();
		// The three index requests go out after the TLE history; one is answered, then the user leaves.
		for (long end = System.currentTimeMillis() + 30000; ReflectionHelpers.<Integer>getField(activity, "_http_request_n") < 3
				&& System.currentTimeMillis() < end; Thread.sleep(5))
			shadowOf(Looper.getMainLooper()).idle();
		answer(1);
		controller.pause().stop();
		HostHelper.idle();

		// Coming back sends the three requests again, and the list waits for all their replies.
		controller.restart().resume();
		answer(2);
		assertFalse(activity.findViewById(R.id.area_zoom_seekBar).isEnabled());
		HostHelper.idle();
		assertEquals(6, ReflectionHelpers.<List<String>>getField(activity, "_cloud_products_names").size());
		assertTrue(activity.findViewById(R.id.area_zoom_seekBar).isEnabled());
	}

	/** Runs the next index requests the activity started, then delivers their replies. */
	private static void answer(int requests) {
		for (int i = 0; i < requests; i++) {
			Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			ReflectionHelpers.callInstanceMethod(Robolectric.buildService(BroadcastIntentService.class, request).create().get(),
					"onHandleIntent", ClassParameter.from(Intent.class, request));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the area selection for the 48 h from 8 July. */
	private CloudMultiAreaSelectionActivity start(String cloud_enabled) {
		SocketClient.getInstance().closeSocket();
		RuntimeEnvironment.getApplication().getSharedPreferences(UtilsActivity.CLOUD_SETTINGS, 0).edit()
				.putString("UUID_cloud", _uuid).putString("Cloud_enabled", cloud_enabled).commit();
		return HostHelper.start(CloudMultiAreaSelectionActivity.class, intent()).get();
	}

	private static Intent intent() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudMultiAreaSelectionActivity.class);
		intent.putExtra("from_picker_date", local(8, 0, 0));
		intent.putExtra("to_picker_date", local(10, 0, 0));
		return intent;
	}

	/** How many selected products one product gives with the window from .. to. */
	private static int filtered(CloudMultiAreaSelectionActivity activity, String product, long from, long to) {
		NativeInterface.AndroidCloudAreaSelectionInterface area = ReflectionHelpers.getField(activity, "_cloud_area_selection");
		area.clearCloudAreaSelectionOrbitsModel();
		ReflectionHelpers.setField(activity, "_datetime_from", from);
		ReflectionHelpers.setField(activity, "_datetime_to", to);
		ReflectionHelpers.callInstanceMethod(activity, "buildOrbitByProductName",
				ClassParameter.from(String.class, product), ClassParameter.from(int.class, 1));
		HostHelper.idle();
		return area.getcloudAreaSelectionSelectedProductNamesCount();
	}

	private static List<String> selected(CloudMultiAreaSelectionActivity activity) {
		NativeInterface.AndroidCloudAreaSelectionInterface area = ReflectionHelpers.getField(activity, "_cloud_area_selection");
		List<String> names = new ArrayList<>();
		for (int i = 0; i < area.getcloudAreaSelectionSelectedProductNamesCount(); i++)
			names.add(area.getCloudAreaSelectionSelectedProductName(i));
		return names;
	}

	private static void confirmDownload(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Confirm download", shadowOf(dialog).getTitle().toString());
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		HostHelper.idle();
	}

	private static long local(int day, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(2011, Calendar.JULY, day, hour, minute);
		return calendar.getTimeInMillis();
	}
}
