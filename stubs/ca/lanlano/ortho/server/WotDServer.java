// Stand-in for the game's own server (the Word of the Day levels at
// http://wotd.example/wotd/get.php?day=N and the feedback form at
// http://wordpuzzle.example/wotd/report_issue.php): a small local HTTP server reached through the
// JVM's proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=its port), so the game's URLs stay
// as they are.
package ca.lanlano.ortho.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Serves {@code GET .../get.php?day=N} with the file {@code N.json} from its folder (404 when there
 * is none), and appends each {@code POST .../report_issue.php} form (REASON and MESSAGE) to
 * {@code reports.txt} in that folder, answering 200. The request's absolute URI (as a client sends
 * it to a proxy) or plain path is read alike; the host is not looked at.
 */
public final class WotDServer {
	/** The file in the folder that feedback reports are appended to. */
	public static final String REPORTS = "reports.txt";

	private final HttpServer server;
	private final Path folder;

	/**
	 * Starts the server on 127.0.0.1.
	 *
	 * @param port the port, or 0 for any free one (see {@link #port()})
	 * @param folder the folder holding the {@code N.json} levels and the reports file
	 */
	public WotDServer(int port, Path folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The port the server is bound to. */
	public int port() {
		return server.getAddress().getPort();
	}

	/** Stops the server at once. */
	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String path = uri.getPath();
			if ("GET".equals(ex.getRequestMethod()) && path.endsWith("/get.php")) {
				String day = param(uri.getRawQuery(), "day");
				Path level = day != null && day.matches("-?\\d+") ? folder.resolve(day + ".json") : null;
				if (level != null && Files.isRegularFile(level)) {
					reply(ex, 200, Files.readAllBytes(level));
				} else {
					reply(ex, 404, "no such day".getBytes(StandardCharsets.UTF_8));
				}
			} else if ("POST".equals(ex.getRequestMethod()) && path.endsWith("/report_issue.php")) {
				String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				String report = "REASON: " + param(form, "REASON") + "\nMESSAGE: " + param(form, "MESSAGE") + "\n\n";
				synchronized (this) {
					Files.write(folder.resolve(REPORTS), report.getBytes(StandardCharsets.UTF_8),
							StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				}
				reply(ex, 200, "OK".getBytes(StandardCharsets.UTF_8));
			} else {
				reply(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			ex.close();
		}
	}

	private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** The decoded value of a name in a form-encoded string, or null. */
	private static String param(String form, String name) {
		if (form == null) return null;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			if (URLDecoder.decode(key, StandardCharsets.UTF_8).equals(name)) {
				return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	/** {@code java -cp target/classes ca.lanlano.ortho.server.WotDServer PORT FOLDER} */
	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: WotDServer PORT FOLDER");
			System.exit(2);
		}
		WotDServer s = new WotDServer(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("WotD stand-in server on 127.0.0.1:" + s.port() + ", folder " + args[1]);
	}
}
