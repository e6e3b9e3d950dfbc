/*
 * Stand-in for the PC program, the maker's desktop client: a program that commands the phone, so
 * a plain stand-in written for this project, run on this machine.
 *
 * It answers the phone's UDP login (to port 33086) with its name "n" and, when the login came over
 * loopback, its "ip"; it takes the phone's TCP connection on 33086, or connects back when the
 * phone asks with "ct" 2. Once the phone has logged in it sends a keepalive every 3 s, prints every command the
 * phone sends, saves fetched files, and sends the commands read one per line:
 *
 *   files FT                      refresh files of a type: 0 pictures, 1 videos, 2 music, 3 e-books
 *   dir PATH                      list a folder
 *   get PATH [MEDIA_ID]           request a file, saved under the save folder
 *   put FILE FT [DIR]             send a file to a type's folder, or to DIR for type 4
 *   delete FT PATH...             delete files
 *   open FT PATH                  open a file on the phone
 *   keepalive
 *
 * Frames, both ways: a 4-byte length of the UTF-8 JSON command, a 4-byte length of the file data
 * that follows it, the JSON, then the data.
 *
 * Run: java stubs/src/server/java/stubs/PcClient.java [name] [save_folder]
 */
package stubs;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PcClient {
	public static final int PORT = 33086;
	private static final int CHUNK = 64 * 1024;

	private final String m_name;
	private final File m_save_dir;
	private final DatagramSocket m_udp;
	private final ServerSocket m_tcp;
	private final AtomicInteger m_next_id = new AtomicInteger(1);
	private final Map<Integer, File> m_fetches = new ConcurrentHashMap<Integer, File>();
	private final Map<Integer, File> m_pushes = new ConcurrentHashMap<Integer, File>();
	/** Every command the phone sent, as JSON text, in order. */
	public final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<String>();
	private volatile DataOutputStream m_out;
	private volatile Socket m_phone;

	public PcClient(InetAddress address, String name, File save_dir) throws IOException {
		m_name = name;
		m_save_dir = save_dir;
		m_udp = new DatagramSocket(new InetSocketAddress(address, PORT));
		m_tcp = new ServerSocket(PORT, 5, address);
		daemon(this::receiveUdp);
		daemon(() -> {
			while (!m_tcp.isClosed()) {
				try {
					attach(m_tcp.accept());
				} catch (IOException e) {
					return;
				}
			}
		});
		daemon(() -> {
			while (!m_udp.isClosed()) {
				try {
					Thread.sleep(3000);
					if (m_out != null) {
						send("{\"ct\":9}", null, 0);
					}
				} catch (Exception e) {
					// not connected now
				}
			}
		});
	}

	public void close() throws IOException {
		m_udp.close();
		m_tcp.close();
		if (m_phone != null) {
			m_phone.close();
		}
	}

	private static void daemon(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}

	private void receiveUdp() {
		byte[] buf = new byte[1024];
		while (!m_udp.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				m_udp.receive(packet);
				String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				int ct = intField(text, "ct", 0);
				log("udp from " + packet.getAddress().getHostAddress() + ": " + text);
				if (ct == 0) {
					String answer = "{\"n\":\"" + m_name + "\"" + (packet.getAddress().isLoopbackAddress() ? ",\"ip\":\"127.0.0.1\"" : "") + "}";
					byte[] data = answer.getBytes(StandardCharsets.UTF_8);
					m_udp.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
				} else if (ct == 2 && m_out == null) {
					attach(new Socket(packet.getAddress(), intField(text, "port", 0)));
				}
			} catch (IOException e) {
				if (!m_udp.isClosed()) {
					log("udp: " + e);
				}
			}
		}
	}

	private void attach(Socket socket) {
		log("connected to " + socket.getInetAddress().getHostAddress());
		daemon(() -> readFrames(socket));
	}

	private void readFrames(Socket socket) {
		byte[] data = new byte[CHUNK];
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				byte[] json = new byte[in.readInt()];
				int data_len = in.readInt();
				in.readFully(json);
				in.readFully(data, 0, data_len);
				String text = new String(json, StandardCharsets.UTF_8);
				// the phone keeps one connection when both ways connect: the one it talks on
				if (socket != m_phone) {
					m_phone = socket;
					m_out = new DataOutputStream(socket.getOutputStream());
				}
				if (data_len > 0) {
					saveChunk(text, data, data_len);
					continue;
				}
				log("phone: " + text);
				answers.add(text);
				if (intField(text, "ct", -1) == 6) {
					push(intField(text, "id", 0), intField(text, "ts", 0));
				}
			}
		} catch (IOException e) {
			log("phone gone: " + e);
			if (socket == m_phone) {
				m_out = null;
			}
		}
	}

	private void saveChunk(String text, byte[] data, int len) throws IOException {
		int id = intField(text, "id", 0);
		File file = m_fetches.get(id);
		if (file == null) {
			return;
		}
		try (FileOutputStream out = new FileOutputStream(file, true)) {
			out.write(data, 0, len);
		}
		if (intField(text, "fin", 0) == 1) {
			m_fetches.remove(id);
			String line = "{\"saved\":" + quote(file.getPath()) + ",\"id\":" + id + ",\"s\":" + file.length() + "}";
			log(line);
			answers.add(line);
		}
	}

	/** Sends a pushed file from offset ts, once the phone has answered its send command. */
	private void push(int id, long ts) {
		File file = m_pushes.remove(id);
		if (file == null) {
			return;
		}
		byte[] buf = new byte[CHUNK];
		try (FileInputStream in = new FileInputStream(file)) {
			in.skip(ts);
			long sent = ts;
			while (sent < file.length()) {
				int len = in.read(buf, 0, (int) Math.min(CHUNK, file.length() - sent));
				sent += len;
				send("{\"id\":" + id + (sent == file.length() ? ",\"fin\":1" : "") + "}", buf, len);
			}
		} catch (IOException e) {
			log("push failed: " + e);
		}
	}

	/** Sends one frame: a JSON command and, when data is not null, len bytes of file data. */
	public synchronized void send(String json, byte[] data, int len) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		m_out.writeInt(body.length);
		m_out.writeInt(data == null ? 0 : len);
		m_out.write(body);
		if (data != null) {
			m_out.write(data, 0, len);
		}
		m_out.flush();
	}

	/** Sends one command line; returns the id it used for a file, or 0. */
	public int command(String line) throws IOException {
		String[] words = line.trim().split("\\s+");
		int id = m_next_id.getAndIncrement();
		switch (words[0]) {
		case "files":
			send("{\"ct\":1,\"ft\":" + Integer.parseInt(words[1]) + "}", null, 0);
			return 0;
		case "dir":
			send("{\"ct\":11,\"dir\":" + quote(words[1]) + "}", null, 0);
			return 0;
		case "get":
			File to = new File(m_save_dir, new File(words[1]).getName());
			to.delete();
			m_fetches.put(id, to);
			send("{\"ct\":4,\"id\":" + id + ",\"p\":" + quote(words[1]) + ",\"ts\":0" + (words.length > 2 ? ",\"mi\":" + Integer.parseInt(words[2]) : "") + "}", null, 0);
			return id;
		case "put":
			File file = new File(words[1]);
			m_pushes.put(id, file);
			send("{\"ct\":5,\"id\":" + id + ",\"n\":" + quote(file.getName()) + ",\"s\":" + file.length() + ",\"ft\":" + Integer.parseInt(words[2])
					+ (words.length > 3 ? ",\"d\":" + quote(words[3]) : "") + "}", null, 0);
			return id;
		case "delete":
			StringBuilder paths = new StringBuilder();
			for (int i = 2; i < words.length; i++) {
				paths.append(i > 2 ? "," : "").append(quote(words[i]));
			}
			send("{\"ct\":3,\"ft\":" + Integer.parseInt(words[1]) + ",\"fs\":[" + paths + "]}", null, 0);
			return 0;
		case "open":
			send("{\"ct\":10,\"ft\":" + Integer.parseInt(words[1]) + ",\"p\":" + quote(words[2]) + "}", null, 0);
			return 0;
		case "keepalive":
			send("{\"ct\":9}", null, 0);
			return 0;
		default:
			throw new IllegalArgumentException("unknown command: " + line);
		}
	}

	private static int intField(String json, String name, int fallback) {
		Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*(-?\\d+)").matcher(json);
		return matcher.find() ? Integer.parseInt(matcher.group(1)) : fallback;
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void log(String line) {
		System.out.println("pc: " + line);
	}

	public static void main(String[] args) throws Exception {
		String name = args.length > 0 ? args[0] : "PC";
		File save_dir = new File(args.length > 1 ? args[1] : ".");
		PcClient pc = new PcClient(InetAddress.getByName("0.0.0.0"), name, save_dir);
		log(name + " waiting on " + PORT + ", saving to " + save_dir.getAbsolutePath());
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = stdin.readLine()) != null) {
			if (line.trim().isEmpty()) {
				continue;
			}
			try {
				pc.command(line);
			} catch (Exception e) {
				log("not sent: " + e);
			}
		}
		pc.close();
	}
}
