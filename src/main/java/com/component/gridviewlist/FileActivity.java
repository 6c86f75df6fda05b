/*
 * Lists the recorded video files of a device reached through a bound MessageService, grouped into
 * one list row per date, and lets the user download, play back or delete a file. onCreate binds
 * the service and registers one receiver for several actions. Once connected, a worker thread asks
 * for the video list, and the service answers with broadcasts. On the list broadcast, addItem
 * parses a text file from external storage into the className/classNum tables and then into
 * mListViewData for the adapter. Commands go out on background threads, UI work is posted with
 * runOnUiThread, and every flow shares the single pDialog field.
 */
package com.component.gridviewlist;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selletor.library.app.ui.activity.base.BaseActivity;
import com.device.DeviceCommand;
import com.bravador.RTSPClient;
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

public class FileActivity extends Activity {
	ListView mListView = null;
	ImageView mImageNoData = null;
	/**
	 * The adapter built in initListView holds this same list instance, so addItem must refill it
	 * in place and then notify the adapter rather than assign a new list.
	 */
	List<ListViewData> mListViewData = new ArrayList<ListViewData>();
	ListViewAdapter listViewAdapter;
	ProgressDialog pDialog;
	DeviceCommand cmd = new DeviceCommand();
	private boolean isBinded = false;
	private boolean isPause = true;
	/**
	 * Holds the last nonzero position from a broken-download broadcast, and the resume request
	 * sends it plus one. A fresh download resets it to 0, so a break reported with pos 0 resumes
	 * at 1.
	 */
	private int gl_download_pos = 0;
	/**
	 * Set in each onStart, so onBackPressed can ignore back presses that come right after
	 * returning from playback.
	 */
	long gl_timeset = 0;
	boolean isFromPreview = false;
	/**
	 * Length in seconds of the window, counted from gl_retry_base_time, in which an "error ...
	 * reading" list reply triggers another list request; once it has passed, the failure dialog is
	 * shown instead.
	 */
	private static final int GET_SD_CARD_RETRY_SECOND = 15;
	long gl_retry_base_time = 0;
	/**
	 * Request code for playback started from the select dialog; onActivityResult matches on it.
	 */
	static final int RTSPCLIENT_ACTIVITY_RESULT_CODE = 0;
	/**
	 * Created in onCreate on the main thread, so checkDownloadRunnable also runs on the main
	 * thread.
	 */
	Handler checkDownloadHandler;

	// Wake Lock
	private PowerManager.WakeLock mWakeLock;

	/**
	 * Creates and acquires the lock once; the null check keeps repeated onStart calls from
	 * acquiring a second lock. The lock is held from onStart to onStop, and FULL_WAKE_LOCK keeps
	 * the screen on.
	 */
	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
			mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getCanonicalName());
			mWakeLock.acquire();
		}
	}

	/**
	 * The field is cleared only after a release, so the next onStart builds and acquires a fresh
	 * lock.
	 */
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
		// Both timers restart on every start: the back-press guard and the SD-card retry window
		// both count from here.
		gl_timeset = System.currentTimeMillis();
		gl_retry_base_time = System.currentTimeMillis();
	}

	@Override
	protected void onStop() {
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
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_file);
		checkDownloadHandler = new Handler();
		isFromPreview = false;
		initTitleBar();
		initListView();

		// The list request is sent only from onServiceConnected. That callback comes on the main
		// thread after onCreate returns, so the receivers below are already registered by then.
		doBind();
		// One receiver serves every action, and onReceive dispatches on the action string, so
		// these strings must match the ones the service broadcasts.
		registerReceiver(receiver, new IntentFilter("BROADCAST_GET_VIDEO_LIST"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_DOWNLOAD"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_DOWNLOAD_FILE"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_DOWNLOAD_FILE_FINISH"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_DELETE_FILE"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_STREAM_VIDEO"));
		registerReceiver(receiver, new IntentFilter("broadcast_download_percent"));
		registerReceiver(receiver, new IntentFilter("broadcast_socket_connect"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		isPause = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isPause = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes any pending download watchdog so it cannot touch the dialog after destroy, then
		// drops the binding and the receiver.
		checkDownloadHandler.removeCallbacks(checkDownloadRunnable);
		doUnbind();
		unregisterReceiver(receiver);
	}

	private void initTitleBar() {
		TextView title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText(R.string.device_record_file);
		ImageView title_icon = (ImageView) findViewById(R.id.title_icon);
		title_icon.setVisibility(View.VISIBLE);
		title_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// After coming back from playback, back presses within 500 ms of onStart are ignored.
		if (isFromPreview) {
			if (System.currentTimeMillis() - gl_timeset < 500) {
				return;
			}
		}
		super.onBackPressed();
		// The grouping tables are released here; the next list broadcast allocates them again.
		className = null;
		classNum = null;
		System.gc();
		finish();
	}

	private void initListView() {
		mListView = (ListView) findViewById(R.id.listView);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The adapter gets the screen size in pixels and draws from mListViewData itself, so
		// changes appear only after notifyDataSetChanged.
		listViewAdapter = new ListViewAdapter(this, mListViewData, dm.widthPixels, dm.heightPixels, 4);
		mListView.setAdapter(listViewAdapter);
		// addItem hides this image when any date group exists and shows it again when none does.
		mImageNoData = (ImageView) findViewById(R.id.image_no_data);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("DevLog", "onActivityResult");
		// Only the playback request sets isFromPreview; resultCode and data are not read.
		if (requestCode == RTSPCLIENT_ACTIVITY_RESULT_CODE) {
			isFromPreview = true;
		}
	}

	/**
	 * Offers to resume a broken download. OK asks for the file from position + 1 with the
	 * service's download flag set to true. Cancel calls deleteRecordFile on the service. For
	 * example, a break reported at pos 5 sends a request with 6.
	 */
	private void openDownloadContinueDialog(String title, String message, final String filename, final int position) {
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setTitle(title);
		LayoutInflater li = getLayoutInflater();
		View choose_view = li.inflate(R.layout.layout_dialog, null);
		TextView text_message = (TextView) choose_view.findViewById(R.id.text_message);
		text_message.setText(message);
		builder.setView(choose_view);
		builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The send runs on a worker thread. The dialog swap is posted to the UI thread
				// first, so it may appear before or after the command goes out.
				Thread t = new Thread() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								closeProgressDialog();
								// Opening the download dialog also clears isDownloadReceiveData
								// and posts the 40 second watchdog.
								openDownloadProgressDialog();
							}
						});
						((MessageService) service).setDownloadFile(filename, true);
						((MessageService) service).setDownloadFileType(0);
						boolean ret = ((MessageService) service).send(cmd.DownloadFile(filename, (position + 1), 0)
								.toString());
						if (!ret) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									closeProgressDialog();
									Toast.makeText(FileActivity.this, getString(R.string.send_command_fail),
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				};
				t.start();
			}
		});

		builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((MessageService) service).deleteRecordFile();
			}
		});
		// Touches outside the dialog are ignored, so the user must pick resume or cancel.
		builder.show().setCanceledOnTouchOutside(false);
	}

	/**
	 * Offers three actions on a chosen file. Download starts it from position 0. The RTSP button
	 * opens playback and expects a result. Delete sends a delete command, whose answer comes back
	 * as BROADCAST_DELETE_FILE.
	 */
	private void openSelectDialog(String title, String message, final String filename) {
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setTitle(title);
		LayoutInflater li = getLayoutInflater();
		View choose_view = li.inflate(R.layout.layout_dialog, null);
		TextView text_message = (TextView) choose_view.findViewById(R.id.text_message);
		text_message.setText(message);
		builder.setView(choose_view);
		builder.setPositiveButton(getString(R.string.download), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Thread t = new Thread() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								closeProgressDialog();
								openDownloadProgressDialog();
							}
						});
						((MessageService) service).setDownloadFile(filename, false);
						((MessageService) service).setDownloadFileType(0);
						boolean ret = ((MessageService) service).send(cmd.DownloadFile(filename, 0, 0).toString());
						// Restarts the resume position for this fresh download.
						gl_download_pos = 0;
						if (!ret) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									closeProgressDialog();
									Toast.makeText(FileActivity.this, getString(R.string.send_command_fail),
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				};
				t.start();
			}
		});

		builder.setNegativeButton(getString(R.string.rtsp), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(FileActivity.this, RTSPClient.class);
				i.putExtra("isPlayback", true);
				i.putExtra("playbackFile", filename);
				// The result comes back to onActivityResult, which marks the return from playback
				// for the back-press guard.
				startActivityForResult(i, RTSPCLIENT_ACTIVITY_RESULT_CODE);
			}
		});

		builder.setNeutralButton(getString(R.string.delete), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Thread t = new Thread() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// This indeterminate dialog stays up until the next non-progress
								// broadcast, since the receiver closes the dialog for every other
								// action.
								openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
							}
						});
						((MessageService) service).setDownloadFile(filename, false);
						boolean ret = ((MessageService) service).send(cmd.DeleteFile(filename, 0).toString());
						if (!ret) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									closeProgressDialog();
									Toast.makeText(FileActivity.this, getString(R.string.send_command_fail),
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				};
				t.start();
			}
		});
		// A touch outside the dialog dismisses it without doing anything.
		builder.show().setCanceledOnTouchOutside(true);
	}

	/**
	 * Shown when the card still reports reading after the retry window; OK finishes the activity,
	 * and outside touches are ignored.
	 */
	private void showGetSDCardFailDialog() {
		CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(FileActivity.this);
		dialog.setTitle(getString(R.string.sdcard_is_reading));
		dialog.setMessage(getString(R.string.please_try_later));
		dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		dialog.setIsError(true);
		dialog.show().setCanceledOnTouchOutside(false);
	}

	/**
	 * Download watchdog, posted 40 seconds after the download dialog opens. The first progress
	 * broadcast sets isDownloadReceiveData, so the dialog is closed and a failure toast shown only
	 * when no progress arrived at all.
	 */
	Runnable checkDownloadRunnable = new Runnable() {
		@Override
		public void run() {
			// no progress arrived since the download started
			if (!isDownloadReceiveData) {
				closeProgressDialog();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(FileActivity.this, getString(R.string.download_fail), Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	};
	private boolean isDownloadReceiveData = false;

	/**
	 * Replaces pDialog with a horizontal bar from 0 to 100. Passing null as the number format
	 * hides the count label, and the dialog can't be cancelled, so it closes only through
	 * closeProgressDialog.
	 */
	private void openDownloadProgressDialog() {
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
		checkDownloadHandler.postDelayed(checkDownloadRunnable, 40000);
	}

	/**
	 * On connect, keeps the service and, on a worker thread, calls getList on it and then sends
	 * the video-list command; a failed send closes the dialog and shows a toast.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Marked bound again here, so doUnbind also releases a binding that completed.
			isBinded = true;
			FileActivity.this.service = ((MessageService.ServiceBinder) service).getService();
			Thread t = new Thread() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
						}
					});
					((MessageService) FileActivity.this.service).getList();
					boolean ret = ((MessageService) FileActivity.this.service).send(cmd.GetVideoList().toString());
					if (!ret) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								closeProgressDialog();
								Toast.makeText(FileActivity.this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT)
										.show();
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
	/**
	 * Set only in onServiceConnected; every MessageService cast in this class depends on it.
	 */
	private Service service;
	/**
	 * Progress broadcasts only move the bar and mark that data arrived. Every other action first
	 * closes whatever progress dialog is showing, then handles its own case.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("broadcast_download_percent")) {
				int percent = intent.getIntExtra("percent", 0);
				isDownloadReceiveData = true;
				// pDialog is null until a dialog has been opened once.
				if (pDialog != null) {
					pDialog.setProgress(percent);
				}
			} else {
				closeProgressDialog();
				if (action.equals("BROADCAST_GET_VIDEO_LIST")) {
					mListViewData.clear();
					// Fresh tables for each list reply keep a reload from adding rows twice. They
					// allow up to 1000 dates and 999 times per date, since slot 0 holds the date.
					className = new String[1000][1000];
					classNum = new int[1000];
					classCount = 0;
					Log.d("DevLog", "add item xxxxxxxxxs");
					// The list itself is read from a fixed text file under external storage.
					addItem(Environment.getExternalStorageDirectory() + "/SMARP_DCam/file_list.txt");
				} else if (action.equals("BROADCAST_DOWNLOAD")) {
					String filename = intent.getStringExtra("filename");
					openSelectDialog(getString(R.string.select_mode_title), getString(R.string.select_mode_message),
							filename);
				} else if (action.equals("BROADCAST_DOWNLOAD_FILE")) {
					String filename = intent.getStringExtra("filename");
					// A missing status extra is read as 1.
					int status = intent.getIntExtra("status", 1);
					MessageToast.show(FileActivity.this, status);
					// download finished
					if (status == MessageService.DOWNLOAD_DONE) {
						((MessageService) service).send(cmd.DownloadFileFinish(filename, 0).toString());
					// download failed, offer to resume
					} else if (status == MessageService.DOWNLOAD_BROKEN) {
						// A pos of 0 keeps the earlier position, so repeated breaks without a
						// position resume where the last known one left off.
						int pos = intent.getIntExtra("pos", 0);
						if (pos != 0) {
							gl_download_pos = pos;
						}
						// The failure is reported right here, so the pending watchdog is cancelled
						// to avoid a second failure toast.
						checkDownloadHandler.removeCallbacks(checkDownloadRunnable);
						openDownloadContinueDialog(getString(R.string.download_fail),
								getString(R.string.continue_downloading), filename, gl_download_pos);
						Toast.makeText(FileActivity.this, getString(R.string.download_fail), Toast.LENGTH_SHORT)
								.show();
					}
				} else if (action.equals("BROADCAST_DOWNLOAD_FILE_FINISH")) {
				} else if (action.equals("BROADCAST_DELETE_FILE")) {
					int status = intent.getIntExtra("status", 1);
					MessageToast.show(FileActivity.this, status);
					// file deleted, reload the list
					if (status == 69888) {
						// Reloads the list the same way onServiceConnected does; here a failed
						// send only closes the dialog.
						Thread t = new Thread() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
									}
								});
								((MessageService) service).getList();
								boolean ret = ((MessageService) service).send(cmd.GetVideoList().toString());
								if (!ret) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											closeProgressDialog();
										}
									});
								}
							}
						};
						t.start();
					}
				} else if (action.equals("BROADCAST_STREAM_VIDEO")) {
					// Acts only while the activity is resumed, and only when the live extra is 0
					// (the default is 1). Playback starts without a result and this activity
					// finishes.
					if (!isPause) {
						String filename = intent.getStringExtra("filename");
						int live = intent.getIntExtra("live", 1);
						if (live == 0) {
							Intent i = new Intent(FileActivity.this, RTSPClient.class);
							i.putExtra("isPlayback", true);
							i.putExtra("playbackFile", filename);
							startActivity(i);
							finish();
						}
					}
				} else if (action.equals("broadcast_socket_connect")) {

				}
			}
		}
	};

	/**
	 * Each call replaces pDialog, so closeProgressDialog can only reach the most recent dialog.
	 */
	private void openProgressDialog(String title, String msg) {
		pDialog = new ProgressDialog(this);
		pDialog.setTitle(title);
		pDialog.setMessage(msg);
		pDialog.setIndeterminate(true);
		pDialog.show();
	}

	private void closeProgressDialog() {
		if (pDialog != null) {
			if (pDialog.isShowing()) {
				pDialog.dismiss();
			}
		}
	}

	private void doBind() {
		Intent intent = new Intent();
		intent.setClass(this, MessageService.class);
		// bindService's return value marks whether doUnbind must later unbind.
		isBinded = bindService(intent, conn, BIND_AUTO_CREATE);
	}

	private void doUnbind() {
		// Unbinding only when marked bound avoids unbindService throwing for a connection that was
		// never bound.
		if (isBinded) {
			unbindService(conn);
			isBinded = false;
		}
	}

	/**
	 * For group i, className[i][0] holds the date as "x/y/z", and slots 1 to classNum[i] hold
	 * times as "h:m:s". classCount is the number of groups in use.
	 */
	String[][] className = new String[1000][1000];
	int[] classNum = new int[1000];
	int classCount = 0;

	/**
	 * Reads the list file line by line, stops at the first error line, and turns each file name
	 * into a date group and a time. Then it rebuilds mListViewData from the tables and notifies
	 * the adapter.
	 */
	private void addItem(String path) {
		File file = new File(path);
		if (file.exists()) {
			FileInputStream is = null;
			try {
				is = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.d("DevLog", "additemFileNotFoundException return");
				return;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = "";
			while (line != null) {
				try {
					line = reader.readLine();
					if (line != null) {
						// For an error line, the text after the first colon decides what happens.
						// With "error:reading", part [1] is "reading", so the list is requested
						// again while the retry window lasts. A part containing "exist" asks the
						// user to insert a card.
						if (line.contains("error")) {
							final String str = line.replace("\n", "");
							final String[] tmpErrorarray = str.split(":");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (tmpErrorarray[1].contains("reading")) {
										// the card is still being read: retry until the time limit runs out
										if (System.currentTimeMillis() < gl_retry_base_time + GET_SD_CARD_RETRY_SECOND
												* 1000) {
											Thread t = new Thread(new Runnable() {
												@Override
												public void run() {
													((MessageService) service).getList();
													boolean ret = ((MessageService) service).send(cmd
															.GetVideoList().toString());
													Log.d("DevLog", "retry get sdcard file =" + ret);
												}
											});
											t.start();
										} else {
											showGetSDCardFailDialog();
										}
									} else if (tmpErrorarray[1].contains("exist")) {
										Toast.makeText(FileActivity.this,
												getString(R.string.please_input_sdcard), Toast.LENGTH_SHORT).show();
									}
								}
							});
							reader.close();
							break;
						} else {
							// names look like yyyy_mm_dd_hh_mm_ss.ext; group them by date
							final String newString = line.split(",")[0];
							if (classCount == 0) {
								final String[] array = newString.split("_");
								className[classCount][0] = array[0] + "/" + array[1] + "/" + array[2];
								classNum[classCount]++;
								// Splitting the last part on the dot drops the extension from the
								// seconds field.
								String[] array2 = array[5].split("\\.");
								className[classCount][classNum[classCount]] = array[3] + ":" + array[4] + ":" + array2[0];
								classCount++;
							} else {
								boolean isFind = false;
								final String[] array = newString.split("_");
								final String tmp = array[0] + "/" + array[1] + "/" + array[2];
								String[] array2 = array[5].split("\\.");
								// A linear search over the existing dates, so groups keep the
								// order in which their dates first appear.
								for (int i = 0; i < classCount; i++) {
									if (tmp.equals(className[i][0])) {
										isFind = true;
										classNum[i]++;
										className[i][classNum[i]] = array[3] + ":" + array[4] + ":" + array2[0];
										break;
									}
								}
								if (isFind == false) {
									className[classCount][0] = tmp;
									classNum[classCount]++;
									className[classCount][classNum[classCount]] = array[3] + ":" + array[4] + ":" + array2[0];
									classCount++;
								}
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					Log.d("DevLog", "add item io exception " + e.toString());
					line = null;
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("DevLog", "add item exception " + e.toString());
					line = null;
				}
			}

			for (int i = 0; i < classCount; i++) {
				ListViewData listViewData = new ListViewData();
				listViewData.setTitle(className[i][0]);
				int gridViewCount = classNum[i];
				listViewData.setGridViewCount(gridViewCount);
				int[] gridViewImage = new int[gridViewCount];
				String[] gridViewTime = new String[gridViewCount];
				String[] gridViewName = new String[gridViewCount];
				for (int j = 0; j < gridViewCount; j++) {
					gridViewTime[j] = className[i][j + 1];
					gridViewImage[j] = R.drawable.def_video_img;
					// Each file name is rebuilt from date and time with ".avi", whatever the
					// listed extension was: "a/b/c" and "d:e:f" give "a_b_c_d_e_f.avi".
					gridViewName[j] = className[i][0].replace("/", "_") + "_" + className[i][j + 1].replace(":", "_")
							+ ".avi";
				}
				listViewData.setGridViewName(gridViewName);
				listViewData.setGridViewTime(gridViewTime);
				listViewData.setGridViewImage(gridViewImage);
				mListViewData.add(listViewData);

				if (mImageNoData != null) {
					mImageNoData.setVisibility(View.GONE);
				}
			}
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// An empty list shows the no-data image again.
			if (mImageNoData != null && classCount == 0) {
				mImageNoData.setVisibility(View.VISIBLE);
			}
			listViewAdapter.notifyDataSetChanged();
		} else {
			// When the file is absent, only a log line is written, and the list cleared by the
			// receiver is left as it is.
			Log.d("DevLog", "additem return");
		}
	}
}
