package me.hada.share;

import static me.hada.share.Phone.idle;
import static me.hada.share.Phone.waitFor;

import android.app.Activity;
import android.hardware.SensorManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import me.hada.share.activity.ConnectPhoneActivity;
import me.hada.share.service.IShareService;
import me.hada.share.service.ShareService;

import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;

/**
 * The other phone, played by a test on loopback: asks the share server for a match, takes the
 * phone's connections (the control channel, answered as the master with an empty command first,
 * and data connections, kept by the pid they name) and reads the control channel's commands.
 */
public class PeerPhone {
	final ServerSocket listener;
	volatile JSONObject answer;
	volatile Socket control;
	String bluetooth_address;
	final LinkedBlockingQueue<JSONObject> commands = new LinkedBlockingQueue<JSONObject>();
	final Map<Integer, Socket> data = new ConcurrentHashMap<Integer, Socket>();

	PeerPhone() throws IOException {
		listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		new Thread(this::accept).start();
	}

	/** Sends the peer's match request and waits for the server's answer in the background. */
	void requestMatch() {
		new Thread(() -> {
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 30301)) {
				JSONObject ed = new JSONObject().put("ip", "127.0.0.1").put("port", listener.getLocalPort()).put("id", "peer-phone");
				if (bluetooth_address != null) {
					ed.put("bt_addr", bluetooth_address);
				}
				write(socket, new JSONObject().put("ed", ed));
				answer = read(socket);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
	}

	private void accept() {
		while (!listener.isClosed()) {
			try {
				Socket socket = listener.accept();
				// the phone's first object names the connection: a task's pid, or none for control
				JSONObject first = read(socket);
				if (first.has("pid")) {
					data.put(first.getInt("pid"), socket);
				} else {
					control = socket;
					write(socket, new JSONObject());
					new Thread(this::readCommands).start();
				}
			} catch (Exception e) {
				return;
			}
		}
	}

	private void readCommands() {
		try {
			while (true) {
				JSONObject command = read(control);
				// keepalives are answered by the control channel's own timer, not the test
				if (command.optInt("ct") != 4) {
					commands.add(command);
				}
			}
		} catch (Exception e) {
			// the phone closed the channel
		}
	}

	/** The next command from the phone, running the phone's main looper while waiting. */
	JSONObject command() throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		JSONObject command;
		while ((command = commands.poll(10, TimeUnit.MILLISECONDS)) == null) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("no command from the phone");
			}
			idle(10);
		}
		return command;
	}

	/** The data connection that the phone opened for the peer's task pid. */
	Socket data(int pid) throws Exception {
		waitFor("data connection " + pid, () -> data.containsKey(pid), 10000);
		return data.get(pid);
	}

	void send(JSONObject command) throws IOException {
		write(control, command);
	}

	static JSONObject read(Socket socket) throws Exception {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] body = new byte[in.readInt()];
		in.readFully(body);
		return new JSONObject(new String(body, StandardCharsets.UTF_8));
	}

	static void write(Socket socket, JSONObject object) throws IOException {
		byte[] body = object.toString().getBytes(StandardCharsets.UTF_8);
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		out.writeInt(body.length);
		out.write(body);
		out.flush();
	}

	static void shake(ConnectPhoneActivity connect) throws InterruptedException {
		connect.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] { 0, 0, 0 });
		// the sensor code reads the wall clock: samples count 100 ms apart
		Thread.sleep(150);
		connect.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] { 60, 0, 0 });
		connect.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] { 0, 0, 0 });
	}

	/** Waits for the match and the control channel once both phones have asked. */
	void awaitConnected() throws Exception {
		// no location fix: the match starts 2 s after the shake
		idle(2000);
		waitFor("the server's answer to the peer", () -> answer != null, 8000);
		waitFor("connected", () -> ShareService.getInstance().getConnectState() == IShareService.STATE_CONNECTED, 5000);
	}

	/** Opens the transfer screen over the connect screen, as a device does. */
	static Activity transferScreen(ActivityController<Activity> connect) throws Exception {
		connect.pause();
		Activity transfer = Phone.next(connect.get());
		connect.stop();
		return transfer;
	}

	/** Pairs the phone, started from its launcher, with this peer, and returns the transfer screen. */
	Activity pair(ActivityController<Activity> connect) throws Exception {
		requestMatch();
		shake((ConnectPhoneActivity) connect.get());
		awaitConnected();
		return transferScreen(connect);
	}
}
