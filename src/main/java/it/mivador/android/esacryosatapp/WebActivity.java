package it.mivador.android.esacryosatapp;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the "URL" extra, titled with the "Title" extra.
 */
public class WebActivity extends ActionBarActivity {

	private static final String TAG = "WebActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView web_view = new WebView(this);
		// Links open inside this view instead of in a browser.
		web_view.setWebViewClient(new WebViewClient());
		setContentView(web_view);

		setTitle(getIntent().getStringExtra("Title"));
		web_view.loadUrl(getIntent().getStringExtra("URL"));

		Log.i(TAG, "Web: onCreate end");
	}
}
