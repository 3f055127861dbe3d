/*
 * Fetches the text at a URL line by line on IntentService's worker thread and returns the lines
 * through the PendingIntent the caller put in the request. The caller supplies the URL under
 * URL_DTRANGE and the reply under PENDING_RESULT_EXTRA. The reply carries one of three results:
 * RESULT_CODE with every line under read_lines_list, ERROR_CODE with the lines read before a
 * failure, or INVALID_URL_CODE with no data.
 */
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
import java.util.ArrayList;

public class FtpIntentService extends IntentService {
    // Result codes sent back through the pending result
    public static final int RESULT_CODE = 0;

    public static final int ERROR_CODE = 2;
    public static final int INVALID_URL_CODE = 1;
    
    public static final String URL_DTRANGE = "url";
    public static final String PENDING_RESULT_EXTRA = "pending_result";
	public static final String read_lines_list = "read_lines_l";
	
	private static final String TAG = FtpIntentService.class.getSimpleName();

    public FtpIntentService() {
        super(TAG);
        Log.d(TAG, "HttpIntentService()");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "HttpIntentService onHandleIntent ...");
        String line_str = "";
        
        // Filled as lines arrive, so the error reply can return whatever was read before the
        // failure.
        ArrayList<String> read_lines = new ArrayList<String>();
        
        PendingIntent reply = intent.getParcelableExtra(PENDING_RESULT_EXTRA);
        try
        {
            try 
            {
                URL ERS_url = new URL(intent.getStringExtra(URL_DTRANGE));

                Log.i(TAG, "HttpIntentService url: " + ERS_url);
                
                URLConnection urlConnection = ERS_url.openConnection();

                // InputStreamReader without a charset decodes with the platform default, and
                // readLine strips each line terminator.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                
                while((line_str = bufferedReader.readLine()) != null) 
                {
                    read_lines.add(line_str);
                    
                    Log.d(TAG, "Url string: |" + read_lines.get(read_lines.size()-1)  + "| line found");
                }
                
                bufferedReader.close();
                
                // Capture the url contents
                Intent result = new Intent();
                result.putExtra(read_lines_list, read_lines);
                
                // The result intent's extras are filled into the caller's pending intent, so the
                // lines arrive together with the result code.
                reply.send(FtpIntentService.this, RESULT_CODE, result);
            }
            catch (MalformedURLException e) 
            {
                // Just uses a constant code for the error
                reply.send(INVALID_URL_CODE);
            }
            catch (Exception exc) 
            {
                // Send back the lines read so far
                Intent result = new Intent();
                
                result.putExtra(read_lines_list, read_lines);
                
                Log.e(TAG, "onHandleIntent: exc" + exc.toString());
                
                reply.send(FtpIntentService.this, ERROR_CODE, result);
            }
        }
        catch (PendingIntent.CanceledException exc) 
        {
            // Raised when the caller's pending intent can no longer accept a reply; the lines are
            // then dropped.
            Log.i(TAG, "reply cancelled", exc);
        }
        
        // IntentService stops the service itself once no other request is queued.
        Log.d(TAG, "Http intent Service stopping.");
    }
	
}
