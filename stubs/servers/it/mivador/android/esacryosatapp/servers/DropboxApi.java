/*
 * Stand-in for Dropbox's API server (api.dropboxapi.com, not the real one): the two calls the app
 * makes, users/get_current_account and auth/token/revoke, on the HTTPS stand-in.
 */
package it.mivador.android.esacryosatapp.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Answers as Dropbox's API v2 does for any token: the current account (its display name from
 * stubs/data/dropbox-account) in Dropbox's JSON form, and the revoke's empty result (null).
 */
public class DropboxApi implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = null;
		if (path.equals("/2/users/get_current_account"))
			body = account();
		else if (path.equals("/2/auth/token/revoke"))
			body = "null";
		if (!"POST".equals(exchange.getRequestMethod()) || body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
		exchange.close();
	}

	/**
	 * Every field the SDK's FullAccount requires; the account id is 40 characters, as Dropbox's are.
	 */
	private static String account() throws IOException {
		String display_name = Files.readAllLines(StubServers.DATA.resolve("dropbox-account")).get(0).trim();
		String[] given_surname = display_name.split(" ", 2);
		String surname = given_surname.length < 2 ? "" : given_surname[1];
		return "{\"account_id\": \"dbid:AAD-stub-account-000000000000000000\""
				+ ", \"name\": {\"given_name\": \"" + given_surname[0] + "\", \"surname\": \"" + surname + "\""
				+ ", \"familiar_name\": \"" + given_surname[0] + "\", \"display_name\": \"" + display_name + "\""
				+ ", \"abbreviated_name\": \"" + given_surname[0].charAt(0) + (surname.isEmpty() ? "" : surname.charAt(0)) + "\"}"
				+ ", \"email\": \"user@dropbox.example\", \"email_verified\": true, \"disabled\": false"
				+ ", \"locale\": \"en\", \"referral_link\": \"https://db.tt/stub\", \"is_paired\": false"
				+ ", \"account_type\": {\".tag\": \"basic\"}"
				+ ", \"root_info\": {\".tag\": \"user\", \"root_namespace_id\": \"" + DropboxSignIn.UID + "\", \"home_namespace_id\": \"" + DropboxSignIn.UID + "\"}}";
	}
}
