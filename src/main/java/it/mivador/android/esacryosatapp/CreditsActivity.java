/*
 * Shows the app's credits: a WebView loads an HTML page bundled in the app's assets, and a button
 * closes the activity. The remaining lifecycle overrides only log. Loading the class also loads
 * the native library named CryosatApp.
 */
package it.mivador.android.esacryosatapp;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class CreditsActivity extends Activity {

	private static String TAG = "CreditsActivity";

	static {
		// Runs once, when the class is first initialized and before onCreate; if the library
		// cannot be found, System.loadLibrary throws UnsatisfiedLinkError and the activity cannot
		// start.
		System.loadLibrary("CryosatApp");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credits);
		
		//Read from assets the credits
		WebView web_view = (WebView) findViewById(R.id.creditsWebView);
	    // This URL scheme reads the page from the assets packaged with the app.
	    String url = "file:///android_asset/html/credits_android.html";
	    web_view.loadUrl(url);
		
		// Credits: Cryosat
		Button credits_button = (Button) findViewById(R.id.credits_cryosat_btn);
		// finish ends this activity, so the user returns to the screen that opened it.
		credits_button.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {

		        // Close the credits page
		        finish();
		    }
		});

        Log.i(TAG, "Model3D node: onCreate end");

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sam, menu);
		// Returning true lets the inflated menu be shown.
		return true;
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
	      super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG,"Credits Node onPause");
	
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG,"Credits Node onResume");
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG,"Credits Node onDestroy");
		
	}
	


}
