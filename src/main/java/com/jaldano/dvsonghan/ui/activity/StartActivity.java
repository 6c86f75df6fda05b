/*
 * Launch screen that only routes. If Wi-Fi is connected to a network whose SSID contains the saved
 * prefix, MainActivity opens. Otherwise DeviceListActivity opens with "from" set to "splash". The
 * activity finishes in both cases, so back does not return to it.
 */
package com.jaldano.dvsonghan.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.network.WifiAdmin;
import com.ui.DeviceListActivity;
import com.jaldano.dvsonghan.R;

public class StartActivity extends Activity {
	private WifiAdmin wifiAdmin;
	private WifiManager wifiManager;
	private String device_ssid = "";
	private int device_authtype = 1;

	private SharedPreferences prefs;
	private NetworkInfo gl_wifiInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		if(isWifiConnectedToSMARP()){
			Intent i = new Intent(this, MainActivity.class);
			startActivity(i);
			this.finish();
		}else{
			Intent i = new Intent(this, DeviceListActivity.class);
			i.putExtra("from", "splash");
			startActivity(i);
			this.finish();
		}
	}

	/**
	 * With Wi-Fi off it returns false before any SSID is read. The SSID's quotes are stripped,
	 * then matched with contains against the prefix saved under SHARED_PREFERENCE_SSID_PREFIX_KEY,
	 * default "SMARP_". For example, "CAM_SMARP_01" matches, since the prefix may appear anywhere.
	 */
	private boolean isWifiConnectedToSMARP() {
		wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        wifiAdmin = new WifiAdmin(this);
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		gl_wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (!wifiManager.isWifiEnabled()) {
			return false;
		} else {
			device_ssid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
			device_authtype = PreferenceManager.getDefaultSharedPreferences(this).getInt("DEVICE_AUTHTYPE", 1);
			if (gl_wifiInfo.isConnected()) {
				prefs = PreferenceManager.getDefaultSharedPreferences(this);
				String currentPrefix = prefs.getString("SHARED_PREFERENCE_SSID_PREFIX_KEY", "SMARP_");
				if (device_ssid.contains(currentPrefix)) {
					return true;
				}else{
					return false;
				}
			}else{
				return false;
			}
		}
	}
}
