/*
 * Stand-in for the cloud server (satcloud.example:8001; not the real one): keeps each device's
 * download operations in memory and "downloads" a product by copying it into target/cloud/<UUID>/,
 * which stands in for the user's Dropbox.
 */
package it.mivador.android.esacryosatapp.servers;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Messages (each "type:UUID:rest"):
 * 0 registers the device ("TOKEN  PUSH USER PWD"); 1 (a product) and 2 ("DIR I N PRODUCT|") add
 * an operation; 3 (sort: 0 by id, 1 by product) replies "DETAIL, PRODUCT, STATE, ID" lines and
 * "endmonitor"; 4 runs an operation again; 5 deletes it.
 */
class CloudServer {

	// States the monitor screen knows.
	static final int DONE = 3;
	static final int NO_PRODUCT = -3;
	static final int BAD_ESA_CREDENTIALS = -2;
	static final int NO_DROPBOX = -4;
	static final int NO_ESA_CONNECTION = -1;

	// The client writes without terminators, so messages that arrive together are split where the
	// next one starts ("digit:UUID:"), and after "|" (type 2) or a newline (queued deletes).
	private static final String UUID = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";
	private static final String MESSAGE_BOUNDARY = "(?<=[|\n])|(?=[0-9]:" + UUID + ":)";

	private static class Operation {
		int _id;
		String _detail;
		String _product;
		int _state;
	}

	private static class Device {
		String _token = "";
		String _esa_user = "";
		String _esa_password = "";
		boolean _registered = false;
		int _next_id = 1;
		final List<Operation> _operations = new ArrayList<>();
	}

	private static final Map<String, Device> _devices = new HashMap<>();

	static void start() throws IOException {
		final ServerSocket server = new ServerSocket(8001, 50, StubServers.LOOPBACK);
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						final Socket socket = server.accept();
						new Thread(new Runnable() {
							@Override
							public void run() {
								serve(socket);
							}
						}, "stub-cloud-client").start();
					} catch (IOException e) {
						return;
					}
				}
			}
		}, "stub-cloud").start();
	}

	private static void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			PrintWriter out = new PrintWriter(s.getOutputStream());
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				for (String message : new String(buffer, 0, count, StandardCharsets.UTF_8).split(MESSAGE_BOUNDARY)) {
					message = message.trim();
					// Type 2 ends with "|", queued deletes with ":".
					while (message.endsWith("|") || message.endsWith(":"))
						message = message.substring(0, message.length() - 1);
					if (!message.isEmpty())
						handle(message, out);
				}
			}
		} catch (IOException e) {
			// The client went away.
		}
	}

	private static void handle(String message, PrintWriter out) {
		String[] parts = message.split(":", 3);
		// The UUID names the device's folder: nothing else is taken.
		if (parts.length < 2 || !parts[1].matches(UUID))
			return;
		String uuid = parts[1];
		String rest = parts.length > 2 ? parts[2] : "";
		synchronized (_devices) {
			Device device = _devices.get(uuid);
			if (device == null) {
				device = new Device();
				_devices.put(uuid, device);
			}
			switch (parts[0]) {
			case "0":
				register(device, rest);
				break;
			case "1":
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				add(device, uuid, format.format(new Date()), rest);
				break;
			case "2":
				String[] words = rest.split(" ");
				add(device, uuid, words[0], words[words.length - 1]);
				break;
			case "3":
				List<Operation> sorted = new ArrayList<>(device._operations);
				sorted.sort(rest.equals("1") ? Comparator.comparing((Operation o) -> o._product) : Comparator.comparingInt((Operation o) -> o._id));
				for (Operation operation : sorted)
					out.print(operation._detail + ", " + operation._product + ", " + operation._state + ", " + operation._id + "\n");
				out.print("endmonitor\n");
				out.flush();
				break;
			case "4":
				for (Operation operation : device._operations)
					if (String.valueOf(operation._id).equals(rest))
						operation._state = run(device, uuid, operation._product);
				break;
			case "5":
				device._operations.removeIf(operation -> String.valueOf(operation._id).equals(rest));
				break;
			}
		}
	}

	/**
	 * "TOKEN  PUSH USER PWD": the token runs to the first space (it may be empty), the ESA user
	 * and password are the last two words, the push token (often empty) is between.
	 */
	private static void register(Device device, String rest) {
		int space = rest.indexOf(' ');
		device._token = space < 0 ? rest : rest.substring(0, space);
		String[] words = space < 0 ? new String[0] : rest.substring(space).trim().split(" +");
		device._esa_user = words.length >= 2 ? words[words.length - 2] : "";
		device._esa_password = words.length >= 2 ? words[words.length - 1] : "";
		device._registered = true;
	}

	private static void add(Device device, String uuid, String detail, String product) {
		Operation operation = new Operation();
		operation._id = device._next_id++;
		operation._detail = detail;
		operation._product = product;
		operation._state = run(device, uuid, product);
		device._operations.add(operation);
	}

	/**
	 * The operation's state, copying the product into the device's folder when all is well.
	 */
	private static int run(Device device, String uuid, String product) {
		if (!device._registered || device._token.isEmpty())
			return NO_DROPBOX;
		try {
			if (!Files.readAllLines(StubServers.FTP_USERS).contains(device._esa_user + ":" + device._esa_password))
				return BAD_ESA_CREDENTIALS;
			Path file = product(product);
			if (file == null)
				return NO_PRODUCT;
			Path folder = StubServers.CLOUD.resolve(uuid);
			Files.createDirectories(folder);
			Files.copy(file, folder.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
			return DONE;
		} catch (IOException e) {
			return NO_ESA_CONNECTION;
		}
	}

	/**
	 * The product file for a requested name, which may lack "_iOS" and may say ".nc" for ".DBL".
	 */
	private static Path product(String name) throws IOException {
		String wanted = name.replace("_iOS", "").replace(".nc", ".DBL");
		try (DirectoryStream<Path> files = Files.newDirectoryStream(StubServers.PRODUCTS)) {
			for (Path file : files)
				if (file.getFileName().toString().replace("_iOS", "").equals(wanted))
					return file;
		}
		return null;
	}
}
