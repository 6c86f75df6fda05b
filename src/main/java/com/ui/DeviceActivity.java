/*
 * Runs a settings screen for a camera device that is reached through a bound MessageService, which
 * sends JSON commands built by DeviceCommand and reports each reply as a broadcast with an action
 * name. onCreate registers one receiver for all reply actions and binds the service. Once the
 * service connects, the device parameters are requested, and that reply fills the channel, power
 * frequency and G-sensor spinners and the version labels. User actions open a progress dialog,
 * send a command on a worker thread and rely on the receiver to close the dialog, while a failed
 * send closes it at once with a toast. Firmware and OSD font files are announced first, and are
 * then streamed raw over a second socket to the port the device returns in its reply. Several
 * boolean flags are shared between the receiver and the spinner listeners, so that selections the
 * code makes itself do not send commands back to the device.
 */
package com.ui;

import android.app.Dialog;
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
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.drasatix.Const;
import com.device.DeviceCommand;
import com.service.MessageService;
import com.sonix.fonttoollib.FontFileGenerator;
import com.selletor.library.app.ui.activity.base.BaseActivity;
import com.jaldano.dvsonghan.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONObject;

/**
 * The wake lock follows onStart and onStop, the service binding and the receiver follow onCreate
 * and onDestroy, and prefs is loaded again on every onResume.
 */
public class DeviceActivity extends BaseActivity {

	/**
	 * Output path of the 16 px OSD font file written by FontFileGenerator when the OSD text is
	 * confirmed; sendFontFile and the announced size both read this same file.
	 */
	private String font16_path = Environment.getExternalStorageDirectory()
			+ "/SMARP_DCam/font16.bin";
	/**
	 * Output path of the 48 px OSD font file, which is written both by the OSD preview button and
	 * by the confirm button, so the later of the two decides its content.
	 */
	private String font48_path = Environment.getExternalStorageDirectory()
			+ "/SMARP_DCam/font48.bin";
	/**
	 * Replaced by the upgrade click with the path of the firmware file it finds; sendFWFile later
	 * streams whatever path this holds, so the two steps must see the same value.
	 */
	private String fw_path = Environment.getExternalStorageDirectory()
			+ "/SMARP_DCam/fw.bin";
	/**
	 * Builds the JSON command objects that are turned into strings and passed to
	 * MessageService.send.
	 */
	DeviceCommand cmd = new DeviceCommand();
	/**
	 * Taken from the bindService result and set again when the service connects; doUnbind only
	 * unbinds while it is true, so a failed bind is not unbound.
	 */
	private boolean isBinded = false;

	/**
	 * At most one progress dialog is kept, because openProgressDialog dismisses the old one before
	 * creating a new one.
	 */
	ProgressDialog pDialog;

	TextView txt_iq_version, txt_fw_version;
	
	/**
	 * Swallows the first selection callback of the channel spinner, so that filling the spinner
	 * does not send a SetChannel command.
	 */
	private boolean isFirst = true;
	/**
	 * Set by the parameter reply before it moves the channel spinner, so that the callback this
	 * move causes is skipped and no channel is sent back to the device.
	 */
	boolean isUpdatechannel = false;
	/**
	 * Channel last picked by the user; the BROADCAST_SET_CHANNEL reply copies it into
	 * gl_wifi_channel and the label only when that reply reports success.
	 */
	int channel = 1;
	/**
	 * The channel, SSID and password below come from the last parameter reply and are passed on to
	 * WirelessActivity; until that reply arrives they keep their initial values.
	 */
	int gl_wifi_channel;
	String gl_ssid = "";
	String gl_iqversion = "";
	String gl_fwversion = "";
	String gl_pwd = "";
	/**
	 * Works for the power frequency spinner the way isFirst works for the channel spinner, so one
	 * callback is skipped whenever it is true.
	 */
	private boolean isPowerFrequencyFirst = true;
	private boolean isGsensorFirst = true;
    /**
     * False means that the next G-sensor callback comes from code; the listener consumes the flag
     * and sets it back to true.
     */
    private boolean isUserClick = true;
	/**
	 * Counts G-sensor callbacks seen while isUserClick is true; only the second and later ones
	 * send a command, so the first callback after the spinner is filled is dropped.
	 */
	int firstGsensorCount = 0;
	
	/**
	 * Index 0 is 50 and index 1 is 60, the same mapping the receiver uses when it calls
	 * setSelection(0) or setSelection(1).
	 */
	private String[] frequency_set = { "50", "60" };
	/**
	 * Spinner index equals channel minus one, so channel 6 sits at index 5.
	 */
	private String[] channelSet = { "1", "2", "3", "4", "5", "6", "7", "8",
			"9", "10", "11" };

	ImageView osd_switch;
	SharedPreferences prefs;
	Spinner set_channel_spinner;	
	


	/**
	 * Null until onServiceConnected; most click handlers test it together with isSocketAlive
	 * before they send anything.
	 */
	private Service service;

	RelativeLayout synctime_layout;
	RelativeLayout set_wifi_layout;
	RelativeLayout connect_device_layout;
	RelativeLayout set_password_layout;	
	RelativeLayout set_osd_layout;
	RelativeLayout upgrade_layout;
	
	Button btn_set;

	private PowerManager.WakeLock mWakeLock;
	/**
	 * Creates and acquires a full wake lock only when none is held, so repeated onStart calls do
	 * not stack locks; the activity name serves as the lock tag.
	 */
	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = mPowerManager.newWakeLock(
					PowerManager.FULL_WAKE_LOCK, getClass()
							.getCanonicalName());
			mWakeLock.acquire();
		}
	}

	/**
	 * Clears the field after releasing, so that the next onStart acquires a fresh lock.
	 */
	private void releaseWakeLock() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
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

	private RelativeLayout layout_reset;

	TextView connect_device;

	TextView wifi_channel;

	TextView contiuns_pic_count;

	TextView record_length;

	TextView gsensor_value;
    EditText edit_gsensor;

	Spinner record_length_spinner;

	Spinner countinus_pic_count_spinner;

	TextView power_frequency;

	private Spinner power_frquency_spinner;
	
	private Spinner gsensor_spinner;
	
	/**
	 * Values stored in preferences for the record length; onResume maps a stored value back to its
	 * index in this array.
	 */
	private String[] record_length_set = { "1", "3", "5", "10", "30" };

	/**
	 * Index equals count minus one, which onResume relies on when it calls
	 * setSelection(continusPicLength - 1).
	 */
	private String[] coutinus_pic = { "1", "2", "3", "4", "5" };
	
	/**
	 * Filled from string resources in onCreate, in the same order as gsensor_data, so index i
	 * names the threshold gsensor_data[i].
	 */
	private String[] gsensor_text = new String[3];
	/**
	 * G-sensor values sent to the device for the high, mid and low entries; the parameter reply is
	 * compared against these to pick the spinner entry.
	 */
	private int[] gsensor_data = { 1600, 1000, 500 };
	/**
	 * G-sensor value from the last parameter reply, or 0 when the reply holds none.
	 */
	private int gl_gsensor = 0;

	private int gl_power_frequency = 50;

	/**
	 * Flipped by every BROADCAST_SET_OSD_ON_OFF reply and set from the status when the OSD dialog
	 * opens; the switch click sends the opposite of this value.
	 */
	private boolean isOsdEnable= false;
	/**
	 * Keeps a second OSD dialog from opening while one is showing; the close button clears it.
	 */
	private CamAlertDialog osdDialog = null;
	
	
	/**
	 * Creates the firmware folder under Const.download_path, including any missing parent folders,
	 * so that the upgrade search has a place to look.
	 */
	private void checkIsFwFolderCreate(){
		File f = new File(Const.download_path+"/firmware");
		if(!f.exists())
			f.mkdirs();
	}
	
	/**
	 * Fills the G-sensor labels, starts the service bind whose callback sends the first request,
	 * makes sure the firmware folder exists and registers the reply actions.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device);
		setTitle(getString(R.string.device));
		
		gsensor_text[0] = getString(R.string.setting_gsensor_high);
		gsensor_text[1] = getString(R.string.setting_gsensor_mid);
		gsensor_text[2] = getString(R.string.setting_gsensor_low);
		
		setLeftViewWillBack();
		doBind();
		
		checkIsFwFolderCreate();
		
		// Each call adds another action to the same receiver object, and the single
		// unregisterReceiver in onDestroy removes all of them.
		registerAppReceiver(new IntentFilter("BROADCAST_SYNC_TIME"));
		registerAppReceiver(new IntentFilter("BROADCAST_SET_CHANNEL"));
		registerAppReceiver(new IntentFilter("BROADCAST_SET_PWD"));
		registerAppReceiver(new IntentFilter(
				"BROADCAST_GET_DEVICE_PARAMETER"));
		registerAppReceiver(new IntentFilter("BROADCAST_SEND_FONT_FILE"));
		registerAppReceiver(new IntentFilter(
				"BROADCAST_SET_POWER_FRQUENCY"));
		registerAppReceiver(new IntentFilter("BROADCAST_SEND_FW_FILE"));
		registerAppReceiver(new IntentFilter("BROADCAST_UPGRADE_FW"));
		registerAppReceiver(new IntentFilter("BROADCAST_GET_OSD_STATUS"));	
		registerAppReceiver(new IntentFilter("BROADCAST_SET_GSENSOR"));
		registerAppReceiver(new IntentFilter("BROADCAST_RESET_TO_DEFAULT"));	
		registerAppReceiver(new IntentFilter("BROADCAST_SET_OSD_ON_OFF"));
	}

	/**
	 * From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so only broadcasts from
	 * inside the app reach it; older versions use the plain call.
	 */
	private void registerAppReceiver(IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	/**
	 * Sends on a new thread because the send does network work; on success the progress dialog
	 * stays open until the receiver gets the reply, and on failure it is closed on the UI thread
	 * with a toast.
	 */
	private void sendCmdToDevice(final JSONObject obj) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				boolean ret = ((MessageService) service).send(obj.toString());
				if (ret == false) 
					runOnUiThread(new Runnable() {
						public void run() {
							closeProgressDialog();
							Toast.makeText(
									DeviceActivity.this,
									getString(R.string.send_command_fail),
									Toast.LENGTH_SHORT).show();
						}
					});
			}
		});
		t.start();
	}

	/**
	 * Attaches adapters and listeners to every view; most listeners only send a command, and the
	 * visible values change later in the receiver.
	 */
	@Override
	protected void initUI() {

		countinus_pic_count_spinner = (Spinner) findViewById(R.id.countinus_pic_count_spinner);
		ArrayAdapter<String> continusPicAdapter = new ArrayAdapter<String>(
				this, R.layout.simple_spinner_item1, coutinus_pic);
		continusPicAdapter
				.setDropDownViewResource(R.layout.simple_spinner_dropdown_item1);
		countinus_pic_count_spinner.setAdapter(continusPicAdapter);
		if (Build.VERSION.SDK_INT >= 16)
			countinus_pic_count_spinner
					.setPopupBackgroundDrawable(getResources().getDrawable(
							R.drawable.abc_popup_background_mtrl_mult));

		contiuns_pic_count = (TextView) findViewById(R.id.contiuns_pic_count);

		countinus_pic_count_spinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// commit writes synchronously, so the stored count is in place before this
						// callback returns; onResume reads it back.
						prefs.edit()
								.putInt("SHARED_PREFERENCE_CONTINUS_PIC_LENGTH",
										Integer.valueOf(coutinus_pic[position]))
								.commit();
						contiuns_pic_count.setText(coutinus_pic[position]);
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}

				});

		record_length = (TextView) findViewById(R.id.record_length);

		record_length_spinner = (Spinner) findViewById(R.id.record_length_spinner);
		ArrayAdapter<String> minList = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, record_length_set);

		record_length_spinner.setAdapter(minList);

		record_length_spinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Stores the picked record length as an int, for example "10" becomes 10,
						// which onResume then maps back to index 3.
						prefs.edit()
								.putInt("SHARED_PREFERENCE_PHONE_RECORD_LENGTH",
										Integer.valueOf(record_length_set[position]))
								.commit();
						record_length.setText(record_length_set[position]);
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}

				});

		layout_reset = (RelativeLayout) findViewById(R.id.layout_reset);
		layout_reset.setVisibility(View.VISIBLE);
		layout_reset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openResetDialog(getString(R.string.warning_title),
						getString(R.string.reset_message));
			}
		});

		txt_iq_version = (TextView) findViewById(R.id.txt_iq_version);
		txt_fw_version = (TextView) findViewById(R.id.txt_fw_version);
        gsensor_value = (TextView) findViewById(R.id.show_gsensor_value);
        edit_gsensor = (EditText) findViewById(R.id.edit_gsensor);
        btn_set = (Button) findViewById(R.id.btn_set);
	        
		power_frequency = (TextView) findViewById(R.id.power_frequency);

		power_frquency_spinner = (Spinner) findViewById(R.id.power_frquency_spinner);		
		gsensor_spinner = (Spinner) findViewById(R.id.gsensor_spinner);
		
		ArrayAdapter<String> gsensorAdapter = new ArrayAdapter<String>(
				this, R.layout.simple_spinner_item1, gsensor_text);
		gsensorAdapter
				.setDropDownViewResource(R.layout.simple_spinner_dropdown_item1);
		gsensor_spinner.setAdapter(gsensorAdapter);
		if (Build.VERSION.SDK_INT >= 16)
			gsensor_spinner
					.setPopupBackgroundDrawable(getResources().getDrawable(
							R.drawable.abc_popup_background_mtrl_mult));
		// Sends the threshold at the picked index, for example position 1 sends 1000, but only for
		// user picks that pass both guards below.
		gsensor_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
			    Log.d("sonix","onItemSelected");

			    // selections made by code are skipped, the first user pick is ignored too
			    if(!isUserClick){
                    isUserClick = true;
                }else{
                    firstGsensorCount++;

                    // The first user-flagged callback makes the count 1 and sends nothing, and
                    // later ones make it 2 or more and send.
                    if(firstGsensorCount>1)
                        setGsensor(gsensor_data[position]);
                }

			}

			public void onNothingSelected(AdapterView<?> parent) {
				Log.d("ming", "onNothingSelected");
			}
		});

		ArrayAdapter<String> frequencyList = new ArrayAdapter<String>(this,
				R.layout.simple_spinner_item1,
				frequency_set);
		frequencyList
				.setDropDownViewResource(R.layout.simple_spinner_dropdown_item1);
		if (Build.VERSION.SDK_INT >= 16)
			power_frquency_spinner.setPopupBackgroundDrawable(getResources()
					.getDrawable(R.drawable.abc_popup_background_mtrl_mult));
		power_frquency_spinner.setAdapter(frequencyList);

		// The default 50 entry is selected before the listener is attached below.
		power_frquency_spinner.setSelection(0, true);

		power_frquency_spinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						Log.d("Allen", "power frequency onItemSelected");
                        // One callback is swallowed whenever this flag is true, which the receiver
                        // sets before it moves the spinner to 60.
                        if(isPowerFrequencyFirst){
                            isPowerFrequencyFirst =false;
                        }else{
                            if (service == null) {
                                Toast.makeText(DeviceActivity.this,
                                        getString(R.string.connect_not_ready),
                                        Toast.LENGTH_SHORT).show();
                            } else if (!((MessageService) service).isSocketAlive()){
                                Toast.makeText(DeviceActivity.this,
                                        getString(R.string.connect_not_ready),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                // Stored before sending, because the BROADCAST_SET_POWER_FRQUENCY
                                // success branch reapplies gl_power_frequency to the spinner and
                                // label.
                                gl_power_frequency = Integer
                                        .valueOf(frequency_set[position]);
                                Log.d("Allen", "frequency =" + gl_power_frequency);
                                Log.d("ming", "power_frquency_spinner");
                                openProgressDialog(
                                        getString(R.string.setting_title),
                                        getString(R.string.please_wait));
                                Thread t = new Thread() {
                                    public void run() {
                                        final boolean ret = ((MessageService) service)
                                                .send(cmd.SetPowerFrequency(
                                                        gl_power_frequency)
                                                        .toString());
                                        // Unlike the other send paths, this one closes the dialog
                                        // on success as well, so the dialog does not wait for the
                                        // reply.
                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                closeProgressDialog();
                                                if (ret == false) {
                                                    Toast.makeText(
                                                            DeviceActivity.this,
                                                            getString(R.string.send_command_fail),
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                };
                                t.start();
                            }

                        }

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		synctime_layout = (RelativeLayout) findViewById(R.id.synctime_layout);
		synctime_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (service == null) {
					Toast.makeText(DeviceActivity.this,
							getString(R.string.connect_not_ready),
							Toast.LENGTH_SHORT).show();
				} else if (!((MessageService) service).isSocketAlive()){
					Toast.makeText(DeviceActivity.this,
							getString(R.string.connect_not_ready),
							Toast.LENGTH_SHORT).show();
				} else {					
					Log.d("ming", "synctime_layout");
					openProgressDialog(getString(R.string.synctime),
							getString(R.string.please_wait));
					Thread t = new Thread() {
						public void run() {
							// Reads the phone's local time on the worker thread just before
							// sending, so the device gets the time at the moment of sending.
							Calendar c = Calendar.getInstance();
							int year = c.get(Calendar.YEAR);
							// Calendar months are counted from zero, so March is 2 and becomes 3
							// here.
							int month = c.get(Calendar.MONTH) + 1;
							int day = c.get(Calendar.DAY_OF_MONTH);
							int hour = c.get(Calendar.HOUR_OF_DAY);
							int min = c.get(Calendar.MINUTE);
							int sec = c.get(Calendar.SECOND);
							// The zone offset goes along as a string from getTimeZone, for example
							// "GMT+08:00".
							boolean ret = ((MessageService) service)
									.send(cmd.SyncTime(year, month, day, hour,
											min, sec, getTimeZone())
											.toString());
                            if(ret == false){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        closeProgressDialog();
                                        Toast.makeText(
                                                DeviceActivity.this,
                                                getString(R.string.send_command_fail),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });

                            }
						}
					};
					t.start();
				}
			}
		});
		set_wifi_layout = (RelativeLayout) findViewById(R.id.set_wifi_layout);
		set_wifi_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the cached values from the last parameter reply; before that reply they
				// are 0 and empty strings.
				Intent i = new Intent(DeviceActivity.this,
						WirelessActivity.class);
				i.putExtra("channel", gl_wifi_channel);
				i.putExtra("ssid", gl_ssid);
				i.putExtra("pwd", gl_pwd);
				startActivity(i);
			}
		});

		connect_device_layout = (RelativeLayout) findViewById(R.id.connect_device_layout);
		connect_device_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent_device = new Intent(DeviceActivity.this,
						DeviceListActivity.class);
				intent_device.putExtra("from", "setting");
				startActivity(intent_device);
			}
		});

		connect_device = (TextView) findViewById(R.id.connect_device);

		wifi_channel = (TextView) findViewById(R.id.wifi_channel);
		set_channel_spinner = (Spinner) findViewById(R.id.set_channel_spinner);
		ArrayAdapter<String> channelList = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, channelSet);
		set_channel_spinner.setAdapter(channelList);

		set_channel_spinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Three ways through: the first callback is ignored, a move made by the
						// parameter reply is ignored, and only the remaining picks send a channel.
						if (isFirst) {
							isFirst = false;
						} else {
							if (isUpdatechannel) {
								isUpdatechannel = false;
							} else {
								if (service == null) {
									Toast.makeText(DeviceActivity.this,
											getString(R.string.connect_not_ready),
											Toast.LENGTH_SHORT).show();
								} else if (!((MessageService) service).isSocketAlive()){
									Toast.makeText(DeviceActivity.this,
											getString(R.string.connect_not_ready),
											Toast.LENGTH_SHORT).show();
								} else {									
									// For example position 5 gives channel 6, which the success
									// reply later shows in the channel label.
									channel = Integer.valueOf(channelSet[position]);

									Log.d("ming", "set_channel_spinner");
									openProgressDialog(
											getString(R.string.setting_title),
											getString(R.string.please_wait));
									Thread t = new Thread() {
										public void run() {
											boolean ret = ((MessageService) service)
													.send(cmd.SetChannel(channel)
															.toString());
											if (ret == false)
												runOnUiThread(new Runnable() {
													public void run() {
														closeProgressDialog();
														Toast.makeText(
																DeviceActivity.this,
																getString(R.string.send_command_fail),
																Toast.LENGTH_SHORT)
																.show();
													}
												});
										}
									};
									t.start();
								}
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		set_password_layout = (RelativeLayout) findViewById(R.id.set_password_layout);
		set_password_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (service == null) {
					Toast.makeText(DeviceActivity.this,
							getString(R.string.connect_not_ready),
							Toast.LENGTH_SHORT).show();
				} else if (!((MessageService) service).isSocketAlive()) {
					Toast.makeText(DeviceActivity.this,
							getString(R.string.connect_not_ready),
							Toast.LENGTH_SHORT).show();
				} else {					
					openSetPwdDialog(getString(R.string.setting_title),
							getString(R.string.setting_password_message));
				}
			}
		});
		
		set_osd_layout = (RelativeLayout) findViewById(R.id.set_osd_layout);
		set_osd_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				if (service == null) {
					Toast.makeText(DeviceActivity.this,
							getString(R.string.connect_not_ready),
							Toast.LENGTH_SHORT).show();
				} else if (!((MessageService) service).isSocketAlive()) {
					Toast.makeText(DeviceActivity.this,
							getString(R.string.connect_not_ready),
							Toast.LENGTH_SHORT).show();
				} else {					
					// No progress dialog is opened here; the BROADCAST_GET_OSD_STATUS reply opens
					// the OSD dialog instead.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							((MessageService) service).send(cmd
									.GetOSDStatus().toString());				
						}
					}).start();
				}
			}
		});
		
		upgrade_layout = (RelativeLayout) findViewById(R.id.upgrade_layout);
		upgrade_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Cleared so that the search below can tell whether a firmware file was found by
				// testing for the empty string.
				fw_path = "";
				
				if (service == null) {
					Toast.makeText(DeviceActivity.this,
							getString(R.string.connect_not_ready),
							Toast.LENGTH_SHORT).show();
				} else if (!((MessageService) service).isSocketAlive()) {
					Toast.makeText(DeviceActivity.this,
							getString(R.string.connect_not_ready),
							Toast.LENGTH_SHORT).show();
				} else {					
					Thread t = new Thread(){
						public void run(){
							File fw = new File(Const.download_path+"/firmware");

							// take the first .bin file in the firmware folder
							if(fw.exists()){
								File files[] = fw.listFiles();
								// Picks the first name that contains ".bin" anywhere, in the order
								// listFiles returns, which the code does not sort.
								for (int i = 0; i < files.length; i++) {
									if(files[i].getName().contains(".bin")){
										fw_path = files[i].getPath();
										break;
									}
								}
								if(fw_path.equals("")){
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(
													DeviceActivity.this,
													getString(R.string.fw_not_exist)+"\n /SMARP_DCam/firmware",
													Toast.LENGTH_SHORT).show();
										}
									});
									return;
								}
							}else{
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(
												DeviceActivity.this,
												getString(R.string.fw_not_exist)+"\n /SMARP_DCamm/firmware",
												Toast.LENGTH_SHORT).show();
									}
								});
								return;
							}
							
			      			// The file is checked and its size announced here, but its bytes are
			      			// only sent once the device replies with a port.
			      			File f= new File(fw_path);

							// A file of zero bytes is refused, which avoids announcing an empty
							// firmware.
							if(f.length()==0){
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(
												DeviceActivity.this,
												getString(R.string.fw_not_exist),
												Toast.LENGTH_SHORT).show();
									}
								});
								return;
							}
							
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Log.d("ming", "upgrade_layout");
			      					openProgressDialog(getString(R.string.upgrade_fw), getString(R.string.please_wait));
								}
							});
							// Announces the firmware size as an int; a BROADCAST_SEND_FW_FILE
							// reply carrying a port then starts sendFWFile.
							boolean ret = ((MessageService) service).send(cmd.SendFWBin((int)f.length()).toString());
							if(ret==false){
								runOnUiThread(new Runnable() {
									public void run() {
										closeProgressDialog();
										Toast.makeText(DeviceActivity.this,
												getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
									}
								});
							}
		      			
						}
					};
					t.start();
				}
			}
		});

        btn_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Accepts only whole numbers from 0 to 1999; an empty or non-numeric entry
                    // fails to parse and gets the same error toast.
                    int value = Integer.parseInt(edit_gsensor.getText().toString());
                    if((value>1999) || (value<0)){
                        Toast.makeText(DeviceActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (Exception e) {
                    Toast.makeText(DeviceActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    return;
                }
                Log.d("sonix","SetGSensor");
                openProgressDialog(getString(R.string.setting_title),
                        getString(R.string.please_wait));
                Thread t = new Thread(){
                    public void run(){
                        // The field is parsed again on the worker thread, so the value sent is
                        // whatever the field holds when the thread runs.
                        boolean ret = ((MessageService) service).send(cmd.SetGSensor(Integer.parseInt(edit_gsensor.getText().toString())).toString());

                        if(ret == false)
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    closeProgressDialog();
                                    Toast.makeText(DeviceActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
                                }});

                    }
                };
                t.start();
            }
        });
	}



	/**
	 * Sends one threshold from gsensor_data; the BROADCAST_SET_GSENSOR reply later updates the
	 * label.
	 */
	private void setGsensor(final int value){
        Log.d("sonix","SetGSensor value");
        openProgressDialog(getString(R.string.setting_title),
                getString(R.string.please_wait));
        Thread t = new Thread(){
            public void run(){
                boolean ret = ((MessageService) service).send(cmd.SetGSensor(value).toString());

                if(ret == false)
                    runOnUiThread(new Runnable() {
                        public void run() {
                            closeProgressDialog();
                            Toast.makeText(DeviceActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
                        }});

            }
        };
        t.start();
    }

	@Override
	protected void parserIntent(Intent intent) {

	}

	@Override
	protected void initData() {

	}

	@Override
	protected void initEvent() {

	}
	
	Dialog gl_formatDialog;
	
	/**
	 * Shows the dialog only when none is showing, and keeps it in gl_formatDialog for that test;
	 * cancel dismisses it.
	 */
	private void upgradeFwDialog(String title) {
		if (gl_formatDialog == null || gl_formatDialog.isShowing() == false) {
			CamAlertDialog.Builder upgradeFwDialog = new CamAlertDialog.Builder(
					this);
			upgradeFwDialog.setTitle(title);
			upgradeFwDialog
					.setMessage(getString(R.string.format_device_sd_scard_message));
			upgradeFwDialog.setPositiveButton(getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			upgradeFwDialog.setNegativeButton(
					getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			upgradeFwDialog.setIsError(true);
			gl_formatDialog = upgradeFwDialog.show();
		}
	}

	/**
	 * getSSID returns the network name in double quotes, and they are stripped here so the prefix
	 * test in onResume compares the bare name.
	 */
	private String getCurrentSsid() {
		Log.d("Allen", "getCurrentSsid 1111");
		WifiManager mwifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		return mwifiManager.getConnectionInfo().getSSID()
				.replace("\"", "");
	}

	/**
	 * Reloads the stored settings into the spinners and shows the connected device name each time
	 * the screen comes back.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Loaded here and read by the spinner listeners and the reset reply.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		int tmpLength = prefs.getInt("SHARED_PREFERENCE_PHONE_RECORD_LENGTH", 30);
		int continusPicLength = prefs.getInt(
				"SHARED_PREFERENCE_CONTINUS_PIC_LENGTH", 1);

		contiuns_pic_count.setText(String.valueOf(continusPicLength));
		// The stored count is turned into an index, so the default 1 selects index 0.
		countinus_pic_count_spinner.setSelection(continusPicLength - 1);

		record_length.setText(String.valueOf(tmpLength));

		// A stored length outside the table keeps index 4, so a stored 7 shows "7" in the label
		// while the spinner shows 30.
		int position = 4;
		switch (tmpLength) {
		case 1:
			position = 0;
			break;
		case 3:
			position = 1;
			break;
		case 5:
			position = 2;
			break;
		case 10:
			position = 3;
			break;
		case 30:
			position = 4;
			break;

		default:
			break;
		}
		record_length_spinner.setSelection(position, true);

		String device_name = getCurrentSsid();

		String currentPrefix = prefs.getString("SHARED_PREFERENCE_SSID_PREFIX_KEY",
				"SMARP_");

		// When the current Wi-Fi name does not contain the saved prefix, the saved device SSID is
		// shown instead, and an empty result hides the label.
		if (!device_name.contains(currentPrefix))
			device_name = prefs.getString("DEVICE_SSID", "");

		if (!device_name.equals("")) {
			connect_device.setVisibility(View.VISIBLE);
			connect_device.setText(device_name);
		} else {
			connect_device.setVisibility(View.GONE);
			connect_device.setText("");
		}
	}

	/**
	 * Unbinds only when bound and unregisters the receiver that onCreate registered.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		doUnbind();
		unregisterReceiver(receiver);
	}

	/**
	 * Every reply closes the progress dialog first, then acts by action; a missing status reads as
	 * 1, and MessageToast turns the status into a message.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			Log.d("ming","receiver closeProgressDialog");
			closeProgressDialog();
			if (action.equals("BROADCAST_SYNC_TIME")) {

				int status = intent.getIntExtra("status", 1);
				MessageToast.show(DeviceActivity.this, status);

			} else if (action.equals("BROADCAST_SET_CHANNEL")) {

				int status = intent.getIntExtra("status", 1);
				MessageToast.show(DeviceActivity.this, status);

				// Only a status of exactly 65536 makes the label and the cached channel take the
				// value the user picked.
				if (status == 65536) {
					wifi_channel.setText(getString(R.string.channel) + " "+channel);
					gl_wifi_channel = channel;
				}
			} else if (action.equals("BROADCAST_SET_PWD")) {

				int status = intent.getIntExtra("status", 1);
				MessageToast.show(DeviceActivity.this, status);

			} else if (action.equals("BROADCAST_GET_DEVICE_PARAMETER")) {

				int year = intent.getIntExtra("year", 0);
				int month = intent.getIntExtra("month", 0);
				int day = intent.getIntExtra("day", 0);
				int hour = intent.getIntExtra("hour", 0);
				int min = intent.getIntExtra("min", 0);
				int sec = intent.getIntExtra("sec", 0);

				gl_iqversion = intent.getStringExtra("iqversion");
				gl_fwversion = intent.getStringExtra("fwversion");
				String timezone = intent.getStringExtra("timezone");

				// This local shadows the channel field, so the user's last pick is not overwritten
				// by the parameter reply.
				int channel = intent.getIntExtra("channel", 1);

				gl_wifi_channel = intent.getIntExtra("channel", 1);
				gl_ssid = intent.getStringExtra("ssid");
				gl_pwd = intent.getStringExtra("pwd");
                gl_gsensor = intent.getIntExtra("gsensor_sensitivity", 0);
				// A missing frequency reads as 50, so the spinner falls back to its first entry.
				gl_power_frequency = intent.getIntExtra("powerfrequency", 50);

				wifi_channel.setText(getString(R.string.channel) + " " + channel);
                gsensor_value.setText(gl_gsensor + "");

                Log.d("ming",gl_gsensor+"_"+gsensor_data.length);
                // show gsensor text
                for(int i=0;i<gsensor_data.length;i++){
                    if(gl_gsensor == gsensor_data[i]) {
                        gsensor_value.setText(gsensor_text[i] + "");
                        // Cleared before a setSelection that moves the spinner, so that the
                        // resulting onItemSelected is seen as code-driven and sends nothing. The
                        // listener then sets it back to true.
                        if (gsensor_spinner.getSelectedItemPosition() != i)
                            isUserClick =false;
                        gsensor_spinner.setSelection(i);
                        isGsensorFirst = false;
                    }
                }
				txt_iq_version.setText(gl_iqversion);
				txt_fw_version.setText(gl_fwversion);

				// Any value other than 50 or 60 leaves both the spinner and the label unchanged.
				if (gl_power_frequency == 50) {
					power_frquency_spinner.setSelection(0);
					isPowerFrequencyFirst = false;
					power_frequency.setText("50");
				} else if (gl_power_frequency == 60) {
					// Moving the spinner from 50 fires a callback, skipped as code-driven.
					if (power_frquency_spinner.getSelectedItemPosition() != 1)
						isPowerFrequencyFirst = true;
					power_frquency_spinner.setSelection(1);
					power_frequency.setText("60");
				}

				// For example channel 6 sets the flag and selects index 5, whose callback the
				// listener then skips.
				if (channel > 1) {
					isUpdatechannel = true;
					set_channel_spinner.setSelection(channel - 1);
				} else {
					isUpdatechannel = false;
					set_channel_spinner.setSelection(0);
				}
			}else if(action.equals("BROADCAST_SEND_FONT_FILE")){
				
				int status = intent.getIntExtra("status", 1);
				
				int port = intent.getIntExtra("port", 0);
				
				// Only status 70656 starts streaming the font files to the returned port; any
				// other status is only shown as a toast.
				if(status == 70656)
					sendFontFile(port);
				else
					MessageToast.show(DeviceActivity.this, status);
				
			}else if(action.equals("BROADCAST_SEND_FW_FILE")){
				
				int status = intent.getIntExtra("status", 1);
				
				int port = intent.getIntExtra("port", 0);
				
				// Status 74752 starts the firmware stream, and the status toast is shown in every
				// case, including this one.
				if(status == 74752)
					sendFWFile(port);
				
				MessageToast.show(DeviceActivity.this, status);
				
			}else if(action.equals("BROADCAST_UPGRADE_FW")){
				int status = intent.getIntExtra("status", 1);
		
				// device not ready yet: retry the upgrade command a few times
				if(status == 75524 && gl_upgradeFwCount<=5){
					new Thread(new Runnable() {
						public void run() {	
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}			
							boolean ret = ((MessageService) service)
									.send(cmd.upgradeFW().toString());
							if (ret) {
								gl_upgradeFwCount++;
							}
						}
					}).start();
					return;
				}else{
					MessageToast.show(DeviceActivity.this, status);
				}
					
				
			}else if(action.equals("BROADCAST_SET_POWER_FRQUENCY")){
				
				int status = intent.getIntExtra("status", 1);
				MessageToast.show(DeviceActivity.this, status);
				
				// On status 74496 the spinner and label are set again from gl_power_frequency, the
				// value stored before sending.
				if(status == 74496){
					if (gl_power_frequency == 50) { 
						power_frquency_spinner.setSelection(0);
						isPowerFrequencyFirst = false;
						power_frequency.setText("50");
					} else if (gl_power_frequency == 60) {
						power_frquency_spinner.setSelection(1);
						power_frequency.setText("60");
					}	

				}
			}else if(action.equals("BROADCAST_SET_GSENSOR")){

                int status = intent.getIntExtra("status", 1);
                MessageToast.show(DeviceActivity.this, status);
                if(status == 77312){
                    // The label is taken from the spinner's current position, not from the value
                    // that was sent.
                    gsensor_value.setText(gsensor_text[gsensor_spinner.getSelectedItemPosition()] + "");
                }
            }
			else if(action.equals("BROADCAST_GET_OSD_STATUS")){
				int status = intent.getIntExtra("status", 1);
				int osd = intent.getIntExtra("osd", 0);
				String txt_osd = intent.getStringExtra("txt_osd");
				// Opens the OSD dialog with the device's current text and on/off state; the dialog
				// guards itself against opening twice.
				openSetOSDDialog(getString(R.string.setting_title),
					getString(R.string.setting_osd_message), txt_osd,osd);
			}else if(action.equals("BROADCAST_SET_OSD_ON_OFF")){
				int status = intent.getIntExtra("status", 1);		
				// The state is flipped on every reply without reading the status, so it stays
				// right only while each reply answers one toggle request.
				isOsdEnable = !isOsdEnable;
				if (isOsdEnable)
				{
					if (osd_switch != null)
					{
						osd_switch.setImageResource(R.drawable.on);
					}
				}
				else 
				{
					if (osd_switch != null)
					{
						osd_switch.setImageResource(R.drawable.off);
					}					
				}
			}else if(action.equals("BROADCAST_RESET_TO_DEFAULT")){

                int status = intent.getIntExtra("status", 1);
                MessageToast.show(DeviceActivity.this, status);

                // After a reset with status 77824, the stored picture count goes back to the first
                // entry, 1, and the device list screen opens.
                if (status == 77824) {
                    prefs.edit()
                            .putInt("SHARED_PREFERENCE_CONTINUS_PIC_LENGTH",
                                    Integer.valueOf(coutinus_pic[0]))
                            .commit();
                    Intent i = new Intent(DeviceActivity.this,
                            DeviceListActivity.class);
                    i.putExtra("from", "setting");
                    startActivity(i);
                }
            }

			closeProgressDialog();
		}
	};
	/**
	 * Retry budget for the upgrade command, set to 0 in sendFWFile and raised on each successful
	 * send.
	 */
	int gl_upgradeFwCount = 0;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Streams the whole firmware file raw, with no header, to the given port, closes the socket,
	 * then waits two seconds and sends the upgrade command.
	 */
	private void sendFWFile(final int port) {
		Thread t = new Thread() {
			public void run() {
				try {
					InetAddress addr = InetAddress.getByName(Const.device_host);
					Socket socket = new Socket(addr, port);
					// Sets a 10 second limit on socket reads.
					socket.setSoTimeout(10000);
					
					OutputStream output = socket.getOutputStream();
					
					File fw = new File(fw_path);
					
					FileInputStream fin = new FileInputStream(fw);
					byte[] data = new byte[fin.available()];
					fin.read(data);
					fin.close();
					output.write(data);
					
					output.close();
					socket.close();
					
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(DeviceActivity.this,
									getString(R.string.send_fw_finish),
									Toast.LENGTH_SHORT).show();
						}
					});
					
					Thread.sleep(2000);
					// The count is reset just before the upgrade command, so that the retry budget
					// in the receiver starts again for each firmware sent.
					gl_upgradeFwCount = 0;
					
					boolean ret = ((MessageService) service)
							.send(cmd.upgradeFW().toString());
					if (ret==false) {
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(DeviceActivity.this,
										getString(R.string.upgrade_fw_error),
										Toast.LENGTH_SHORT).show();
							}
						});
					}else {
						gl_upgradeFwCount ++;
					}

				} catch (UnknownHostException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(DeviceActivity.this,
									getString(R.string.send_fw_fail),
									Toast.LENGTH_SHORT).show();
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(DeviceActivity.this,
									getString(R.string.send_fw_fail),
									Toast.LENGTH_SHORT).show();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(DeviceActivity.this,
									getString(R.string.send_fw_fail),
									Toast.LENGTH_SHORT).show();
						}
					});

				}
			}
		};
		t.start();

	}

	/**
	 * Streams the 16 px block and then the 48 px block on one socket, which is the order and size
	 * that the OSD confirm path announced.
	 */
	private void sendFontFile(final int port) {
		Thread t = new Thread() {
			public void run() {
				try {
					InetAddress addr = InetAddress.getByName(Const.device_host);
					Socket socket = new Socket(addr, port);

					OutputStream output = socket.getOutputStream();

					File file16 = new File(font16_path);
					FileInputStream fin = new FileInputStream(file16);
					byte[] data = new byte[fin.available()];
					fin.read(data);
					fin.close();

					// each font block: 9, a 9 byte header with the font size, the length, the data
					output.write(9);
					// The leading header byte is 0x10, or 16, here and 0x30, or 48, for the second
					// block, and the remaining eight bytes are zero.
					output.write(new byte[] { 0x10, 0, 0, 0, 0, 0, 0, 0, 0 });
					byte[] dataLen = intToByteArray(data.length);
					output.write(dataLen);
					output.write(data);

					File file48 = new File(font48_path);
					FileInputStream fin1 = new FileInputStream(file48);
					data = new byte[fin1.available()];
					fin1.read(data);
					fin1.close();

					output.write(9);
					output.write(new byte[] { 0x30, 0, 0, 0, 0, 0, 0, 0, 0 });
					byte[] dataLen48 = intToByteArray(data.length);
					output.write(dataLen48);
					output.write(data);
					output.close();
					socket.close();

					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(DeviceActivity.this,
									getString(R.string.send_file_finish),
									Toast.LENGTH_SHORT).show();
						}
					});
				} catch (UnknownHostException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(DeviceActivity.this,
									getString(R.string.send_command_fail),
									Toast.LENGTH_SHORT).show();
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(DeviceActivity.this,
									getString(R.string.send_command_fail),
									Toast.LENGTH_SHORT).show();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(DeviceActivity.this,
									getString(R.string.send_command_fail),
									Toast.LENGTH_SHORT).show();
						}
					});

				}
			}
		};
		t.start();

	}

	// little endian
	private byte[] intToByteArray(int value) {
		byte[] ret = new byte[4];
		ret[3] = (byte) (value >> 24 & 0xff);
		ret[2] = (byte) (value >> 16 & 0xff);
		ret[1] = (byte) (value >> 8 & 0xff);
		ret[0] = (byte) (value & 0xff);
		return ret;
	}

	/**
	 * Gets the service from the binder and asks the device for its parameters at once, behind a
	 * progress dialog that the parameter reply closes.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The device parameters are requested at once, and their reply fills the whole
			// screen.
			isBinded = true;
			service = ((MessageService.ServiceBinder) binder).getService();
			Log.d("ming", "ServiceConnection");
			openProgressDialog(getString(R.string.get_data),
					getString(R.string.please_wait));

			Thread t = new Thread() {
				@Override
				public void run() {
					boolean ret = ((MessageService) service)
							.send(cmd.GetDeviceParameter().toString());
					if (ret == false)
						runOnUiThread(new Runnable() {
							public void run() {
								closeProgressDialog();
								Toast.makeText(DeviceActivity.this,
										getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
							}
						});
				}
			};
			t.start();

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	private void doBind() {
		Intent intent = new Intent();
		intent.setClass(this, MessageService.class);
		// bindService returns true when the bind has started; the service arrives later in
		// onServiceConnected.
		isBinded = bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	private void doUnbind() {
		if (isBinded) {
			unbindService(conn);
			isBinded = false;
		}
	}

	/**
	 * Any dialog still showing is dismissed first, so a new request replaces the old dialog
	 * instead of stacking on top of it.
	 */
	private void openProgressDialog(String title, String msg) {
		if (pDialog != null && pDialog.isShowing())
			pDialog.dismiss();
		pDialog = new ProgressDialog(this);
		pDialog.setTitle(title);
		pDialog.setMessage(msg);
		pDialog.setIndeterminate(true);
		pDialog.show();
	}

	/**
	 * Does nothing when no dialog exists or it is already closed, so the receiver can call it more
	 * than once safely.
	 */
	private void closeProgressDialog() {
		if (pDialog != null && pDialog.isShowing())
			pDialog.dismiss();
	}

	/**
	 * Reuses the password layout with its input field hidden, so the dialog only shows the warning
	 * text.
	 */
	private void openResetDialog(String title, String message) {
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(
				DeviceActivity.this);
		builder.setTitle(title);

		View choose_view = getLayoutInflater().inflate(
				R.layout.layout_dialog_set_pwd, null);
		TextView text_message = (TextView) choose_view
				.findViewById(R.id.text_message);
		text_message.setText(message);

		EditText edit_password = (EditText) choose_view
				.findViewById(R.id.edit_password);
		edit_password.setVisibility(View.GONE);

		builder.setView(choose_view);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (service == null) {
							Toast.makeText(DeviceActivity.this,
									getString(R.string.connect_not_ready),
									Toast.LENGTH_SHORT).show();
						} else if (!((MessageService) service).isSocketAlive()) {
							Toast.makeText(DeviceActivity.this,
									getString(R.string.connect_not_ready),
									Toast.LENGTH_SHORT).show();
						} else {							
							Log.d("ming", "openResetDialog");
							openProgressDialog(
									getString(R.string.reset_to_default),
									getString(R.string.please_wait));
							// The BROADCAST_RESET_TO_DEFAULT reply closes the dialog and, on
							// success, opens the device list.
							sendCmdToDevice(cmd.NvramResetToDefault());
						}
					}
				});
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}
	
	/**
	 * Reuses the shared dialog layout, this time with the password field visible.
	 */
	private void openSetPwdDialog(String title, String message) {
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(
				DeviceActivity.this);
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

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Exactly five characters are required; any other length shows a toast and
						// sends nothing.
						if (edit_password.getText().length() != 5) {
							Toast.makeText(
									DeviceActivity.this,
									getString(R.string.Please_input_five),
									Toast.LENGTH_SHORT).show();
						} else {

							Log.d("ming", "openSetPwdDialog");
							openProgressDialog(
									getString(R.string.setting_title),
									getString(R.string.please_wait));
							Thread t = new Thread() {
								public void run() {
									boolean ret = ((MessageService) service)
											.send(cmd.SetPWD(
													edit_password.getText()
															.toString())
													.toString());
									if (ret == false)
										runOnUiThread(new Runnable() {
											public void run() {
												closeProgressDialog();
												Toast.makeText(
														DeviceActivity.this,
														getString(R.string.send_command_fail),
														Toast.LENGTH_SHORT)
														.show();
											}
										});
								}
							};
							t.start();
						}
					}
				});
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}
	
	/**
	 * Builds the OSD dialog with an on/off switch, a text field, a preview row and a confirm
	 * button; osd_switch is kept in a field so that the receiver can update its image.
	 */
	private void openSetOSDDialog(String title, String message, String osdString, int osdStatus) {
		if (osdDialog == null || osdDialog.isShowing() == false) {
			CamAlertDialog.Builder builder = new CamAlertDialog.Builder(
					DeviceActivity.this);			
			builder.setTitle(title);

			View choose_view = getLayoutInflater().inflate(
					R.layout.layout_dialog_set_osd, null);
			TextView text_message = (TextView) choose_view
					.findViewById(R.id.text_message);
			osd_switch = (ImageView) choose_view
					.findViewById(R.id.osd_switch);
			
			text_message.setText(message);
			
			final EditText edit_osd = (EditText) choose_view
					.findViewById(R.id.edit_osd);
			edit_osd.setText(osdString);
			
			Button preview_osd = (Button) choose_view.findViewById(R.id.preview_osd);
			final LinearLayout layout_show_osd = (LinearLayout) choose_view.findViewById(R.id.layout_show_osd);
			

			// Ten slots match the ten-character limit that the preview enforces before it fills
			// them.
			final ImageView[] image_osd = new ImageView[10];
			osd_switch.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// the switch image is updated when the device answers
					new Thread(new Runnable() { 
						
						@Override
						public void run() {
							if (isOsdEnable)					
							{						
								((MessageService) service).send(cmd
										.SetOSDOnOff(0).toString());					
							}
							else						
							{						
								((MessageService) service).send(cmd
										.SetOSDOnOff(1).toString());					
							}

						}
					}).start();
					
				}
			});

			
			preview_osd.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						layout_show_osd.removeAllViews();
						if(edit_osd.getText().toString().length()>10){
							Toast.makeText(DeviceActivity.this, getString(R.string.words_over_the_limit), Toast.LENGTH_SHORT).show();
							return;
						}
						// One image view is added per character, each centred vertically in the
						// preview row.
						for(int i=0;i<edit_osd.getText().toString().length();i++){
							image_osd[i] = new ImageView(DeviceActivity.this);
							
							RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							 
							//setting image position
							para.addRule(RelativeLayout.CENTER_VERTICAL);
							image_osd[i].setLayoutParams(para);
									 
							
							layout_show_osd.addView(image_osd[i]);
						}
						
						// The preview writes the 48 px font file and shows one bitmap per
						// generated glyph; when generation fails, the image views stay empty.
						FontFileGenerator gen48 = new FontFileGenerator();
						gen48.setChip("98660");
						gen48.setSize(48);
						gen48.setOutPutFile(font48_path);
						gen48.setText(edit_osd.getText().toString());
						final boolean isGen48OK = gen48.generateFile();
						if(isGen48OK){
							List<Bitmap> bitmaps = gen48.getBitmapList();
							for(int i=0;i<bitmaps.size();i++){
								image_osd[i].setImageBitmap(bitmaps.get(i));
							}
						}
					}
			});
		
			builder.setView(choose_view);
			builder.setPositiveButton(R.string.confirm_osd_setting, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// When OSD is off, the confirm button closes the dialog without
							// sending.
							if (isOsdEnable)
							{
								if (edit_osd.getText().toString().equals("")) {
									Toast.makeText(
											DeviceActivity.this,
											getString(R.string.osd_text_is_null),
											Toast.LENGTH_SHORT).show();
								} else {
									Log.d("ming", "confirm_osd_setting");
									openProgressDialog(
											getString(R.string.setting_title),
											getString(R.string.please_wait));
									// This thread generates both font files and, only when both
									// succeed, starts an inner thread that announces the text and
									// size; a failed generation just closes the progress dialog.
									final Thread t = new Thread() {
										public void run() {
											FontFileGenerator gen16 = new FontFileGenerator();
											gen16.setChip("98660");
											gen16.setSize(16);
											gen16.setOutPutFile(font16_path);
											gen16.setText(edit_osd.getText().toString());
											final boolean isGen16OK = gen16.generateFile();
											
											FontFileGenerator gen48 = new FontFileGenerator();
											gen48.setChip("98660");
											gen48.setSize(48);
											gen48.setOutPutFile(font48_path);
											gen48.setText(edit_osd.getText().toString());
											final boolean isGen48OK = gen48.generateFile();
											
											if (isGen16OK && isGen48OK) {															
												Thread t = new Thread() {
													public void run() {
														try {
															File file16 = new File(font16_path);
															File file48 = new File(font48_path);			
															// Worked size with a 1000 byte 16 px file and a 9000
															// byte 48 px file: 1000 + 4 + 1 + 9 + 9000 + 4 + 1 + 9
															// = 10028. The 4 is the length field from
															// intToByteArray, the 1 the leading 9 and the 9 the
															// header of each block.
															byte[] tmp16 = intToByteArray((int)file16.length());
															byte[] tmp48 = intToByteArray((int)file48.length());

															// both font blocks as sent by sendFontFile: 9, 9 byte header, length, data
															int size = (int)file16.length() + tmp16.length + 1 + 9
																	+ (int)file48.length() + tmp48.length + 1 + 9;
									
									     					String unicode = StrToUnicode(edit_osd.getText().toString());
									     					int[] code = new int[unicode.length()/6];
									     					for(int i=0;i<unicode.length();i+=6){
									     						code[i/6] = UnicodeToInt(unicode.substring(i,i+6));
									     					}
													     					
																
															// The announcement carries the character codes and
															// the total size; the device then answers with
															// BROADCAST_SEND_FONT_FILE and a port for
															// sendFontFile.
															boolean ret = ((MessageService) service).send(cmd.SendFontFile(code, size).toString());
															if(ret == false)
														 		runOnUiThread(new Runnable() {
																	@Override
																	public void run() {
																		closeProgressDialog();
																		Toast.makeText(
																				DeviceActivity.this,
																				getString(R.string.send_command_fail),
																				Toast.LENGTH_SHORT).show();

																	}
																});								
														} catch (Exception e) {
															e.printStackTrace();
														}								
													}
												};
												t.start();					
											}
											else 
												closeProgressDialog();											
										}						
									};
									t.start();	
								}
							}
						}
					});
			
			builder.setNegativeButton(R.string.close_dialog,
					new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clearing the field lets the next status reply open a new dialog.
							dialog.dismiss();
					        osdDialog = null;
					}
			});
			// Kept so that the guard at the top of this method skips a second dialog while this
			// one shows.
			osdDialog = builder.show();
			
			
			// Applied after show; any status other than 0 or 1 leaves isOsdEnable and the switch
			// image as they were.
			if (osdStatus == 1)
			{
				isOsdEnable = true;
				osd_switch.setImageResource(R.drawable.on);	
			} 
			else if (osdStatus == 0)
			{
				isOsdEnable = false;			
				osd_switch.setImageResource(R.drawable.off);	
			}
		}		
	}
	
	/*
	 * String to a sequence of \\uXXXX escapes
	 */
	private String StrToUnicode(String str) throws Exception {
		StringBuffer outHexStrBuf = new StringBuffer();
		String hexStr = null;

		for(char c : str.toCharArray()) {
			outHexStrBuf.append("\\u");

			hexStr = Integer.toHexString(c);

			for(int i = 0; i < 4 - hexStr.length(); i++) {
				outHexStrBuf.append("0");
			}

			outHexStrBuf.append(hexStr);
		}

		return outHexStrBuf.toString();
	}

	/*
	 * Sequence of \\uXXXX escapes back to a String
	 */
	private String UnicodeToStr(String uni){
		String str = "";
		int i =0;
		
		StringTokenizer tokenizer = new StringTokenizer (uni, "\\u");
		while(tokenizer.hasMoreTokens()){
			i=Integer.parseInt(tokenizer.nextToken() , 16);
			str=str+(char)i;
		}
		return str;
	}
	
	/*
	 * \\uXXXX escape to int
	 */
	private int UnicodeToInt(String uni){
		int code = 0;
		StringTokenizer tokenizer = new StringTokenizer (uni, "\\u");
		while(tokenizer.hasMoreTokens()){
			code=Integer.parseInt(tokenizer.nextToken() , 16);
		}
		return code;
	}
	
	/**
	 * The "Z" pattern gives an offset such as "+0800" or "-0530", which is split into "GMT+08:00"
	 * or "GMT-05:30".
	 */
	private String getTimeZone() {
		  Calendar cal = Calendar.getInstance(Locale.getDefault());
		  SimpleDateFormat sdf = new SimpleDateFormat("Z");
		  String str = sdf.format(cal.getTime());
		 
		    return"GMT"+ str.substring(0,3)+":"+str.substring(3,5);
		}
}
