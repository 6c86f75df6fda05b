/*
 * Settings screen that changes a camera's Wi-Fi channel and password by sending command strings
 * through a bound MessageService. The service is bound in onCreate, and once it connects a
 * record-status request is sent. Every request opens a progress dialog first. Replies arrive as
 * broadcasts to one receiver, which reports success or failure for the channel and password
 * actions. A full wake lock is held from onStart to onStop.
 */
package com.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.device.DeviceCommand;
import com.selletor.library.app.ui.activity.base.BaseActivity;
import com.service.MessageService;
import com.jaldano.dvsonghan.R;

public class WirelessActivity extends Activity {
	ImageView title_icon;
	TextView title_text;
	TextView wifi_channel;
	Spinner set_channel_spinner;
	RelativeLayout set_password_layout;
	/**
	 * Spinner labels, fourteen entries; position p stands for channel p + 1, so position 5 is "6".
	 */
	private String[] channelSet = { "1", "2", "3", "4", "5", "6", "7", "8", "9",
			"10", "11", "12", "13", "14" };
	/**
	 * Builds the commands; each is sent as its toString text.
	 */
	DeviceCommand cmd = new DeviceCommand();
	private WakeLock mWakeLock;
	/**
	 * Set when the connection arrives and null before that; the handlers check it before sending.
	 */
	private Service service;
	private boolean isBinded = false;
	ProgressDialog pDialog;
	/**
	 * Channel from the "channel" extra, default 1; the spinner starts at position
	 * gl_default_channel - 1, so a missing extra shows position 0.
	 */
	int gl_default_channel;
	/**
	 * Last channel requested; the receiver shows it on a success reply, so it must be set before
	 * the command is sent.
	 */
	int channel=1;

	/**
	 * A lock is created only while the field is null; FULL_WAKE_LOCK keeps the screen on until
	 * releaseWakeLock, which clears the field only after a release.
	 */
	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
			mWakeLock = mPowerManager.newWakeLock(
					PowerManager.FULL_WAKE_LOCK, getClass()
							.getCanonicalName());
			mWakeLock.acquire();
		}

	}

	private void releaseWakeLock() {
		if (mWakeLock != null) {
			if (mWakeLock.isHeld()) {
				mWakeLock.release();
				mWakeLock = null;
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		acquireWakeLock();
	}

	@Override
	protected void onStop() {
		super.onStop();
		releaseWakeLock();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initUI();
		doBind();
		// One receiver serves every action. A single unregisterReceiver in onDestroy removes every
		// registration. The record-status reply only closes the dialog its request opened.
		registerReceiver(receiver, new IntentFilter("BROADCAST_SET_CHANNEL"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_SET_PWD"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_GET_RECORD_STATUS"));
	}

	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// Only this app's broadcasts (and the system's) reach the receiver.
		return BaseActivity.registerAppReceiver(getBaseContext(), receiver, filter);
	}

	private void initUI() {
		setContentView(R.layout.activity_wireless);
		title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText(getString(R.string.wireless));
		title_icon = (ImageView) findViewById(R.id.title_icon);
		title_icon.setVisibility(View.VISIBLE);
		wifi_channel = (TextView) findViewById(R.id.wifi_channel);

		title_icon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		/*set channel*/
		set_channel_spinner = (Spinner) findViewById(R.id.set_channel_spinner);
		final ArrayAdapter<String> channelList = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, channelSet);
		set_channel_spinner.setAdapter(channelList);
		// The camera's channel, from DeviceActivity, is selected before the listener is set.
		gl_default_channel = getIntent().getIntExtra("channel", 1);
		set_channel_spinner.setSelection(gl_default_channel - 1);
		set_channel_spinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// The dialog opened here stays up until the receiver closes it, or until
						// send reports failure just below. A selection made before the service
						// connects, as on the first layout, sends nothing.
						if (service == null) {
							return;
						}
						// Stored before sending: position 5 stores 6, which the success reply
						// later displays.
						channel = Integer.valueOf(channelSet[position]);
						openProgressDialog(
								getString(R.string.setting_title),
								getString(R.string.please_wait));
						// send returns false when the command could not go out; the dialog is then
						// closed here at once and a toast shown.
						boolean ret = ((MessageService) service).send(cmd
								.SetChannel(channel).toString());
						if (!ret) {
							closeProgressDialog();
							Toast.makeText(
									WirelessActivity.this,
									getString(R.string.send_command_fail),
									Toast.LENGTH_SHORT).show();
						}
					}
					public void onNothingSelected(AdapterView<?> parent) {}
				});
		/*set password*/
		set_password_layout = (RelativeLayout) findViewById(R.id.set_password_layout);
		set_password_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openSetPwdDialog(getString(R.string.setting_title),
						getString(R.string.setting_password_message));
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The service is unbound first, then the receiver is removed and a dialog still up is
		// closed.
		doUnbind();
		unregisterReceiver(receiver);
		closeProgressDialog();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}

	/**
	 * OK sends the text as typed, an empty field included. Without a connected service the &&
	 * yields false, so the failure toast shows and nothing is sent. Cancel only dismisses.
	 */
	private void openSetPwdDialog(String title, String message) {
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setTitle(title);
		View choose_view = getLayoutInflater().inflate(
				R.layout.layout_dialog_set_pwd, null);
		TextView text_message = (TextView) choose_view
				.findViewById(R.id.text_message);
		text_message.setText(message);
		final EditText edit_password = (EditText) choose_view
				.findViewById(R.id.edit_password);
		builder.setView(choose_view);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						openProgressDialog(
								getString(R.string.setting_title),
								getString(R.string.please_wait));
						boolean ret = service != null && ((MessageService) service).send(cmd
								.SetPWD(edit_password.getText().toString())
								.toString());
						if (!ret) {
							closeProgressDialog();
							Toast.makeText(
									WirelessActivity.this,
									getString(R.string.send_command_fail),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	private void doBind() {
		Intent intent = new Intent();
		intent.setClass(this, MessageService.class);
		isBinded = bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * isBinded is set by a bind the system accepted, so unbindService runs whether or not the
	 * connection has arrived.
	 */
	private void doUnbind() {
		if (isBinded) {
			unbindService(conn);
			isBinded = false;
		}
	}

	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Record status is requested as soon as the service is available; a failed send closes
			// the dialog and shows the get-data toast instead.
			isBinded = true;
			service = ((MessageService.ServiceBinder) binder).getService();
			openProgressDialog(getString(R.string.get_data),
					getString(R.string.please_wait));
			boolean ret = ((MessageService) service).send(cmd
					.GetRecordStatus().toString());
			if (!ret) {
				closeProgressDialog();
				Toast.makeText(WirelessActivity.this,
						getString(R.string.get_data_fail), Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			closeProgressDialog();
			if (action.equals("BROADCAST_SET_CHANNEL")) {
				// Status 1 means failure; any other value, including 0 when the extra is absent,
				// counts as success.
				int status = intent.getIntExtra("status", 0);
				if (status == 1) {
					Toast.makeText(WirelessActivity.this,
							getString(R.string.setting_command_fail),
							Toast.LENGTH_SHORT).show();
				} else {
					// Shows the channel stored when the request was sent, not a value read from
					// the reply.
					wifi_channel.setText(getString(R.string.channel)+" " + channel);
					Toast.makeText(WirelessActivity.this,
							getString(R.string.setting_command_success),
							Toast.LENGTH_SHORT).show();
				}
			} else if (action.equals("BROADCAST_SET_PWD")) {
				int status = intent.getIntExtra("status", 0);
				if (status == 1) {
					Toast.makeText(WirelessActivity.this,
							getString(R.string.setting_command_fail),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(WirelessActivity.this,
							getString(R.string.setting_command_success),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/**
	 * Each call dismisses any dialog still showing, then creates a new one in pDialog, so only
	 * one is on screen and closeProgressDialog reaches it.
	 */
	private void openProgressDialog(String title, String msg) {
		if (pDialog != null && pDialog.isShowing()) pDialog.dismiss();
		pDialog = new ProgressDialog(this);
		pDialog.setTitle(title);
		pDialog.setMessage(msg);
		pDialog.setIndeterminate(true);
		pDialog.show();
	}

	/**
	 * Does nothing when no dialog exists or it is already closed; pDialog keeps the closed
	 * instance until the next openProgressDialog.
	 */
	private void closeProgressDialog() {
		if (pDialog != null) {
			if (pDialog.isShowing()) {
				pDialog.dismiss();
			}
		}
	}

}
