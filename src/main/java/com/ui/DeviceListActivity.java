/*
 * Lets the user pick a Wi-Fi network whose SSID starts with a stored prefix, enter its password
 * and join it, then records the result. A scan started by scan() sets isScan, and WifiReceiver
 * fills the list only from the results that follow. Tapping a row sets gl_wifiConfigIndex and
 * pre-fills any saved password. nextStep checks the password against the auth type from getAuth,
 * adds the network through WifiAdmin and starts a 15-second timeout. When a connectivity broadcast
 * shows the chosen SSID connected, the receiver saves the password to the database and
 * preferences, asks the bound MessageService to reconnect and, unless opened from settings,
 * finishes with RESULT_OK.
 */
package com.ui;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.database.SQLiteCMD;
import com.network.WifiAdmin;
import com.service.MessageService;
import com.selletor.library.app.ui.activity.base.BaseActivity;
import com.jaldano.dvsonghan.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceListActivity extends BaseActivity {

	public boolean isrefresh = false;

	private WifiManager wifiManager;
	private WifiReceiver receiverWifi;
	/**
	 * Filtered scan results that back the list. It stays null until the first scan result arrives,
	 * and taps, nextStep and the receiver all index into it with gl_wifiConfigIndex.
	 */
	private List<ScanResult> scans;
	private WifiAdmin wifiAdmin;

	private ListView wifi_list;
	private EditText password_input;
	private Button btnNext;
	protected ListAdapter mListAdapter;

	private ProgressDialog pDialog;
	private int gl_wifiConfigIndex = -1;// 当前要连接的WiFi在扫描列表中的index

	/**
	 * Static, so it is shared across instances. It is set true once a connection succeeds and read
	 * by the 15-second timeout to decide whether the attempt failed; onStart and scan() reset it.
	 */
	private  static boolean gl_isConnectdevice = false;
	
	/**
	 * Set by the timeout when no success arrived in time. While it is true, a late connectivity
	 * broadcast still saves to the database but no longer writes preferences or finishes the
	 * activity.
	 */
	private static boolean gl_isConnectFail = false;
	
	/**
	 * True from nextStep until the receiver sees the chosen network connected; connectivity
	 * broadcasts are ignored while it is false.
	 */
	private boolean isConnectDevice = false;

	private PowerManager.WakeLock mWakeLock;
	private Handler ui_Handler;

	private SharedPreferences prefs;
	/**
	 * Records whether bindService succeeded, so doUnbind only unbinds a live binding.
	 */
	private boolean isBinded = false;
	/**
	 * Held as a plain Service and cast to MessageService at each reconnect. It stays null until
	 * onServiceConnected runs, so every use checks for null first.
	 */
	private Service service;
	/**
	 * Set by scan() and cleared by the receiver on the first scan result that follows, so only
	 * scans started here rebuild the list.
	 */
	private boolean isScan = false;
	private String device_name = ""; // 设备的SSID
	private String gl_from = "";// 该页面的来源
	/**
	 * Time in milliseconds of the last accepted Next click; 0 lets the first click through.
	 */
	private long gl_lastClick = 0;
	private SQLiteCMD sql = null;
	private int mAuthType = 0;// WIFI类型
	private int gl_connect_count;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_devicelist);
	}

	@Override
	protected void onResume() {
		// The delayed scan is posted through ui_Handler, which initData creates, so initData must
		// run before the first resume.
		super.onResume();
		Log.d("DevList", "dialog scan++++++++++++++++++++++");
		ui_Handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scan();
			}
		}, 300);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver that initData registered and unbinds the service.
		unregisterReceiver(receiverWifi);
		doUnbind();
	}

	private void doBind() {
		Intent intent = new Intent();
		intent.setClass(this, MessageService.class);
		// bindService returns whether the bind request was accepted; onServiceConnected sets the
		// flag again once the service is actually connected.
		isBinded = bindService(intent, conn, BIND_AUTO_CREATE);
	}

	private void doUnbind() {
		if (isBinded) {
			unbindService(conn);
			isBinded = false;
		}
    }

    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            isBinded = true;
            service = ((MessageService.ServiceBinder) binder).getService();
        }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
};
	private void acquireWakeLock() {
		// Creates and acquires a full wake lock only when the field is null, so repeated onStart
		// calls do not stack locks. releaseWakeLock nulls the field, so the next onStart creates a
		// fresh lock.
		if (null == mWakeLock) {
			PowerManager mPowerManager = (PowerManager) this
					.getSystemService(POWER_SERVICE);
			mWakeLock = mPowerManager.newWakeLock(
					PowerManager.FULL_WAKE_LOCK, this.getClass()
							.getCanonicalName());
			mWakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		if (null != mWakeLock && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each start begins a fresh attempt: the success flag and the click debounce are both
		// cleared.
		gl_isConnectdevice = false;
		gl_lastClick = 0;
		acquireWakeLock();
	}

	@Override
	protected void onStop() {
		super.onStop();
		releaseWakeLock();
	}

	@Override
	protected void initUI() {
		wifi_list = (ListView) findViewById(R.id.wifi_list);
		btnNext = (Button) findViewById(R.id.btnNext);
		password_input = (EditText) findViewById(R.id.password_input);
		wifi_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The tapped position drives both the adapter's check mark and the index that
				// nextStep and the receiver use, so the two are set together. notifyDataSetChanged
				// redraws the rows so the mark on the previously chosen row is hidden.
				wifiAdmin.enableAllnetwork();
				ImageView iv = (ImageView) view.findViewById(R.id.is_connect);
				mListAdapter.setConnectPosition(position);
				iv.setVisibility(View.VISIBLE);
				mListAdapter.notifyDataSetChanged();
				gl_wifiConfigIndex = position;
				// Looks up the password saved for this SSID in the database and puts it in the
				// input field, so a known network needs no retyping.
				String tmpPwd = sql.mSearch("DeviceSSID", scans.get(position).SSID, "DevicePwd");
				Log.d("DevList", "stored password loaded");
				password_input.setText(tmpPwd);
			}
		});
	}

	@Override
	protected void parserIntent(Intent intent) {
		try {
			// With no extras, getExtras() returns null and this line throws; the catch falls back
			// to "splash", the same default used when the key is missing. Only "setting" changes
			// behaviour later.
			gl_from = intent.getExtras().getString("from", "splash");
		} catch (Exception e) {
			gl_from = "splash";
		}
	}

	@Override
	protected void initData() {
		sql = new SQLiteCMD(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiAdmin = new WifiAdmin(DeviceListActivity.this);

		// The receiver listens for scan results, Wi-Fi on/off, connectivity changes and supplicant
		// changes, and it stays registered until onDestroy.
		receiverWifi = new WifiReceiver();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		registerReceiver(receiverWifi, mFilter);
		
		ui_Handler = new Handler();

		// The binding lets the receiver call MessageService.reconnect after a successful join.
		doBind();
	}

	@Override
	protected void initEvent() {
		setLeftViewWillBack();
		getRightView(getString(R.string.refresh_wifi), -1,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Refresh clears the selection before rescanning, because the list is
						// rebuilt from the new results.
						gl_wifiConfigIndex = -1;
						scan();
					}
				});

		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextStep();
			}
		});
	}

	private void nextStep() {
		// Ignores a click less than 1000 ms after the previous accepted one, such as the second
		// tap of a double tap.
		if (System.currentTimeMillis() - gl_lastClick < 1000)
			return;
		gl_lastClick = System.currentTimeMillis();
		if (gl_wifiConfigIndex < 0)
			Toast.makeText(this, R.string.toast_choose_device,
					Toast.LENGTH_SHORT).show();
		else {
			gl_connect_count=0;
			// Example: capabilities "[WPA2-PSK-CCMP][ESS]" become "[WPA2-PSK-CCMP]", which getAuth
			// maps to 3.
			mAuthType = getAuth(scans.get(gl_wifiConfigIndex).capabilities.replace("[ESS]", ""));
			String pwd = password_input.getText().toString(); 
			// WPA and WPA2 keys need 8 to 63 characters and WEP needs exactly 5. Open, enterprise
			// and other types skip the length check.
			if (mAuthType == 2 || mAuthType == 3) {
				if (pwd.length() < 8 || pwd.length() > 63) {
					Toast.makeText(this, R.string.toast_pwd_length_error,
							Toast.LENGTH_SHORT).show();
					return;
				}
			} else if (mAuthType == 1) {
				if (pwd.length() != 5) {
					Toast.makeText(this, R.string.toast_pwd_5_length_error,
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
			// From here on, the receiver treats connectivity broadcasts as results of this
			// attempt.
			isConnectDevice = true;
			openProgressDialog(getString(R.string.connecting),
					getString(R.string.please_wait));
			WifiConfiguration w = wifiAdmin.CreateWifiInfo(
							scans.get(gl_wifiConfigIndex).SSID,
							pwd, mAuthType);
            // Cleared before the network is added, so a timeout from an earlier attempt does not
            // block saving this one.
            gl_isConnectFail = false;
			wifiAdmin.addNetwork(w);
			// After 15 s, if no success has been seen, the dialog closes and the attempt is marked
			// failed. isConnectDevice stays true, so a later connection is still recorded in the
			// database.
			ui_Handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!gl_isConnectdevice){
						closeProgressDialog();
						gl_isConnectFail=true;
                    }
				}
			}, 15 * 1000);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The network setup is reverted through wifiAdmin only while Wi-Fi is on.
		if (wifiManager.isWifiEnabled())
			wifiAdmin.enableAllnetwork();
	}

	private void scan() {
        gl_isConnectdevice = false;
		// With Wi-Fi off, the dialog offers to turn it on, and the resulting WIFI_STATE_ENABLED
		// broadcast calls scan() again.
		if (!wifiManager.isWifiEnabled()) {
			showCustomDialog(getString(R.string.device_scan_failure),
					getString(R.string.please_open_wifi), true);
		} else {
			wifiManager.startScan();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setTitle(getString(R.string.scan_device));
				}
			});
			// Marks this scan as the one the receiver should use; the list is filled when
			// SCAN_RESULTS_AVAILABLE_ACTION arrives.
			isScan = true;
			Log.d("DevList", "dialog scan-----------------------");
			// The scanning title reverts after 3 s whether or not results have arrived.
			ui_Handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setTitle(getString(R.string.wifi_list));
				}
			}, 3000);
		}
	}

	private void openProgressDialog(String title, String msg) {
		// Only one progress dialog exists at a time. A call while one is open does nothing, so the
		// first title and message stay.
		if (pDialog == null) {
			pDialog = new ProgressDialog(this);
			pDialog.setTitle(title);
			pDialog.setMessage(msg);
			pDialog.setIndeterminate(true);
			pDialog.show();
		}
	}

	private void closeProgressDialog() {
		if (null != pDialog && pDialog.isShowing()) {
			pDialog.dismiss();
		}
		// The field is cleared even when the dialog was not showing, so the next
		// openProgressDialog builds a new one.
		pDialog = null;
	}

	class WifiReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only supplicant state broadcasts carry this extra: 1 is an authentication error.
			if (intent.getIntExtra("supplicantError", 0) == 1) {
				showWifiErrorDialog();
			}
			// Wi-Fi being turned on, from the dialog or from elsewhere, triggers a new scan.
			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
						0);
				switch (wifiState) {
				case WifiManager.WIFI_STATE_ENABLED:
					scan();
					break;
				}
			}
			// Results are used only after a scan started by scan(). Scans from other apps leave
			// the list alone. A new adapter is built each time, which resets the checked row and
			// the chosen index to none.
			if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)){
						if (isScan) {
							isScan = false;
							gl_wifiConfigIndex = -1;
							List<ScanResult> scanResults = wifiManager.getScanResults();

							scans = new ArrayList<ScanResult>();
							for (ScanResult scanResult : scanResults) {
								// Keeps only networks whose SSID passes the prefix check. For
								// example, with the default prefix, "SMARP_01" is kept and "Home"
								// is dropped.
								if (isValidUID(scanResult.SSID)) {
									scans.add(scanResult);
								}
							}
							mListAdapter = new ListAdapter(scans,
									DeviceListActivity.this, 0);
							wifi_list.setAdapter(mListAdapter);
							mListAdapter.notifyDataSetChanged();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setTitle("WI-FI列表");
								}
							});
							closeProgressDialog();
						}
			} else if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				WifiManager mWifiManager = (WifiManager) DeviceListActivity.this
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
				// Only an attempt started by nextStep with a chosen row is handled; other
				// connectivity changes fall through.
				if (isConnectDevice && gl_wifiConfigIndex!=-1)  {
					// WifiInfo.getSSID may return the name with or without surrounding quotes.
					// This branch matches the bare name and the else-if below matches the quoted
					// form; the two do the same work, except that the quoted branch also
					// reconnects the service on the non-settings path.
					if (scans != null
							&& mWifiInfo.getSSID() != null
							&& mWifiInfo.getSSID().equals(scans.get(gl_wifiConfigIndex).SSID)) {
							closeProgressDialog();
							ConnectivityManager connectivityManager = (ConnectivityManager) DeviceListActivity.this
									.getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo mWifi = connectivityManager
									.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
							// The join counts only once the Wi-Fi NetworkInfo reports connected.
							// Until then isConnectDevice stays true and a later broadcast is
							// awaited.
							boolean networkStatus = mWifi.isConnected();
							if (networkStatus) {
								
								isConnectDevice = false;
								
								// An empty lookup result means there is no saved row, so the SSID
								// is inserted; otherwise its password is updated under the SSID
								// with quotes stripped.
								if(sql.mSearch("DeviceSSID",scans.get(gl_wifiConfigIndex).SSID, "DeviceSSID").equals("")){
									sql.saveDevice(scans.get(gl_wifiConfigIndex).SSID, password_input.getText().toString(), 1);
								}else{
									sql.updatePwd(scans.get(gl_wifiConfigIndex).SSID.replace("\"", ""), password_input.getText().toString());
								}
								
								// From settings, the activity stays open and shows a toast; from
								// anywhere else it finishes with RESULT_OK. In both cases nothing
								// is written to preferences once the timeout has fired.
								if (gl_from.equals("setting")) {
                                    if(!gl_isConnectFail) {
                                        // SSID, password and auth type are committed as three
                                        // separate edits, each written synchronously before the
                                        // next.
                                        prefs.edit().putString("DEVICE_SSID", scans.get(gl_wifiConfigIndex).SSID).commit();
                                        prefs.edit().putString("DEVICE_PWD", password_input.getText().toString()).commit();
                                        prefs.edit().putInt("DEVICE_AUTHTYPE", mAuthType).commit();
                                        if (service != null) {
                                            ((MessageService) service).reconnect();
                                        }
                                        // Marks success so a pending 15-second timeout does
                                        // nothing when it fires.
                                        gl_isConnectdevice = true;
                                        Toast.makeText(DeviceListActivity.this,getString(R.string.setting_command_success),Toast.LENGTH_SHORT).show();
                                    }
								} else {
                                    if(!gl_isConnectFail) {
                                        prefs.edit().putString("DEVICE_SSID", scans.get(gl_wifiConfigIndex).SSID).commit();
                                        prefs.edit().putString("DEVICE_PWD", password_input.getText().toString()).commit();
                                        prefs.edit().putInt("DEVICE_AUTHTYPE", mAuthType).commit();
                                        gl_isConnectdevice = true;
                                        DeviceListActivity.this.setResult(RESULT_OK);
                                        finish();
                                    }
								}
							}
					}else if (scans != null
							&& mWifiInfo.getSSID() != null
							&& mWifiInfo.getSSID().equals("\""+scans.get(gl_wifiConfigIndex).SSID+"\"")) {
						// Same handling as the bare-name branch above, for an SSID reported inside
						// quotes.
						closeProgressDialog();
						ConnectivityManager connectivityManager = (ConnectivityManager) DeviceListActivity.this
								.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo mWifi = connectivityManager
								.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						boolean networkStatus = mWifi.isConnected();
						if (networkStatus) {
							isConnectDevice = false;
							if(sql.mSearch("DeviceSSID",scans.get(gl_wifiConfigIndex).SSID, "DeviceSSID").equals("")){
								sql.saveDevice(scans.get(gl_wifiConfigIndex).SSID, password_input.getText().toString(), 1);
							}else{
								sql.updatePwd(scans.get(gl_wifiConfigIndex).SSID.replace("\"", ""), password_input.getText().toString());
							}
							if (gl_from.equals("setting")) {
                                if(!gl_isConnectFail) {
                                    prefs.edit().putString("DEVICE_SSID", scans.get(gl_wifiConfigIndex).SSID).commit();
                                    prefs.edit().putString("DEVICE_PWD", password_input.getText().toString()).commit();
                                    prefs.edit().putInt("DEVICE_AUTHTYPE", mAuthType).commit();
                                    if (service != null) {
                                        ((MessageService) service).reconnect();
                                    }
                                    gl_isConnectdevice = true;
                                    Toast.makeText(DeviceListActivity.this,
                                            getString(R.string.setting_command_success),
                                            Toast.LENGTH_SHORT).show();
                                }
							} else {
                                if(!gl_isConnectFail) {
                                    prefs.edit().putString("DEVICE_SSID", scans.get(gl_wifiConfigIndex).SSID).commit();
                                    prefs.edit().putString("DEVICE_PWD", password_input.getText().toString()).commit();
                                    prefs.edit().putInt("DEVICE_AUTHTYPE", mAuthType).commit();
                                    gl_isConnectdevice = true;

                                    // Some devices need a delay before the service reconnects
                                    String deviceModel = Build.MANUFACTURER + "-"
                                            + Build.MODEL;
                                    // The list is a comma-separated string of manufacturer-model
                                    // pairs compared with Build values joined by "-". A matching
                                    // device waits 2 s before reconnecting and finishing; any
                                    // other device does both at once.
                                    String[] list = "Xiaomi-MI PAD".split(",");
                                    boolean isSpecialModel = false;
                                    for (int i = 0; i < list.length; i++) {
                                        if (deviceModel.equals(list[i])) {
                                            isSpecialModel = true;
                                            break;
                                        }
                                    }
                                    if (isSpecialModel) {
                                        Toast.makeText(DeviceListActivity.this,
                                                R.string.connecting,
                                                Toast.LENGTH_SHORT)
                                                .show();
                                        ui_Handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (service != null) {
                                                    ((MessageService) service).reconnect();
                                                }
                                                gl_isConnectdevice = true;
                                                DeviceListActivity.this.setResult(RESULT_OK);
                                                finish();
                                            }

                                        }, 2 * 1000);
                                    } else {
                                        if (service != null) {
                                            ((MessageService) service).reconnect();
                                        }
                                        DeviceListActivity.this.setResult(RESULT_OK);
                                        finish();
                                    }
                                }
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The prefix is read from preferences on every call, defaulting to "SMARP_". Example:
	 * "\"SMARP_01\"" loses its quotes and passes, while an SSID that is empty after stripping
	 * quotes fails.
	 */
	protected boolean isValidUID(String ssid) {
		ssid = ssid.replace("\"", "");
		if (ssid.length() != 0) {
			String currentPrefix = prefs.getString(
					"SHARED_PREFERENCE_SSID_PREFIX_KEY", "SMARP_");
			return ssid.startsWith(currentPrefix);
		}
		return false;
	}

	/**
	 * Enterprise or EAP is checked first and gives 4, whatever else is listed. Otherwise WPA2 is
	 * tested before WPA because "WPA2" also contains "WPA": "[WPA2-PSK-CCMP]" gives 3,
	 * "[WPA-PSK-TKIP]" gives 2, "[WEP]" gives 1, "" or "[ESS]" gives 0, and any other text gives
	 * 5.
	 */
	public static int getAuth(String auth) {
		int x = 0;

		if (!(auth.contains("Enterprise") || auth.contains("EAP"))) {
			if (auth.contains("WPA2")) {
				x = 3;
			} else if (auth.contains("WPA")) {
				x = 2;
			} else if (auth.contains("WEP")) {
				x = 1;
			} else if (auth.equals(""))
				x = 0;
			else if (auth.equals("[ESS]"))
				x = 0;
			else
				x = 5;
		} else {
			x = 4;
		}
		return x;
	}

	/**
	 * The negative button closes the activity. The positive button turns Wi-Fi on if it is still
	 * off, which leads to a rescan through the receiver.
	 */
	private void showCustomDialog(String title, String msg, boolean errorTag) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setMessage(msg)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialogInterface, int i) {
								finish();
							}
						})
				.setPositiveButton("现在开启",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialogInterface, int i) {
								WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
								if (!wm.isWifiEnabled())
									wm.setWifiEnabled(true);
							}
						}).show();
	}

	/**
	 * Shows each SSID exactly as scanned, with a check mark only on connectPosition. It keeps the
	 * list it was given, so the receiver builds a new adapter whenever scans is replaced.
	 */
	private class ListAdapter extends BaseAdapter {

		private List<ScanResult> scans;
		private LayoutInflater inflater;
		private int mIndex = -1;
		int connectPosition = -1;

		public ListAdapter(List<ScanResult> scans, Context context) {
			this.scans = scans;
			this.inflater = LayoutInflater.from(context);
		}

		public ListAdapter(List<ScanResult> scans, Context context, int index) {
			this(scans, context);
			this.mIndex = index;
			this.connectPosition=-1;
		}

		@Override
		public int getCount() {
			return scans.size();
		}

		@Override
		public Object getItem(int i) {
			return scans.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		public void setConnectPosition(int position) {
			connectPosition = position;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {

			ImgView imgView;
			// Rows are recycled. A new row inflates the layout and stores its two views in an
			// ImgView tag, and a reused row reads them back from the tag.
			if (view == null) {
				imgView = new ImgView();
				view = inflater.inflate(R.layout.item_wifi_list, null);
				imgView.tv = (TextView) view.findViewById(R.id.wifi_name);
				imgView.iv = (ImageView) view.findViewById(R.id.is_connect);
				view.setTag(imgView);
			} else {
				imgView = (ImgView) view.getTag();
			}
			
			// Visibility is set in both cases so a recycled row does not keep the mark from the
			// row it showed before.
			if (connectPosition==position) {
				imgView.iv.setVisibility(View.VISIBLE);
			}else {
				imgView.iv.setVisibility(View.INVISIBLE);
			}
			imgView.tv.setText(scans.get(position).SSID);
			return view;
		}

		class ImgView {
			ImageView iv;
			TextView tv;
		}
	}

	/**
	 * Called on a supplicant authentication error. The progress dialog is dismissed only while the
	 * activity is not finishing, and the pDialog field keeps its value.
	 */
	public void showWifiErrorDialog() {
		if (pDialog != null && pDialog.isShowing() && !isFinishing())
			pDialog.dismiss();
		new AlertDialog.Builder(this)
				.setTitle(R.string.wifi_not_open)
				.setMessage(R.string.please_open_wifi)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
