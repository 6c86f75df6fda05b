/*
 * Shows the capacity of a device's memory card as text and a 3D pie chart, and lets the user
 * format the card. onCreate binds to MessageService and registers one receiver for two broadcast
 * actions. Once the binding connects, a worker thread sends a space request, and the broadcast
 * reply updates the views or shows a toast. Formatting goes through a confirmation dialog and a
 * background send; a success status triggers a fresh space request. A screen wake lock is held
 * from onStart to onStop.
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
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.component.xclcharts.PieChart3DView;
import com.device.DeviceCommand;
import com.service.MessageService;
import com.selletor.library.app.ui.activity.base.BaseActivity;
import com.jaldano.dvsonghan.R;

import org.xclcharts.chart.PieData;

public class MemoryActivity extends BaseActivity {

	private TextView total_storage;
	private TextView available_storage_space;
	private RelativeLayout format_sd_scard_layout;
	private PowerManager.WakeLock mWakeLock;
	private ImageView title_icon;
	/**
	 * Builds the command objects whose toString form is sent through the service.
	 */
	private DeviceCommand cmd = new DeviceCommand();
	/**
	 * Assigned in onServiceConnected and read by every worker thread that sends a command.
	 */
	private Service service;
	private boolean isBinded = false;
	private ProgressDialog pDialog;
	
	/**
	 * Handles both the space reply and the format reply. Each broadcast first closes any open
	 * progress dialog, so a pending wait always ends when the device answers.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			   String action = intent.getAction();
			   
			   MemoryActivity.this.closeProgressDialog();
			   
			   if(action.equals("BROADCAST_GET_SD_SPACE"))
			   {
				   // A missing extra reads as -1, which the size branch below treats as invalid.
				   int available = intent.getIntExtra("available", -1);
				   int total = intent.getIntExtra("total", -1);
				   int errorcode = intent.getIntExtra("errorcode", -1);
				   
				   // Error codes are checked before the sizes, so an error wins over any values in
				   // the same intent.
				   if (errorcode == 3)
				   {
					   Toast.makeText(MemoryActivity.this, getString(R.string.please_input_sdcard), Toast.LENGTH_SHORT).show();
				   }
				   else if (errorcode == 0x10)
				   {
					   Toast.makeText(MemoryActivity.this, getString(R.string.sd_card_type_error), Toast.LENGTH_SHORT).show();
				   }
				   else if (available != -1 && total != -1)
				   {
					   total_storage.setText(total+" GB");
					   // available is a percentage of total; for example, total 32 and available
					   // 25 give 32 * 0.25 = 8.0 GB.
					   available_storage_space.setText(String.format("%.1f", (total * (available / 100.0f)))+" GB");
	
					   PieChart3DView mPieChart3DView = (PieChart3DView) findViewById(R.id.pieChart_view);
					   // Clearing first keeps repeated replies from stacking extra slices onto the
					   // chart.
					   mPieChart3DView.removeAllData();
					   
					   // The used slice is the remainder of 100, so 25% available draws a 75%
					   // slice.
					   PieData usedData = new PieData("use", getString(R.string.total_space) +" ("+(100-available)+"%)", 100-available, Color.rgb(241, 62, 1));
					   mPieChart3DView.setData(usedData);

					   PieData unusedData = new PieData("available", getString(R.string.available_space)+" ("+available+"%)", available, Color.rgb(164, 233, 0), true);
					   mPieChart3DView.setData(unusedData);

					   // Forces the chart to redraw with the new slices.
					   mPieChart3DView.invalidate();
				   }
				   else 
				   {
					   Toast.makeText(MemoryActivity.this, getString(R.string.invalid_space), Toast.LENGTH_SHORT).show();
				   }

			   }
			   else if (action.equals("BROADCAST_SET_SD_FORMAT"))
			   {
				   // When the extra is missing, the status defaults to 1, which does not match the
				   // success value below.
				   int status = intent.getIntExtra("status", 1);
				   
				   // The status is reported to the user whatever its value.
				   MessageToast.show(MemoryActivity.this, status);
				   
				   // Format succeeded: refresh the space information
				   if (status == 0x10500) {
					   openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
					   
					   // Sends on a worker thread. Only a failed send is posted back to the UI
					   // thread, because dialogs and toasts must be touched there; a successful
					   // send leaves the dialog open until the reply broadcast closes it.
					   Thread t = new Thread()
					   {
						   public void run()
						   {
							   boolean ret = ((MessageService)service).send(cmd.GetSDSpace().toString());
							   if (!ret)
							   {
								   runOnUiThread(new Runnable() {
									      public void run()
									      {
									    	  closeProgressDialog();
									    	  Toast.makeText(MemoryActivity.this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
									      }
									     });
							   }
						   }				  
					   };
					   t.start();
				   }
			   }
		}
	};
	
	private void acquireWakeLock()
	{
		// The null check makes repeated calls acquire only one lock; FULL_WAKE_LOCK keeps the
		// screen on while this screen is visible.
		if (mWakeLock == null) {
			PowerManager mPowerManager = (PowerManager)getSystemService(POWER_SERVICE);
			mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getCanonicalName());
			mWakeLock.acquire();
		}
	}

	@SuppressWarnings("deprecation")
	private void releaseWakeLock()
	{
		// Nulling the field after release lets the next onStart create and acquire a new lock.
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
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_momory);
		
		//更改标题图标为返回
		setLeftViewWillBack();
		setTitle(getString(R.string.memory_card));
		
		// The first space request waits for onServiceConnected, which runs on the main thread
		// after onCreate returns, so both receiver registrations below are in place before any
		// reply can arrive.
		doBind();
		
		// The same receiver object serves both actions and is unregistered once in onDestroy.
		registerReceiver(receiver, new IntentFilter("BROADCAST_GET_SD_SPACE"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_SET_SD_FORMAT"));
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Unbinds only if the earlier bind was accepted.
		doUnbind();
		unregisterReceiver(receiver);
	}

	@Override
	protected void initUI() {
		total_storage = (TextView) findViewById(R.id.total_storage);
		available_storage_space = (TextView) findViewById(R.id.available_storage_space);
		format_sd_scard_layout = (RelativeLayout) findViewById(R.id.format_sd_scard_layout);

		format_sd_scard_layout.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v) {
				// Formatting starts only after the user confirms; Cancel just closes the dialog.
				new AlertDialog.Builder(MemoryActivity.this).setTitle(getString(R.string.title_warning))
				.setMessage(getString(R.string.format_message))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							MemoryActivity.this.openProgressDialog(MemoryActivity.this.getString(R.string.setting_title), MemoryActivity.this.getString(R.string.please_wait));
							 Thread t = new Thread()
							 {
								 public void run()
								 {
								  // A successful send is not handled here; the outcome arrives
								  // later as a BROADCAST_SET_SD_FORMAT broadcast.
								  boolean ret = ((MessageService)service).send(cmd.SetSDFormat().toString());
								  if (!ret)
								  {
								      runOnUiThread(new Runnable() {
									      public void run()
									      {
									    	  closeProgressDialog();
									    	  Toast.makeText(MemoryActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
									      }
									     });
								  }
								 }
							 };
							 t.start();
						}
				 			   }).setNegativeButton(getString(R.string.cancel), null).show();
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
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    
    private void doBind()
    {
    	Intent intent = new Intent();
    	intent.setClass(this,MessageService.class);
    	// bindService reports whether the system accepted the bind, which decides whether doUnbind
    	// must call unbindService.
    	isBinded = bindService(intent, conn, Service.BIND_AUTO_CREATE);
    }
    
    private void doUnbind()
    {
    	// isBinded is true from a bind the system accepted, connected yet or not.
    	if (isBinded)
    	{
    		unbindService(conn);
    		isBinded = false;
    	}
    }

    private ServiceConnection conn = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
        	isBinded = true;
            // Stores the service so that later format requests can reuse it.
            service = ((MessageService.ServiceBinder)binder).getService();
            // The dialog is opened on the main thread before the worker starts, so a quick reply
            // can still find and close it.
            MemoryActivity.this.openProgressDialog(MemoryActivity.this.getString(R.string.get_data), MemoryActivity.this.getString(R.string.please_wait));
            Thread t = new Thread()
            {
                public void run()
                {
                 boolean ret = ((MessageService)service).send(cmd.GetSDSpace().toString());
                 if (!ret)
                 {
                     runOnUiThread(new Runnable() {
  		                public void run()
  		                {
  		                	MemoryActivity.this.closeProgressDialog();
		                  Toast.makeText(MemoryActivity.this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
  		                }
  		               });
                 }
                }
            };
            t.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        }
    };
    
	private void openProgressDialog(String title, String msg)
	{
		// Dismisses any dialog still showing, so only one progress dialog is ever on screen.
		if (pDialog != null && pDialog.isShowing())
		{
			pDialog.dismiss();
		}
		
		pDialog = new ProgressDialog(this);
		pDialog.setTitle(title);
		pDialog.setMessage(msg);
		pDialog.setIndeterminate(true);
		pDialog.show();
	}
	
	private void closeProgressDialog()
	{
		// Does nothing when no dialog is showing, which lets every broadcast and failure path call
		// it unconditionally.
		if (pDialog!=null && pDialog.isShowing())
		{
			pDialog.dismiss();
		}
	}
}
