package it.mivador.android.esacryosatapp;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads TLE text from the URL extra and looks for the satellite's name line. The two TLE lines
 * found are sent back through the pending_result PendingIntent.
 */
public class UpdateTLEIntentService extends IntentService {

    /**
     * The TLE results should receive a different value depending on whether
     * the query was successful or not.  INVALID_URL_CODE and ERROR_CODE are
     * the codes we will use in the case of an unsuccessful query.
     */
    public static final int RESULT_CODE = 0;
    public static final int INVALID_URL_CODE = 1;
    public static final int ERROR_CODE = 2;

    final public static String URL_CELESTTRACK = "url";
	final public static String PENDING_RESULT_EXTRA = "pending_result";
	final public static String sat_name = "satellite_name";
	final public static String TLE_line_1 = "TLE_line_1";
	final public static String TLE_line_2 = "TLE_line_2";
	final public static String CelestTrack = "Celest_track";
    private static final String TAG = UpdateTLEIntentService.class.getSimpleName();

    public UpdateTLEIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	// Built-in TLE lines, sent unchanged when the name is not found or the download fails.
    	String tle_line_1_string = "1 36508U 10013A   11156.50947324  .00000003  00000-0  00000+0 0  3597";
        String tle_line_2_string = "2 36508  92.0251  29.2128 0008172 286.9843  73.0468 14.52174596 61374";
        String satellite_name = "CRYOSAT 2";
    		    	
    	// The caller must supply pending_result, because every outcome replies through it.
    	PendingIntent reply = intent.getParcelableExtra(PENDING_RESULT_EXTRA);
    	

    	Intent result = null;

    	try {
    		try {
    		
    			// UPDATE TLE INFO FROM CELESTRACK (via internet)

    			URL url = new URL(intent.getStringExtra(URL_CELESTTRACK));

    			Log.i(TAG, "UpdateTLE fromCelestTrack url: " + url);

    			URLConnection urlConnection = url.openConnection();

    			String inputLine;
    			BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
    			boolean celest_track = false;
    			// Scanning continues after a match, so the last matching block wins. Any line that
    			// contains the name counts as a match.
    			while ((inputLine = in.readLine()) != null)
    			{
    				if (inputLine.contains(satellite_name)) {
    					/* The next two lines after the TLE name (satellite_name) line are
    					   TLE line 1 and TLE line 2 for Cryosat 2, respectively. */
    					Log.d(TAG, "Url: " + satellite_name + " line found");
						tle_line_1_string = in.readLine();
						if (tle_line_1_string != null) {
							tle_line_2_string = in.readLine();
		    				if (tle_line_2_string != null) {
		    					celest_track = true;
		    				}
						}
    				}
    			}
    			in.close();

    			Log.d(TAG,"Url: tle 1: " + tle_line_1_string);
    			Log.d(TAG,"Url: tle 2: " + tle_line_2_string);
    			// Output TLE data 
				result = new Intent();
				result.putExtra(sat_name, satellite_name);
				result.putExtra(TLE_line_1,tle_line_1_string);
				result.putExtra(TLE_line_2,tle_line_2_string);
				result.putExtra(CelestTrack, celest_track);
    			reply.send(this, RESULT_CODE, result);

    		} catch (MalformedURLException exc) {
    			// An invalid URL replies with only a code and no data intent.
    			reply.send(INVALID_URL_CODE);
    		} catch (Exception exc) {
    			result = new Intent();
    			result.putExtra(sat_name, satellite_name);
				result.putExtra(TLE_line_1,tle_line_1_string);
				result.putExtra(TLE_line_2,tle_line_2_string);
				result.putExtra(CelestTrack, false);
    			reply.send(this, ERROR_CODE, result);
    		}
    	} catch (PendingIntent.CanceledException exc) {
    		Log.i(TAG, "reply cancelled", exc);
    	}

    	// IntentService stops the service itself once no other request is queued.
    	Log.d(TAG, "updateTLE fromCelestTrack Service stopping.");

    }

}
