/*
 * Stand-in for the share server, the maker's server that the app's match and update checks talk
 * to: a small working replacement written for this project, run on this machine.
 *
 * Match (TCP, default port 30301): each request is a 4-byte big-endian length and a JSON object
 * {"ed": {"ip", "port", "bt_addr", "id"}, "wifi", "x", "y", "new"}. Two requests that arrive
 * within PAIR_WINDOW_MS of each other are paired: each gets, in the same framing, the other's "ed"
 * fields ("id", "ip", "port", "bt_addr") and "master", 1 for exactly one of the two. A request
 * left alone for that long gets no partner and its connection is closed. A request from the phone
 * "id" of the waiting one is no partner for it: it takes the waiting one's place.
 *
 * Update (HTTP, default port 30302): GET /version?app=CODE answers
 * {"version_code": N, "version_name": "..."} and GET /apk?app=CODE serves the apk file, for the
 * version and file the server was started with.
 *
 * Run: java stubs/src/server/java/stubs/ShareServer.java [match_port] [http_port]
 *      [version_code version_name apk_file]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShareServer {
	public static final long PAIR_WINDOW_MS = 5000;
	/** A JSON string or integer value. */
	private static final String VALUE = "\"(?:[^\"\\\\]|\\\\.)*\"|-?\\d+";

	private final ServerSocket m_match_socket;
	private final HttpServer m_http_server;
	private final int m_version_code;
	private final String m_version_name;
	private final Path m_apk;
	private Waiting m_waiting;

	/** One request waiting for a partner. */
	private static class Waiting {
		final Socket socket;
		final String request;
		String answer;

		Waiting(Socket socket, String request) {
			this.socket = socket;
			this.request = request;
		}
	}

	public ShareServer(InetAddress address, int match_port, int http_port, int version_code, String version_name, Path apk) throws IOException {
		m_version_code = version_code;
		m_version_name = version_name;
		m_apk = apk;
		m_match_socket = new ServerSocket(match_port, 50, address);
		m_http_server = HttpServer.create(new InetSocketAddress(address, http_port), 0);
		m_http_server.createContext("/version", this::handleVersion);
		m_http_server.createContext("/apk", this::handleApk);
		m_http_server.start();

		Thread acceptor = new Thread(() -> {
			while (!m_match_socket.isClosed()) {
				try {
					Socket socket = m_match_socket.accept();
					new Thread(() -> match(socket)).start();
				} catch (IOException e) {
					break;
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int matchPort() {
		return m_match_socket.getLocalPort();
	}

	public int httpPort() {
		return m_http_server.getAddress().getPort();
	}

	public void close() throws IOException {
		m_match_socket.close();
		m_http_server.stop(0);
	}

	private void match(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] body = new byte[in.readInt()];
			in.readFully(body);
			String request = new String(body, StandardCharsets.UTF_8);
			log("request " + request);

			Waiting partner;
			Waiting self = null;
			synchronized (this) {
				partner = m_waiting;
				m_waiting = null;
				String id = phoneId(request);
				if (partner != null && id != null && id.equals(phoneId(partner.request))) {
					// the same phone asking again: its earlier request is withdrawn, not a partner,
					// and the new one waits in its place
					log("replaced " + partner.request);
					partner = null;
					this.notifyAll();
				}
				if (partner == null) {
					self = new Waiting(socket, request);
					m_waiting = self;
				} else {
					// the earlier request becomes the master
					partner.answer = answer(request, 1);
					this.notifyAll();
				}
			}

			if (partner != null) {
				send(socket, answer(partner.request, 0));
				socket.close();
				return;
			}

			synchronized (this) {
				long deadline = System.currentTimeMillis() + PAIR_WINDOW_MS;
				while (self.answer == null && m_waiting == self && System.currentTimeMillis() < deadline) {
					this.wait(deadline - System.currentTimeMillis());
				}
				if (m_waiting == self) {
					m_waiting = null;
				}
			}
			if (self.answer != null) {
				send(socket, self.answer);
			} else {
				log("no partner for " + request);
			}
			socket.close();
		} catch (Exception e) {
			log("match failed: " + e);
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	/** The requesting phone's id, from its exchange data; null when absent. */
	static String phoneId(String request) {
		String ed = field(request, "ed", "\\{[^{}]*\\}");
		return field(ed == null ? "" : ed, "id", VALUE);
	}

	/** The partner's exchange data, with master set as given. */
	static String answer(String partner_request, int master) {
		String ed = field(partner_request, "ed", "\\{[^{}]*\\}");
		StringBuilder answer = new StringBuilder("{\"master\":" + master);
		for (String name : new String[] { "id", "ip", "port", "bt_addr" }) {
			String value = field(ed == null ? "" : ed, name, VALUE);
			if (value != null) {
				answer.append(",\"").append(name).append("\":").append(value);
			}
		}
		return answer.append("}").toString();
	}

	/** The raw JSON value of a field, matched by the value pattern; null when absent. */
	private static String field(String json, String name, String value_pattern) {
		Matcher matcher = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(" + value_pattern + ")").matcher(json);
		return matcher.find() ? matcher.group(1) : null;
	}

	private static void send(Socket socket, String answer) throws IOException {
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		out.writeInt(body.length);
		out.write(body);
		out.flush();
		log("answer " + answer);
	}

	private void handleVersion(HttpExchange exchange) throws IOException {
		byte[] body = ("{\"version_code\":" + m_version_code + ",\"version_name\":\"" + m_version_name + "\"}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private void handleApk(HttpExchange exchange) throws IOException {
		if (m_apk == null || !Files.isRegularFile(m_apk)) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		exchange.sendResponseHeaders(200, Files.size(m_apk));
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(m_apk, out);
		}
	}

	private static void log(String line) {
		System.out.println("share-server: " + line);
	}

	public static void main(String[] args) throws Exception {
		int match_port = args.length > 0 ? Integer.parseInt(args[0]) : 30301;
		int http_port = args.length > 1 ? Integer.parseInt(args[1]) : 30302;
		int version_code = args.length > 2 ? Integer.parseInt(args[2]) : 1;
		String version_name = args.length > 3 ? args[3] : "1.0";
		Path apk = args.length > 4 ? Paths.get(args[4]) : null;
		ShareServer server = new ShareServer(InetAddress.getByName("0.0.0.0"), match_port, http_port, version_code, version_name, apk);
		log("match on " + server.matchPort() + ", update on " + server.httpPort() + ": version " + version_code + " " + version_name + (apk == null ? "" : ", " + apk));
		Thread.currentThread().join();
	}
}
