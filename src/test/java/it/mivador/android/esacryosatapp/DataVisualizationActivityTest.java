/*
 * Starts DataVisualizationActivity on a served product with start(), then checks the screen
 * against the product file's VAR and REC lines, which lines() reads straight from disk. The tests
 * cover the labels, the chart's dataset and renderer, the options dialog, the zoom bar, touch
 * panning, the mail intent and the cloud request. Private fields and methods such as _dataset,
 * _chart_axis_mid and prepareVariableValuesAndStats are reached through ReflectionHelpers, so
 * renaming them in the activity breaks these tests at run time. assertCursor maps a sample index
 * back to its REC line to rebuild the expected cursor labels.
 */
package it.mivador.android.esacryosatapp;

import static it.mivador.android.esacryosatapp.DataProductsActivityTest.DATA;
import static it.mivador.android.esacryosatapp.DataProductsActivityTest.D_PRODUCT;
import static it.mivador.android.esacryosatapp.DataProductsActivityTest.millis;
import static it.mivador.android.esacryosatapp.DataProductsActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The data visualization screen (J19-J24) over a served baseline D product.
 */
@RunWith(RobolectricTestRunner.class)
public class DataVisualizationActivityTest {

	/**
	 * The name the screen and the mail subject show for D_PRODUCT; it is compared as a whole
	 * string in both places.
	 */
	private static final String D_SHOWN = "CS_OFFL_SIR_GDR_2__20110709T041054_20110709T055004_D001.nc";

	@Test
	public void productIsParsedAndChartedInColourRuns() throws Exception {
		DataVisualizationActivity activity = start(D_PRODUCT);

		assertEquals(D_SHOWN, text(activity, R.id.data_product_name));
		assertEquals("Surface Height", text(activity, R.id.data_variable_name));
		// The variable's thresholds, -5000 and 1000 counts of 0.01 m.
		assertEquals("-50.00 m", text(activity, R.id.variable_min_value_textv));
		assertEquals("10.00 m", text(activity, R.id.variable_max_value_textv));
		// The cursor starts on the sample whose index the activity keeps in _chart_axis_mid, so
		// its labels must match that REC line.
		assertCursor(activity, ReflectionHelpers.<Integer>getField(activity, "_chart_axis_mid"));

		XYMultipleSeriesDataset dataset = ReflectionHelpers.getField(activity, "_dataset");
		XYMultipleSeriesRenderer renderer = ReflectionHelpers.getField(activity, "_multiSeriesRenderer");
		// More than one series means the samples were split into runs; each series needs its own
		// renderer, hence the equal counts.
		assertTrue(dataset.getSeriesCount() > 1);
		assertEquals(dataset.getSeriesCount(), renderer.getSeriesRendererCount());
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			// Neighbouring runs never share a colour: a new series starts only where the colour
			// changes.
			if (s > 0)
				assertNotEquals(renderer.getSeriesRendererAt(s - 1).getColor(), renderer.getSeriesRendererAt(s).getColor());
			XYSeries series = dataset.getSeriesAt(s);
			assertTrue(series.getItemCount() > 0);
			// Every value is drawn inside the chart's height.
			for (int i = 0; i < series.getItemCount(); i++)
				assertTrue(series.getY(i) >= renderer.getYAxisMin() && series.getY(i) <= renderer.getYAxisMax());
		}

		// A first sample in black opens the first run all the same.
		List<List<Float>> values = ReflectionHelpers.callInstanceMethod(activity, "prepareVariableValuesAndStats");
		// The test treats rows 2 to 4 of the prepared lists as the colour channels of each sample;
		// zeroing entry 0 of each makes the first sample 0,0,0.
		for (int c = 2; c < 5; c++)
			values.get(c).set(0, 0f);
		// initializeChart refills the same _dataset and renderer objects read above, so the
		// earlier references still see the new series; 0.01 is the same 0.01 m per count the
		// thresholds use.
		ReflectionHelpers.callInstanceMethod(activity, "initializeChart", ReflectionHelpers.ClassParameter.from(ArrayList.class, values),
				ReflectionHelpers.ClassParameter.from(String.class, ""), ReflectionHelpers.ClassParameter.from(String.class, ""),
				ReflectionHelpers.ClassParameter.from(float.class, 0.01f));
		assertTrue(dataset.getSeriesCount() > 1);
		// The black first sample must still own series 0, drawn as opaque black 0xff000000, rather
		// than being dropped.
		assertEquals(0xff000000, renderer.getSeriesRendererAt(0).getColor());
	}

	@Test
	public void missingProductShowsTheAlert() throws Exception {
		// No file is served under this name, so parsing fails; 20110703T010000 and 20110703T024000
		// become the intent's two times.
		DataVisualizationActivity activity = start("CS_OFFL_SIR_GDR_2__20110703T010000_20110703T024000_C001_iOS.DBL");

		assertEquals("Unable to retrieve CryoSat-2 data products.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// With no product, the options button stays disabled, so no variable dialog can open on
		// empty data.
		assertFalse(activity.findViewById(R.id.data_visualization_options_btn).isEnabled());
	}

	@Test
	public void optionsListTheVariablesAndDoneShowsThePickedOne() throws Exception {
		DataVisualizationActivity activity = start(D_PRODUCT);
		AlertDialog dialog = options(activity);

		ViewGroup layout = (ViewGroup) dialog.findViewById(R.id.dialog_dataopt_layout);
		// The radio group is the last child of the dialog layout.
		RadioGroup group = (RadioGroup) layout.getChildAt(layout.getChildCount() - 1);
		List<String> names = new ArrayList<>();
		for (String[] variable : lines(D_PRODUCT, "VAR;"))
			names.add(variable[1]);
		// The dialog lists variables in case-insensitive name order, so the file's order is sorted
		// the same way before comparing.
		names.sort(String.CASE_INSENSITIVE_ORDER);
		List<String> listed = new ArrayList<>();
		// Buttons sit at even indexes with another child between each pair, so button k is child
		// 2k, as the clicks below also assume.
		for (int i = 0; i < group.getChildCount(); i += 2) {
			RadioButton button = (RadioButton) group.getChildAt(i);
			listed.add(button.getText().toString());
			// Snow Depth holds only its fill value.
			int colour = button.getText().toString().equals("Snow Depth") ? 0xffff0000 : 0xffffffff;
			assertEquals(button.getText().toString(), colour, button.getCurrentTextColor());
		}
		assertEquals(names, listed);

		TextView description = (TextView) dialog.findViewById(R.id.data_dialog_description);
		group.getChildAt(2 * names.indexOf("Snow Depth")).performClick();
		assertEquals("Not available for this product.", description.getText().toString());
		group.getChildAt(2 * names.indexOf("Sea Ice Freeboard")).performClick();
		assertEquals("Ice surface height above the local sea level.", description.getText().toString());

		// The positive button applies the pick; idle() lets the chart and labels be rebuilt before
		// they are read.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		HostHelper.idle();
		assertEquals("Sea Ice Freeboard", text(activity, R.id.data_variable_name));
		assertEquals("-0.50 m", text(activity, R.id.variable_min_value_textv));
		// The new thresholds replace the old ones: Sea Ice Freeboard reads -0.50 to 1.50 m.
		assertEquals("1.50 m", text(activity, R.id.variable_max_value_textv));

		// Another one picked, then the checked one again: the next dialog opens with that one checked.
		dialog = options(activity);
		// The dialog marks the button for the variable on screen with this id.
		View checked = dialog.findViewById(R.id.dialogCheckedRadioButton);
		((ViewGroup) checked.getParent()).getChildAt(0).performClick();
		checked.performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		dialog = options(activity);
		// Done after picking the shown variable again keeps Sea Ice Freeboard on screen, so the
		// new dialog marks it once more.
		assertEquals("Sea Ice Freeboard", ((RadioButton) dialog.findViewById(R.id.dialogCheckedRadioButton)).getText().toString());
	}

	/**
	 * Clicks the options button, lets the dialog be built, and returns the latest alert dialog
	 * Robolectric recorded.
	 */
	private static AlertDialog options(DataVisualizationActivity activity) {
		activity.findViewById(R.id.data_visualization_options_btn).performClick();
		HostHelper.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void zoomBarSetsTheZoom() throws Exception {
		DataVisualizationActivity activity = start(D_PRODUCT);
		SeekBar zoom = (SeekBar) activity.findViewById(R.id.variable_zoom_seekbar);
		assertTrue(zoom.isEnabled());
		// The starting label reads "x: 50.00"; labels written after a bar change have no colon.
		assertEquals("x: 50.00", text(activity, R.id.variable_zoom_label));

		// setProgress calls the bar's listener, which shows progress / 100: 12345 gives 123.45.
		zoom.setProgress(12345);
		assertEquals("x 123.45", text(activity, R.id.variable_zoom_label));
	}

	@Test
	public void dragPansTheChartAndTheCursorFollows() throws Exception {
		DataVisualizationActivity activity = start(D_PRODUCT);
		GraphicalView chart = ReflectionHelpers.getField(activity, "_data_chart");
		XYMultipleSeriesRenderer renderer = ReflectionHelpers.getField(activity, "_multiSeriesRenderer");
		// The window's left edge before the drag, to compare against afterwards.
		double x_min = renderer.getXAxisMin();

		// A drag to the left that rests before lifting (no fling).
		long time = SystemClock.uptimeMillis();
		// Five points moving left by 50 px, then by only 5, so the finger is almost still when it
		// lifts.
		float[] xs = { 200, 150, 100, 50, 45 };
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			// All events share one down time and come 20 ms apart, as a real gesture would.
			chart.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, action, xs[i], 50, 0));
		}
		// The lift comes at 100 ms at the last move's position, ending the drag with no further
		// motion.
		chart.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 45, 50, 0));
		HostHelper.idle();

		// A drag to the left shows later samples, so the window's x minimum grows.
		assertTrue(renderer.getXAxisMin() > x_min);
		// 1 Hz samples: the sample at the centre of the window is its x in seconds.
		assertCursor(activity, Math.round((float) ((renderer.getXAxisMin() + renderer.getXAxisMax()) / 2.0)));
	}

	@Test
	public void mailCarriesThePlotOfTheShownProduct() throws Exception {
		DataVisualizationActivity activity = start(D_PRODUCT);
		// The mail is sent from a thread of the activity's own that idle() can't see, so the wait
		// below polls for the chooser.
		activity.findViewById(R.id.variable_mail_btn).performClick();
		// The mail is composed on the app's own thread.
		HostHelper.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

		// The started intent is a chooser; the send intent travels inside it as EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("ESA CryoSat product: " + D_SHOWN, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The plot is written to this path under the app's files dir; a non-zero length means
		// something was drawn into it.
		File plot = new File(activity.getFilesDir(), "screenIm/CryoSat_SurfaceHeigh_Plot.png");
		assertTrue(plot.length() > 0);
		List<String> files = new ArrayList<>();
		// Each attachment is a content URI from the package's provider authority, not a file path;
		// its last segment is the file name.
		for (Uri uri : mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
			assertEquals("content", uri.getScheme());
			assertEquals(activity.getPackageName() + ".provider", uri.getAuthority());
			files.add(uri.getLastPathSegment());
		}
		// On failure, the message lists the attached names.
		assertTrue(files.toString(), files.contains(plot.getName()));

		// A plot that can't be drawn (no size) ends the wait all the same.
		View range = activity.findViewById(R.id.layoutDataProductsRange);
		// Hiding the range layout and giving it zero size leaves the plot nothing to draw.
		range.setVisibility(View.GONE);
		range.layout(0, 0, 0, 0);
		activity.findViewById(R.id.variable_mail_btn).performClick();
		// The wait dialog is read right after the click, while the mail work is still running.
		Dialog wait = ReflectionHelpers.getField(activity, "_progress_mail_dialog");
		// idleUntil throws after 30 s, so this fails if the dialog is never dismissed.
		HostHelper.idleUntil(() -> !wait.isShowing());
	}

	@Test
	public void cloudDownloadSendsTheShownProductOrAlerts() throws Exception {
		String uuid = UUID.randomUUID().toString();
		// These three cloud settings, read at start, make the cloud button visible.
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(UtilsActivity.CLOUD_SETTINGS, 0);
		prefs.edit().putString("ProductsFrom", "ProductsFromCloud").putString("Cloud_enabled", "TRUE")
				.putString("UUID_cloud", uuid).commit();
		// An earlier test may have left the shared socket open.
		SocketClient.getInstance().closeSocket();
		DataVisualizationActivity activity = start(D_PRODUCT);
		View cloud = activity.findViewById(R.id.cloud_btn);
		assertEquals(View.VISIBLE, cloud.getVisibility());

		cloud.performClick();
		// The positive button confirms the download; idle() lets the request reach the server.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		HostHelper.idle();
		List<String> operations = new ArrayList<>();
		// Connects to the same cloud server as the app and sends a request made of 3, the UUID and
		// 0, separated by colons.
		try (Socket socket = new Socket(UtilsActivity.CLOUD_SERVER_IP, UtilsActivity.CLOUD_SERVER_PORT)) {
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			out.print("3:" + uuid + ":0");
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// Replies arrive one per line until "endmonitor"; everything after the first ", " of a
			// line is kept.
			for (String line; !(line = in.readLine()).equals("endmonitor"); )
				operations.add(line.substring(line.indexOf(", ") + 2));
		}
		// Without a registration the stand-in keeps it with the "no cloud account" state.
		assertEquals(Arrays.asList(D_SHOWN + ", -4, 1"), operations);

		// With the cloud disabled, a click shows an alert instead of sending.
		prefs.edit().putString("Cloud_enabled", "FALSE").commit();
		cloud.performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your device is NOT connected to the cloud.", shadowOf(alert).getMessage().toString());
		// A dialog needs the screen's window.
		assertSame(activity, ((ContextWrapper) alert.getContext()).getBaseContext());
	}

	@Test
	public void valuesKeepToTheThresholdsAndFillsSitAtTheBottom() throws Exception {
		DataVisualizationActivity activity = start(D_PRODUCT);
		// In a VAR line, fields 5 to 8 act here as scale, fill value, and lower and upper
		// thresholds in raw counts; a REC line holds a time, two positions and one raw value per
		// variable. For A: -5*0.5=-2.5 becomes 1, fill 99 becomes 1, 20*0.5=10 becomes 5. For C:
		// 3*-1=-3, and both the fill and 20*-1=-20 become -10.
		String product = "VAR;A;m;s;2;0.5;99;2;10;thresholds 2..10\n"
				+ "VAR;B;m;s;2;2;99;0;0;no thresholds\n"
				+ "VAR;C;m;s;2;-1;99;0;10;negative scale\n"
				+ "REC;100;0;0;-5;-5;3\n"
				+ "REC;101;0;0;99;99;99\n"
				+ "REC;103;0;0;20;20;20\n";
		byte[] bytes = product.getBytes();
		NativeInterface.AndroidDataVisualizationInterface controller = ReflectionHelpers.getField(activity, "_data_visualization_controller");
		// Parsing replaces the activity's product data, so the checks below see only these three
		// variables.
		controller.parseDataVisualizationProductData(bytes, bytes.length, false);

		// Values beyond the thresholds take them; fills go to the lower one; the range is the thresholds'.
		assertValues(activity, 0, new float[] { 1, 1, 5 }, 1, 5);
		// Without thresholds the range is the data's, fills left out.
		assertValues(activity, 1, new float[] { -10, 0, 40 }, -10, 40);
		// A negative scale puts fills at the max threshold, the lower value.
		assertValues(activity, 2, new float[] { -3, -10, -10 }, 0, -10);
	}

	/**
	 * Switches the shown variable by index, then rebuilds its values and checks the x row, the y
	 * row and the stored min and max.
	 */
	private static void assertValues(DataVisualizationActivity activity, int variable, float[] y, float min, float max) {
		ReflectionHelpers.setField(activity, "_variable_index", variable);
		List<List<Float>> values = ReflectionHelpers.callInstanceMethod(activity, "prepareVariableValuesAndStats");
		// x is each record's time less the first's: 100, 101 and 103 give 0, 1 and 3.
		assertEquals(Arrays.asList(0f, 1f, 3f), values.get(0));
		for (int i = 0; i < y.length; i++)
			assertEquals(y[i], values.get(1).get(i), 0.0001f);
		assertEquals(min, ReflectionHelpers.<Float>getField(activity, "_min_value"), 0.0001f);
		assertEquals(max, ReflectionHelpers.<Float>getField(activity, "_max_value"), 0.0001f);
	}

	/**
	 * Characters 19 to 34 and 35 to 50 of a product name are its start and end stamps, e.g.
	 * 20110703T010000 and 20110703T024000.
	 */
	private static DataVisualizationActivity start(String product) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DataVisualizationActivity.class);
		intent.putExtra("product_name", product);
		intent.putExtra("product_datetime_from", millis(product.substring(19, 34)));
		intent.putExtra("product_datetime_to", millis(product.substring(35, 50)));
		return HostHelper.start(DataVisualizationActivity.class, intent).get();
	}

	/** The cursor labels show the date, position and Surface Height of the product's sample. */
	private static void assertCursor(DataVisualizationActivity activity, int index) throws Exception {
		List<String[]> records = lines(D_PRODUCT, "REC;");
		// Records are indexed in file order, the same order as the chart's samples.
		String[] record = records.get(index);
		// The sample's offset in seconds from the first record: its date is the name's start stamp
		// plus that offset.
		long seconds = Long.parseLong(record[1]) - Long.parseLong(records.get(0)[1]);
		String date = new SimpleDateFormat("MMM dd, yyyy, hh:mm:ss aa").format(millis(D_PRODUCT.substring(19, 34)) + seconds * 1000);
		assertEquals(date, text(activity, R.id.product_date_textView));
		float lat = Float.parseFloat(record[2]);
		float lon = Float.parseFloat(record[3]);
		// Degrees are shown without sign, with S or N taken from the sign; longitude does the same
		// with W or E.
		assertEquals(String.format("Lat:%.2f\u00B0 %s", Math.abs(lat), lat < 0 ? "S" : "N"), text(activity, R.id.product_latitude_textView));
		assertEquals(String.format("Lon:%.2f\u00B0 %s", Math.abs(lon), lon < 0 ? "W" : "E"), text(activity, R.id.product_longitude_textView));
		// Field 4 is the first variable's raw value, so field 6 is Surface Height's; 0.01 m per
		// count, four decimals.
		assertEquals(String.format("%.4f m", Long.parseLong(record[4 + 2]) * 0.01f), text(activity, R.id.variable_average_value_textv));
	}

	/**
	 * Reads the product file from the test data folder and keeps the lines that begin with kind,
	 * split on ';', so field 0 is the kind itself.
	 */
	private static List<String[]> lines(String product, String kind) throws Exception {
		List<String[]> lines = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get(DATA + "Data/Products/" + product)))
			if (line.startsWith(kind))
				lines.add(line.split(";"));
		return lines;
	}
}
