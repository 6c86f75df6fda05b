/*
 * Builds the JSON command objects for the camera. Each public method names one command and passes
 * its arguments to build as alternating key and value; build puts them after the cmd field.
 * MessageService.send takes a command as JSON text, and the reply carries the same cmd name, which
 * MessageService maps to a broadcast.
 */
package com.device;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the camera's commands: {"cmd":"<method name>", <arguments>}.
 */
public class DeviceCommand {

	/**
	 * keyValues must alternate a String key with its value. An odd count ends in
	 * ArrayIndexOutOfBoundsException, and a non-String key ends in ClassCastException. For
	 * example, build("SetWDR", "on", 1) gives {"cmd":"SetWDR","on":1}.
	 */
	private static JSONObject build(String cmd, Object... keyValues) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("cmd", cmd);
			for (int i = 0; i < keyValues.length; i += 2) {
				obj.put((String) keyValues[i], keyValues[i + 1]);
			}
		} catch (JSONException e) {
			// JSONException is checked, so it is rethrown unchecked and no command method needs a
			// throws clause.
			throw new IllegalArgumentException(e);
		}
		return obj;
	}

	public JSONObject SetChannel(int channel) { return build("SetChannel", "channel", channel); }
	public JSONObject SetPWD(String pwd) { return build("SetPWD", "pwd", pwd); }
	public JSONObject SyncTime(int year, int month, int day, int hour, int min, int sec, String timezone) {
		return build("SyncTime", "year", year, "month", month, "day", day, "hour", hour, "min", min, "sec", sec,
				"timezone", timezone);
	}
	public JSONObject GetDeviceParameter() { return build("GetDeviceParameter"); }
	public JSONObject SetPowerFrequency(int hz) { return build("SetPowerFrequency", "hz", hz); }
	public JSONObject SetGSensor(int value) { return build("SetGSensor", "value", value); }
	public JSONObject GetOSDStatus() { return build("GetOSDStatus"); }
	public JSONObject SetOSDOnOff(int on) { return build("SetOSDOnOff", "on", on); }
	/**
	 * Each int of code becomes one element of a JSON array under code. size is sent as given and
	 * is not checked against code.length.
	 */
	public JSONObject SendFontFile(int[] code, int size) {
		JSONArray codes = new JSONArray();
		for (int c : code) {
			codes.put(c);
		}
		return build("SendFontFile", "code", codes, "size", size);
	}
	public JSONObject SendFWBin(int size) { return build("SendFWBin", "size", size); }
	public JSONObject upgradeFW() { return build("upgradeFW"); }
	public JSONObject NvramResetToDefault() { return build("NvramResetToDefault"); }
	public JSONObject GetSDSpace() { return build("GetSDSpace"); }
	public JSONObject SetSDFormat() { return build("SetSDFormat"); }
	public JSONObject GetRecordCapability() { return build("GetRecordCapability"); }
	public JSONObject GetVideoStatus() { return build("GetVideoStatus"); }
	/**
	 * bitrate stays a long here; on the reply side MessageService also keeps a bitrate field as a
	 * long extra, while other numbers become int.
	 */
	public JSONObject SetVideoParameters(long bitrate, int fps, int resolution) {
		return build("SetVideoParameters", "bitrate", bitrate, "fps", fps, "resolution", resolution);
	}
	public JSONObject SetUsbdClassStatus(int mode) { return build("SetUsbdClassStatus", "mode", mode); }
	public JSONObject SetWDR(int on) { return build("SetWDR", "on", on); }
	public JSONObject SetMIRROR(int on) { return build("SetMIRROR", "on", on); }
	public JSONObject SetFLIP(int on) { return build("SetFLIP", "on", on); }
	public JSONObject GetRecordStatus() { return build("GetRecordStatus"); }
	public JSONObject SetRecordStatus(int on) { return build("SetRecordStatus", "on", on); }
	public JSONObject SetLoopRecordStatus(int on) { return build("SetLoopRecordStatus", "on", on); }
	public JSONObject SetRecordAudioStatus(int volume) { return build("SetRecordAudioStatus", "volume", volume); }
	public JSONObject SetRecordLength(int minutes) { return build("SetRecordLength", "minutes", minutes); }
	public JSONObject SetRecordParameters(long bitrate, int fps, int resolution) {
		return build("SetRecordParameters", "bitrate", bitrate, "fps", fps, "resolution", resolution);
	}
	public JSONObject TakePicture() { return build("TakePicture"); }
	public JSONObject GetBatteryStatus() { return build("GetBatteryStatus"); }
	public JSONObject StreamVideo(String filename, int live, int type) {
		return build("StreamVideo", "filename", filename, "live", live, "type", type);
	}
	public JSONObject StreamVideoFinish(String filename) { return build("StreamVideoFinish", "filename", filename); }
	/**
	 * The cmd sent is HeartBeat, not the method's name.
	 */
	public JSONObject getHeartBeatByte() { return build("HeartBeat"); }
	public JSONObject GetVideoList() { return build("GetVideoList"); }
	public JSONObject GetIndexFile(int which) { return build("GetIndexFile", "which", which); }
	/**
	 * Without a tag, 0 is sent. MessageService keys a download by filename and tag, so two
	 * downloads of one file in flight need different tags.
	 */
	public JSONObject DownloadFile(String filename, int pos, int type) { return DownloadFile(filename, pos, type, 0); }
	public JSONObject DownloadFile(String filename, int pos, int type, int tag) {
		return build("DownloadFile", "filename", filename, "pos", pos, "type", type, "tag", tag);
	}
	/**
	 * Uses the same default tag 0 as DownloadFile.
	 */
	public JSONObject DownloadFileFinish(String filename, int type) { return DownloadFileFinish(filename, type, 0); }
	public JSONObject DownloadFileFinish(String filename, int type, int tag) {
		return build("DownloadFileFinish", "filename", filename, "type", type, "tag", tag);
	}
	public JSONObject DeleteFile(String filename, int type) { return build("DeleteFile", "filename", filename, "type", type); }
}
