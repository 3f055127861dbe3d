package it.mivador.android.esacryosatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CryosatAppActivityTest {

	@Test
	public void startShowsMenuMakesCloudIdAndIsRefusedALicence() {
		CryosatAppActivity activity = HostHelper.start(CryosatAppActivity.class).get();

		assertEquals("Credits", ((Button) activity.findViewById(R.id.credits_btn)).getText().toString());
		assertTrue(activity.findViewById(R.id.model3d_btn).isShown());
		assertTrue(activity.findViewById(R.id.tracking_btn).isShown());
		assertTrue(activity.findViewById(R.id.mission_btn).isShown());
		assertTrue(activity.findViewById(R.id.data_btn).isShown());

		SharedPreferences prefs = activity.getSharedPreferences(UtilsActivity.CLOUD_SETTINGS, 0);
		assertFalse(prefs.getString("UUID_cloud", "").isEmpty());
		assertEquals("FALSE", prefs.getString("Cloud_enabled", ""));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Unlicensed App", shadowOf(dialog).getTitle().toString());
		assertEquals("Get App", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertEquals("Re-Check", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
	}
}
