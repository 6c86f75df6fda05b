package com.drasatix;

import android.os.Environment;

/**
 * Paths on the phone and the camera's address.
 */
public class Const {

	/** The camera's address; the system property device.host points it elsewhere. */
	public static final String device_host = System.getProperty("device.host", "192.168.99.1");
	/** The camera's command port (see MessageService). */
	public static final int command_port = 5000;

	public static String download_path = Environment.getExternalStorageDirectory() + "/SMARP_DCam";
	public static String file_list_path = download_path + "/file_list.txt";
	public static String pic_file_index_path = download_path + "/pic_file_index.txt";
	public static String protect_file_index_path = download_path + "/protect_file_index.txt";
}
