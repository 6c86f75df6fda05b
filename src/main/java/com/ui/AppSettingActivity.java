/*
 * Settings screen that edits two shared-preference values and shows which device is connected.
 * Tapping the prefix row opens a CamAlertDialog whose OK button saves the typed SSID prefix under
 * SHARED_PREFERENCE_SSID_PREFIX_KEY. The spinner saves a count of 1 to 5 under
 * SHARED_PREFERENCE_CONTINUS_PIC_LENGTH, and the device row opens DeviceListActivity. initUI wires
 * the views and listeners, and onResume reads both preferences back into the views and works out
 * the device name from the current Wi-Fi SSID. onResume dereferences the view fields that initUI
 * assigns, so initUI must have run before it.
 */
package com.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selletor.library.app.ui.activity.base.BaseActivity;
import com.jaldano.dvsonghan.R;

public class AppSettingActivity extends BaseActivity {

	/**
	 * Views are looked up in initUI; onResume writes into ssid_prefix, contiuns_pic_count, the
	 * spinner and connect_device.
	 */
	RelativeLayout ssid_prefix_layout;
	TextView ssid_prefix;
	TextView contiuns_pic_count;
	Spinner countinus_pic_count_spinner;
	RelativeLayout connect_device_layout;
	TextView connect_device; 

	/**
	 * Spinner entries: position pos stands for the number pos + 1, which onResume relies on when
	 * it selects index value - 1.
	 */
	private String[] coutinus_pic = { "1", "2", "3", "4", "5" };
	/**
	 * Kept so that openSetPrefixDialog can refuse to open a second dialog while this one is
	 * showing.
	 */
	CamAlertDialog prefixSsidDialog;
	SharedPreferences prefs;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_app_setting);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		setTitle(R.string.Application);
		// 设置左边的返回图标可见
		setLeftViewWillBack();

	}

	@Override
	protected void parserIntent(Intent intent) {

	}

	@Override
	protected void initData() {

	}

	@Override
	protected void initUI() {

		// Ssid Prefix
		ssid_prefix_layout = (RelativeLayout) findViewById(R.id.ssid_prefix_layout);
		ssid_prefix_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openSetPrefixDialog();
			}
		});
		ssid_prefix = (TextView) findViewById(R.id.ssid_prefix);
		ssid_prefix.setVisibility(View.VISIBLE);

		// Continus Pic Spinner
		countinus_pic_count_spinner = (Spinner) findViewById(R.id.countinus_pic_count_spinner);
		ArrayAdapter<String> continusPicAdapter = new ArrayAdapter<String>(
				this, R.layout.simple_spinner_item1, coutinus_pic);

		continusPicAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item1);

		countinus_pic_count_spinner.setAdapter(continusPicAdapter);
		// Spinner.setPopupBackgroundDrawable exists only from API level 16, so older devices skip
		// it and keep the default popup background.
		if (Build.VERSION.SDK_INT >= 16)
			countinus_pic_count_spinner
					.setPopupBackgroundDrawable(getResources().getDrawable(
							R.drawable.abc_popup_background_mtrl_mult));

		contiuns_pic_count = (TextView) findViewById(R.id.contiuns_pic_count);

		countinus_pic_count_spinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						// Parses the chosen entry, e.g. pos 2 gives "3" and stores 3; commit
						// writes synchronously before the label is updated.
						prefs.edit()
								.putInt("SHARED_PREFERENCE_CONTINUS_PIC_LENGTH",
										Integer.valueOf(coutinus_pic[pos]))
								.commit();
						contiuns_pic_count.setText(coutinus_pic[pos]);

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}

				});

		// Device List
		connect_device_layout = (RelativeLayout) findViewById(R.id.connect_device_layout);
		connect_device_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent_device = new Intent(AppSettingActivity.this,DeviceListActivity.class);
				// Tags the launch with from=setting for DeviceListActivity to read.
				intent_device.putExtra("from", "setting");
				startActivity(intent_device);
				

			}
		});
		connect_device = (TextView) findViewById(R.id.connect_device);

	}

	@Override
	protected void initEvent() {

	}

	/**
	 * 设置SetPrefixDialog
	 */
	private void openSetPrefixDialog() {
		// 如果已经显示就直接退出
		if (prefixSsidDialog != null && prefixSsidDialog.isShowing()) {
			return;
		}

		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setTitle(R.string.setting_text);

		LayoutInflater inflater = getLayoutInflater();
		View choose_view = inflater.inflate(
				R.layout.layout_dialog_set_ssid_prefix, null);

		final EditText edit_ssid_prefix = (EditText) choose_view
				.findViewById(R.id.edit_ssid_prefix);
		// Falls back to "SMARP_" when nothing is stored; onResume uses the same key and default,
		// so the dialog and the label show the same prefix.
		String currentPrefix = prefs.getString(
				"SHARED_PREFERENCE_SSID_PREFIX_KEY", "SMARP_");

		edit_ssid_prefix.setText(currentPrefix);
		builder.setView(choose_view);

		// Positive
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// An empty entry only shows a failure toast and leaves the stored prefix
						// unchanged; whitespace-only text is not empty and is saved as typed.
						if (edit_ssid_prefix.getText().toString().equals("")) {
							Toast.makeText(AppSettingActivity.this,
									R.string.setting_fail, Toast.LENGTH_SHORT)
									.show();
						} else {
							prefs.edit()
									.putString(
											"SHARED_PREFERENCE_SSID_PREFIX_KEY",
											edit_ssid_prefix.getText()
													.toString()).commit();
							ssid_prefix.setText(edit_ssid_prefix.getText()
									.toString());
						}
					}
				});

		// Negative
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Only the cancel path clears the field. After OK the field keeps the
						// dismissed dialog, whose isShowing() is false, so the next tap still
						// opens a new one.
						prefixSsidDialog = null;
					}
				});
		// Builder.show returns the dialog even when the activity is finishing and nothing is
		// displayed.
		prefixSsidDialog = builder.show();
	}

	@Override
	public void onStart() {
		super.onStart();
	}



	private String getCurrentSsid() {
		Log.d("Rowan", "getCurrentSsid 1111");
		WifiManager mwifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		String ssid = mwifiManager.getConnectionInfo().getSSID();

		// WifiManager reports a UTF-8 SSID wrapped in double quotes, so they are removed, e.g.
		// "\"SMARP_A1\"" becomes SMARP_A1.
		return ssid.replace("\"", "");
	}

	@Override
	protected void onResume() {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to 1; stored values 1 to 5 map to spinner indices 0 to 4 below.
		int continusPicLength = prefs.getInt(
				"SHARED_PREFERENCE_CONTINUS_PIC_LENGTH", 1);
		contiuns_pic_count.setText(String.valueOf(continusPicLength));
		countinus_pic_count_spinner.setSelection(continusPicLength - 1);

		String currentPrefix = prefs.getString(
				"SHARED_PREFERENCE_SSID_PREFIX_KEY", "SMARP_");
		ssid_prefix.setText(currentPrefix);

		// Device Name
		String device_name = getCurrentSsid();
		// Uses contains, not startsWith, so the prefix may appear anywhere in the name. When the
		// connected network's name lacks it, the last name saved under DEVICE_SSID is shown
		// instead, e.g. prefix SMARP_ and network HomeNet falls back to that saved value.
		if (!device_name.contains(currentPrefix)) {
			device_name = prefs.getString("DEVICE_SSID", "");
		}

		// An empty result, which comes from no match plus no saved name, hides the label entirely.
		if (!device_name.equals("")) {
			
			connect_device.setVisibility(View.VISIBLE);
			connect_device.setText(device_name);
		} else {
			connect_device.setVisibility(View.GONE);
			connect_device.setText("");
		}

		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	

}
