package com.jaldano.dvsonghan.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the GPS track that the camera writes into its video files as NMEA $GPRMC sentences:
 * one fix a second, valid sentences only.
 */
public class GpsParser {

	public interface OnGPSDataCallBack {
		void onPrepare();

		void onGPSData(List<GPSData> dataList);
	}

	private static final GpsParser instance = new GpsParser();
	private final Handler main = new Handler(Looper.getMainLooper());

	public static GpsParser getInstance() {
		return instance;
	}

	/** onPrepare runs at once, onGPSData on the main thread once the file is read. */
	public void loadAsync(final File file, final OnGPSDataCallBack callBack) {
		callBack.onPrepare();
		new Thread("gps-parser") {
			public void run() {
				final List<GPSData> track = parse(file);
				main.post(new Runnable() {
					public void run() {
						callBack.onGPSData(track);
					}
				});
			}
		}.start();
	}

	/** The fixes of the file, one a second; empty when it has none or cannot be read. */
	public List<GPSData> parse(File file) {
		List<GPSData> track = new ArrayList<GPSData>();
		String text;
		try (InputStream in = new FileInputStream(file)) {
			byte[] data = new byte[(int) file.length()];
			int done = 0;
			for (int n; done < data.length && (n = in.read(data, done, data.length - done)) > 0;) {
				done += n;
			}
			text = new String(data, 0, done, "ISO-8859-1");
		} catch (IOException e) {
			return track;
		}
		String lastTime = null;
		for (int at = text.indexOf("$GPRMC,"); at >= 0; at = text.indexOf("$GPRMC,", at + 1)) {
			int end = text.indexOf('*', at);
			if (end < 0) {
				break;
			}
			String[] f = text.substring(at, end).split(",", -1);
			if (f.length < 7 || !"A".equals(f[2]) || f[1].length() < 6 || f[1].substring(0, 6).equals(lastTime)) {
				continue;
			}
			try {
				double lat = degrees(f[3], 2) * ("S".equals(f[4]) ? -1 : 1);
				double lon = degrees(f[5], 3) * ("W".equals(f[6]) ? -1 : 1);
				track.add(new GPSData(lat, lon));
				lastTime = f[1].substring(0, 6);
			} catch (NumberFormatException ignored) {
			}
		}
		return track;
	}

	/** "ddmm.mmmm" (or "dddmm.mmmm") to degrees. */
	private static double degrees(String value, int degreeDigits) {
		return Integer.parseInt(value.substring(0, degreeDigits)) + Double.parseDouble(value.substring(degreeDigits)) / 60;
	}
}
