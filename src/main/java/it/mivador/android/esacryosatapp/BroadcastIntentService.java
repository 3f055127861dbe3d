package it.mivador.android.esacryosatapp;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Fetches the text at the URL given in the "url" extra on the IntentService worker thread. It then
 * broadcasts every line read, with one of the result codes below.
 */
public class BroadcastIntentService extends IntentService {
	private static final String TAG = BroadcastIntentService.class.getSimpleName();
	
	public static final String URL_DTRANGE = "url";
	public static final String BROADCAST_RESULT_CODE = "result";
	public static final String PENDING_RESULT_EXTRA = "pending_result";
	public static final String READ_LINES_LIST = "read_lines_l";
	
	public static final int RESULT_CODE = 0;
	public static final int INVALID_URL_CODE = 1;
	public static final int ERROR_CODE = 2;

	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public BroadcastIntentService() {
		super(TAG);
		Log.d(TAG, "BroadcastIntentService()");
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "BroadcastIntentService onHandleIntent ...");
		int result_code = RESULT_CODE;
		ArrayList<String> read_lines= new ArrayList<String>();
		try {
			URL url_Cryosat = new URL(intent.getStringExtra(URL_DTRANGE));
			Log.i(TAG, "BroadcastIntentService url: "+url_Cryosat);
			URLConnection urlConnection = url_Cryosat.openConnection();
			BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			String line = null;
			// Read Server Response
			while ((line = reader.readLine()) != null) {
				read_lines.add(line);
			}
			// Close the reader
			reader.close();
			
		} catch (MalformedURLException exc) {
			// URL is invalid		
			result_code = INVALID_URL_CODE;
			// On failure one empty line is added, so the broadcast list has at least one entry. On
			// success the list is empty if the response has no lines.
			read_lines.add("");
			Log.e(TAG,"invalid url code "+exc.toString());
		}
		catch (Exception exc) {
			// This handler must stay after the MalformedURLException one. That exception is a
			// subclass, so putting this first would not compile.
			result_code = ERROR_CODE;
			read_lines.add("");
			Log.e(TAG,"error code "+exc.toString());
		}
		Intent broadcastIntent = new Intent();
		// Receivers must filter on this exact action string, with the default category, to get the
		// result.
		broadcastIntent.setAction("http.intent.action.MESSAGE_PROCESSED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putStringArrayListExtra(READ_LINES_LIST, read_lines);
		broadcastIntent.putExtra(BROADCAST_RESULT_CODE, result_code);
		Log.d(TAG, "Broadcast intent Service sending broadcast ...");
    	this.sendBroadcast(broadcastIntent);
	}
}
