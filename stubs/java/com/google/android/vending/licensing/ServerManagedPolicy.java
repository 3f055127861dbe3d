/*
 * Plain stand-in for the Google Play licensing library's policy, which no registry serves. It only
 * holds what it gets: the stand-in licence check always refuses, so there is nothing to decide.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

	private final Context _context;
	private final AESObfuscator _obfuscator;

	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
		_context = context;
		_obfuscator = obfuscator;
	}
}
