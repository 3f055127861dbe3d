/*
 * Tests DataProductsActivity, which gets a start time in the picker_date extra. It reads the TLE
 * history, asks BroadcastIntentService for each day's index over a three-day window, and lists the
 * products whose times fall in it. The range buttons browse that list and wrap round at its ends,
 * and the Next button opens DataVisualizationActivity for the shown product. The shown product is
 * kept in the static _data_product_name, so start() resets it before each screen. Other tests
 * cover where Back leads depending on ProductsFrom, a screen stopped mid-load, products ending
 * before the window, and how three screens test a name for baseline D.
 */
package it.mivador.android.esacryosatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * The data products screen (J18) over the served TLE history and day index files.
 */
@RunWith(RobolectricTestRunner.class)
public class DataProductsActivityTest {

	static final String DATA = "stubs/data/www/webiphone/CryosatApp/";
	/**
	 * This baseline D product is served from the 9 July index, inside the 8 to 10 July window.
	 */
	static final String D_PRODUCT = "CS_OFFL_SIR_GDR_2__20110709T041054_20110709T055004_D001_iOS.DBL";

	@Test
	public void productsOfTheWindowAreListedBrowsedAndOpened() throws Exception {
		// A start on 8 July gives a window of 8, 9 and 10 July.
		ActivityController<DataProductsActivity> controller = start(new GregorianCalendar(2011, Calendar.JULY, 8).getTimeInMillis());
		DataProductsActivity activity = controller.get();

		// The expected history is the file's lines, each ending in a newline.
		assertEquals(String.join("\n", Files.readAllLines(Paths.get(DATA + "cryosat2_tle.txt"))) + "\n",
				ReflectionHelpers.getField(activity, "_tle_history"));
		List<String> expected = new ArrayList<>();
		for (String day : new String[] { "20110708", "20110709", "20110710" })
			expected.addAll(Files.readAllLines(Paths.get(DATA + "Data/Index/" + day + ".idx")));
		// The day service answers the days one at a time in request order; the list keeps the order of the answers.
		List<String> names = ReflectionHelpers.getField(activity, "_data_products_names");
		assertEquals(expected.size(), names.size());
		// Equal sizes together with equal sets show that each expected name is listed exactly
		// once.
		assertEquals(new HashSet<>(expected), new HashSet<>(names));
		assertShown(activity, names.get(0));
		for (int id : new int[] { R.id.data_products_next_btn, R.id.data_products_range_prev_btn, R.id.data_products_range_next_btn })
			assertTrue(activity.findViewById(id).isEnabled());

		// d clicks of Next, starting from the first product, reach D_PRODUCT.
		int d = names.indexOf(D_PRODUCT);
		for (int i = 0; i < d; i++)
			activity.findViewById(R.id.data_products_range_next_btn).performClick();
		HostHelper.idle();
		assertShown(activity, D_PRODUCT);
		// For baseline D the shown name drops "_iOS" and ends in ".nc".
		assertEquals("CS_OFFL_SIR_GDR_2__20110709T041054_20110709T055004_D001.nc", text(activity, R.id.data_products_name));
		activity.findViewById(R.id.data_products_range_prev_btn).performClick();
		HostHelper.idle();
		// Prev from index d shows (d + size - 1) % size: with d = 0 and nine products, that is
		// index 8, the last.
		assertShown(activity, names.get((d + names.size() - 1) % names.size()));
		// One more Next returns to D_PRODUCT before the Next button is pressed.
		activity.findViewById(R.id.data_products_range_next_btn).performClick();
		HostHelper.idle();

		activity.findViewById(R.id.data_products_next_btn).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(DataVisualizationActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(D_PRODUCT, next.getStringExtra("product_name"));
		// Characters 19 to 34 are the name's first stamp, "20110709T041054", and 35 to 50 its
		// second. The values are compared in whole seconds.
		assertEquals(millis(D_PRODUCT.substring(19, 34)) / 1000, next.getLongExtra("product_datetime_from", 0) / 1000);
		assertEquals(millis(D_PRODUCT.substring(35, 50)) / 1000, next.getLongExtra("product_datetime_to", 0) / 1000);

		// Back from the visualization the list is built again and shows its first product; Next goes on from it.
		controller.pause().stop().restart().resume();
		HostHelper.idle();
		assertShown(activity, names.get(0));
		activity.findViewById(R.id.data_products_range_next_btn).performClick();
		HostHelper.idle();
		assertShown(activity, names.get(1));
	}

	@Test
	public void daysWithoutProductsShowTheAlert() {
		// Past the served range: no day of the window has an index.
		DataProductsActivity activity = start(new GregorianCalendar(2011, Calendar.JULY, 11).getTimeInMillis()).get();

		// When no day in the window has an index, the alert is shown, the name stays empty and
		// browsing is disabled.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Unable to request CryoSat-2 data index information!", shadowOf(alert).getMessage().toString());
		assertEquals("", text(activity, R.id.data_products_name));
		assertFalse(activity.findViewById(R.id.data_products_range_next_btn).isEnabled());
	}

	@Test
	public void backReturnsToDataOrToCloud() throws Exception {
		// Back pressed while the index files are still loading: the screen stops with them pending.
		HostHelper.setUpDevice();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DataProductsActivity.class);
		intent.putExtra("picker_date", new GregorianCalendar(2011, Calendar.JULY, 8).getTimeInMillis());
		// Built with the plain controller, so the test drives every lifecycle step itself.
		ActivityController<DataProductsActivity> controller = Robolectric.buildActivity(DataProductsActivity.class, intent).setup();
		controller.get().findViewById(R.id.data_products_back_btn).performClick();
		assertTrue(controller.get().isFinishing());
		// The screen is destroyed with loads still pending, and the started intent is read
		// afterwards.
		controller.pause().stop().destroy();
		HostHelper.idle();
		Intent data = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(DataActivity.class.getName(), data.getComponent().getClassName());
		// The default here is true, so reading false proves the extra was set to false.
		assertFalse(data.getBooleanExtra("access_fragment_on", true));

		// ProductsFromCloud makes Back go to CloudActivity instead of DataActivity.
		RuntimeEnvironment.getApplication().getSharedPreferences(UtilsActivity.CLOUD_SETTINGS, 0).edit()
				.putString("ProductsFrom", "ProductsFromCloud").commit();
		DataProductsActivity activity = start(new GregorianCalendar(2011, Calendar.JULY, 8).getTimeInMillis()).get();
		activity.findViewById(R.id.data_products_back_btn).performClick();
		assertEquals(CloudActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void stoppedAfterADayAnsweredListsTheWindowOnResume() throws Exception {
		HostHelper.setUpDevice();
		ReflectionHelpers.setStaticField(DataProductsActivity.class, "_data_product_name", "");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DataProductsActivity.class);
		intent.putExtra("picker_date", new GregorianCalendar(2011, Calendar.JULY, 8).getTimeInMillis());
		ActivityController<DataProductsActivity> controller = Robolectric.buildActivity(DataProductsActivity.class, intent).setup();
		// Once the TLE history is read, the first day answers; the screen stops before the other two.
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Waits up to 3000 rounds of 10 ms, about 30 s, for the first day's service request. The
		// main looper is idled on each round, so the TLE read's result can be handled.
		for (int i = 0; i < 3000 && app.peekNextStartedService() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// getNextStartedService takes the request out of the queue. The service is then run by
		// hand, so exactly one day answers before the stop.
		Intent day = app.getNextStartedService();
		Object service = Robolectric.buildService(BroadcastIntentService.class, day).create().get();
		ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, day));
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause().stop();
		HostHelper.idle();

		// Asked again, the window's three days give its six products, each one to browse.
		controller.restart().resume();
		HostHelper.idle();
		Set<String> shown = new HashSet<>();
		// Six clicks of Next; six distinct names show that no product was lost or listed twice
		// across the stop.
		for (int i = 0; i < 6; i++) {
			controller.get().findViewById(R.id.data_products_range_next_btn).performClick();
			HostHelper.idle();
			shown.add(text(controller.get(), R.id.data_products_name));
		}
		assertEquals(6, shown.size());
	}

	@Test
	public void productsEndingBeforeTheWindowAreLeftOut() {
		// From noon: the 1 July product of the night ends before the window, the evening one is in.
		DataProductsActivity activity = start(new GregorianCalendar(2011, Calendar.JULY, 1, 12, 0).getTimeInMillis()).get();
		// Six entries are listed for this window.
		assertEquals(6, ReflectionHelpers.<List<String>>getField(activity, "_data_products_names").size());

		Set<String> shown = new HashSet<>();
		// Six steps go once round the list, since Next wraps at the end, and the shown names are
		// collected as a set.
		for (int i = 0; i < 6; i++) {
			shown.add(text(activity, R.id.data_products_name));
			activity.findViewById(R.id.data_products_range_next_btn).performClick();
			HostHelper.idle();
		}
		Set<String> expected = new HashSet<>();
		expected.add("CS_OFFL_SIR_GDR_2__20110701T195034_20110701T212950_D001.nc");
		expected.add("CS_OFFL_SIR_GDR_2__20110702T084052_20110702T102005_C001.DBL");
		expected.add("CS_OFFL_SIR_GDR_2__20110702T184519_20110702T202434_C001.DBL");
		expected.add("CS_OFFL_SIR_GDR_2__20110703T061241_20110703T075157_C001.DBL");
		expected.add("CS_OFFL_SIR_GDR_2__20110703T192708_20110703T210623_C001.DBL");
		assertEquals(expected, shown);
	}

	@Test
	public void baselineDIsReadFromEachScreensFormOfTheName() {
		String d = D_PRODUCT;
		String c = "CS_OFFL_SIR_GDR_2__20110708T083416_20110708T101329_C001_iOS.DBL";
		// The products screen and the area selection check the name without "_iOS".
		Object products = Robolectric.buildActivity(DataProductsActivity.class).get();
		assertTrue(check(products, "getHasUserData", d.replace("_iOS", "")));
		assertFalse(check(products, "getHasUserData", c.replace("_iOS", "")));
		assertFalse(check(products, "getHasUserData", d));
		Object area = Robolectric.buildActivity(CloudMultiAreaSelectionActivity.class).get();
		assertTrue(check(area, "isBaselineD", d.replace("_iOS", "")));
		assertFalse(check(area, "isBaselineD", c.replace("_iOS", "")));
		assertFalse(check(area, "isBaselineD", d));
		// The visualization checks the name as listed, and a short name never.
		Object visualization = Robolectric.buildActivity(DataVisualizationActivity.class).get();
		assertTrue(check(visualization, "isBaselineD", d));
		assertFalse(check(visualization, "isBaselineD", c));
		assertFalse(check(visualization, "isBaselineD", d.replace("_iOS", "")));
		assertFalse(check(visualization, "isBaselineD", "_D001_iOS.DBL"));
	}

	private static ActivityController<DataProductsActivity> start(long picker_date) {
		// The shown product lives in a static field that outlives each screen.
		ReflectionHelpers.setStaticField(DataProductsActivity.class, "_data_product_name", "");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DataProductsActivity.class);
		intent.putExtra("picker_date", picker_date);
		return HostHelper.start(DataProductsActivity.class, intent);
	}

	/** The shown name (without "_iOS", ".nc" for baseline D) and times are the product's. */
	private static void assertShown(Activity activity, String product) throws Exception {
		// This mirrors the screen's naming: "_iOS" is dropped and only "_D001.DBL" becomes ".nc",
		// so C001 names keep ".DBL".
		assertEquals(product.replace("_iOS", "").replace("_D001.DBL", "_D001.nc"), text(activity, R.id.data_products_name));
		// hh with aa gives 12-hour times with AM/PM, in the default locale and time zone.
		SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy, hh:mm:ss aa");
		assertEquals(format.format(millis(product.substring(19, 34))), text(activity, R.id.data_products_from_label));
		assertEquals(format.format(millis(product.substring(35, 50))), text(activity, R.id.data_products_to_label));
	}

	static long millis(String stamp) throws Exception {
		// Parses in the default time zone, the same one the labels are formatted in.
		return new SimpleDateFormat("yyyyMMdd'T'HHmmss").parse(stamp).getTime();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean check(Object activity, String method, String name) {
		Object result = ReflectionHelpers.callInstanceMethod(activity, method, ReflectionHelpers.ClassParameter.from(String.class, name));
		// Handles a method that returns either a Boolean or a string; anything other than true or
		// "true" counts as false.
		return result instanceof Boolean ? (Boolean) result : "true".equals(result);
	}
}
