/*
 * Checks the app's SocketClient against the server listening at UtilsActivity.CLOUD_SERVER_IP and
 * CLOUD_SERVER_PORT. Requests are built from the activity's stored UUID, the first line of
 * stubs/data/ftp-users and the first product file name. They are written in order, then the reply
 * is read through the app's own ReadTask via readMonitor.
 */
package it.mivador.android.esacryosatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The cloud server stand-in through the app's SocketClient (J17, J24, J28).
 */
@RunWith(RobolectricTestRunner.class)
public class SocketClientTest {

	@Test
	public void monitorRequestReadsTheOperationsUpToEndmonitor() throws Exception {
		CryosatAppActivity activity = HostHelper.start(CryosatAppActivity.class).get();
		String uuid = activity.getSharedPreferences(UtilsActivity.CLOUD_SETTINGS, 0).getString("UUID_cloud", "");
		// The account line has its colon replaced by a space before it follows the token in the
		// first request.
		String esa_account = Files.readAllLines(Paths.get("stubs/data/ftp-users")).get(0).replace(':', ' ');
		// The product name is the first entry of the Products directory with its _iOS suffix
		// removed.
		String product = new File("stubs/data/www/webiphone/CryosatApp/Data/Products").list()[0].replace("_iOS", "");

		SocketClient client = SocketClient.getInstance();
		// An earlier test may have left the shared socket open.
		client.closeSocket();
		client.connect(UtilsActivity.CLOUD_SERVER_IP, UtilsActivity.CLOUD_SERVER_PORT);
		HostHelper.idle();
		// Each write must succeed, and the three requests go out in this order, with the codes 0,
		// 1 and 3 before the UUID.
		assertTrue(client.writeToStream("0:" + uuid + ":token   " + esa_account));
		assertTrue(client.writeToStream("1:" + uuid + ":" + product));
		assertTrue(client.writeToStream("3:" + uuid + ":0"));

		List<String> lines = readMonitor(client);
		client.closeSocket();

		assertEquals(1, lines.size());
		// Exactly one line comes back, ending with the product written above followed by 3 and 1;
		// the line itself is the failure message.
		assertTrue(lines.get(0), lines.get(0).endsWith(", " + product + ", 3, 1"));
	}

	/** The lines of the server's reply up to endmonitor, read by the app's ReadTask. */
	static List<String> readMonitor(SocketClient client) {
		final List<String> lines = new ArrayList<>();
		// ReadTask is an inner class, so it is created on this client instance.
		SocketClient.ReadTask read = client.new ReadTask();
		read.delegate = new SocketTaskResponse() {
			public void connectProcessFinish(boolean status) {}
			public void writeToSocketProcessFinish(boolean status) {}
			public void writeToSocketProcessFinish(boolean status, String request_type) {}
			public void readProcessFinish(ArrayList<String> result) {
				lines.addAll(result);
			}
		};
		// The delegate gets the lines only once idle has run the task, so lines is filled before
		// it is returned.
		read.execute();
		HostHelper.idle();
		return lines;
	}
}
