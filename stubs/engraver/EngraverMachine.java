/*
 * Stand-in for the laser engraving machine at the far end of the app's Bluetooth socket: the
 * device itself can't be had here. It answers each connection as the machine's firmware does,
 * in the app's framing (\r\n, payload, CRC-16 low byte then high byte, \r\n): the handshake,
 * the E32,0 status line, the E32,14 engraving progress, and ok for every other command and
 * picture package. It keeps what it received for tests to read, can be switched off and can drop
 * its link.
 * ShadowEngraverDevice puts it at the other end of the socket that the app opens.
 */
package engraver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class EngraverMachine {
	/** Commands received, in order, as text; picture packages are kept apart. */
	public final List<String> commands = Collections.synchronizedList(new ArrayList<>());
	/** Picture packages received: the 64 data bytes of each, in order. */
	public final List<byte[]> packages = Collections.synchronizedList(new ArrayList<>());

	public final String model = "LE-3030";
	public final String firmware = "V2.4";
	public volatile String freeSpeed = "3000";
	public volatile String lowPower = "5";
	public volatile String axisMask = "0";
	public volatile String rotationStep = "3200";
	public volatile int x, y, z;

	private volatile boolean answering = true;
	private volatile Thread link, dropped;
	private final Random random = new Random();
	private int jobPackages;
	private int jobStart;
	private boolean jobClosed;

	/** A switched-off machine reads nothing and answers nothing. */
	public void setAnswering(boolean on) {
		answering = on;
	}

	public List<String> commands() {
		synchronized (commands) {
			return new ArrayList<>(commands);
		}
	}

	/** Serves one connection: reads the app's frames from fromApp and answers on toApp. */
	public void connect(InputStream fromApp, OutputStream toApp) {
		Thread thread = new Thread(() -> serve(fromApp, toApp), "engraver");
		thread.setDaemon(true);
		link = thread;
		thread.start();
	}

	/** Drops the last connection, as a machine that is switched off does: its end goes dead. */
	public void dropLink() {
		dropped = link;
		dropped.interrupt();
	}

	private void serve(InputStream fromApp, OutputStream toApp) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		boolean challenged = false;
		byte[] chunk = new byte[1024];
		while (true) {
			int n;
			try {
				n = fromApp.read(chunk);
			} catch (IOException e) {
				if (dropped == Thread.currentThread()) {
					return;
				}
				// A pipe read fails while the thread that last wrote to it has ended: wait for
				// the app's next writer.
				pause();
				continue;
			}
			if (n <= 0) {
				pause();
				continue;
			}
			if (!answering) {
				continue;
			}
			buffer.write(chunk, 0, n);
			byte[] payload;
			while ((payload = takeFrame(buffer, challenged ? -1 : 15)) != null) {
				byte[] answer = challenged ? answer(payload) : handshake(payload);
				challenged = true;
				try {
					toApp.write(frame(answer));
					toApp.flush();
				} catch (IOException e) {
					return;
				}
			}
		}
	}

	private static void pause() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Cuts the first whole frame off the buffer and returns its payload, or null while none is
	 * whole. A picture package ('B') has 69 payload bytes and the handshake 15; a text command
	 * ends where the CRC first matches.
	 */
	private static byte[] takeFrame(ByteArrayOutputStream buffer, int length) {
		byte[] data = buffer.toByteArray();
		int start = 0;
		while (start + 1 < data.length && !(data[start] == '\r' && data[start + 1] == '\n')) {
			start++;
		}
		if (length < 0 && start + 2 < data.length && data[start + 2] == 'B') {
			length = 69;
		}
		for (int end = start + 6; end <= data.length; end++) {
			int size = end - start - 6;
			if (length >= 0 && size != length) {
				continue;
			}
			if (data[end - 2] != '\r' || data[end - 1] != '\n') {
				continue;
			}
			byte[] payload = Arrays.copyOfRange(data, start + 2, start + 2 + size);
			int crc = crc(payload);
			if ((data[end - 4] & 0xFF) == (crc & 0xFF) && (data[end - 3] & 0xFF) == (crc >> 8 & 0xFF)) {
				buffer.reset();
				buffer.write(data, end, data.length - end);
				return payload;
			}
		}
		return null;
	}

	/** Answers the challenge: ten values of its own and the value mixed from both. */
	private byte[] handshake(byte[] challenge) {
		int value = (challenge[0] & 0xFF) | (challenge[13] & 0xFF) << 8 | (challenge[12] & 0xFF) << 16
				| (challenge[1] & 0xFF) << 24;
		int[] v = new int[12];
		byte[] answer = new byte[14];
		for (int i = 2; i < 12; i++) {
			v[i] = random.nextInt(256);
			answer[i] = (byte) v[i];
		}
		int own;
		int mix;
		switch (challenge[14]) {
		case 1:
			own = v[2] * 3 + v[3] * 4 + v[4] * 11 + v[5] * 14 + v[6] * 6 + v[7] * 8 + v[8] * 31 + v[9] * 22 + v[10] * 17 + v[11] * 34 + 2001;
			mix = value * 9 + own * 17;
			break;
		case 2:
			own = v[2] * 3 + v[3] * 4 * v[3] + v[4] * 11 + v[5] * 14 * v[5] * v[5] + v[6] * 6 + v[7] * 8 * v[7] + v[8] * 31 + v[9] * 22 + v[10] * 17 + v[11] * 34 + 2002;
			mix = value * 2 + own * 3;
			break;
		case 3:
			own = v[2] * 2 + v[3] * 3 + v[4] * 5 + v[5] * 4 + v[6] * 9 + v[7] * 24 + v[8] * 12 + v[9] * 11 + v[10] * 9 + v[11] * 10 + 2003;
			mix = value * 14 + own * 5;
			break;
		case 4:
			own = v[2] * 2 + v[3] * 3 + v[4] * 5 * v[4] * v[4] + v[5] * 4 + v[6] * 9 * v[6] + v[7] * 24 + v[8] * 12 * v[8] + v[9] * 11 + v[10] * 9 + v[11] * 10 + 2004;
			mix = value * 3 + own * 2;
			break;
		default:
			own = v[2] * 2 + v[3] * 3 + v[4] * 4 + v[5] * 12 + v[6] * 13 + v[7] * 14 + v[8] * 15 + v[9] * 16 + v[10] * 20 + v[11] + 2005;
			mix = value * 18 + own * 15;
			break;
		}
		answer[0] = (byte) mix;
		answer[13] = (byte) (mix >> 8);
		answer[12] = (byte) (mix >> 16);
		answer[1] = (byte) (mix >> 24);
		return answer;
	}

	private synchronized byte[] answer(byte[] payload) {
		if (payload[0] == 'B') {
			packages.add(Arrays.copyOfRange(payload, 5, payload.length));
			return "ok".getBytes();
		}
		String command = new String(payload);
		commands.add(command);
		String[] part = command.split(",");
		switch (part[0]) {
		case "E32":
			if (part[1].equals("14")) {
				return String.valueOf(progress()).getBytes();
			}
			return String.join(",", model, firmware, "300", "300", "0", jobPackages > 0 && !jobClosed ? "1" : "0",
					String.valueOf(x), String.valueOf(y), String.valueOf(z), "0", "0", "0", "0",
					String.valueOf(progress()), freeSpeed, lowPower, axisMask, rotationStep).getBytes();
		case "E10":
			x -= length(part);
			break;
		case "E11":
			x += length(part);
			break;
		case "E12":
			y += length(part);
			break;
		case "E13":
			y -= length(part);
			break;
		case "E05":
			x = y = z = 0;
			break;
		case "E33":
			freeSpeed = part[2];
			lowPower = part[3];
			axisMask = part[4];
			rotationStep = part[5];
			break;
		case "E20":
			// One bit a pixel, 64 bytes a package
			jobPackages = Math.max(1, Integer.parseInt(part[3]) * Integer.parseInt(part[4]) / 512);
			jobStart = packages.size();
			jobClosed = false;
			break;
		case "E22":
			jobClosed = true;
			break;
		}
		return "ok".getBytes();
	}

	/** A move's length: none where it is missing, empty or not an int. */
	private static int length(String[] part) {
		try {
			return Integer.parseInt(part[1]);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** How far the announced job has got, 0 to 100: 100 once the closed job is done. */
	private int progress() {
		if (jobPackages == 0) {
			return 0;
		}
		if (jobClosed) {
			return 100;
		}
		return Math.min(99, (packages.size() - jobStart) * 100 / jobPackages);
	}

	private static byte[] frame(byte[] payload) {
		int crc = crc(payload);
		byte[] frame = new byte[payload.length + 6];
		frame[0] = '\r';
		frame[1] = '\n';
		System.arraycopy(payload, 0, frame, 2, payload.length);
		frame[payload.length + 2] = (byte) crc;
		frame[payload.length + 3] = (byte) (crc >> 8);
		frame[payload.length + 4] = '\r';
		frame[payload.length + 5] = '\n';
		return frame;
	}

	/** CRC-16, polynomial 0xA001 reflected, starting at 0xFFFF. */
	public static int crc(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			crc ^= b & 0xFF;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 1) != 0 ? crc >> 1 ^ 0xA001 : crc >> 1;
			}
		}
		return crc;
	}
}
