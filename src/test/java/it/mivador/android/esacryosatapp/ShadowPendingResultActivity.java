package it.mivador.android.esacryosatapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The part of the OS that Robolectric leaves out for Activity.createPendingResult: the returned
 * PendingIntent brings the sender's code and data back to the activity's onActivityResult.
 */
@Implements(Activity.class)
public class ShadowPendingResultActivity extends ShadowActivity {

	private static int _next_action = 0;

	@Implementation
	protected PendingIntent createPendingResult(final int requestCode, Intent data, int flags) {
		final Activity activity = realActivity;
		String action = "it.mivador.android.esacryosatapp.PENDING_RESULT." + (_next_action++);
		activity.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				HostHelper.deliverResult(activity, requestCode, getResultCode(), intent);
			}
		}, new IntentFilter(action));
		return PendingIntent.getBroadcast(activity, requestCode, new Intent(action), PendingIntent.FLAG_MUTABLE);
	}
}
