/*
 * Stand-in for the dash camera (a device, so not rebuilt): a small TCP server on the device host
 * that answers the command protocol of shared/protocol.md from a folder that plays its SD card
 * (record/, protect/, picture/; a video's thumbnail is the .jpg of the same name beside it) and
 * from settings kept in memory. Font and firmware uploads arrive on one-shot ports.
 * Run: java standin.CameraStandIn <sd-card folder> [host]
 */
package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class CameraStandIn {

	public static final int COMMAND_PORT = 5000;
	/** Port of the live and playback streams (RTSP's). */
	public static final int STREAM_PORT = 554;
	/** Size of the card. */
	public volatile long cardBytes = 8L << 30;
	/** How many list replies still say the card is being read, as right after it is put in. */
	public volatile int readingReplies;
	private static final String[] FOLDERS = { "record", "protect", "picture", "", "record", "protect" };

	private static final Object[] DEFAULTS = { "channel", 6, "pwd", "12345", "ssid", "SMARP_CAM", "wdr", 0,
			"mirror", 0, "flip", 0, "recstatus", 0, "loop", 1, "volume", 50, "length", 3, "fps", 30,
			"bitrate", 12000000L, "resolution", 0, "preview_fps", 30, "preview_bitrate", 4000000L, "preview_resolution", 1, "capability", 0x01FF01FF, "usbdclassmode", 0,
			"gsensor_sensitivity", 1000, "powerfrequency", 50, "osd", 0, "txt_osd", "", "battery", 80,
			"iqversion", "IQ-1.0", "fwversion", "FW-1.0", "timezone", "GMT+00:00", "year", 2020, "month", 1,
			"day", 1, "hour", 0, "min", 0, "sec", 0 };

	private final File card;
	private final ServerSocket server;
	private final ServerSocket streams;
	private final InetAddress host;
	/** Settings kept in memory; commands change them and the Get commands read them back. */
	public final Map<String, Object> settings = new ConcurrentHashMap<String, Object>();
	/** What arrived on the upload ports: "font" and "firmware". */
	public final Map<String, byte[]> uploads = new ConcurrentHashMap<String, byte[]>();
	private volatile Socket client;
	private volatile int seed = 1;
	/** File name to bytes: its next download breaks off after that many, as on a card read error. */
	public final Map<String, Integer> breakDownloads = new ConcurrentHashMap<String, Integer>();
	/** Milliseconds the camera takes to answer, as over Wi-Fi. */
	public volatile int latency;
	/** How many times the app has connected. */
	public volatile int connections;

	public CameraStandIn(File card, String host) throws IOException {
		this.card = card;
		this.host = InetAddress.getByName(host);
		resetSettings();
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(this.host, COMMAND_PORT));
		streams = new ServerSocket();
		streams.setReuseAddress(true);
		streams.bind(new InetSocketAddress(this.host, STREAM_PORT));
		Thread t = new Thread("camera-accept") {
			public void run() {
				acceptLoop();
			}
		};
		t.setDaemon(true);
		t.start();
		Thread st = new Thread("camera-streams") {
			public void run() {
				while (!streams.isClosed()) {
					try {
						final Socket s = streams.accept();
						Thread one = new Thread("camera-stream") {
							public void run() {
								stream(s);
							}
						};
						one.setDaemon(true);
						one.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		st.setDaemon(true);
		st.start();
	}

	public static void main(String[] args) throws Exception {
		File card = new File(args.length > 0 ? args[0] : "sdcard");
		new CameraStandIn(card, args.length > 1 ? args[1] : "127.0.0.1");
		System.out.println("camera stand-in on port " + COMMAND_PORT + ", card " + card.getAbsolutePath());
		Thread.currentThread().join();
	}

	public void close() throws IOException {
		server.close();
		streams.close();
		Socket c = client;
		if (c != null) {
			c.close();
		}
	}

	public File folder(int type) {
		return new File(card, FOLDERS[type]);
	}

	private void resetSettings() {
		for (int i = 0; i < DEFAULTS.length; i += 2) {
			settings.put((String) DEFAULTS[i], DEFAULTS[i + 1]);
		}
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				client = s;
				connections++;
				Thread t = new Thread("camera-client") {
					public void run() {
						serve(s);
					}
				};
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		try {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			write(out, new JSONObject().put("cmd", "Hello").put("seed", seed++), null);
			String line;
			while ((line = readLine(in)) != null) {
				JSONObject request = new JSONObject(line);
				if (latency > 0) {
					Thread.sleep(latency);
				}
				answer(request, out);
			}
		} catch (IOException | JSONException | InterruptedException e) {
			// the app went away
		} finally {
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			line.write(b);
		}
		return b == -1 ? null : line.toString("UTF-8");
	}

	private static synchronized void write(OutputStream out, JSONObject reply, byte[] payload) throws IOException {
		if (payload != null) {
			try {
				reply.put("len", payload.length);
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
		out.write((reply.toString() + "\n").getBytes("UTF-8"));
		if (payload != null) {
			out.write(payload);
		}
		out.flush();
	}

	private static int status(int code, int err) {
		return (code << 8) | err;
	}

	private void answer(JSONObject req, OutputStream out) throws IOException, JSONException {
		String cmd = req.getString("cmd");
		JSONObject reply = new JSONObject().put("cmd", cmd);
		byte[] payload = null;
		switch (cmd) {
		case "HeartBeat":
		case "StreamVideoFinish":
			return;
		case "SetChannel": set(req, "channel", "channel"); reply.put("status", status(0x100, 0)); break;
		case "SetPWD": set(req, "pwd", "pwd"); reply.put("status", status(0x101, 0)); break;
		case "SetWDR": set(req, "on", "wdr"); reply.put("status", status(0x102, 0)); break;
		case "SyncTime":
			for (String k : new String[] { "year", "month", "day", "hour", "min", "sec", "timezone" }) {
				set(req, k, k);
			}
			reply.put("status", status(0x103, 0));
			break;
		case "GetDeviceParameter":
			copy(reply, "year", "month", "day", "hour", "min", "sec", "iqversion", "fwversion", "timezone", "channel",
					"ssid", "pwd", "gsensor_sensitivity", "powerfrequency");
			reply.put("status", status(0x104, 0));
			break;
		case "SetSDFormat":
			if (card.isDirectory()) {
				for (int type = 0; type < 3; type++) {
					File[] files = folder(type).listFiles();
					for (File file : files == null ? new File[0] : files) {
						file.delete();
					}
				}
			}
			reply.put("status", status(0x105, card.isDirectory() ? 0 : 3));
			break;
		case "SetRecordStatus": set(req, "on", "recstatus"); reply.put("status", status(0x106, 0)); break;
		case "GetSDSpace":
			if (!card.isDirectory()) {
				reply.put("errorcode", 3);
			} else {
				long used = used(card);
				reply.put("total", (int) (cardBytes >> 30));
				reply.put("available", (int) ((cardBytes - used) * 100 / cardBytes));
				reply.put("errorcode", 0);
			}
			reply.put("status", status(0x107, card.isDirectory() ? 0 : 3));
			break;
		case "GetRecordStatus":
			copy(reply, "recstatus", "volume", "length", "fps", "bitrate", "resolution", "loop", "capability");
			reply.put("status", status(0x108, 0));
			break;
		case "TakePicture":
			reply.put("status", status(0x109, takePicture() ? 0 : 3));
			break;
		case "GetVideoStatus":
			copy(reply, "wdr", "mirror", "flip", "usbdclassmode");
			for (String k : new String[] { "fps", "resolution", "bitrate" }) {
				reply.put(k, settings.get("preview_" + k));
			}
			reply.put("status", status(0x10A, 0));
			break;
		case "SetVideoParameters":
		case "SetRecordParameters": {
			// The preview (image) mode and the record mode are kept apart.
			String mode = cmd.equals("SetVideoParameters") ? "preview_" : "";
			set(req, "bitrate", mode + "bitrate");
			set(req, "fps", mode + "fps");
			set(req, "resolution", mode + "resolution");
			reply.put("status", status(cmd.equals("SetVideoParameters") ? 0x10B : 0x11E, 0));
			break;
		}
		case "GetRecordCapability": copy(reply, "capability"); reply.put("status", status(0x10C, 0)); break;
		case "GetVideoList":
			payload = list(folder(0)).getBytes("UTF-8");
			reply.put("status", status(0x10D, 0));
			break;
		case "GetIndexFile": {
			int which = req.getInt("which");
			String text = list(folder(which == 1 ? 2 : 1));
			payload = text.getBytes("UTF-8");
			reply.put("which", which);
			reply.put("sdisfull", card.isDirectory() && used(card) >= cardBytes ? 1 : 0);
			reply.put("status", status(0x10E, 0));
			break;
		}
		case "DownloadFile": {
			File f = new File(folder(req.getInt("type")), req.getString("filename"));
			reply.put("filename", req.getString("filename")).put("tag", req.getInt("tag"));
			if (!f.isFile()) {
				reply.put("status", 69379).put("error", 69379);
				break;
			}
			int pos = req.getInt("pos");
			byte[] data = read(f);
			pos = Math.max(0, Math.min(pos, data.length));
			int end = data.length;
			Integer breakAt = breakDownloads.remove(f.getName());
			if (breakAt != null) {
				end = Math.min(end, pos + breakAt);
			}
			reply.put("size", data.length).put("pos", pos).put("status", status(0x10F, end < data.length ? 1 : 0));
			payload = Arrays.copyOfRange(data, pos, end);
			break;
		}
		case "DownloadFileFinish":
			reply.put("filename", req.optString("filename")).put("tag", req.optInt("tag")).put("status", status(0x110, 0));
			break;
		case "DeleteFile": {
			File f = new File(folder(req.getInt("type")), req.getString("filename"));
			reply.put("status", status(0x111, f.delete() ? 0 : 3));
			break;
		}
		case "StreamVideo": {
			boolean live = req.getInt("live") == 1;
			String name = req.optString("filename");
			File f = new File(folder(req.optInt("type") == 1 ? 1 : 0), name);
			reply.put("live", live ? 1 : 0).put("filename", live ? "media/stream2" : name);
			reply.put("status", status(0x112, live || f.length() > 0 ? 0 : 4));
			break;
		}
		case "SendFontFile": {
			// The OSD text, from its characters' codes, is what GetOSDStatus answers.
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < req.getJSONArray("code").length(); i++) {
				text.appendCodePoint(req.getJSONArray("code").getInt(i));
			}
			settings.put("txt_osd", text.toString());
			settings.put("font_size", req.getInt("size"));
			reply.put("port", uploadPort("font")).put("status", status(0x114, 0));
			break;
		}
		case "SetMIRROR": set(req, "on", "mirror"); reply.put("status", status(0x115, 0)); break;
		case "SetFLIP": set(req, "on", "flip"); reply.put("status", status(0x116, 0)); break;
		case "GetOSDStatus": copy(reply, "osd", "txt_osd"); reply.put("status", status(0x117, 0)); break;
		case "SetOSDOnOff": set(req, "on", "osd"); reply.put("status", status(0x118, 0)); break;
		case "GetBatteryStatus": copy(reply, "battery"); reply.put("status", status(0x119, 0)); break;
		case "SetUsbdClassStatus": set(req, "mode", "usbdclassmode"); reply.put("status", 0); break;
		case "SetRecordAudioStatus": set(req, "volume", "volume"); reply.put("status", status(0x11C, 0)); break;
		case "SetRecordLength": set(req, "minutes", "length"); reply.put("status", status(0x11D, 0)); break;
		case "SetLoopRecordStatus": set(req, "on", "loop"); reply.put("status", status(0x122, 0)); break;
		case "SetPowerFrequency": set(req, "hz", "powerfrequency"); reply.put("status", status(0x123, 0)); break;
		case "SendFWBin": reply.put("port", uploadPort("firmware")).put("status", status(0x124, 0)); break;
		case "upgradeFW":
			// Busy until the whole firmware has arrived on its upload port.
			reply.put("status", status(0x127, uploads.containsKey("firmware") ? 0 : 4));
			break;
		case "SetGSensor": set(req, "value", "gsensor_sensitivity"); reply.put("status", status(0x12E, 0)); break;
		case "NvramResetToDefault": resetSettings(); reply.put("status", status(0x130, 0)); break;
		default:
			reply.put("status", 1);
		}
		write(out, reply, payload);
	}

	private void set(JSONObject req, String from, String key) throws JSONException {
		Object v = req.get(from);
		settings.put(key, key.endsWith("bitrate") ? (Object) req.getLong(from) : v);
	}

	private void copy(JSONObject reply, String... keys) throws JSONException {
		for (String k : keys) {
			reply.put(k, settings.get(k));
		}
	}

	private static long used(File dir) {
		long sum = 0;
		File[] files = dir.listFiles();
		for (File f : files == null ? new File[0] : files) {
			sum += f.isDirectory() ? used(f) : f.length();
		}
		return sum;
	}

	/** One "name,size" line a file, by name; "error:not exist" without a card. */
	private String list(File dir) {
		if (!card.isDirectory()) {
			return "error:not exist\n";
		}
		if (readingReplies > 0) {
			readingReplies--;
			return "error:reading\n";
		}
		File[] files = dir.listFiles();
		if (files == null) {
			files = new File[0];
		}
		Arrays.sort(files);
		StringBuilder sb = new StringBuilder();
		for (File f : files) {
			String n = f.getName();
			boolean video = n.endsWith(".avi") || n.endsWith(".mp4");
			if (f.isFile() && (dir.getName().equals("picture") ? n.endsWith(".jpg") : video)) {
				sb.append(n).append(',').append(f.length()).append('\n');
			}
		}
		return sb.toString();
	}

	/** Adds a picture named by the current time to picture/. */
	private boolean takePicture() throws IOException {
		File dir = folder(2);
		if (!card.isDirectory() || !(dir.isDirectory() || dir.mkdirs())) {
			return false;
		}
		String name = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
		File f = new File(dir, name + ".jpg");
		for (int i = 1; f.exists(); i++) {
			f = new File(dir, name + "_" + i + ".jpg");
		}
		BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 36; y++) {
				image.setRGB(x, y, 0x3060A0 + x * 2);
			}
		}
		return ImageIO.write(image, "jpg", f);
	}

	/** Opens a one-shot port that takes one upload to EOF. */
	private int uploadPort(final String name) throws IOException {
		final ServerSocket upload = new ServerSocket(0, 1, host);
		uploads.remove(name);
		Thread t = new Thread("camera-upload-" + name) {
			public void run() {
				try (ServerSocket ss = upload; Socket s = ss.accept()) {
					uploads.put(name, readAll(s.getInputStream()));
				} catch (IOException ignored) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return upload.getLocalPort();
	}

	private static byte[] read(File f) throws IOException {
		try (InputStream in = new FileInputStream(f)) {
			return readAll(in);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buf = new byte[16384];
		for (int n; (n = in.read(buf)) > 0;) {
			data.write(buf, 0, n);
		}
		return data.toByteArray();
	}

	/**
	 * Serves one stream: reads the path line ("media/stream2" for live, else a file's name, with
	 * "?start=S" to begin at second S) and sends its records in real time, then 'E' for a file.
	 * Live frames are made on the spot, a key frame each second, at the preview mode's frame rate
	 * and size (1080p or 720p), until the app hangs up.
	 */
	private void stream(Socket s) {
		try (Socket socket = s) {
			String line = readLine(new BufferedInputStream(socket.getInputStream()));
			if (line == null) {
				return;
			}
			int q = line.indexOf("?start=");
			String path = q < 0 ? line : line.substring(0, q);
			long startUs = q < 0 ? 0 : Long.parseLong(line.substring(q + 7)) * 1000000L;
			java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.BufferedOutputStream(socket.getOutputStream()));
			long begin = System.nanoTime();
			if (path.equals("media/stream2")) {
				int fps = ((Number) settings.get("preview_fps")).intValue();
				byte[] sps = ((Number) settings.get("preview_resolution")).intValue() == 0 ? SPS_1080P : SPS;
				for (int frame = 0;; frame++) {
					long us = frame * 1000000L / fps;
					pace(begin, us);
					record(out, 'V', us, accessUnit(frame, fps, sps));
					if (frame % 3 == 0) {
						record(out, 'A', us, new byte[2048]);
					}
					out.flush();
				}
			}
			File f = new File(folder(0), path);
			if (!f.isFile()) {
				f = new File(folder(1), path);
			}
			java.io.DataInputStream in = new java.io.DataInputStream(new BufferedInputStream(new FileInputStream(f)));
			try {
				in.skipBytes(16);
				while (in.available() > 0) {
					char kind = (char) in.readByte();
					long us = in.readLong();
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					if (kind != 'G' && us >= startUs) {
						pace(begin, us - startUs);
						record(out, kind, us, data);
						out.flush();
					}
				}
			} finally {
				in.close();
			}
			record(out, 'E', 0, new byte[0]);
			out.flush();
			while (socket.getInputStream().read() >= 0) {
				// wait for the app to hang up
			}
		} catch (IOException | RuntimeException e) {
			// the app hung up
		}
	}

	private static void pace(long beginNanos, long us) {
		long wait = us / 1000 - (System.nanoTime() - beginNanos) / 1000000;
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** The 1280x720 SPS and the PPS that begin each second of video. */
	static final byte[] SPS = { 0, 0, 0, 1, 103, 100, 64, 41, (byte) 172, 44, (byte) 168, 5, 0, 91, (byte) 144 };
	/** A 1920x1080 SPS (1088 lines cropped to 1080). */
	static final byte[] SPS_1080P = { 0, 0, 0, 1, 103, 100, 64, 41, (byte) 172, 44, (byte) 168, 7, (byte) 128, 34, 126, 84 };
	static final byte[] PPS = { 0, 0, 0, 1, 104, (byte) 238, 56, (byte) 128 };

	/**
	 * Writes a video as the camera records it: "DVR1", fps, width, height, then records
	 * [kind][timestamp us][length][bytes]: 'V' H.264 Annex-B access units (a key frame each
	 * second), 'A' 16-bit mono 11025 Hz PCM, 'G' one $GPRMC sentence a second from (lat, lon).
	 */
	public static void writeVideo(File file, int seconds, int fps, double lat, double lon) throws IOException {
		java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.BufferedOutputStream(new java.io.FileOutputStream(file)));
		try {
			out.writeBytes("DVR1");
			out.writeInt(fps);
			out.writeInt(1280);
			out.writeInt(720);
			for (int frame = 0; frame < seconds * fps; frame++) {
				long us = frame * 1000000L / fps;
				if (frame % fps == 0) {
					int second = frame / fps;
					record(out, 'G', us, nmea(second, lat + second * 0.0001, lon + second * 0.0001).getBytes("US-ASCII"));
				}
				record(out, 'V', us, accessUnit(frame, fps, SPS));
				byte[] pcm = new byte[2 * 11025 / fps];
				for (int i = 0; i < pcm.length / 2; i++) {
					short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * (frame * pcm.length / 2 + i) / 11025.0));
					pcm[2 * i] = (byte) v;
					pcm[2 * i + 1] = (byte) (v >> 8);
				}
				record(out, 'A', us, pcm);
			}
		} finally {
			out.close();
		}
	}

	/** One access unit: SPS, PPS and an IDR slice on a key frame, else a P slice. */
	static byte[] accessUnit(int frame, int fps, byte[] sps) {
		ByteArrayOutputStream au = new ByteArrayOutputStream();
		boolean key = frame % fps == 0;
		if (key) {
			au.write(sps, 0, sps.length);
			au.write(PPS, 0, PPS.length);
		}
		byte[] slice = new byte[key ? 600 : 120];
		slice[3] = 1;
		slice[4] = (byte) (key ? 0x65 : 0x41);
		for (int i = 5; i < slice.length; i++) {
			slice[i] = (byte) (frame + i | 1);
		}
		// A P slice counts up by two from its key frame.
		if (!key) {
			slice[6] = (byte) (2 * (frame % fps));
		}
		au.write(slice, 0, slice.length);
		return au.toByteArray();
	}

	static void record(java.io.DataOutputStream out, char kind, long us, byte[] data) throws IOException {
		out.writeByte(kind);
		out.writeLong(us);
		out.writeInt(data.length);
		out.write(data);
	}

	private static String nmea(int second, double lat, double lon) {
		String body = String.format(java.util.Locale.US, "GPRMC,1200%02d.00,A,%02d%07.4f,%s,%03d%07.4f,%s,0.0,0.0,010124,,,A",
				second % 60, (int) Math.abs(lat), Math.abs(lat) % 1 * 60, lat < 0 ? "S" : "N",
				(int) Math.abs(lon), Math.abs(lon) % 1 * 60, lon < 0 ? "W" : "E");
		int sum = 0;
		for (char c : body.toCharArray()) {
			sum ^= c;
		}
		return String.format("$%s*%02X\r\n", body, sum);
	}
}
