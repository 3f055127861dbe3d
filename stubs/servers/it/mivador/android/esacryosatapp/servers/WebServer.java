/*
 * Stand-in for the web servers the app reads (celestrak.com, earth.esa.int, ftp.tle-host.example,
 * files.example; not the real ones): serves the files of stubs/data/www over HTTP and HTTPS, and on
 * HTTPS also Dropbox's API (DropboxApi).
 */
package it.mivador.android.esacryosatapp.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A file by its path; "?tags=X" picks the file X in the path's folder (the news feeds); a
 * missing ".gz" whose plain file exists is served gzipped (the products); anything else is 404.
 */
public class WebServer implements HttpHandler {

	static void start() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress(StubServers.LOOPBACK, 80), 0);
		http.createContext("/", new WebServer());
		http.start();

		HttpsServer https = HttpsServer.create(new InetSocketAddress(StubServers.LOOPBACK, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext("/", new WebServer());
		// api.dropboxapi.com comes here too; its paths are its own.
		https.createContext("/2/", new DropboxApi());
		https.start();
	}

	/**
	 * The key pair the build made with keytool: the same store is the test JVM's trust store.
	 */
	private static SSLContext sslContext() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			store.load(in, password);
		}
		KeyManagerFactory key_managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		key_managers.init(store, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(key_managers.getKeyManagers(), null, null);
		return context;
	}

	/**
	 * While this system property is set, every request is answered 503, as by a server that is
	 * down (a test sets it to see the app's error paths); a value other than "true" downs only the
	 * addresses that contain it.
	 */
	public static final String DOWN = "stubservers.web.down";

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		byte[] body = read(exchange.getRequestURI());
		String down = System.getProperty(DOWN);
		if (down != null && (down.equals("true") || exchange.getRequestURI().toString().contains(down))) {
			exchange.sendResponseHeaders(503, -1);
		} else if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private static byte[] read(URI uri) throws IOException {
		// Normalized, then checked: nothing outside www is served.
		Path file = StubServers.WWW.resolve("." + uri.getPath()).normalize();
		String query = uri.getQuery();
		if (query != null && query.startsWith("tags="))
			file = file.resolve(query.substring("tags=".length())).normalize();
		if (!file.startsWith(StubServers.WWW))
			return null;
		if (Files.isRegularFile(file))
			return Files.readAllBytes(file);

		String name = file.toString();
		if (!name.endsWith(".gz"))
			return null;
		Path plain = Paths.get(name.substring(0, name.length() - ".gz".length()));
		return Files.isRegularFile(plain) ? gzip(Files.readAllBytes(plain)) : null;
	}

	private static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(data);
		}
		return bytes.toByteArray();
	}
}
