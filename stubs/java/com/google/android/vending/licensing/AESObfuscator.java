/*
 * Plain stand-in for the Google Play licensing library's obfuscator, which no registry serves.
 * It only holds what it gets: the stand-in licence check stores nothing, so nothing is obfuscated.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {

	private final byte[] _salt;
	private final String _package_name;
	private final String _device_id;

	public AESObfuscator(byte[] salt, String package_name, String device_id) {
		_salt = salt;
		_package_name = package_name;
		_device_id = device_id;
	}
}
