/*
 * Shows and changes a device's WDR, mirror, flip, video mode and USB class mode through a bound
 * MessageService. Once the service connects, the activity requests the record capability. The
 * capability broadcast rebuilds the mode list from PreviewModeParse and then requests the video
 * status, whose broadcast fills every switch, label and spinner. Each user change sends one
 * command on a background thread behind a progress dialog. The matching broadcast closes the
 * dialog and updates the shared state fields, while a failed send closes it on the UI thread with
 * a toast. Binding starts in onStart, and both the binding and the receiver are released in
 * onDestroy.
 */
package com.ui;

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
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.device.DeviceCommand;
import com.device.PreviewModeParse;
import com.service.MessageService;
import com.selletor.library.app.ui.activity.base.BaseActivity;
import com.jaldano.dvsonghan.R;

public class ImageActivity extends BaseActivity {
	TextView flip_status;
	TextView record_mode;
	private Spinner mode_set_spinner;
	/**
	 * Initial labels for the mode spinner. The record-capability broadcast replaces this adapter
	 * with PreviewModeParse's show array, and the spinner position is what the selection listener
	 * passes to PreviewModeParse.
	 */
	private String []modeSet={"HD, 30fps, HIGH","HD, 30fps, MID","HD, 30fps, LOW",
			"HD, 20fps, HIGH","HD, 20fps, LOW","HD, 15fps ","HD, 12fps ","VGA, 30fps ",
			"VGA, 15fps "};
	
	TextView usbd_mode;
	private Spinner usbd_set_spinner;
	/**
	 * Indexed by the USB class mode: the spinner position is the value sent by SetUsbdClassStatus,
	 * and the usbdclassmode extra is read back as an index into this array.
	 */
	private String []usbdSet={"MSC","UVC"};
	
	TextView wdr_status;
	TextView mirror_status;
	ImageView flip_switch;
	ImageView wdr_switch;
	ImageView mirror_switch;
	
	DeviceCommand cmd=new DeviceCommand();
	ProgressDialog pDialog;
	private boolean isBinded=false;
	private Service service;
	/**
	 * Last known WDR, mirror and flip states; 1 is shown as on and any other value as off. A click
	 * requests 1 only when the state is 0 and requests 0 otherwise, and the field changes only
	 * when the set broadcast reports success.
	 */
	private int switch_status=1;
	private int switch_status_mirror=1;
	private int switch_status_flip=1;
	/**
	 * Mode values last requested or reported. The set-parameter reply redisplays these rather than
	 * values from the reply, so they are written before the command is sent.
	 */
	private int gl_fps=0;
	private long gl_bitrate=0;
	private int gl_resolution=0;
	/**
	 * USB class index the device last reported or confirmed; selecting this same position sends
	 * nothing.
	 */
	private int usbd_status=0;
	/**
	 * Each flag swallows one onItemSelected call, so the first two mode selections after creation
	 * send no command. showCurrentRecordStatus clears both flags when the reported mode maps to
	 * position 0.
	 */
	private boolean gl_mode_first=true;
	private boolean gl_mode_first2=true;
	PreviewModeParse previewModeParse;
	
	/**
	 * Main-thread handler used to delay closing the dialog after a USB mode reply.
	 */
	Handler handler = new Handler();
	
	private PowerManager.WakeLock mWakeLock;  
    /**
     * Holds a full wake lock while the activity is started. The null check stops a repeated call
     * from creating a second lock, and releaseWakeLock nulls the field so the next onStart takes a
     * fresh one.
     */
    private void acquireWakeLock() {  
        if (mWakeLock == null) {  
            PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);  
            mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getCanonicalName());  
            mWakeLock.acquire();  
        }  
    }  
  
    private void releaseWakeLock() {  
        if (mWakeLock != null && mWakeLock.isHeld()) {  
            mWakeLock.release();  
            mWakeLock = null;  
        }  
    }


	@Override
	protected void onStart( ) {
		// BIND_AUTO_CREATE in doBind starts MessageService if needed; onServiceConnected then
		// begins the capability and status exchange.
		doBind();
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
		setContentView(R.layout.activity_image);
		previewModeParse=new PreviewModeParse();
		setTitle(R.string.image);
		setLeftViewWillBack();		
		gl_mode_first=true;
		// One receiver serves all seven actions, so the single unregisterReceiver in onDestroy
		// removes every filter.
		registerReceiver(receiver, new IntentFilter("BROADCAST_SET_WDR"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_SET_MIRROR"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_SET_FLIP"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_GET_VIDEO_STATUS"));		
		registerReceiver(receiver, new IntentFilter("BROADCAST_SET_VIDEO_PARAMETER"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_GET_RECORD_CAPABILITY"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_USBD_MODE"));
		
	}

	@Override
	protected void initUI() {
		record_mode=(TextView)findViewById(R.id.record_mode);
		mode_set_spinner=(Spinner)findViewById(R.id.mode_set_spinner);
		usbd_mode = (TextView)findViewById(R.id.usbd_mode);
		usbd_set_spinner = (Spinner)findViewById(R.id.usbd_set_spinner);
		
		
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, R.layout.simple_spinner_item1,modeSet);  
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item1);
		// setPopupBackgroundDrawable exists only from API 16, hence the version check.
		if(android.os.Build.VERSION.SDK_INT >= 16)
			mode_set_spinner.setPopupBackgroundDrawable(getResources().getDrawable(R.drawable.abc_popup_background_mtrl_mult));
		mode_set_spinner.setAdapter(adapter);
		mode_set_spinner.setSelection(0, true);
		
		mode_set_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					final int position, long id) {
				//If it is the first time after going into imageActivity,onItemSelected will be called
				if(gl_mode_first==true){
					gl_mode_first=false;
					return;
				}
				//Skip the second automatic selection as well
				if(gl_mode_first2==true){
					gl_mode_first2=false;
					return;
				}
				// The values are kept in fields because the set-parameter reply redisplays these
				// same values through showCurrentRecordStatus.
				gl_bitrate=previewModeParse.getBitrate(position);
				gl_fps=previewModeParse.getFPS(position);
				gl_resolution=previewModeParse.getResolution(position);
				openProgressDialog(getString(R.string.setting_title),getString(R.string.please_wait));
				Thread t = new Thread(){
		        	public void run(){        		
		        		// A null service counts as a failed send, so a selection made before
		        		// binding closes the dialog and shows the failure toast.
		        		boolean ret = service != null && ((MessageService) service).send(cmd.SetVideoParameters(gl_bitrate, gl_fps, gl_resolution).toString());
		        		if (!ret) {
		        			runOnUiThread(new Runnable() { public void run() {
		        				closeProgressDialog();
		        				Toast.makeText(ImageActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
		        			}});
		        		}
		        	}
		        }; t.start();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		
		
		ArrayAdapter<String> usbdMode=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,usbdSet);  
		usbdMode.setDropDownViewResource(R.layout.simple_spinner_dropdown_item1);
		if(android.os.Build.VERSION.SDK_INT >= 16)
			usbd_set_spinner.setPopupBackgroundDrawable(getResources().getDrawable(R.drawable.abc_popup_background_mtrl_mult));
		usbd_set_spinner.setAdapter(usbdMode);
		usbd_set_spinner.setSelection(0, true);
		
		usbd_set_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					final int position, long id) {
				// A status broadcast moves the spinner to usbd_status itself, so that programmatic
				// selection matches here and sends no command.
				if(position == usbd_status) return;
				
				// Stays disabled until BROADCAST_USBD_MODE arrives or the command cannot be sent,
				// so only one mode change is in flight at a time.
				usbd_set_spinner.setEnabled(false);
				
				openProgressDialog(getString(R.string.setting_title),getString(R.string.please_wait));
				Thread t = new Thread(){
		        	public void run(){        		
		        		// The class index sent is the spinner position; the reply handler reads
		        		// the same position to record the confirmed mode.
		        		boolean ret = service != null && ((MessageService) service).send(cmd.SetUsbdClassStatus(usbd_set_spinner.getSelectedItemPosition()).toString());
		        		if (!ret) {
		        			runOnUiThread(new Runnable() { public void run() {
		        				closeProgressDialog();
		        				// No reply will come to enable it again.
		        				usbd_set_spinner.setEnabled(true);
		        				Toast.makeText(ImageActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
		        			}});
		        		}
		        	}
		        }; t.start();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		wdr_status=(TextView) findViewById(R.id.wdr_status);
		// The labels start as on, matching the state fields' initial value of 1, until the video
		// status broadcast reports the real states.
		wdr_status.setText(getString(R.string.status_yes));
		mirror_status=(TextView) findViewById(R.id.mirror_status);
		mirror_status.setText(getString(R.string.status_yes));
		flip_status=(TextView) findViewById(R.id.flip_status);
		flip_status.setText(getString(R.string.status_yes));
		
		wdr_switch=(ImageView) findViewById(R.id.wdr_switch);
		mirror_switch=(ImageView) findViewById(R.id.mirror_switch);
		flip_switch=(ImageView) findViewById(R.id.flip_switch);
		
		wdr_switch.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Requests the opposite of the known state; switch_status itself is toggled only
				// in the BROADCAST_SET_WDR handler.
				int status=0;
				if(switch_status==0)
					status=1;
				openProgressDialog(getString(R.string.setting_title),getString(R.string.please_wait));
				// Copied into a final local so the background thread can read it.
				final int i = status;
				Thread t = new Thread(){
		        	public void run(){        		
		        		boolean ret = service != null && ((MessageService) service).send(cmd.SetWDR(i).toString());
		        		if (!ret) {
		        			runOnUiThread(new Runnable() { public void run() {
		        				closeProgressDialog();
		        				Toast.makeText(ImageActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
		        			}});
		        		}
		        	}
		        }; t.start();
			}
		});		
		mirror_switch.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				int status=0;
				// Requests the opposite of the known mirror state; the state is toggled only when
				// BROADCAST_SET_MIRROR reports success.
				if(switch_status_mirror==0)
					status=1;
				openProgressDialog(getString(R.string.setting_title),getString(R.string.please_wait));
				final int i = status;
				Thread t = new Thread(){
		        	public void run(){        		
		        		boolean ret = service != null && ((MessageService) service).send(cmd.SetMIRROR(i).toString());
		        		if (!ret) {
		        			runOnUiThread(new Runnable() { public void run() {
		        				closeProgressDialog();
		        				Toast.makeText(ImageActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
		        			}});
		        		}
		        	}
		        }; t.start();
			}
		});
		
		flip_switch.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				int status=0;
				// Requests the opposite of the known flip state; the state is toggled only when
				// BROADCAST_SET_FLIP reports success.
				if(switch_status_flip==0)
					status=1;
				openProgressDialog(getString(R.string.setting_title),getString(R.string.please_wait));
				final int i = status;
				Thread t = new Thread(){
		        	public void run(){        		
		        		boolean ret = service != null && ((MessageService) service).send(cmd.SetFLIP(i).toString());
		        		if (!ret) {
		        			runOnUiThread(new Runnable() { public void run() {
		        				closeProgressDialog();
		        				Toast.makeText(ImageActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
		        			}});
		        		}
		        	}
		        }; t.start();
			}
		});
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
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		doUnbind();
		unregisterReceiver(receiver);		
	}
	
	@Override
	public void onBackPressed() {
	super.onBackPressed();
	finish();
	}
	
	/**
	 * Maps the resolution, fps and bitrate to a position in PreviewModeParse's show array. It
	 * then, on the UI thread, shows that position's label and moves the mode spinner to it.
	 */
	private void showCurrentRecordStatus(int resolution, int fps, int bitrate) {
		final int tmp = previewModeParse.getShowArrayPosition(resolution, fps, bitrate);		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				record_mode.setText(previewModeParse.getShowArray()[tmp]);
				if(tmp==0){
					//Stop skipping selections so the next one sends the parameters
					gl_mode_first=false;
					gl_mode_first2=false;
				}
				mode_set_spinner.setSelection(tmp, true);
			}
		});
	}
	
	BroadcastReceiver receiver=new BroadcastReceiver() {			
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every reply except the USB mode reply closes the dialog at once. The USB dialog is
			// closed five seconds later by the handler.
			String action=intent.getAction();
			if (!action.equals("BROADCAST_USBD_MODE")) {
				closeProgressDialog();
			}else{
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						closeProgressDialog();
					}
				}, 5000);
			}
			
			if (action.equals("BROADCAST_SET_WDR")) {
				// The status defaults to 1 when the extra is missing. MessageToast reports any
				// value, but only the one code checked below toggles the WDR state and switch
				// image.
				int status=intent.getIntExtra("status", 1);
				MessageToast.show(ImageActivity.this,status);
				if(status==66048){
					if(switch_status==0){
						switch_status=1;
						wdr_status.setText(getString(R.string.status_yes));
						wdr_switch.setImageResource(R.drawable.on);
					}
					else{
						switch_status=0;
						wdr_status.setText(getString(R.string.status_no));
						wdr_switch.setImageResource(R.drawable.off);
					}
				}
			}else if(action.equals("BROADCAST_GET_VIDEO_STATUS")){
				// A status reply overwrites all shared state; missing extras read as 0, which
				// shows that switch as off.
				switch_status=intent.getIntExtra("wdr", 0);
				switch_status_mirror=intent.getIntExtra("mirror", 0);
				switch_status_flip=intent.getIntExtra("flip", 0);
				gl_fps=intent.getIntExtra("fps", 0);
				gl_resolution=intent.getIntExtra("resolution", 0);
				gl_bitrate=intent.getLongExtra("bitrate", 0);
				
				usbd_status = intent.getIntExtra("usbdclassmode", 0);
				// The reported mode indexes usbdSet directly; another value is not shown.
				if (usbd_status >= 0 && usbd_status < usbdSet.length) {
					usbd_mode.setText(usbdSet[usbd_status]);
					usbd_set_spinner.setSelection(usbd_status, true);
				}
				
				// The bitrate is narrowed to int for PreviewModeParse's lookup.
				showCurrentRecordStatus(gl_resolution, gl_fps, (int)gl_bitrate);
				
				if(switch_status==1){
					wdr_status.setText(getString(R.string.status_yes));
					wdr_switch.setImageResource(R.drawable.on);
				}
				else{
					wdr_status.setText(getString(R.string.status_no));
					wdr_switch.setImageResource(R.drawable.off);
				}				
				
				if(switch_status_mirror==1){
					mirror_status.setText(getString(R.string.status_yes));
					mirror_switch.setImageResource(R.drawable.on);
				}
				else{
					mirror_status.setText(getString(R.string.status_no));
					mirror_switch.setImageResource(R.drawable.off);
				}
				
				if(switch_status_flip==1){
					flip_status.setText(getString(R.string.status_yes));
					flip_switch.setImageResource(R.drawable.on);
				}
				else{
					flip_status.setText(getString(R.string.status_no));
					flip_switch.setImageResource(R.drawable.off);
				}
			}else if(action.equals("BROADCAST_SET_MIRROR")){
				// Only the one code checked below toggles the mirror state; other values are only
				// reported by MessageToast.
				int status=intent.getIntExtra("status", 1);
				MessageToast.show(ImageActivity.this,status);
				if(status==70912){
					if(switch_status_mirror==0){
						switch_status_mirror=1;
						mirror_status.setText(getString(R.string.status_yes));
						mirror_switch.setImageResource(R.drawable.on);
					}
					else{
						switch_status_mirror=0;
						mirror_status.setText(getString(R.string.status_no));
						mirror_switch.setImageResource(R.drawable.off);
					}
				}
			}else if(action.equals("BROADCAST_SET_FLIP")){
				// Only the one code checked below toggles the flip state; other values are only
				// reported by MessageToast.
				int status=intent.getIntExtra("status", 1);
				MessageToast.show(ImageActivity.this,status);
				if(status==71168){
					if(switch_status_flip==0){
						switch_status_flip=1;
						flip_status.setText(getString(R.string.status_yes));
						flip_switch.setImageResource(R.drawable.on);
					}
					else{
						switch_status_flip=0;
						flip_status.setText(getString(R.string.status_no));
						flip_switch.setImageResource(R.drawable.off);
					}
				}
			}else if(action.equals("BROADCAST_SET_VIDEO_PARAMETER")){
				// The reply carries no mode, so the display shows the values stored before
				// sending, whatever status came back.
				int status=intent.getIntExtra("status", 1);
				MessageToast.show(ImageActivity.this,status);		
				showCurrentRecordStatus(gl_resolution, gl_fps, (int)gl_bitrate);
			}else if(action.equals("BROADCAST_GET_RECORD_CAPABILITY")){
				
				int capability=intent.getIntExtra("capability", 0x00);	
				
				// Rebuilding the list here means the status reply requested below is mapped onto
				// this new show array by showCurrentRecordStatus.
				previewModeParse.parseCapability(capability,0);
					
				ArrayAdapter<String> adapter=new ArrayAdapter<String>(ImageActivity.this, android.R.layout.simple_spinner_item, previewModeParse.getShowArray());  
				mode_set_spinner.setAdapter(adapter);
				
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						((MessageService) service).send(cmd.GetVideoStatus().toString());
						Log.d("Morgan","streamvideocmd onimageActivity" +" getvideostatus");
					}
				});
				t.start();
			}else if(action.equals("BROADCAST_USBD_MODE")){
				int status=intent.getIntExtra("status", 0);
				// Re-enabled whatever the status. When the status is not 0, usbd_status and the
				// label keep the previous mode while the spinner keeps the chosen position.
				usbd_set_spinner.setEnabled(true);
				if(status==0){  //0 means success
					usbd_status = usbd_set_spinner.getSelectedItemPosition();
					usbd_mode.setText(usbdSet[usbd_set_spinner.getSelectedItemPosition()]);
				}
			}
		}
	};
	
	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
		}
		// Stores the service that every sender thread reads, then starts the exchange with the
		// capability request; its broadcast in turn asks for the video status.
		public void onServiceConnected(ComponentName name, IBinder binder) {
			isBinded = true;
			ImageActivity.this.service = ((MessageService.ServiceBinder) binder).getService();
			openProgressDialog(getString(R.string.get_data),getString(R.string.please_wait));
			Thread t = new Thread(){
	        	public void run(){        		
	        		boolean ret = ((MessageService) service).send(cmd.GetRecordCapability().toString());
	        		if (!ret) {
	        			runOnUiThread(new Runnable() { public void run() {
	        				closeProgressDialog();
	        				Toast.makeText(ImageActivity.this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
	        			}});
	        		}
	        	}
	        }; t.start();
		}
	};
	
	private void doBind() {
		Intent intent = new Intent();
		intent.setClass(this, MessageService.class);
		// isBinded records whether bindService accepted the request.
		isBinded = bindService(intent, conn, BIND_AUTO_CREATE);
	}
	
	private void doUnbind() {
		// The flag prevents unbinding a connection that was never bound.
		if (isBinded) unbindService(conn);
		isBinded = false;
	}
	
	/**
	 * Dismisses any dialog still showing before creating a new one, so pDialog always refers to
	 * the latest dialog, which is the one closeProgressDialog closes.
	 */
	private void openProgressDialog(String title, String msg) {
		if (pDialog != null && pDialog.isShowing()) pDialog.dismiss();
		
		pDialog = new ProgressDialog(this);
		pDialog.setTitle(title);
		pDialog.setMessage(msg);
		pDialog.setIndeterminate(true);
		pDialog.show();
	}
		
	private void closeProgressDialog() {
		if(pDialog != null && pDialog.isShowing()) pDialog.dismiss();
	}

}
