/*
 * Drives a device's recording settings from one screen by sending commands through a bound
 * MessageService and updating the views from the broadcasts that come back. onCreate binds the
 * service and registers one receiver for eight actions; once connected, a capability request is
 * sent, and its reply rebuilds the mode list and asks for the record status, whose reply fills
 * every view. Each user action opens a progress dialog and sends one command on a new thread, and
 * the matching reply closes the dialog and updates the view. The gl_* fields mirror the device
 * settings and are shared by the listeners and the receiver, while the first-selection flags keep
 * selections made by code from sending commands. A full wake lock is held from onStart to onStop.
 */
package com.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.device.DeviceCommand;
import com.device.PreviewModeParse;
import com.service.MessageService;
import com.selletor.library.app.ui.activity.base.BaseActivity;
import com.jaldano.dvsonghan.R;

public class RecordActivity extends BaseActivity {
	
	private TextView record_minute,record_status,loop_record_status,record_mode;
	private ImageView record_switch,loop_record_switch;
	private RelativeLayout take_picture_layout;
	private Spinner minute_set_spinner,mode_set_spinner;
	/**
	 * Labels for the length spinner; the listener maps "MAX" to 9999 and parses the other labels
	 * as integers, so index 2 sends 5.
	 */
	private String[] minuteSet = {"1","3","5","10","MAX"};
	/**
	 * Initial labels for the mode spinner; the capability reply replaces the adapter with
	 * previewModeParse's show array, and a selected position is turned into bitrate, fps and
	 * resolution through previewModeParse, not by reading these strings.
	 */
	private String[] modeSet = {"FHD, 30fps, High","FHD, 30fps, MID","FHD, 30fps, LOW","HD, 60fps, HIGH","HD, 60fps, MID","HD@60fps, LOW",
			"HD, 30fps, HIGH","HD, 30fps, MID","HD, 30fps, LOW"};
	private DeviceCommand cmd = new DeviceCommand();
	private SeekBar sb_volume;
	/**
	 * Last known device settings: the record-status reply fills them, user actions overwrite them
	 * before a command is sent, and the set-length and set-parameter replies read them back to
	 * refresh the views.
	 */
	private int gl_volume=0,gl_length=0,gl_fps=0,gl_resolution=0,gl_loop=0;
	private long gl_bitrate=0;
	private int gl_capability=0;
	private boolean isBinded = false;
	private Service service;
	/**
	 * 1 shows recording as on and 0 as off; the record button sends the opposite value, and only
	 * the set-status reply flips this field.
	 */
	private int switch_status = 0;
	/**
	 * Flags that make the spinner listeners ignore early selections: gl_min_first skips the first
	 * length selection, and the two mode flags skip the first two mode selections unless
	 * showCurrentRecordStatus clears them.
	 */
	private boolean gl_min_first = true,gl_mode_first=true,gl_mode_first2=true;
	private boolean isUserClick = true;
	private int gl_mode_count=0;
	PreviewModeParse previewModeParse;
	private PowerManager.WakeLock mWakeLock;
	 
	/**
	 * Creates and acquires the lock only when none is stored, so repeated onStart calls do not
	 * stack locks; releaseWakeLock resets the field so the next call builds a fresh one.
	 */
	@SuppressLint("Wakelock")
	private void acquireWakeLock() {
		if (null == mWakeLock) {
			PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = mPowerManager.newWakeLock(
					PowerManager.FULL_WAKE_LOCK, getClass()
							.getCanonicalName());
			mWakeLock.acquire();
		}
	}

	/**
	 * Releases only a lock that is still held, then clears the field so acquireWakeLock can run
	 * again.
	 */
	private void releaseWakeLock() {
		if (null != mWakeLock && mWakeLock.isHeld()) {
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
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);
		
		previewModeParse = new PreviewModeParse();
		setTitle(R.string.record);
		setLeftViewWillBack();
		
		gl_min_first = true; 
		gl_mode_first = true;
		// Binding completes later; the first command, the capability request, is sent from
		// conn.onServiceConnected.
		doBind();
		// The same receiver handles every action and picks its branch by the action string in
		// onReceive.
		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_SET_RECORD_STATUS")); 
		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_GET_RECORD_STATUS"));
		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_TAKE_PICTURE"));
		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_SET_LOOP_RECORD"));
		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_SET_RECORD_VOLUMN"));
		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_SET_RECORD_LENGTH"));
		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_SET_RECORD_PARAMETER"));
		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_GET_RECORD_CAPABILITY"));
		
	}

	@Override
	protected void parserIntent(Intent intent) {
		
	}

	@Override
	protected void initUI() {
		record_mode = (TextView)findViewById(R.id.record_mode);
		loop_record_status = (TextView)findViewById(R.id.loop_record_status);
		sb_volume = (SeekBar)findViewById(R.id.sb_volume);
		sb_volume.setMax(100);
		loop_record_switch = (ImageView)findViewById(R.id.loop_record_switch);
		// Sends the opposite of gl_loop; gl_loop itself changes only when the loop-record reply
		// carries the status code checked in onReceive.
		loop_record_switch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int status_loop=0;
				if(gl_loop==0) status_loop=1;
				else status_loop=0;
				openProgressDialog(getString(R.string.setting_title), getString(R.string.please_wait));
				// Copied into a final local so the anonymous thread can capture it.
				final int i=status_loop;
				// The send runs off the UI thread; on failure the dialog is closed and a toast
				// shown on the UI thread, and on success the dialog stays open until a reply
				// reaches onReceive.
				Thread t = new Thread(){
					
					public void run(){
						// service is assigned only in onServiceConnected, so this path needs the
						// binding to have completed.
						boolean ret = ((MessageService)service).send(cmd.
								SetLoopRecordStatus(i).toString());
						if(!ret){
							runOnUiThread(new Runnable(){
								public void run(){
									closeProgressDialog();
									Toast.makeText(RecordActivity.this,
											getString(R.string.send_command_fail),
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
					
				};
				t.start();
				
			}
		});
		sb_volume.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			// The command goes out once, when the touch ends, with gl_volume as last set by
			// onProgressChanged, so dragging the bar sends nothing.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				openProgressDialog(getString(R.string.setting_title), getString(R.string.please_wait));
				Thread t = new Thread(){
					
					public void run(){
						boolean ret = ((MessageService)service).send(cmd.
								SetRecordAudioStatus(gl_volume).toString());
						if(!ret){
							runOnUiThread(new Runnable(){
								public void run(){
									closeProgressDialog();
									Toast.makeText(RecordActivity.this,
											getString(R.string.send_command_fail),
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
					
				};
				t.start();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Also runs for setProgress in the status reply, so gl_volume follows values set
				// by code as well as by the user.
				gl_volume=progress;
			}
		});
		record_minute = (TextView)findViewById(R.id.record_minute);
		mode_set_spinner = (Spinner)findViewById(R.id.mode_set_spinner);
		ArrayAdapter<String> modeList = new ArrayAdapter<String>(this,
				R.layout.simple_spinner_item1, modeSet);
		modeList.setDropDownViewResource(R.layout.simple_spinner_dropdown_item1);
		mode_set_spinner.setAdapter(modeList);
		// The selection made here triggers the first mode callback, which the flags in the
		// listener swallow.
		isUserClick = false;
		mode_set_spinner.setSelection(0, true);
		if(Build.VERSION.SDK_INT >= 16){
			mode_set_spinner.setPopupBackgroundDrawable(getResources().getDrawable(R.drawable.abc_popup_background_mtrl_mult));
		}
		// With both flags true, the first event clears gl_mode_first, the second clears
		// gl_mode_first2, and only the third and later events send SetRecordParameters.
		mode_set_spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// the first selection events come from programmatic setSelection calls and are skipped
				if(gl_mode_first){
					Log.d("RecordDbg","setrecord parameter 33333");
					gl_mode_first = false;
				}else if(gl_mode_first2){
					Log.d("RecordDbg","setrecord parameter 4444444");
					gl_mode_first2 = false;
				}else{
					Log.d("RecordDbg","setrecord parameter 11111111111111");
					// position indexes the adapter, which after the capability reply is
					// previewModeParse's show array, so the same index yields the label's bitrate,
					// fps and resolution.
					gl_bitrate = previewModeParse.getBitrate(position);
					gl_fps = previewModeParse.getFPS(position);
					gl_resolution = previewModeParse.getResolution(position);
					openProgressDialog(getString(R.string.setting_title), getString(R.string.please_wait));
					Thread t = new Thread(){
						
						public void run(){
							boolean ret = ((MessageService)service).send(cmd.
									SetRecordParameters(gl_bitrate,gl_fps,gl_resolution).toString());
							if(!ret){
								runOnUiThread(new Runnable(){
									public void run(){
										closeProgressDialog();
										Toast.makeText(RecordActivity.this,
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

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		minute_set_spinner = (Spinner)findViewById(R.id.minute_set_spinner);
		ArrayAdapter<String> minList = new ArrayAdapter<String>(this,
				R.layout.simple_spinner_item1, minuteSet);
		minList.setDropDownViewResource(R.layout.simple_spinner_dropdown_item1);
		minute_set_spinner.setAdapter(minList);
		minute_set_spinner.setSelection(0, true);
		if(Build.VERSION.SDK_INT >= 16){
			minute_set_spinner.setPopupBackgroundDrawable(getResources().getDrawable(R.drawable.abc_popup_background_mtrl_mult));
		}
		minute_set_spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// When the device length is 1, the status reply clears this flag itself before
				// selecting index 0.
				if(gl_min_first){
					gl_min_first = false;
				}else{
					
					// Example: "MAX" sends 9999 and "10" sends 10; the length reply later shows
					// 9999 as "MAX".
					if(minuteSet[position].equals("MAX")) gl_length=9999;
					else gl_length = Integer.valueOf(minuteSet[position]);
					openProgressDialog(getString(R.string.setting_title), getString(R.string.please_wait));
					Thread t = new Thread(){
						
						public void run(){
							boolean ret = ((MessageService)service).send(cmd.
									SetRecordLength(gl_length).toString());
							if(!ret){
								runOnUiThread(new Runnable(){
									public void run(){
										closeProgressDialog();
										Toast.makeText(RecordActivity.this,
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

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		record_status = (TextView)findViewById(R.id.record_status);
		record_switch = (ImageView)findViewById(R.id.record_switch);
		record_switch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int status=0;
				// Toggles against switch_status, which only the reply in onReceive changes.
				if(switch_status==0) status=1;
				else status=0;
				openProgressDialog(getString(R.string.setting_title), getString(R.string.please_wait));
				final int i=status;
				Thread t = new Thread(){
					
					public void run(){
						boolean ret = ((MessageService)service).send(cmd.
								SetRecordStatus(i).toString());
						if(!ret){
							runOnUiThread(new Runnable(){
								public void run(){
									closeProgressDialog();
									Toast.makeText(RecordActivity.this,
											getString(R.string.send_command_fail),
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
					
				};
				t.start();
			}
		});
		take_picture_layout = (RelativeLayout)findViewById(R.id.take_picture_layout);
		// The reply for this command only closes the dialog and passes its status to
		// MessageToast.show.
		take_picture_layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openProgressDialog(getString(R.string.take_picture),
						getString(R.string.please_wait));
				Thread t = new Thread(){
					
					public void run(){
						boolean ret = ((MessageService)service).send(cmd.
								TakePicture().toString());
						if(!ret){
							runOnUiThread(new Runnable(){
								public void run(){
									closeProgressDialog();
									Toast.makeText(RecordActivity.this,
											getString(R.string.send_command_fail),
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
					
				};
				t.start();
			}
		});
	}

	@Override
	protected void initEvent() {
		
	}

	@Override
	protected void initData() {
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the binding and receiver registration made in onCreate.
		doUnbind();
		unregisterReceiver(receiver);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	/**
	 * Maps the device's resolution, fps and bitrate to a position in previewModeParse's show
	 * array, then on the UI thread shows that label and selects it in the mode spinner; for
	 * position 0 both mode flags are cleared, so a resulting selection event takes the sending
	 * path in the listener.
	 */
	private void showCurrentRecordStatus(int resolution,int fps,int bitrate){
		final int tmp = previewModeParse.getShowArrayPosition(resolution, fps, bitrate);
		runOnUiThread(new Runnable(){
			public void run(){
				record_mode.setText(previewModeParse.getShowArray()[tmp]);
				if(tmp==0){
					Log.d("RecordDbg","setrecord parameter 5555555");
					gl_mode_first = false;
					gl_mode_first2 = false;
				}
				mode_set_spinner.setSelection(tmp, true);
			}
		});
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every reply closes the progress dialog first, even replies that change no view.
			closeProgressDialog();
			if (action.equals("BROADCAST_SET_RECORD_STATUS")) {
				int status=intent.getIntExtra("status", 1);
				MessageToast.show(RecordActivity.this, status);
				// Local state flips only when status equals this code; any other code leaves the
				// switch as it was and is only passed to MessageToast.show.
				if(status==0x00010600){
					if(switch_status==0){
						switch_status=1;
						record_status.setText(getString(R.string.status_yes));
						record_switch.setImageResource(R.drawable.on);
					}else{
						switch_status=0;
						record_status.setText(getString(R.string.status_no));
						record_switch.setImageResource(R.drawable.off);
					}
				}
			}else if(action.equals("BROADCAST_GET_RECORD_STATUS")){
				// Extras missing from the intent fall back to 0.
				switch_status=intent.getIntExtra("recstatus", 0);
				gl_volume=intent.getIntExtra("volume", 0);
				gl_length=intent.getIntExtra("length", 0);
				gl_fps=intent.getIntExtra("fps", 0);
				gl_bitrate=intent.getLongExtra("bitrate", 0);
				gl_resolution=intent.getIntExtra("resolution", 0);
				gl_loop=intent.getIntExtra("loop", 0);
				gl_capability=intent.getIntExtra("capability", 0);
				// The long bitrate is narrowed to int for getShowArrayPosition.
				showCurrentRecordStatus(gl_resolution,gl_fps,(int)gl_bitrate);
				sb_volume.setProgress(gl_volume);
				record_minute.setText(String.valueOf(gl_length));
				// Any length other than 1, 3, 5 or 10, including 9999, selects "MAX";
				// record_minute shows the raw number here, so 9999 appears as "9999".
				switch(gl_length){
				case 1:
					gl_min_first=false;
					minute_set_spinner.setSelection(0, true);
					break;
				case 3:
					minute_set_spinner.setSelection(1, true);
					break;
				case 5:
					minute_set_spinner.setSelection(2, true);
					break;
				case 10:
					minute_set_spinner.setSelection(3, true);
					break;
				default:
					minute_set_spinner.setSelection(4, true);
					break;
				}
				// A status other than 0 or 1 leaves the record switch unchanged, while the loop
				// switch below treats any value other than 1 as off.
				if(switch_status==1){
					record_status.setText(getString(R.string.status_yes));
					record_switch.setImageResource(R.drawable.on);
				}else if(switch_status==0){
					record_status.setText(getString(R.string.status_no));
					record_switch.setImageResource(R.drawable.off);
				}
				if(gl_loop==1){
					loop_record_status.setText(getString(R.string.status_yes));
					loop_record_switch.setImageResource(R.drawable.on);
				}else{
					loop_record_status.setText(getString(R.string.status_no));
					loop_record_switch.setImageResource(R.drawable.off);
				}
			}else if(action.equals("BROADCAST_TAKE_PICTURE")){
				int status=intent.getIntExtra("status", 1);
				MessageToast.show(RecordActivity.this, status);
			}else if(action.equals("BROADCAST_SET_LOOP_RECORD")){
				int status=intent.getIntExtra("status", 1);
				if(status==0x00012200){
					if(gl_loop==0){
						gl_loop=1;
						loop_record_status.setText(getString(R.string.status_yes));
						loop_record_switch.setImageResource(R.drawable.on);
					}else{
						gl_loop=0;
						loop_record_status.setText(getString(R.string.status_no));
						loop_record_switch.setImageResource(R.drawable.off);
					}
				}
				MessageToast.show(RecordActivity.this, status);
			}else if(action.equals("BROADCAST_SET_RECORD_VOLUMN")){
				int status=intent.getIntExtra("status", 1);
				// On this code the toast shows current_volumn followed by gl_volume, for example
				// 40; any other code goes to MessageToast.show.
				if(status==0x00011C00){
					Toast.makeText(RecordActivity.this, getString(R.string.current_volumn)+gl_volume,
							Toast.LENGTH_SHORT).show();
				}else MessageToast.show(RecordActivity.this, status);
			}else if(action.equals("BROADCAST_SET_RECORD_LENGTH")){
				int status=intent.getIntExtra("status", 1);
				// The text comes from gl_length as set by the length listener before sending, not
				// from the reply.
				if(status==0x00011D00){
					if(gl_length==9999)
						record_minute.setText("MAX");
					else
						record_minute.setText(""+gl_length);
				}else MessageToast.show(RecordActivity.this, status);
			}else if(action.equals("BROADCAST_SET_RECORD_PARAMETER")){
				int status=intent.getIntExtra("status", 1);
				MessageToast.show(RecordActivity.this, status);
				// Redraws from the gl_* values the mode listener stored before sending, not from
				// values in the reply.
				if(status==0x00011E00){
					runOnUiThread(new Runnable(){
						public void run(){
							showCurrentRecordStatus(gl_resolution,gl_fps,(int)gl_bitrate);
						}
					});
				}
			}else if(action.equals("BROADCAST_GET_RECORD_CAPABILITY")){
				int capability=intent.getIntExtra("capability", 0);
				// Parsing the capability replaces the show array used by getShowArrayPosition, and
				// the new adapter uses the platform spinner layouts.
				previewModeParse.parseCapability(capability,1);
				ArrayAdapter<String> modeList = new ArrayAdapter<String>(RecordActivity.this,
						android.R.layout.simple_spinner_item, previewModeParse.getShowArray());
				mode_set_spinner.setAdapter(modeList);
				// Requests the record status only after the show array is rebuilt, so the status
				// reply maps its mode against the new list; the send result is not checked here.
				Thread t = new Thread(new Runnable(){

					@Override
					public void run() {
						((MessageService)service).send(cmd.GetRecordStatus().toString());
					}
					
				});
				t.start();
			}
		}

	};
	
	/**
	 * Stores the service when the binding completes and starts the chain: capability request,
	 * whose reply triggers the status request.
	 */
	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			isBinded = true;
			service = ((MessageService.ServiceBinder) binder).getService();
			openProgressDialog(getString(R.string.get_data),
					getString(R.string.please_wait));
			Thread t = new Thread(){
				
				public void run(){
					boolean ret = ((MessageService)service).send(cmd.
							GetRecordCapability().toString());
					if(!ret){
						runOnUiThread(new Runnable(){
							public void run(){
								closeProgressDialog();
								Toast.makeText(RecordActivity.this,
										getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
				
			};
			t.start();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

	};
	
	private void doBind(){
		Intent intent = new Intent();
		intent.setClass(this, MessageService.class);
		// isBinded takes bindService's result, so doUnbind skips unbindService when the bind call
		// returned false.
		isBinded = bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}
	
	private void doUnbind(){
		if(isBinded){
			unbindService(conn);
			isBinded = false;
		}
	}
	
	private ProgressDialog pDialog;
	/**
	 * Dismisses any showing dialog before creating the next, so pDialog always refers to the
	 * latest one and closeProgressDialog can reach it.
	 */
	private void openProgressDialog(String title,String msg){
		if(pDialog!=null&&pDialog.isShowing()){
			pDialog.dismiss();
		}
		pDialog = new ProgressDialog(this);
		pDialog.setTitle(title);
		pDialog.setMessage(msg);
		pDialog.setIndeterminate(true);
		pDialog.show();
	}
	
	/**
	 * Does nothing when no dialog is showing, so every reply can call it whether or not a dialog
	 * is open.
	 */
	private void closeProgressDialog(){
		if(pDialog!=null&&pDialog.isShowing()){
			pDialog.dismiss();
		}
	}
	
}
