/*
 * Stand-in for Dropbox's sign-in page (https://www.dropbox.com/1/connect, not the real one):
 * answers as the page does once the user has signed in and allowed the app, with its redirect
 * back into the app. The host helper plays the browser that opens the page.
 */
package it.mivador.android.esacryosatapp.servers;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The page's query names the app's key (k) and a state the app checks on return. The redirect
 * db-KEY://1/connect carries what the SDK's AuthActivity reads: "oauth2:" in oauth_token (the
 * kind of token), the token in oauth_token_secret, the account's uid and the same state.
 */
public class DropboxSignIn {

	/** The made-up account's token and uid; the API stand-in takes any token. */
	public static final String TOKEN = "stub-dropbox-oauth2-token";
	public static final String UID = "12345678";

	/**
	 * The redirect the sign-in page answers its URL with, or null for any other page.
	 */
	public static String redirect(String page) {
		URI uri = URI.create(page);
		if (!"www.dropbox.com".equals(uri.getHost()) || !"/1/connect".equals(uri.getPath()) || uri.getRawQuery() == null)
			return null;
		Map<String, String> query = new HashMap<>();
		for (String pair : uri.getRawQuery().split("&")) {
			String[] name_value = pair.split("=", 2);
			query.put(name_value[0], name_value.length < 2 ? "" : URLDecoder.decode(name_value[1], StandardCharsets.UTF_8));
		}
		return "db-" + query.get("k") + "://1/connect?oauth_token=" + URLEncoder.encode("oauth2:", StandardCharsets.UTF_8)
				+ "&oauth_token_secret=" + TOKEN + "&uid=" + UID + "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8);
	}
}
