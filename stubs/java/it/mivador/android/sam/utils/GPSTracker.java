/*
 * Plain stand-in for the location helper of the maker's utility library, which no registry
 * serves. It only reads the last known location; it does not listen for updates.
 */
package it.mivador.android.sam.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

public class GPSTracker {

	private static final String TAG = "GPSTracker";

	private final Context _context;
	private Location _location;
	private String _alert_message;

	public GPSTracker(Context context) {
		_context = context;
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			_location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (_location == null)
				_location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException e) {
			// Without the location permission there is no location.
			Log.w(TAG, "No location permission: " + e);
		}
	}

	public boolean canGetLocation() {
		return _location != null;
	}

	public double getLatitude() {
		return _location.getLatitude();
	}

	public double getLongitude() {
		return _location.getLongitude();
	}

	public void setAlertMessage(String message) {
		_alert_message = message;
	}

	/** Asks the user to turn location on in the system settings. */
	public void showSettingsAlert() {
		new AlertDialog.Builder(_context)
				.setMessage(_alert_message)
				.setPositiveButton("Settings", (dialog, which) ->
						_context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
				.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel())
				.show();
	}
}
