/*
 * Offers the camera entry points: taps for live view or remote files first check whether the
 * current Wi-Fi network's SSID contains the saved prefix. On a match the tap opens RTSPClient or
 * RemoteFileActivity. Otherwise, if Wi-Fi is on, it opens DeviceListActivity with extra
 * from=splash so a device can be chosen; if Wi-Fi is off, nothing happens. prefs is set in
 * initData, so clicks must arrive after that.
 */
package com.jaldano.dvsonghan.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.network.WifiAdmin;
import com.bravador.RTSPClient;
import com.selletor.library.app.ui.fragmet.base.BaseFragment;
import com.ui.DeviceListActivity;
import com.jaldano.dvsonghan.R;
import com.jaldano.dvsonghan.ui.activity.RemoteFileActivity;

public class MainVideoCameraFragment extends BaseFragment {

	private static MainVideoCameraFragment instance = null;
	
	private WifiManager wifiManager ;
	private WifiAdmin wifiAdmin ;
	private NetworkInfo gl_wifiInfo ;

	private String device_ssid = "" ;
	private int device_authtype = 1 ;
	private SharedPreferences prefs ;
	@InjectView(R.id.ivFab)
	ImageView ivFab;
	@InjectView(R.id.ivRemoteFile)
	ImageView ivRemoteFile;
	
	public static MainVideoCameraFragment getInstance() {
		if (instance == null) {
			instance = new MainVideoCameraFragment();
		}
		return instance;
	}

	@Override
	protected void initUI(View view) {
		ButterKnife.inject(this, view);
	}

	@Override
	protected void parserBundle(Bundle savedInstanceState) {

	}

	@Override
	protected void initData() {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	protected void initEvent() {

	}

	@Override
	protected int initFragmentLayout() {
		return R.layout.fragment_videocamera;
	}

	/**
	 * Fragment 视图销毁时调用。
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ButterKnife.reset(this);
	}

	@OnClick({ R.id.rlInto, R.id.ivFab, R.id.ivRemoteFile })
	public void onClick(View view) {
		switch (view.getId()) {
		// rlInto and ivFab share one branch, so both open live view.
		case R.id.rlInto:
		case R.id.ivFab:
			if (isWifiConnectedToSMARP()) {
				Intent i = new Intent(context, RTSPClient.class);
				startActivity(i);
			} else {
				// wifiManager was just assigned by the isWifiConnectedToSMARP call above, so it is
				// non-null here.
				if (wifiManager.isWifiEnabled()) {
					Intent i = new Intent(context, DeviceListActivity.class);
					i.putExtra("from", "splash");
					startActivity(i);
				}
			}
			break;
		case R.id.ivRemoteFile:
			if (isWifiConnectedToSMARP()) {
				startToActivity(RemoteFileActivity.class);
			} else {
				if (wifiManager.isWifiEnabled()) {
					Intent i = new Intent(context, DeviceListActivity.class);
					i.putExtra("from", "splash");
					startActivity(i);
				}
			}
			break;
		}
	}

	/**
	 * Refreshes the service fields on every call, then returns true only if Wi-Fi is enabled and
	 * connected and the SSID contains the prefix stored under SHARED_PREFERENCE_SSID_PREFIX_KEY
	 * (default SMARP_). For example, SSID "SMARP_1234" with no saved prefix gives true, and an
	 * enabled but unconnected Wi-Fi gives false.
	 */
	private boolean isWifiConnectedToSMARP() {
		wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		wifiAdmin = new WifiAdmin(context);

		ConnectivityManager conn = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		gl_wifiInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (!wifiManager.isWifiEnabled())
			return false;
		String cur_ssid = wifiManager.getConnectionInfo().getSSID();
		// getSSID can return the name wrapped in double quotes, so they are stripped before the
		// prefix check.
		cur_ssid = cur_ssid.replace("\"", "");
		device_ssid = cur_ssid;
		
		device_authtype = prefs.getInt("DEVICE_AUTHTYPE", 1);

		if (gl_wifiInfo.isConnected()) {
			String currentPrefix = prefs.getString("SHARED_PREFERENCE_SSID_PREFIX_KEY", "SMARP_");
			// Uses contains rather than startsWith, so the prefix may appear anywhere in the name.
			if(device_ssid.contains(currentPrefix))
				return true;
		}

		return false;
	}
}
