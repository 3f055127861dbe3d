package it.mivador.android.esacryosatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import it.mivador.android.esacryosatapp.servers.StubServers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J9 against the stub web server: the service's reply comes back through its PendingIntent.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTLEIntentServiceTest {

	private static final String BUILT_IN_LINE_1 = "1 36508U 10013A   11156.50947324  .00000003  00000-0  00000+0 0  3597";

	private int _code = -1;
	private Intent _reply;

	@Before
	public void setUp() {
		StubServers.start();
	}

	@Test
	public void celestrakRepliesTheCryosatLinesOfTheStubFile() throws Exception {
		List<String> lines = Files.readAllLines(Paths.get("stubs/data/www/NORAD/elements/science.txt"));
		int name = -1;
		for (int i = 0; i < lines.size(); i++)
			if (lines.get(i).contains("CRYOSAT 2"))
				name = i;

		update("http://celestrak.com/NORAD/elements/science.txt");

		assertEquals(UpdateTLEIntentService.RESULT_CODE, _code);
		assertEquals(lines.get(name + 1), _reply.getStringExtra(UpdateTLEIntentService.TLE_line_1));
		assertEquals(lines.get(name + 2), _reply.getStringExtra(UpdateTLEIntentService.TLE_line_2));
	}

	@Test
	public void missingFileRepliesErrorWithBuiltInLines() {
		update("http://celestrak.com/NORAD/elements/missing.txt");

		assertEquals(UpdateTLEIntentService.ERROR_CODE, _code);
		assertEquals(BUILT_IN_LINE_1, _reply.getStringExtra(UpdateTLEIntentService.TLE_line_1));
		assertFalse(_reply.getBooleanExtra(UpdateTLEIntentService.CelestTrack, true));
	}

	@Test
	public void malformedUrlRepliesInvalidUrl() {
		update("no url");

		assertEquals(UpdateTLEIntentService.INVALID_URL_CODE, _code);
	}

	private void update(String url) {
		Application app = RuntimeEnvironment.getApplication();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				_code = getResultCode();
				_reply = intent;
			}
		}, new IntentFilter("test.TLE_REPLY"));
		Intent intent = new Intent(app, UpdateTLEIntentService.class);
		intent.putExtra(UpdateTLEIntentService.URL_CELESTTRACK, url);
		intent.putExtra(UpdateTLEIntentService.PENDING_RESULT_EXTRA,
				PendingIntent.getBroadcast(app, 0, new Intent("test.TLE_REPLY"), PendingIntent.FLAG_MUTABLE));

		UpdateTLEIntentService service = Robolectric.buildService(UpdateTLEIntentService.class, intent).create().get();
		service.onHandleIntent(intent);
		// One request handled must not stop the service: others may be queued behind it.
		assertFalse(shadowOf(service).isStoppedBySelf());
		shadowOf(Looper.getMainLooper()).idle();
	}
}
