/*
 * Builds the app's home screen: five buttons that open other screens, a news ticker and a
 * licensing gate that starts the intro video. On create it clears the cache directory, forces an
 * en_US locale, wires the buttons, starts two RSS parses and stores a per-install UUID for cloud
 * settings, then either plays the intro or starts a license check. The license callbacks write
 * "licensed" or "notlicensed" into the activity's private preferences and set the `_licensed`,
 * `_checkingLicense` and `_didCheck` flags. An allowed result plays the intro; a denied one shows
 * a dialog whose buttons open the store, exit or run `doCheck` again. Each finished RSS parse adds
 * up to three items to `_feeds` and rebuilds a scrolling ticker from them.
 */
package it.mivador.android.esacryosatapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import it.mivador.android.sam.utils.RssFeedParser;
import it.mivador.android.sam.utils.RssFeedParser.RssFeed;
import it.mivador.android.sam.utils.RssFeedParser.RssFeedReader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

public class CryosatAppActivity extends ActionBarActivity implements RssFeedReader{

	static{
		// Loading runs when the class is first initialized, so a missing native library throws
		// `UnsatisfiedLinkError` before `onCreate` is ever reached.
		System.loadLibrary("CryosatApp");
	}

	private LicenseChecker mChecker;

	/**
	 * Passed to `LicenseChecker`, which uses it to verify the signature of the licensing server's
	 * response.
	 */
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	// Pick some random data (some junk bytes) to be used by the Obfuscator
	private static final byte[] SALT = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};

	private static String TAG = "CryosatAppActivity";

	private LicenseCheckerCallback mLicenseCheckerCallback;

	/**
	 * Shared by both RSS callbacks, so it holds the items of whichever feed finished first,
	 * followed by the other's.
	 */
	private ArrayList<RssFeed> _feeds = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		setContentView(R.layout.activity_cryosatapp);
		// Runs before any view setup, so files left in the cache by an earlier run are removed on
		// every create.
		deleteCache(this);

		// Setting default en_US
		Locale locale = new Locale("en", "US");
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		// The `Configuration` is built fresh, so only the locale is set on it before it is applied
		// to the application resources.
		getApplicationContext().getResources().updateConfiguration(config, null);

		Button btn_credits = (Button) findViewById(R.id.credits_btn);
		btn_credits.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "Credits");
				v.setSelected(true);
				Intent credits_i = new Intent(CryosatAppActivity.this, CreditsActivity.class);
		        startActivity(credits_i);
			}
		});

		ImageButton btn_3d_model = (ImageButton) findViewById(R.id.model3d_btn);
		btn_3d_model.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent model3d_i = new Intent(CryosatAppActivity.this,Model3DActivity.class);
				startActivity(model3d_i);
			}
		});

		ImageButton tracking_btn = (ImageButton) findViewById(R.id.tracking_btn);
		tracking_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent tracking_i = new Intent(CryosatAppActivity.this,TrackingActivity.class);
				startActivity(tracking_i);
			}
		});

		ImageButton mission_btn = (ImageButton) findViewById(R.id.mission_btn);
		mission_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mission_i = new Intent(CryosatAppActivity.this,MissionActivity.class);
				startActivity(mission_i);
			}
		});

		ImageButton data_btn = (ImageButton) findViewById(R.id.data_btn);
		data_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data_i = new Intent(CryosatAppActivity.this,DataActivity.class);
				startActivity(data_i);
			}
		});

		// `_feeds` is an instance field, so a new activity instance starts with it null and
		// fetches the news again.
		if (_feeds != null) {
			initNewsView(_feeds);
		} else {
			loadNewsList();
		}

		// Create UUID for cloud services
		createUUID();

		// Check if the app is licensed to execute
		SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
		String defaultStatus = getResources().getString(R.string.app_license_status_default);
		String license_status = sharedPref.getString(getString(R.string.app_license_status), defaultStatus);
		
		// The intro plays without a server call only if this instance already finished a check and
		// the stored status is not "notlicensed". Otherwise a checker is built and `doCheck`
		// starts an asynchronous check whose result arrives in `MyLicenseCheckerCallback`.
		if(_didCheck && !license_status.contentEquals("notlicensed")) {
			playVideo("intro_vert");
		} else {
			// Construct the LicenseCheckerCallback. The library calls this when done.
			mLicenseCheckerCallback = new MyLicenseCheckerCallback();

			// Construct the LicenseChecker with a Policy.
			String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			Log.i("Device Id", android_id);
			mChecker = new LicenseChecker(
					this, new ServerManagedPolicy(this,
							new AESObfuscator(SALT, getPackageName(), android_id)),BASE64_PUBLIC_KEY);
			doCheck();
		}

		Log.i(TAG, "onCreate end");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sam, menu);
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");

		// Reset the credits button selection
		final Button btn_credits = (Button) findViewById(R.id.credits_btn);
		btn_credits.setSelected(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		// `mChecker` exists only when `onCreate` took the license-check branch, so it may still be
		// null here.
		if(!(mChecker==null))
			mChecker.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean return_val = false;
		// Only the first, non-repeated BACK press is claimed and tracked, so the matching key-up
		// can be told apart from a long press or a cancelled press.
		if(keyCode == KeyEvent.KEYCODE_BACK  && event.getRepeatCount() == 0){
			event.startTracking();
			return_val = true;
		}
		else
			return_val = super.onKeyDown(keyCode, event);

		return return_val;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){

		// Shows the exit dialog only for a tracked BACK release that was not cancelled. Returning
		// true stops the default back handling from finishing the activity, so only the "yes"
		// button closes it.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()){

			// Custom Dialog Object
			final Dialog exit_dialog = new Dialog(this,R.style.TransparentTheme);
			exit_dialog.setContentView(R.layout.dialog_exit);

			TextView exit_title = (TextView) exit_dialog.findViewById(R.id.exit_title);
			exit_title.setText("EXIT");

			TextView exit_text = (TextView) exit_dialog.findViewById(R.id.exit_text_view);
			exit_text.setText("Do you want to close the app?");

			RelativeLayout custom_dialog_exit = (RelativeLayout) exit_dialog.findViewById(R.id.custom_dialog_exit);
			// An alpha of 190 out of 255 leaves the dialog background about 75% opaque.
			custom_dialog_exit.getBackground().setAlpha(190);

			Button exit_yes_button = (Button) exit_dialog.findViewById(R.id.exit_yes_btn);
			exit_yes_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					exit_dialog.dismiss();
					CryosatAppActivity.this.finish();
				}
			});

			Button exit_no_button = (Button) exit_dialog.findViewById(R.id.exit_no_btn);
			exit_no_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					exit_dialog.dismiss();
				}
			});

			exit_dialog.show();

        	return true;
		}
	    return super.onKeyUp(keyCode, event);
	}

	private void playVideo(String resourceName) {
		// Start the intro video activity with the given raw resource
		Intent videoPlaybackActivity = new Intent(this, IntroVideoActivity.class);
		// `getIdentifier` returns 0 when no raw resource has that name, and that 0 is what the
		// video activity then receives as "fileRes".
		int res = getResources().getIdentifier(resourceName, "raw", getPackageName());
		videoPlaybackActivity.putExtra("fileRes", res);
		startActivity(videoPlaybackActivity);
	}

	private void doCheck() {
		// Clears `_didCheck` before the asynchronous call, so only a callback that completes the
		// check can set it back to true.
		_didCheck = false;
		_checkingLicense = true;
		setProgressBarIndeterminateVisibility(true);
		mChecker.checkAccess(mLicenseCheckerCallback);
	}

	/**
	 * Builds a new dialog on every call and ignores `id`; the callbacks call it directly and show
	 * the result themselves.
	 */
	protected Dialog onCreateDialog(int id) {
		// We have only one dialog.
		return new AlertDialog.Builder(this)
		.setTitle("Unlicensed App")
		.setMessage("This application is not licensed.\n\nPlease, get it from the Google Play Store.")
		.setPositiveButton("Get App", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://market.android.com/details?id=" + getPackageName()));
				startActivity(marketIntent);
				finish();
			}
		})
		.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		})
		.setNeutralButton("Re-Check", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doCheck();
			}
		}
				)
				.setCancelable(false)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
						Log.i("License", "Key Listener");
						finish();
						return true;
					}
				})
				.create();
	}

	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
		public void allow(int reason) {

			// Callbacks can arrive after the user has left, so the check is skipped in that case
			// to avoid touching UI or starting the video.
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}

			Log.i("License", "Accepted!");

			// Save status license in shared preferences
			SharedPreferences sharedPref = CryosatAppActivity.this.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			// `commit` writes synchronously, so the status is on disk before the video starts and
			// `onCreate` can read it on the next launch.
			editor.putString(getString(R.string.app_license_status), "licensed");
			editor.commit();

			_licensed = true;
			_checkingLicense = false;
			_didCheck = true;

			// Should allow user access.
			playVideo("intro_vert");
		}

		public void dontAllow(int reason) {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}

			Log.i("License", "Denied!");
			Log.i("License", "Reason for denial: " + reason);

			// Save status license in shared preferences
			SharedPreferences sharedPref = CryosatAppActivity.this.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString(getString(R.string.app_license_status), "notlicensed");
			editor.commit();

			_licensed = false;
			_checkingLicense = false;
			_didCheck = true;

			// Show a dialog that lets the user get the app, retry or exit
			Dialog error_alert_dialog = onCreateDialog(0);
			error_alert_dialog.show();
		}

		public void applicationError(int errorCode) {
			Log.i("License","Error: " + errorCode);

			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}

			// An app not installed through the market is still treated as licensed, and the same
			// "licensed" status is stored.
			if(errorCode == LicenseCheckerCallback.ERROR_NOT_MARKET_MANAGED) {
				Log.i("License","Warning : Accepted but ERROR_NOT_MARKET_MANAGED ");

				// Save status license in shared preferences
				SharedPreferences sharedPref = CryosatAppActivity.this.getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString(getString(R.string.app_license_status), "licensed");
				editor.commit();

				_licensed = true;
				_checkingLicense = false;
				_didCheck = true;

				// Should allow user access.
				playVideo("intro_vert");
			}
			else {
				// Other errors leave the stored status untouched and keep `_didCheck` false, so
				// the next create runs a new check.
				_licensed = false;
				_checkingLicense = false;
				_didCheck = false;

				Dialog error_alert_dialog = onCreateDialog(0);
				error_alert_dialog.show();
			}

		}
	}


	/**
	 * Any exception from listing or deleting is swallowed, so a partial cleanup never stops
	 * `onCreate`.
	 */
	private static void deleteCache(Context context) {
		try {
			File dir = context.getCacheDir();
			if (dir != null && dir.isDirectory()) {
				deleteDir(dir);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Deletes depth-first, because a directory can only be removed once it is empty. It returns
	 * false at the first child that fails, leaving the remaining siblings in place. A plain file
	 * skips the loop, and its own `delete` result is returned.
	 */
	private static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		return dir.delete();
	}

	private void loadNewsList(){
		// The two parses report back separately through `onRssParsed` or `onRssError`. The weak
		// reference keeps a pending parse from holding this activity alive after it is destroyed.
		RssFeedParser.parseRssFeed(getApplicationContext(),"https://earth.esa.int/eodisp-portlets/eodisp-rss?tags=news,cryosat", new WeakReference<RssFeedReader>(this));
		RssFeedParser.parseRssFeed(getApplicationContext(),"https://earth.esa.int/eodisp-portlets/eodisp-rss?tags=cryosat-operational-news", new WeakReference<RssFeedReader>(this));
	}

	@Override
	public void onRssParsed(ArrayList<RssFeed> feeds) {
		if (_feeds == null) {
			_feeds = new ArrayList<RssFeed>();
		}

		// Show just the first three news
		_feeds.addAll(feeds.subList(0, Math.min(3, feeds.size())));

		initNewsView(_feeds);
	}

	@Override
	public void onRssError(String message) {
		TextView news_text = (TextView) findViewById(R.id.news_text);
		news_text.setText("Error getting rss feed: " + message);
	}

	/**
	 * Read in `onCreate` and set by `doCheck` and the license callbacks. `_didCheck` is the flag
	 * that decides whether the intro can skip the check.
	 */
	boolean _checkingLicense;
	boolean _didCheck = false;
	boolean _licensed;

	private void initNewsView(ArrayList<RssFeed> feeds) {
		Log.d(TAG, "initNewsView: " + feeds.size());
		TextView news_text = (TextView) findViewById(R.id.news_text);

		// Titles are joined with a period and three spaces, so the titles "A" and "B" give "A.
		// B.   ", which is 10 characters long.
		String news_str = "";
		for (int i = 0; i < feeds.size(); i++) {
			news_str += feeds.get(i).title + ".   ";
		}
		// Set news in the text view
		news_text.setText(news_str);

		Paint textPaint = news_text.getPaint();
		// The view is widened to the measured text plus 60 px, so the whole line is laid out on
		// one row instead of being clipped or wrapped.
		int width = Math.round(textPaint.measureText(news_str) + 60);
		ViewGroup.LayoutParams params = news_text.getLayoutParams();
		params.width = width;
		news_text.setLayoutParams(params);

		// Scroll the news horizontally in an endless loop
		TranslateAnimation rss_animation = new TranslateAnimation(50, -width, 0, 0);
		// At 100 ms per character, speed stays roughly constant: the 10-character string above
		// takes 1000 ms per pass.
		rss_animation.setDuration(news_str.length() * 100);
		rss_animation.setRepeatCount(TranslateAnimation.INFINITE);
		rss_animation.setRepeatMode(TranslateAnimation.RESTART);
		rss_animation.setInterpolator(new LinearInterpolator());

		// Set the animation on the text view
		news_text.startAnimation(rss_animation);
	}

	/**
	 * Public, so other screens can open the same preference file that holds "UUID_cloud" and
	 * "Cloud_enabled".
	 */
	public static final String CLOUD_SETTINGS = "esacryosatapp.esa_account";

	private void createUUID() {
		// A new UUID is generated on every call but only stored when none exists yet, so the saved
		// id stays the same across launches.
		String random_UUID = UUID.randomUUID().toString();

		SharedPreferences shared_pref = getSharedPreferences(CLOUD_SETTINGS, Context.MODE_PRIVATE);
		String app_UUID = shared_pref.getString("UUID_cloud", "");

		if(app_UUID.isEmpty()) {
			SharedPreferences.Editor editor = shared_pref.edit();
			editor.putString("UUID_cloud", random_UUID);
			// The first run also stores "Cloud_enabled" as "FALSE", so that key is present once a
			// UUID exists.
			editor.putString("Cloud_enabled", "FALSE");
			editor.commit();
		}

	}

}
