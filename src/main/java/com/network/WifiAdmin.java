package com.network;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Wi-Fi helper: builds a network configuration for an SSID and password, adds and joins it,
 * re-enables the saved networks and leaves the current one.
 * Auth types as DeviceListActivity.getAuth gives them: 0 open, 1 WEP, 2 WPA, 3 WPA2, 4 EAP, 5 other.
 */
public class WifiAdmin {

	private final WifiManager mWifiManager;

	public WifiAdmin(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public WifiConfiguration CreateWifiInfo(String ssid, String pwd, int authType) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid.replace("\"", "") + "\"";
		if (authType == 0) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (authType == 1) {
			config.wepKeys[0] = "\"" + pwd + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		} else {
			config.preSharedKey = "\"" + pwd + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}
		return config;
	}

	/** Adds the network and joins it; false when the system refuses it. */
	public boolean addNetwork(WifiConfiguration config) {
		int netId = mWifiManager.addNetwork(config);
		return netId != -1 && mWifiManager.enableNetwork(netId, true);
	}

	public void enableAllnetwork() {
		List<WifiConfiguration> configured = mWifiManager.getConfiguredNetworks();
		if (configured == null) {
			return;
		}
		for (WifiConfiguration c : configured) {
			mWifiManager.enableNetwork(c.networkId, false);
		}
	}

	public void disconnectWifi() {
		int netId = mWifiManager.getConnectionInfo().getNetworkId();
		mWifiManager.disableNetwork(netId);
		mWifiManager.disconnect();
	}
}
