/*
 * Runs the single TCP command link to the camera. A connect thread opens the socket and starts a
 * writer thread that drains the outgoing queue, one line per command. The connect thread then
 * reads the replies itself: each reply is one JSON line, optionally followed by len raw bytes.
 * Replies become broadcasts through ACTIONS, and DownloadFile data goes to the local file chosen
 * when the command was sent. alive, socket and downloads are shared between callers and the worker
 * threads.
 */
package com.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.StatFs;
import android.util.Log;

import com.drasatix.Const;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Keeps the one command connection to the camera: sends the DeviceCommand texts in order and turns
 * every reply into a broadcast whose extras are the reply's fields. Downloads, lists and indexes are
 * written to their local files before their broadcast.
 */
public class MessageService extends Service {

	private static final String TAG = "MessageService";

	public static final String PIC_THUMBNAILPICTURE_TEMP = Const.download_path + "/tmp/pic";
	public static final String RECORD_THUMBNAILPICTURE_TEMP = Const.download_path + "/tmp/record";
	public static final String PROTECT_THUMBNAILPICTURE_TEMP = Const.download_path + "/tmp/protect";
	public static final String RECORD_FILE_THUMBNAIL = Const.download_path + "/record/thumbnail";

	/** Local folder of each setDownloadFileType value. */
	private static final String[] LOCAL_FOLDERS = { Const.download_path + "/record", Const.download_path + "/protect",
			Const.download_path + "/picture", PIC_THUMBNAILPICTURE_TEMP, RECORD_THUMBNAILPICTURE_TEMP,
			RECORD_FILE_THUMBNAIL, Const.download_path + "/protect/thumbnail", PROTECT_THUMBNAILPICTURE_TEMP };

	private static final Map<String, String> ACTIONS = new HashMap<String, String>();
	static {
		// Pairs of reply cmd and broadcast action, read two at a time below. A DownloadFile reply
		// always gets its broadcast; any other reply whose cmd is missing here gets none.
		String[] pairs = { "SetChannel", "BROADCAST_SET_CHANNEL", "SetPWD", "BROADCAST_SET_PWD", "SetWDR",
				"BROADCAST_SET_WDR", "SyncTime", "BROADCAST_SYNC_TIME", "GetDeviceParameter",
				"BROADCAST_GET_DEVICE_PARAMETER", "SetSDFormat", "BROADCAST_SET_SD_FORMAT", "SetRecordStatus",
				"BROADCAST_SET_RECORD_STATUS", "GetSDSpace", "BROADCAST_GET_SD_SPACE", "GetRecordStatus",
				"BROADCAST_GET_RECORD_STATUS", "TakePicture", "BROADCAST_TAKE_PICTURE", "GetVideoStatus",
				"BROADCAST_GET_VIDEO_STATUS", "SetVideoParameters", "BROADCAST_SET_VIDEO_PARAMETER",
				"GetRecordCapability", "BROADCAST_GET_RECORD_CAPABILITY", "GetVideoList", "BROADCAST_GET_VIDEO_LIST",
				"GetIndexFile", "BROADCAST_GET_INDEX_FILE", "DownloadFile", "BROADCAST_DOWNLOAD_FILE",
				"DownloadFileFinish", "BROADCAST_DOWNLOAD_FILE_FINISH", "DeleteFile", "BROADCAST_DELETE_FILE",
				"StreamVideo", "BROADCAST_STREAM_VIDEO", "SendFontFile", "BROADCAST_SEND_FONT_FILE", "SetMIRROR",
				"BROADCAST_SET_MIRROR", "SetFLIP", "BROADCAST_SET_FLIP", "GetOSDStatus", "BROADCAST_GET_OSD_STATUS",
				"SetOSDOnOff", "BROADCAST_SET_OSD_ON_OFF", "GetBatteryStatus", "BROADCAST_GET_BATTERY_STATUS",
				"SetUsbdClassStatus", "BROADCAST_USBD_MODE", "SetRecordAudioStatus", "BROADCAST_SET_RECORD_VOLUMN",
				"SetRecordLength", "BROADCAST_SET_RECORD_LENGTH", "SetRecordParameters",
				"BROADCAST_SET_RECORD_PARAMETER", "SetLoopRecordStatus", "BROADCAST_SET_LOOP_RECORD",
				"SetPowerFrequency", "BROADCAST_SET_POWER_FRQUENCY", "SendFWBin", "BROADCAST_SEND_FW_FILE",
				"upgradeFW", "BROADCAST_UPGRADE_FW", "SetGSensor", "BROADCAST_SET_GSENSOR", "NvramResetToDefault",
				"BROADCAST_RESET_TO_DEFAULT", "Hello", "BROADCAST_SEED" };
		for (int i = 0; i < pairs.length; i += 2) {
			ACTIONS.put(pairs[i], pairs[i + 1]);
		}
	}

	/** DownloadFile status: done, broken off (resumable). */
	public static final int DOWNLOAD_DONE = 69376, DOWNLOAD_BROKEN = 69377;

	public class ServiceBinder extends Binder {
		public MessageService getService() {
			return MessageService.this;
		}
	}

	private final IBinder binder = new ServiceBinder();
	/**
	 * Filled by send and drained by the writer thread. It is cleared on each new connection, so
	 * commands left from a dropped link are not sent on the next.
	 */
	private final BlockingQueue<String> outgoing = new LinkedBlockingQueue<String>();
	/** Target file of each DownloadFile in flight, by "filename#tag"; append when resuming. */
	private final Map<String, Target> downloads = new HashMap<String, Target>();

	private static class Target {
		final File file;
		final boolean append;

		Target(File file, boolean append) {
			this.file = file;
			this.append = append;
		}
	}
	/**
	 * Volatile because it is read across threads. The writer loop runs only while socket still
	 * holds its own socket, and closeSocket nulls it to end that loop.
	 */
	private volatile Socket socket;
	private volatile boolean alive;
	private volatile boolean destroyed;
	/**
	 * downloadFile, downloadContinue and downloadFileType are read by send when it records a
	 * DownloadFile target, so they must be set before that command is sent. They are guarded by
	 * this.
	 */
	private String downloadFile;
	private boolean downloadContinue;
	private int downloadFileType;
	/**
	 * Chooses where a GetIndexFile reply is saved: 101 means the picture index, 100 the protect
	 * index, and any other value lets the reply's which field decide.
	 */
	private int indexFileTag;

	@Override
	public void onCreate() {
		super.onCreate();
		reconnect();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// Set before closing, so a connect already in progress closes its new socket instead of
		// going live.
		destroyed = true;
		closeSocket();
		super.onDestroy();
	}

	/** Queues one command; false when there is no live connection to the camera. */
	public boolean send(String json) {
		if (!alive) {
			return false;
		}
		try {
			JSONObject obj = new JSONObject(json);
			// A DownloadFile's local target is fixed now, keyed by filename and tag, because its
			// reply arrives later on the reader thread. Without a setDownloadFile name, the
			// camera's file name is used. A second send with the same key replaces the first
			// target.
			if ("DownloadFile".equals(obj.optString("cmd"))) {
				String key = obj.optString("filename") + "#" + obj.optInt("tag");
				synchronized (this) {
					File target = new File(LOCAL_FOLDERS[downloadFileType], downloadFile == null ? obj.optString("filename") : downloadFile);
					downloads.put(key, new Target(target, downloadContinue));
				}
			}
		} catch (JSONException e) {
			return false;
		}
		return outgoing.offer(json);
	}

	public boolean isSocketAlive() {
		return alive;
	}

	/** Drops the connection and opens a new one on a worker thread. */
	public void reconnect() {
		// Each call starts a new connect thread; closing the old socket first ends that socket's
		// reader and writer.
		closeSocket();
		new Thread("camera-connect") {
			public void run() {
				connect();
			}
		}.start();
	}

	public void getList() {
		// Deletes only the local list; the next GetVideoList reply writes it again.
		new File(Const.file_list_path).delete();
	}

	public void setIndexFileTag(int tag) {
		indexFileTag = tag;
	}

	public int getIndexFileTag() {
		return indexFileTag;
	}

	public synchronized void setDownloadFile(String name, boolean isContinue) {
		downloadFile = name;
		downloadContinue = isContinue;
	}

	public synchronized void setDownloadFileType(int localType) {
		downloadFileType = localType;
	}

	/** Deletes the partial file of the record download that was broken off. */
	public synchronized void deleteRecordFile() {
		if (downloadFile != null) {
			new File(LOCAL_FOLDERS[0], downloadFile).delete();
		}
	}

	private void closeSocket() {
		alive = false;
		Socket s = socket;
		socket = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
	}

	private void connect() {
		final Socket s = new Socket();
		try {
			// Waits at most 5000 ms. On failure the service stays disconnected until reconnect is
			// called again.
			s.connect(new InetSocketAddress(Const.device_host, Const.command_port), 5000);
		} catch (IOException e) {
			Log.w(TAG, "connect failed: " + e);
			return;
		}
		if (destroyed) {
			closeQuietly(s);
			return;
		}
		socket = s;
		// The queue is cleared before alive is set, so only commands sent after this connection is
		// up are written to it.
		outgoing.clear();
		alive = true;
		sendBroadcast(new Intent("broadcast_socket_connect"));
		new Thread("camera-writer") {
			public void run() {
				try {
					OutputStream out = s.getOutputStream();
					while (socket == s) {
						// The timeout lets the loop check every 200 ms whether this socket is
						// still the current one.
						String msg = outgoing.poll(200, java.util.concurrent.TimeUnit.MILLISECONDS);
						if (msg != null) {
							out.write((msg + "\n").getBytes("UTF-8"));
							out.flush();
						}
					}
				} catch (Exception e) {
					// A failed write drops the connection.
					lost(s);
				}
			}
		}.start();
		try {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String line;
			while ((line = readLine(in)) != null) {
				// Reading stays on the connect thread, and handleReply may read len more bytes
				// from the same stream, so replies are handled strictly in order.
				handleReply(new JSONObject(line), in);
			}
		} catch (IOException e) {
			Log.w(TAG, "connection lost: " + e);
		} catch (JSONException e) {
			Log.w(TAG, "bad reply: " + e);
		}
		// Reached on end of stream, a read error, or a reply that is not JSON; each of these drops
		// the connection.
		lost(s);
	}

	private void lost(Socket s) {
		// Checking identity keeps a late failure on an old connection from closing a newer one.
		if (socket == s) {
			closeSocket();
		}
		closeQuietly(s);
	}

	private static void closeQuietly(Socket s) {
		try {
			s.close();
		} catch (IOException ignored) {
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			line.write(b);
		}
		// A last line without a newline is still returned; null comes only at end of stream with
		// nothing read.
		return b == -1 && line.size() == 0 ? null : line.toString("UTF-8");
	}

	private void handleReply(JSONObject reply, InputStream in) throws IOException, JSONException {
		String cmd = reply.optString("cmd");
		int len = reply.optInt("len", 0);
		String action = ACTIONS.get(cmd);
		if ("DownloadFile".equals(cmd)) {
			download(reply, in, len);
			return;
		}
		if ("GetVideoList".equals(cmd) || "GetIndexFile".equals(cmd)) {
			byte[] text = readFully(in, len);
			String path = Const.file_list_path;
			if ("GetIndexFile".equals(cmd)) {
				// Example: tag 0 with which 1 saves to the picture index, tag 0 with which 2 to
				// the protect index, and tag 100 always to the protect index.
				boolean pictures = indexFileTag == 101 || (indexFileTag != 100 && reply.optInt("which") == 1);
				path = pictures ? Const.pic_file_index_path : Const.protect_file_index_path;
				// Only the low byte of status is tested. The file is still written, but a
				// different action is broadcast.
				if ((reply.optInt("status") & 0xFF) != 0) {
					action = "BROADCAST_GET_INDEX_FILE_FILE_FAIL";
				}
			}
			writeFile(new File(path), text, false);
			if ("GetIndexFile".equals(cmd)) {
				// The older file screens read the last index from one file.
				writeFile(new File(Const.download_path, "file_index.txt"), text, false);
			}
		}
		if (action != null) {
			sendBroadcast(toIntent(action, reply));
		}
	}

	private void download(JSONObject reply, InputStream in, int len) throws IOException, JSONException {
		String key = reply.optString("filename") + "#" + reply.optInt("tag");
		Target target;
		synchronized (this) {
			// Removed here, so each target serves at most one reply. A reply with no recorded
			// target has its payload dropped.
			target = downloads.remove(key);
		}
		int status = reply.optInt("status");
		// A nonzero low status byte means failure, except for DOWNLOAD_BROKEN, whose data is still
		// written. In every skipped case the len bytes are read and dropped so the stream stays at
		// the start of the next reply.
		if (((status & 0xFF) != 0 && status != DOWNLOAD_BROKEN) || target == null) {
			readFully(in, len);
			sendBroadcast(toIntent("BROADCAST_DOWNLOAD_FILE", reply));
			return;
		}
		File file = target.file;
		file.getParentFile().mkdirs();
		int size = reply.optInt("size");
		int pos = reply.optInt("pos");
		// The whole chunk must fit. Otherwise it is discarded, and the download is reported broken
		// at the current file length so it can be resumed.
		if (new StatFs(file.getParentFile().getPath()).getAvailableBytes() < len) {
			readFully(in, len);
			sendBroadcast(new Intent("BROADCAST_SD_CARD_NO_SPACE").putExtra("space", len));
			reply.put("status", DOWNLOAD_BROKEN).put("pos", file.exists() ? (int) file.length() : 0);
			sendBroadcast(toIntent("BROADCAST_DOWNLOAD_FILE", reply));
			return;
		}
		// append comes from setDownloadFile's isContinue at send time: true adds to a partial
		// file, false starts it over.
		OutputStream out = new FileOutputStream(file, target.append);
		int done = 0;
		int lastPercent = -1;
		byte[] buf = new byte[16384];
		try {
			while (done < len) {
				int n = in.read(buf, 0, Math.min(buf.length, len - done));
				if (n < 0) {
					break;
				}
				out.write(buf, 0, n);
				done += n;
				// Progress counts the whole file: pos 4000 plus done 1000 with size 10000 gives
				// 50. The long cast keeps the product from overflowing int, and size 0 reports
				// 100.
				int percent = size == 0 ? 100 : (int) ((pos + (long) done) * 100 / size);
				if (percent != lastPercent) {
					lastPercent = percent;
					sendBroadcast(new Intent("broadcast_download_percent").putExtra("percent", percent));
				}
			}
		} catch (IOException e) {
			Log.w(TAG, "download broken: " + e);
		} finally {
			out.close();
		}
		// A short read means the stream ended or failed mid-chunk. The partial bytes stay, the
		// resume point is reported, and the exception ends the read loop, which drops the
		// connection.
		if (done < len) {
			reply.put("status", DOWNLOAD_BROKEN).put("pos", (int) file.length());
			sendBroadcast(toIntent("BROADCAST_DOWNLOAD_FILE", reply));
			throw new IOException("connection lost during download");
		}
		// The camera may break a file off itself; the bytes it sent stay for the resume.
		reply.put("status", status == DOWNLOAD_BROKEN ? DOWNLOAD_BROKEN : DOWNLOAD_DONE).put("pos", (int) file.length());
		sendBroadcast(toIntent("BROADCAST_DOWNLOAD_FILE", reply));
	}

	private static byte[] readFully(InputStream in, int len) throws IOException {
		// Used both to keep a payload and to skip one. A stream that ends early throws, which
		// drops the connection.
		byte[] data = new byte[len];
		int done = 0;
		while (done < len) {
			int n = in.read(data, done, len - done);
			if (n < 0) {
				throw new IOException("connection lost");
			}
			done += n;
		}
		return data;
	}

	private static void writeFile(File file, byte[] data, boolean append) throws IOException {
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file, append);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/** Every field but cmd and len as an extra: numbers as int (bitrate as long), text as String. */
	private static Intent toIntent(String action, JSONObject reply) {
		Intent intent = new Intent(action);
		Iterator<String> keys = reply.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = reply.opt(key);
			if (key.equals("cmd") || key.equals("len")) {
				continue;
			}
			// Every number but bitrate is narrowed to int, so a fractional value loses its
			// fraction. Non-numbers, including JSON null and booleans, arrive as their String
			// form.
			if (value instanceof Number) {
				if (key.equals("bitrate")) {
					intent.putExtra(key, ((Number) value).longValue());
				} else {
					intent.putExtra(key, ((Number) value).intValue());
				}
			} else {
				intent.putExtra(key, String.valueOf(value));
			}
		}
		return intent;
	}
}
