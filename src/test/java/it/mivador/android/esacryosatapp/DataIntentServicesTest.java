/*
 * Tests the two intent services that download data files, with StubServers started before each
 * test. FtpIntentService answers through the PendingIntent it is given, carrying a result code and
 * the file's lines. BroadcastIntentService sends its own broadcast with the code stored in an
 * extra. Each test registers a receiver that records the code and the intent in _code and _reply.
 * It then builds the service, calls onHandleIntent directly on the test thread, and idles the main
 * looper so the reply is delivered before the assertions.
 */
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
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The data files' downloads (J14, J18, J25, J29) against the stub web server.
 */
@RunWith(RobolectricTestRunner.class)
public class DataIntentServicesTest {

	/**
	 * This is the file tree the server serves; the tests read it directly to get the expected
	 * lines.
	 */
	private static final String DATA = "stubs/data/www/webiphone/CryosatApp/Data/";

	private final Application _app = RuntimeEnvironment.getApplication();
	/**
	 * -1 stays if no reply arrives.
	 */
	private int _code = -1;
	private Intent _reply;

	@Before
	public void setUp() {
		StubServers.start();
	}

	@Test
	public void ftpServiceRepliesTheTimeRange() throws Exception {
		_app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// getResultCode gives the code the service passed when it sent the PendingIntent.
				_code = getResultCode();
				_reply = intent;
			}
		}, new IntentFilter("test.FTP_REPLY"));
		Intent intent = new Intent(_app, FtpIntentService.class);
		intent.putExtra(FtpIntentService.URL_DTRANGE, _app.getString(R.string.data_Ftp_url) + "/Data/TimeRange.txt");
		intent.putExtra(FtpIntentService.PENDING_RESULT_EXTRA,
				PendingIntent.getBroadcast(_app, 0, new Intent("test.FTP_REPLY"), PendingIntent.FLAG_MUTABLE));

		FtpIntentService service = Robolectric.buildService(FtpIntentService.class, intent).create().get();
		// Calling onHandleIntent directly runs the download synchronously, instead of through
		// startService.
		service.onHandleIntent(intent);
		// Broadcast delivery is posted to the main looper, so nothing reaches the receiver until
		// it is idled.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(FtpIntentService.RESULT_CODE, _code);
		assertEquals(Files.readAllLines(Paths.get(DATA + "TimeRange.txt")),
				_reply.getStringArrayListExtra(FtpIntentService.read_lines_list));
		// One request handled must not stop the service: others may be queued behind it.
		assertFalse(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void broadcastServiceBroadcastsADaysProducts() throws Exception {
		// 1 July has an index file, so its lines come back with RESULT_CODE.
		index("20110701");

		assertEquals(BroadcastIntentService.RESULT_CODE, _code);
		assertEquals(Files.readAllLines(Paths.get(DATA + "Index/20110701.idx")),
				_reply.getStringArrayListExtra(BroadcastIntentService.READ_LINES_LIST));
	}

	@Test
	public void broadcastServiceBroadcastsOneEmptyLineForAMissingDay() {
		// No index is served for 11 July. The reply carries ERROR_CODE and a list holding one
		// empty string, not an empty list.
		index("20110711");

		assertEquals(BroadcastIntentService.ERROR_CODE, _code);
		assertEquals(Arrays.asList(""), _reply.getStringArrayListExtra(BroadcastIntentService.READ_LINES_LIST));
	}

	private void index(String day) {
		IntentFilter filter = new IntentFilter("http.intent.action.MESSAGE_PROCESSED");
		// With CATEGORY_DEFAULT in the filter, the receiver matches whether or not the broadcast
		// carries that category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		_app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Here the code comes from an extra, not from getResultCode as with the FTP reply.
				_code = intent.getIntExtra(BroadcastIntentService.BROADCAST_RESULT_CODE, -1);
				_reply = intent;
			}
		}, filter);
		Intent intent = new Intent(_app, BroadcastIntentService.class);
		intent.putExtra(BroadcastIntentService.URL_DTRANGE, _app.getString(R.string.data_Ftp_url) + "/Data/Index/" + day + ".idx");

		Robolectric.buildService(BroadcastIntentService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
