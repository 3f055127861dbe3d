/*
 * Plain stand-in for the Google Play licensing library's checker, which no registry serves. There
 * is no licence server here, so it always refuses: every check answers dontAllow on the main
 * thread. No key is made or checked, and nothing makes it answer allow.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LicenseChecker {

	private static final String TAG = "LicenseChecker";

	/** The reason the licensing library gives for "not licensed". */
	private static final int NOT_LICENSED = 0x0231;

	private final Handler _handler = new Handler(Looper.getMainLooper());

	public LicenseChecker(Context context, ServerManagedPolicy policy, String public_key) {
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		Log.i(TAG, "Stand-in licence check: not licensed");
		_handler.post(() -> callback.dontAllow(NOT_LICENSED));
	}

	/** Drops an answer not yet delivered, so a destroyed activity is not called back. */
	public void onDestroy() {
		_handler.removeCallbacksAndMessages(null);
	}
}
