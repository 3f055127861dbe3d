/*
 * Stand-in for the outside servers the app talks to (not the real ones): starts small local
 * replacements on 127.0.0.1, which stubs/hosts maps every host name to.
 */
package it.mivador.android.esacryosatapp.servers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/**
 * HTTP :80 and HTTPS :443 (files of stubs/data/www), FTP :21 (the ESA accounts of
 * stubs/data/ftp-users) and the cloud server :8001. Paths are relative to the project folder,
 * the test JVM's working directory.
 */
public class StubServers {

	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	static final Path DATA = Paths.get("stubs/data").toAbsolutePath();
	static final Path WWW = DATA.resolve("www");
	static final Path PRODUCTS = WWW.resolve("webiphone/CryosatApp/Data/Products");
	static final Path FTP_USERS = DATA.resolve("ftp-users");
	static final Path CLOUD = Paths.get("target/cloud").toAbsolutePath();

	// A system property, not a static field: each Robolectric sandbox loads this class anew,
	// but the ports are the JVM's.
	private static final String STARTED = "stubservers.started";

	/**
	 * Starts every server once per JVM; a second call does nothing.
	 */
	public static synchronized void start() {
		if (System.getProperty(STARTED) != null)
			return;
		System.setProperty(STARTED, "true");

		// Started from a daemon thread: the threads the servers make inherit it, so none of them
		// keeps the JVM alive after the tests.
		final Exception[] failure = new Exception[1];
		Thread starter = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					WebServer.start();
					startFtp();
					CloudServer.start();
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		}, "stub-servers");
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (failure[0] != null)
			throw new IllegalStateException("stub servers did not start", failure[0]);
	}

	/**
	 * The ESA FTP server: one account per line, its home holding the folder the app changes to.
	 */
	private static void startFtp() throws IOException {
		FakeFtpServer ftp = new FakeFtpServer() {
			{
				serverSocketFactory = port -> new ServerSocket(port, 50, LOOPBACK);
			}
		};
		ftp.setServerControlPort(21);
		UnixFakeFileSystem file_system = new UnixFakeFileSystem();
		for (String line : Files.readAllLines(FTP_USERS)) {
			String[] user_password = line.split(":", 2);
			if (user_password.length < 2)
				continue;
			String home = "/home/" + user_password[0];
			file_system.add(new DirectoryEntry(home + "/android"));
			ftp.addUserAccount(new UserAccount(user_password[0], user_password[1], home));
		}
		ftp.setFileSystem(file_system);
		ftp.start();
	}
}
