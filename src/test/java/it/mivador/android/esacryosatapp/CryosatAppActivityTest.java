/*
 * Robolectric tests that start CryosatAppActivity through HostHelper and check what the start
 * leaves behind: the cloud-settings preferences, the licence dialog and its re-check, the news
 * ticker text, the screens the menu buttons launch, and the exit dialog shown on Back. The ticker
 * test takes its expected titles from MissionActivityTest.feedItems. The feed-error test sets the
 * WebServer.DOWN system property only around the start and clears it in a finally block, so later
 * tests find the server up.
 */
package it.mivador.android.esacryosatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import it.mivador.android.esacryosatapp.servers.WebServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CryosatAppActivityTest {

	@Test
	public void startKeepsOneCloudIdAndTheLicenceIsRefused() {
		CryosatAppActivity activity = HostHelper.start(CryosatAppActivity.class).get();

		// Mode 0 is Context.MODE_PRIVATE. The empty default lets isEmpty() tell a missing id from
		// a stored one.
		SharedPreferences prefs = activity.getSharedPreferences(UtilsActivity.CLOUD_SETTINGS, 0);
		String uuid = prefs.getString("UUID_cloud", "");
		assertFalse(uuid.isEmpty());
		// The cloud flag is stored as the string "FALSE", not as a boolean, and a fresh start
		// leaves it off.
		assertEquals("FALSE", prefs.getString("Cloud_enabled", ""));

		// The licence refusal leaves this alert as the latest one. Its positive button is "Get
		// App" and its negative button is "Exit".
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Unlicensed App", shadowOf(dialog).getTitle().toString());
		assertEquals("Get App", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		// Re-Check asks the licence server again, and is refused again.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// The re-check's answer only turns into a dialog after pending work has run, so the new
		// dialog is read after idling.
		HostHelper.idle();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		// A different instance proves that a new dialog was built for the second refusal, rather
		// than the first one being kept open.
		assertNotSame(dialog, again);
		assertTrue(again.isShowing());
		assertEquals("Unlicensed App", shadowOf(again).getTitle().toString());

		// A second start over the same preferences must keep the stored id rather than make
		// another, so it must still equal the first start's value.
		HostHelper.start(CryosatAppActivity.class);
		assertEquals(uuid, prefs.getString("UUID_cloud", ""));
	}

	@Test
	public void newsTickerHoldsTheFirstThreeTitlesOfEachFeed() throws Exception {
		CryosatAppActivity activity = HostHelper.start(CryosatAppActivity.class).get();

		// The ticker is a single text, so each title is looked for as a substring.
		String ticker = ((TextView) activity.findViewById(R.id.news_text)).getText().toString();
		for (String feed : new String[] { "news,cryosat", "cryosat-operational-news" }) {
			List<String[]> items = MissionActivityTest.feedItems(feed);
			// The title is the assertion message, and containment is expected only for indexes
			// under 3. With five items, items 0 to 2 must appear and items 3 and 4 must not, for
			// each of the two feeds.
			for (int i = 0; i < items.size(); i++)
				assertEquals(items.get(i)[0], i < 3, ticker.contains(items.get(i)[0]));
		}
	}

	@Test
	public void newsTickerTellsTheFeedError() {
		CryosatAppActivity activity;
		// The finally clears the property even if the start throws, so only this start sees the
		// failing server.
		System.setProperty(WebServer.DOWN, "true");
		try {
			activity = HostHelper.start(CryosatAppActivity.class).get();
		} finally {
			System.clearProperty(WebServer.DOWN);
		}
		String ticker = ((TextView) activity.findViewById(R.id.news_text)).getText().toString();
		// Only the prefix is fixed, because the rest is the error's own detail; the ticker is
		// passed as the message so a failure shows it.
		assertTrue(ticker, ticker.startsWith("Error getting rss feed: "));
	}

	@Test
	public void menuButtonsOpenTheirScreens() {
		CryosatAppActivity activity = HostHelper.start(CryosatAppActivity.class).get();
		// These are parallel arrays: button i must start screens[i], so the two orders must match.
		int[] buttons = { R.id.credits_btn, R.id.model3d_btn, R.id.tracking_btn, R.id.mission_btn, R.id.data_btn };
		Class<?>[] screens = { CreditsActivity.class, Model3DActivity.class, TrackingActivity.class,
				MissionActivity.class, DataActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			// getNextStartedActivity takes the intent out of the queue, so each turn of the loop
			// sees only the intent from its own click.
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void backAsksBeforeClosing() {
		CryosatAppActivity activity = HostHelper.start(CryosatAppActivity.class).get();

		// The first Back opens the custom exit dialog. Pressing No must dismiss it and leave the
		// activity running.
		pressBack(activity);
		Dialog exit_dialog = ShadowDialog.getLatestDialog();
		assertEquals("EXIT", ((TextView) exit_dialog.findViewById(R.id.exit_title)).getText().toString());
		exit_dialog.findViewById(R.id.exit_no_btn).performClick();
		assertFalse(exit_dialog.isShowing());
		assertFalse(activity.isFinishing());

		pressBack(activity);
		// The second Back builds a fresh dialog, read again as the latest one. Pressing Yes
		// finishes the activity.
		ShadowDialog.getLatestDialog().findViewById(R.id.exit_yes_btn).performClick();
		assertTrue(activity.isFinishing());
	}

	/**
	 * Sends a full key press, down then up, as a device would, so the back key reaches the
	 * activity whichever of the two events it acts on.
	 */
	private static void pressBack(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
