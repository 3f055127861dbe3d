/*
 * Robolectric tests of DataActivity's two tabs. The view tab's date and time pickers are bounded
 * by the downloaded time range, and the from/to labels show a two-day window that is clamped
 * inside it. The access tab's ESA login, Dropbox connect and disconnect, and cloud switch all
 * write the CLOUD_SETTINGS preferences, which the tests read back. startAccessTab clears those
 * preferences and seeds the given pairs, and it closes the static SocketClient first, so each
 * screen opens its own cloud connection. The cloud-switch test then checks on that same
 * connection, with monitor, what the cloud server holds for the device.
 */
package it.mivador.android.esacryosatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;

import it.mivador.android.esacryosatapp.servers.DropboxSignIn;
import it.mivador.android.esacryosatapp.servers.WebServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Data screen (J14-J17) from its start, against the stub servers.
 */
@RunWith(RobolectricTestRunner.class)
public class DataActivityTest {

	@Test
	public void timeRangeSetsThePickersAndTheWindowMovesInsideIt() {
		DataActivity activity = HostHelper.start(DataActivity.class).get();
		DataViewFragment view = activity._fragment_view;
		// time() takes a month counted from 1, so 7 is July. The pickers are bounded to the
		// range's first day, 1 July, and its last day, 10 July.
		assertEquals(time(2011, 7, 1, 0, 0), view._date_picker.getMinDate());
		assertEquals(time(2011, 7, 10, 0, 0), view._date_picker.getMaxDate());
		// The first window ends at the range's end: 10 July minus two days gives 8 July.
		assertLabels(activity, "July 08, 2011, 12:00:00 AM", "July 10, 2011, 12:00:00 AM");
		assertTrue(activity.findViewById(R.id.data_access_btn).isEnabled());

		// DatePicker months count from 0, so 6 is July. Picking 3 July gives a window from 3 July
		// to 5 July.
		view._date_picker.updateDate(2011, 6, 3);
		assertLabels(activity, "July 03, 2011, 12:00:00 AM", "July 05, 2011, 12:00:00 AM");
		// A new hour moves both ends of the window by the same amount.
		view._time_picker.setHour(6);
		assertLabels(activity, "July 03, 2011, 06:00:00 AM", "July 05, 2011, 06:00:00 AM");
		// The listeners keep the milliseconds of the moment of the choice.
		assertEquals(time(2011, 7, 3, 6, 0) / 1000, view._picker_date / 1000);

		// A window starting 9 July would end on 11 July, past the range. It is pulled back to end
		// on 10 July, and the pickers are reset to 8 July at 00:00.
		view._date_picker.updateDate(2011, 6, 9);
		assertLabels(activity, "July 08, 2011, 12:00:00 AM", "July 10, 2011, 12:00:00 AM");
		assertEquals(8, view._date_picker.getDayOfMonth());
		assertEquals(0, view._time_picker.getHour());

		// A day before the range: the picker stops at its first day.
		view._date_picker.updateDate(2011, 5, 20);
		assertLabels(activity, "July 01, 2011, 12:00:00 AM", "July 03, 2011, 12:00:00 AM");

		SharedPreferences prefs = prefs(activity);
		// With ProductsFrom set to the cloud, the click still opens DataProductsActivity and
		// stores an empty ProductsFrom. That is what makes the products screen's Back return here
		// rather than to CloudActivity.
		prefs.edit().putString("ProductsFrom", "ProductsFromCloud").commit();
		Button products = (Button) activity.findViewById(R.id.data_products_btn);
		assertTrue(products.isEnabled());
		products.performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(DataProductsActivity.class.getName(), next.getComponent().getClassName());
		// The extra carries the window's start, 1 July after the clamp above. Values are compared
		// in whole seconds because the milliseconds come from the moment of the choice.
		assertEquals(time(2011, 7, 1, 0, 0) / 1000, next.getLongExtra("picker_date", 0) / 1000);
		assertEquals("", prefs.getString("ProductsFrom", null));
	}

	@Test
	public void failedTimeRangeDownloadAlertsAndLeavesProductsDisabled() {
		DataActivity activity;
		System.setProperty(WebServer.DOWN, "true");
		try {
			activity = HostHelper.start(DataActivity.class).get();
		} finally {
			System.clearProperty(WebServer.DOWN);
		}
		// A failed range download shows this alert and leaves both the Products and Access buttons
		// disabled.
		assertEquals("Unable to download CryoSat-2 data time range information.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(activity.findViewById(R.id.data_products_btn).isEnabled());
		assertFalse(activity.findViewById(R.id.data_access_btn).isEnabled());

		// Without a range there is nothing to clamp a picked date to: the labels wait for one.
		activity._fragment_view._date_picker.updateDate(2011, 6, 3);
		// Idling first gives any posted label update the chance to run, so the empty labels show
		// that none came.
		HostHelper.idle();
		assertLabels(activity, "", "");
	}

	@Test
	public void recreatedScreenKeepsOneFragmentForEachTab() {
		// recreate() goes through the configuration-change path. After it, opening the access tab
		// must leave exactly one child in the container, the access fragment's own view, rather
		// than views stacked from both instances.
		DataActivity activity = HostHelper.start(DataActivity.class).recreate().get();
		HostHelper.idle();
		activity.findViewById(R.id.data_access_btn).performClick();
		HostHelper.idle();
		ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.dataFragmentForChange);
		assertEquals(1, tabs.getChildCount());
		assertSame(activity._fragment_access.getView(), tabs.getChildAt(0));
	}

	@Test
	public void esaAuthorizeChecksTheAccountAtTheFtpServer() throws Exception {
		// The first line of ftp-users holds name:password, so account[0] is the name and
		// account[1] is the password.
		String[] account = Files.readAllLines(Paths.get("stubs/data/ftp-users")).get(0).split(":");
		DataActivity activity = startAccessTab();
		SharedPreferences prefs = prefs(activity);
		// Robolectric's networks (mobile connected) lack the type names a device gives them.
		for (NetworkInfo info : ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
			ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");

		activity.findViewById(R.id.esa_authorize_btn).performClick();
		// A wrong one-letter name with the right password is refused with a toast, and the login
		// dialog comes back as a new instance.
		AlertDialog login = login("a", account[1]);
		assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(login, again);
		assertTrue(again.isShowing());

		login(account[0], account[1]);
		// The check's outcome arrives after the click returns. The wait ends only when both the
		// message and the stored password show that it passed.
		HostHelper.idleUntil(() -> shownMessage().equals("Check passed.") && account[1].equals(prefs.getString("ESA_Password", "")));
		assertEquals("ESA User: " + account[0], text(activity, R.id.esa_user_textv));
		assertEquals(account[0], prefs.getString("ESA_Username", ""));

		// With the cloud enabled, a failed check must also turn the cloud feature off and blank
		// the stored ESA account.
		prefs.edit().putString("Cloud_enabled", "TRUE").commit();
		activity.findViewById(R.id.esa_authorize_btn).performClick();
		login(account[0], account[1] + "x");
		HostHelper.idleUntil(() -> shownMessage().equals("Check failed.") && prefs.getString("Cloud_enabled", "").equals("FALSE"));
		assertEquals("ESA User: none", text(activity, R.id.esa_user_textv));
		assertEquals("", prefs.getString("ESA_Username", null));
		assertEquals("", prefs.getString("ESA_Password", null));
	}

	@Test
	public void cloudConnectSignsInToDropbox() throws Exception {
		// Closes the static socket that an earlier test may have left open.
		SocketClient.getInstance().closeSocket();
		DataActivity activity = HostHelper.start(DataActivity.class).get();
		activity.findViewById(R.id.data_access_btn).performClick();
		HostHelper.idle();
		activity.findViewById(R.id.cloud_connect_btn).performClick();

		// The SDK's sign-in opens Dropbox's page, where the user signs in; then the Data screen resumes.
		assertEquals(AuthActivity.class, HostHelper.startNextActivity().get().getClass());
		// The first line of dropbox-account is the user name the sign-in is expected to show.
		String name = Files.readAllLines(Paths.get("stubs/data/dropbox-account")).get(0);
		HostHelper.idleUntil(() -> text(activity, R.id.dropbox_user_textv).equals("DropBox User: " + name));
		assertEquals("Cloud Disconnect", text(activity, R.id.cloud_connect_btn));
		// The token stored in the preferences is the one DropboxSignIn hands out.
		assertEquals(DropboxSignIn.TOKEN, prefs(activity).getString("Dropbox_AccessToken", null));
	}

	@Test
	public void cloudDisconnectAsksThenForgetsTheDropboxAccount() {
		// The screen is seeded as already connected, with a token, a user and the cloud enabled,
		// so the button reads "Cloud Disconnect".
		DataActivity activity = startAccessTab("Dropbox_AccessToken", "token", "Dropbox_account_user", "Dropbox User", "Cloud_enabled", "TRUE");
		assertEquals("DropBox User: Dropbox User", text(activity, R.id.dropbox_user_textv));
		Button connect = (Button) activity.findViewById(R.id.cloud_connect_btn);
		assertEquals("Cloud Disconnect", connect.getText().toString());

		connect.performClick();
		assertEquals("Are you sure to disconnect from the Cloud?", shownMessage());
		// The positive button confirms the disconnect.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The token is revoked on the app's own thread.
		HostHelper.idleUntil(() -> activity._fragment_access._dbxClient == null);

		SharedPreferences prefs = prefs(activity);
		assertEquals("", prefs.getString("Dropbox_AccessToken", null));
		assertEquals("", prefs.getString("Dropbox_account_user", null));
		assertEquals("FALSE", prefs.getString("Cloud_enabled", null));
		assertEquals("Cloud feature DISABLED", text(activity, R.id.cloud_feature_textv));
		assertEquals("Account Disconnected!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Opening the access tab again refreshes its labels from the cleared preferences.
		activity.findViewById(R.id.data_access_btn).performClick();
		assertEquals("Cloud Connect", connect.getText().toString());
		assertEquals("DropBox User: none", text(activity, R.id.dropbox_user_textv));
	}

	@Test
	public void cloudSwitchRegistersAtTheCloudServerWithBothAccounts() throws Exception {
		// A new id for each run means the operations read back for this device can only come from
		// this test.
		String uuid = UUID.randomUUID().toString();
		String[] account = Files.readAllLines(Paths.get("stubs/data/ftp-users")).get(0).split(":");
		// An ESA account without a Dropbox token is refused, and the switch is turned back off.
		Switch cloud = (Switch) startAccessTab("ESA_Username", account[0], "ESA_Password", account[1]).findViewById(R.id.cloud_switch);
		press(cloud);
		assertEquals("Your device is NOT connected to DropBox.", shownMessage());
		assertFalse(cloud.isChecked());

		// A Dropbox token without an ESA account is refused the same way.
		cloud = (Switch) startAccessTab("Dropbox_AccessToken", "token", "Dropbox_account_user", "Dropbox User").findViewById(R.id.cloud_switch);
		press(cloud);
		assertEquals("ESA Account NOT specified.", shownMessage());
		assertFalse(cloud.isChecked());

		// Only with the id and both accounts stored does the switch stay on and store "TRUE".
		DataActivity activity = startAccessTab("UUID_cloud", uuid, "ESA_Username", account[0], "ESA_Password", account[1],
				"Dropbox_AccessToken", "token", "Dropbox_account_user", "Dropbox User");
		cloud = (Switch) activity.findViewById(R.id.cloud_switch);
		press(cloud);
		assertTrue(cloud.isChecked());
		SharedPreferences prefs = prefs(activity);
		assertEquals("TRUE", prefs.getString("Cloud_enabled", null));
		assertEquals("Cloud feature ENABLED", text(activity, R.id.cloud_feature_textv));

		// The server holds the registration: a product request on the same connection is done, not refused.
		String product = new File("stubs/data/www/webiphone/CryosatApp/Data/Products").list()[0].replace("_iOS", "");
		List<String> operations = monitor(uuid, product);
		// Exactly one operation is held for the device; only its tail, starting with the product
		// name, is checked.
		assertEquals(1, operations.size());
		assertTrue(operations.get(0), operations.get(0).endsWith(", " + product + ", 3, 1"));
		// With the cloud enabled, the Products button opens CloudActivity instead of the products
		// list.
		activity.findViewById(R.id.data_products_btn).performClick();
		assertEquals(CloudActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Turning the switch off clears the flag and disables the Products button.
		press(cloud);
		assertFalse(cloud.isChecked());
		assertEquals("FALSE", prefs.getString("Cloud_enabled", null));
		assertEquals("Cloud feature DISABLED", text(activity, R.id.cloud_feature_textv));
		assertFalse(activity.findViewById(R.id.data_products_btn).isEnabled());
	}

	/** Starts on the access tab with only these preferences stored (key, value, ...). */
	private static DataActivity startAccessTab(String... key_values) {
		// The cloud connection is one static socket, which an earlier activity may have left open.
		SocketClient.getInstance().closeSocket();
		// clear() first, so no keys from earlier tests leak in. The pairs are then read two at a
		// time; an odd count would throw ArrayIndexOutOfBoundsException on the missing value.
		SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences(UtilsActivity.CLOUD_SETTINGS, 0).edit().clear();
		for (int i = 0; i < key_values.length; i += 2)
			editor.putString(key_values[i], key_values[i + 1]);
		editor.commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DataActivity.class);
		// This extra makes the screen open on its access tab.
		intent.putExtra("access_fragment_on", true);
		return HostHelper.start(DataActivity.class, intent).get();
	}

	/** Fills in the login dialog on top and presses Enter. */
	private static AlertDialog login(String name, String password) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.login_name)).setText(name);
		((EditText) dialog.findViewById(R.id.login_password)).setText(password);
		// The dialog is returned so that callers can compare it with the one shown next.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		HostHelper.idle();
		return dialog;
	}

	/** A tap on the switch, which the app tells from its own changes by the pressed state. */
	private static void press(View view) {
		view.setPressed(true);
		view.performClick();
		// Pressed is reset after the click, so a later check the app makes on its own is not taken
		// for a tap.
		view.setPressed(false);
		HostHelper.idle();
	}

	/** The operations the cloud server holds for the device after one more product request. */
	private List<String> monitor(String uuid, String product) {
		SocketClient client = SocketClient.getInstance();
		// Both writes go over the shared static socket and must succeed.
		// SocketClientTest.readMonitor then reads the server's reply to the second command.
		assertTrue(client.writeToStream("1:" + uuid + ":" + product));
		assertTrue(client.writeToStream("3:" + uuid + ":0"));
		return SocketClientTest.readMonitor(client);
	}

	private static String shownMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Gives "" when there is no dialog or it has no message, as with a custom-view dialog, so
		// the idleUntil predicates can call equals without a null check.
		return dialog == null || shadowOf(dialog).getMessage() == null ? "" : shadowOf(dialog).getMessage().toString();
	}

	private static void assertLabels(DataActivity activity, String from, String to) {
		assertEquals(from, text(activity, R.id.data_acquisition_from_label));
		assertEquals(to, text(activity, R.id.data_acquisition_to_label));
	}

	private static String text(DataActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static SharedPreferences prefs(DataActivity activity) {
		return activity.getSharedPreferences(UtilsActivity.CLOUD_SETTINGS, 0);
	}

	/** Local time, as the app reads the range's stamps. */
	static long time(int year, int month, int day, int hour, int minute) {
		// The calendar is local, matching how the app reads the range's stamps.
		Calendar calendar = Calendar.getInstance();
		// clear() zeroes every field, milliseconds included, so equal arguments always give equal
		// values.
		calendar.clear();
		// Calendar months count from 0, hence month - 1: time(2011, 7, 1, 0, 0) is local midnight
		// on 1 July 2011.
		calendar.set(year, month - 1, day, hour, minute, 0);
		return calendar.getTimeInMillis();
	}
}
