/*
 * Shows the device's protected recordings as a list of date groups, each holding a grid of clip
 * times, and drives downloads through a bound MessageService. Once the service connects, a worker
 * thread asks for the index file. The BROADCAST_GET_INDEX_FILE reply makes addItem parse
 * file_index.txt from external storage into the className/classNum tables and turn them into
 * ListViewData rows for ListViewAdapter. A tap in a grid broadcasts BROADCAST_DOWNLOAD, which the
 * receiver here turns into a confirm dialog and a download command; progress and result come back
 * as further broadcasts. Commands go out on worker threads while dialogs and toasts are posted
 * back to the UI thread, and the single pDialog field is shared by the wait and download dialogs.
 */
package com.component.gridviewlist;

import android.annotation.SuppressLint;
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
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selletor.library.app.ui.activity.base.BaseActivity;
import com.device.DeviceCommand;
import com.service.MessageService;
import com.ui.CamAlertDialog;
import com.ui.MessageToast;
import com.jaldano.dvsonghan.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class FileProtectActivity extends Activity{
	ListView mListView = null ;
	ImageView mImageNoData = null ;
	/**
	 * Backing list handed to listViewAdapter by reference, so rows change by editing this list and
	 * then calling notifyDataSetChanged.
	 */
	List <ListViewData> mListViewData = new ArrayList <ListViewData>();
	ListViewAdapter listViewAdapter ;	
    /**
     * Builds the command objects whose toString() is the payload passed to MessageService.send.
     */
    DeviceCommand cmd = new DeviceCommand();
    /**
     * Created in onCreate on the main thread, so the download timeout posted through it also runs
     * there.
     */
    Handler checkDownloadHandler;	
	private PowerManager.WakeLock mWakeLock;
    /**
     * Creates and acquires a full wake lock only when the field is empty, so a repeated onStart
     * does not stack locks; the class's canonical name is the lock tag.
     */
    private void acquireWakeLock() {
        if (mWakeLock == null) {
	        PowerManager mPowerManager =  (PowerManager)getSystemService(Context.POWER_SERVICE); 
		    mWakeLock = mPowerManager.newWakeLock(
		    		  PowerManager.FULL_WAKE_LOCK,getClass().getCanonicalName());
		    mWakeLock.acquire();
        }
    }
    
    /**
     * Drops the field after release so the next acquireWakeLock builds a fresh lock; does nothing
     * if no lock is held.
     */
    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }    
	@Override
	protected void onStart() 
    {
		super.onStart();
		// The screen is kept on only while the activity is visible: the lock is taken here and
		// released in onStop.
		acquireWakeLock();
    }
	
	@Override
	protected void onStop() 
    {
		super.onStop();
		releaseWakeLock(); 
    }

	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// Only this app's broadcasts (and the system's) reach the receivers.
		return BaseActivity.registerAppReceiver(getBaseContext(), receiver, filter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_file);	
		// Must exist before any download dialog opens, because openDownloadProgressDialog posts
		// its timeout to it.
		checkDownloadHandler = new Handler();		
		Log.d("Mirel","protect file oncreate ");
		
		// Views and the adapter are set up before binding, because the connection callback's
		// request ends in a reply that fills listViewAdapter.
		initTitleBar();
		initListView();
		doBind();
		// One receiver serves all six actions; it is registered once per action string and
		// unregistered once in onDestroy.
		registerReceiver(receiver,new IntentFilter("BROADCAST_GET_INDEX_FILE"));
		registerReceiver(receiver,new IntentFilter("BROADCAST_DOWNLOAD"));
		registerReceiver(receiver,new IntentFilter("BROADCAST_DOWNLOAD_FILE"));
		registerReceiver(receiver,new IntentFilter("BROADCAST_DOWNLOAD_FILE_FINISH"));		
		registerReceiver(receiver,new IntentFilter("BROADCAST_DELETE_FILE"));
		registerReceiver(receiver,new IntentFilter("broadcast_download_percent"));		
	}
	@Override
	protected void onDestroy() 
    {
		super.onDestroy();
		doUnbind();
		unregisterReceiver(receiver);
	}
	
 	/**
 	 * Dispatches service replies and adapter clicks. Progress updates only move the bar; every
 	 * other action first closes whatever progress dialog is showing, as each is the answer to a
 	 * request that opened one.
 	 */
 	BroadcastReceiver receiver = new BroadcastReceiver()
    {
    	public void onReceive(Context c,Intent intent)
    	{
    		String action = intent.getAction();
    		if (action.equals("broadcast_download_percent"))
    		{
    			int percent = intent.getIntExtra("percent",0);
    			Log.d("Mirel","percent ="+percent);
    			// Marks that data arrived, so the 20-second check in openDownloadProgressDialog
    			// leaves the dialog open.
    			isDownloadReceiveData = true;
    			if (pDialog!=null)
    				pDialog.setProgress(percent);
    			
    		}
    		else
    		{
    	    	closeProgressDialog();
        		if (action.equals("BROADCAST_GET_INDEX_FILE"))
	    		{
	    			Log.d("Mirel","get index file 1111");
	    			int status = intent.getIntExtra("status", 1);
	    			// On this status the fetch only logs and the current list stays as it was.
	    			if (status==69121)
	    			{
	    				Log.d("Mirel","get index file faillllllllllllllll");
	    			}else
	    			{
			        	int isSDfull = intent.getIntExtra("sdisfull", 0);
			        	if (isSDfull==1)
			        	{
			        		Toast.makeText(FileProtectActivity.this,getString(R.string.sd_full),Toast.LENGTH_SHORT).show();
			        	}
		    			// Acknowledges filelist.txt to the device with mode 3, keeping the send
		    			// off the main thread like the other sends here.
		    			Thread t=new Thread() {
		    			 	public void run() 
		    			 	{
		    			 		((MessageService)service).send(cmd.DownloadFileFinish("filelist.txt",3).toString());
		    			 	}
		    			};
		    			t.start();
		    			mListViewData.clear();
		    			// Shown empty at once: an empty index adds no row to notify about.
		    			listViewAdapter.notifyDataSetChanged();
		    			// Fresh tables so a reload does not append to groups from an earlier
		    			// parse; classCount restarts at zero.
		    			className = new String[2000][2000];
		    			classNum = new int[2000];
		    			classCount=0;
	    				addItem(Environment.getExternalStorageDirectory()+"/SMARP_DCam/file_index.txt");
	    			}
	    		}else if (action.equals("BROADCAST_DOWNLOAD"))
	    		{
	    			String filename = intent.getStringExtra("filename");
	    			// Arrives from a grid tap in ListViewAdapter; the user confirms before any
	    			// command is sent.
	    			openSelectDialog(getString(R.string.choose),getString(R.string.select_and_action),filename);
	    		}else if (action.equals("BROADCAST_DOWNLOAD_FILE"))
	    		{
	    			String filename = intent.getStringExtra("filename");
	    			int status = intent.getIntExtra("status",1);
        			MessageToast.show(FileProtectActivity.this,status);
	    			// On success the device is told the transfer finished; this send runs directly
	    			// in onReceive rather than on a worker thread.
	    			if (status==MessageService.DOWNLOAD_DONE)
	    			{
		    			((MessageService)service).send(cmd.DownloadFileFinish(filename,1).toString());	    				
	    			}else
	    			{
	    				Toast.makeText(FileProtectActivity.this, getString(R.string.download_fail), Toast.LENGTH_SHORT).show();
	    			}
	    		}else if (action.equals("BROADCAST_DOWNLOAD_FILE_FINISH"))
	    		{
	    		}else if (action.equals("BROADCAST_DELETE_FILE"))
	    		{
	        	   	int status = intent.getIntExtra("status", 1);
        			MessageToast.show(FileProtectActivity.this,status);
	    			// Only this status reloads the index, repeating the same fetch as
	    			// onServiceConnected so the list is rebuilt after the deletion.
	    			if (status==69888)
	    			{		
		    			Thread t=new Thread() {
		    			 	@Override
		    			 	public void run() 
		    			 	{
		    			 		FileProtectActivity.this.runOnUiThread(new Runnable() {
		        					@Override
		        					public void run() {
		        						openProgressDialog(getString(R.string.get_data),getString(R.string.please_wait));
		        					}});		    			 	
			        			((MessageService)service).getList();
		    			 		boolean ret=((MessageService)service).send(cmd.GetIndexFile(0).toString());
		    			 		if (!ret)
		    			 		{
		    			 			FileProtectActivity.this.runOnUiThread(new Runnable() {
		            					@Override
		            					public void run() {
		            						closeProgressDialog();
		    			 					Toast.makeText(FileProtectActivity.this,getString(R.string.get_data_fail),Toast.LENGTH_SHORT).show();
		            					}});
		    			 		}
		    			 	}
		    			};
		    			t.start();	    								
	    			}
	    		}

    		}
    	}
    };
	/**
	 * Sets the screen title and makes the title icon act as the back button.
	 */
	private void initTitleBar()
	{	
		TextView tv = (TextView)this.findViewById(R.id.title_text);
		tv.setText(R.string.device_protect_file);

		ImageView title_icon = (ImageView)this.findViewById(R.id.title_icon);
		title_icon.setVisibility(View.VISIBLE);
		title_icon.setOnClickListener(new View.OnClickListener()
		{
        	@Override
			public void onClick(View v) 
        	{
        		FileProtectActivity.this.onBackPressed();
			}
		});
	}
	private void initListView()
	{
		mListView = (ListView) findViewById(R.id.listView);
		DisplayMetrics metrics = new DisplayMetrics();        
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);		
		// Screen width sets the grid cell size in the adapter; type 5 is not 4, so thumbnails come
		// from the protect folder.
		listViewAdapter = new ListViewAdapter(this,mListViewData,metrics.widthPixels,metrics.heightPixels,5);
		mListView.setAdapter(listViewAdapter);
		mImageNoData = (ImageView)findViewById(R.id.image_no_data);
	}
	/**
	 * Confirmation dialog for one file. Only a positive button is set, so leaving the dialog sends
	 * nothing. The button's thread opens the download dialog on the UI thread, gives the service
	 * the file name and type 1, then sends DownloadFile; a false return from send closes the
	 * dialog and shows a toast.
	 */
	private void openSelectDialog(String title,String message,final String filename)
	{
		 CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		 builder.setTitle(title);
		 
	     View choose_view = getLayoutInflater().inflate(R.layout.layout_dialog, null);
	     TextView text_message = (TextView)choose_view.findViewById(R.id.text_message);
	     text_message.setText(message);
	     
		 builder.setView(choose_view);
	
	      builder.setPositiveButton(getString(R.string.download), new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int which) 
	                 { 
	                	 Thread t=new Thread() {
	            			 	public void run() 
	            			 	{
	            			 		FileProtectActivity.this.runOnUiThread(new Runnable() {
	                					@Override
	                					public void run() {
	                						openDownloadProgressDialog();
	                					}});	            			 		
				        			((MessageService)service).setDownloadFile(filename,false);
				        			((MessageService)service).setDownloadFileType(1);
	            			 		boolean ret=((MessageService)service).send(cmd.DownloadFile(filename,0,1).toString());
	            			 		if (!ret)
	            			 		{
	            			 			FileProtectActivity.this.runOnUiThread(new Runnable() {
	                    					@Override
	                    					public void run() {
	                    						closeProgressDialog();
	                			 					Toast.makeText(FileProtectActivity.this,getString(R.string.send_command_fail),Toast.LENGTH_SHORT).show();
	                    					}});
	            			 		}
	            			 	}
	            			};
	            			t.start();	        			
	                 }
	             });
	      builder.show();
	 	
	}

    private void doBind() 
    {
		Intent intent = new Intent();
		intent.setClass(this, MessageService.class);
		// isBinded records whether bindService accepted the request, so doUnbind only unbinds a
		// binding that was made.
		isBinded = bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}	
	private void doUnbind()
	{		
	    if (isBinded) 
	    {
	    	unbindService(conn);
	    	isBinded=false;
	    }		
	}
    private boolean isBinded=false;
	private ServiceConnection conn = new ServiceConnection() 
	{
		public void onServiceConnected(ComponentName className, IBinder binder) 
		{
			isBinded=true;
			// The service is stored before the worker thread starts, since that thread and later
			// receiver branches cast it to MessageService.
			service = ((MessageService.ServiceBinder) binder).getService();
			 Thread t=new Thread() {
     			 	public void run() 
     			 	{
     			 		FileProtectActivity.this.runOnUiThread(new Runnable() {
        					@Override
        					public void run() {
        						openProgressDialog(getString(R.string.get_data),getString(R.string.please_wait));
        					}});
     			 		((MessageService)service).getList();
     			 		boolean ret=((MessageService)service).send(cmd.GetIndexFile(0).toString());
     			 		if (!ret)
     			 		{
     			 			FileProtectActivity.this.runOnUiThread(new Runnable() {
            					@Override
            					public void run() {
            						closeProgressDialog();
    			 					Toast.makeText(FileProtectActivity.this,getString(R.string.get_data_fail),Toast.LENGTH_SHORT).show();
            					}});
     			 		}
     			 	}
     			};
     			t.start();				
		}
		public void onServiceDisconnected(ComponentName className) 
		{
		}
	};
	private Service service;
	
	/**
	 * Cleared when a download dialog opens, set by every progress broadcast, and read once by the
	 * timeout runnable.
	 */
	private boolean isDownloadReceiveData = false;
	/**
	 * Non-cancelable horizontal bar from 0 to 100. If no progress broadcast arrives within 20000
	 * ms (20 s), the dialog is closed and a failure toast shown; one broadcast in that window
	 * keeps it open, and nothing checks again afterwards.
	 */
	private void openDownloadProgressDialog(){
	        isDownloadReceiveData = false;
	        pDialog = new ProgressDialog(this);
	        pDialog.setTitle(getString(R.string.downloading));
	        pDialog.setIndeterminate(false);
	        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        pDialog.setMax(100);
	        pDialog.setCancelable(false);
	        pDialog.setProgressNumberFormat(null);
			pDialog.setCanceledOnTouchOutside(false);
	        pDialog.show();
	        checkDownloadHandler.postDelayed(new Runnable() {
	            @Override
	            public void run() {
		        	if (!isDownloadReceiveData){
		                closeProgressDialog();
		                runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(FileProtectActivity.this,getString(R.string.download_fail),Toast.LENGTH_SHORT).show();
							}
						});
		            }
	            }
	        }, 20000);
	    }
	
	/**
	 * Indeterminate wait dialog; it replaces the pDialog reference, so closeProgressDialog then
	 * acts on this one.
	 */
	private void openProgressDialog(String title,String msg){
        pDialog = new ProgressDialog(this);
        pDialog.setTitle(title);
        pDialog.setMessage(msg);
        pDialog.setIndeterminate(true);
        pDialog.show();
    }

    /**
     * Does nothing when no dialog was created or it is no longer showing.
     */
    private void closeProgressDialog(){
        if (pDialog != null && pDialog.isShowing()){
        	pDialog.dismiss();
        }
    }
    ProgressDialog pDialog;
	/**
	 * Row c is one date group: column 0 holds its year/month/day key and columns 1 to classNum[c]
	 * its clip times; classCount is the number of rows in use.
	 */
	String className[][] = new String [2000][2000];//year/month/day
	int classNum[] = new int [2000];
	int classCount=0;
	/**
	 * Reads the index file line by line and takes the first comma-separated field as a name split
	 * on underscores into six parts. For example, A_B_C_D_E_F.avi gives group key A/B/C and time
	 * D:E:F, the sixth part cut at its first dot. A name whose key matches an existing group is
	 * appended there in file order; a new key opens a new group. A missing file adds no rows.
	 */
	private void addItem(String path)
    {
		
		File file = new File(path);
		if(file.exists())
		{
			FileInputStream inputStream = null;
			try {
				inputStream = new FileInputStream(file);
				BufferedReader reader;
				String line = "";
				reader = new BufferedReader(new InputStreamReader(inputStream));
				while(line != null)
				{
					try {
				        line = reader.readLine();
				        if(line != null)
				        {
				        	String name = line.split(",")[0];
				        	// The first line always opens group 0, which is the same as the
				        	// new-group path below.
				        	if (classCount==0)
				        	{
				        		String splitName[];
				        		splitName=name.split("_");				        				        		
				        		className[classCount][0] = splitName[0]+"/"+splitName[1]+"/"+splitName[2];
				        		classNum[classCount]++;
				        		String splitName3[]=splitName[5].split("\\.");
				        		className[classCount][classNum[classCount]] = splitName[3]+":"+splitName[4]+":"+splitName3[0];
				        		classCount++;
				        	}else{
				        		String splitName[];
				        		splitName=name.split("_");
				        		String classTmp=splitName[0]+"/"+splitName[1]+"/"+splitName[2];
				        		String splitName4[]=splitName[5].split("\\.");
				        		boolean isFind=false;
				        		// Linear search over the groups built so far, so lines for one
				        		// date need not be adjacent in the file.
				        		for (int i=0;i<classCount;i++)
				        		{
				        			if (classTmp.equals(className[i][0]))
				        			{
				        				classNum[i]++;
				        				className[i][classNum[i]] = splitName[3]+":"+splitName[4]+":"+splitName4[0];				        				
				        				isFind=true;
				        				break;
				        			}
				        		}
				        		if (isFind==false)
				        		{
				        			className[classCount][0] = classTmp;
					        		classNum[classCount]++;
				        			className[classCount][classNum[classCount]] = splitName[3]+":"+splitName[4]+":"+splitName4[0];
					        		classCount++;
				        		}
				        	}
				        } 
					}
					 catch (IOException e) 
					{
						e.printStackTrace();
						line = null;
					}
					catch (Exception e)
					{
						e.printStackTrace();
						line = null;
					}
				}
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Each group becomes one row. File names are rebuilt from key and time with .avi,
				// so A/B/C and D:E:F give A_B_C_D_E_F.avi whatever the original extension.
				for (int c=0;c<classCount;c++)
				{
					
					ListViewData listViewData = new ListViewData();
					listViewData.setTitle(className[c][0]);
					int gridViewCount = classNum[c];
					listViewData.setGridViewCount(gridViewCount);
					int gridViewImage[] = new int[gridViewCount];
					String gridViewTime[] = new String[gridViewCount];
					String gridViewName[] = new String[gridViewCount];
					for (int i=0;i<gridViewCount;i++)
					{
						gridViewTime[i]=className[c][i+1];
						gridViewImage[i] = R.drawable.def_video_img;
						gridViewName[i]=className[c][0].replace("/","_")+"_"+className[c][i+1].replace(":","_")+".avi";
					}
					listViewData.setGridViewName(gridViewName);
					listViewData.setGridViewTime(gridViewTime);
					listViewData.setGridViewImage(gridViewImage);
					mListViewData.add(listViewData);
					// The no-data image is hidden as soon as any row is added.
					if (mImageNoData!=null)
						mImageNoData.setVisibility(View.GONE);
					listViewAdapter.notifyDataSetChanged();
				}
			} 
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			
		}
		
		
    }
}
