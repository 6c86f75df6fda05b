/*
 * Downloads files by name from a device one at a time, using a single queue with no per-file
 * objects or retries. putNodeFile queues a name and starts a worker when no chain is running.
 * StartDownload pops the newest name and sends the download command through MessageService. The
 * receiver answers the device's acknowledgement with the finish command, and answers the finish
 * reply with downloadRunnable, which sends the next name after 100 ms.
 */
package com.drasatix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.device.DeviceCommand;
import com.service.MessageService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DownloadFileUtil1 {
	public final static String BROADCAST_RENEW_LIST = "BROADCAST_RENEW_LIST";

	public final static int STATE_OF_NONE = 0;
	public final static int STATE_OF_DOWNLOAD_CMD = 1;
	public final static int STATE_OF_DOWNLOAD_CMD_RECEIVED = 2;
	public final static int STATE_OF_DOWNLOAD_FINISH_CMD = 3;
	public final static int STATE_OF_DOWNLOAD_FINISH_CMD_RECEIVED = 4;

	public final static int SERVICE_IS_NULL = 0;
	public final static int LIST_IS_EMPTY = 1;
	public final static int DOWNLOAD_CMD_FAIL = 2;
	public final static int DOWNLOAD_CMD_SUCCESS = 3;
	public final static int DOWNLOAD_STOP = 4;
	public final static int DOWNLOAD_FORCE_STOP = 5;

	/**
	 * Static, so all instances of this class share this lock; it is a different lock from the one
	 * in DownloadFileUtil.
	 */
	static Lock gl_listLock = new ReentrantLock();

	/**
	 * When true, StartDownload returns DOWNLOAD_FORCE_STOP without taking a name.
	 */
	private boolean gl_ForceStop = false;
	private int gl_state = 0;

	DeviceCommand cmd = new DeviceCommand();

	private List<Map<String, Object>> mFilesList;
	/**
	 * Name last sent; the finish command is sent for this name.
	 */
	private String mDownloadFileName = "";

	MessageService mService;
	/**
	 * True while a chain runs; cleared when the list is empty, the service is null or a send
	 * fails.
	 */
	boolean isDownload;

	Context mContext;

	public DownloadFileUtil1(MessageService service, Context context) {
		gl_ForceStop = false;
		mService = service;
		isDownload = false;
		gl_state = STATE_OF_NONE;
		mDownloadFileName = "";
		mContext = context;
		mFilesList = new ArrayList<Map<String, Object>>();

		gl_listLock.lock();
		mFilesList.clear();
		gl_listLock.unlock();
		mContext.registerReceiver(receiver, new IntentFilter(
				"BROADCAST_DOWNLOAD_FILE"));
		mContext.registerReceiver(receiver, new IntentFilter(
				"BROADCAST_DOWNLOAD_FILE_FINISH"));
	}

	public void setForceStopFlag(boolean flag) {
		gl_ForceStop = flag;
	}

	public int getDownloadState() {
		return gl_state;
	}

	public void unRegisterReceiver() {
		// Unregisters on a new thread, so this call returns before the receiver is removed; one
		// unregister call removes both action registrations.
		Thread t = new Thread(new Runnable() {
			public void run() {
				mContext.unregisterReceiver(receiver);
			}
		});
		t.start();
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (action.equals("BROADCAST_DOWNLOAD_FILE_FINISH") == true) {
				// Set before the tag check, so a finish reply with another tag still changes the
				// state but starts nothing.
				gl_state = STATE_OF_DOWNLOAD_FINISH_CMD_RECEIVED;

				int tag = intent
						.getIntExtra("tag", 0);
				if (tag == 1) {
					Log.d("Dana", "-------------start download finish-----------------");
					Thread t = new Thread(downloadRunnable);
					t.start();

					Intent intent1 = new Intent(BROADCAST_RENEW_LIST);
					mContext.sendBroadcast(intent1);
				}
			} else if (action.equals("BROADCAST_DOWNLOAD_FILE") == true) {
				int tag = intent
						.getIntExtra("tag", 0);
				if (tag == 1) {
					// The state goes from 2 straight to 3 while the finish command is sent on its
					// own thread.
					gl_state = STATE_OF_DOWNLOAD_CMD_RECEIVED;
					Thread t = new Thread(downloadFinishRunnable);
					t.start();
					gl_state = STATE_OF_DOWNLOAD_FINISH_CMD;
				}
			}
		}
	};

	/**
	 * Sends the next queued name 100 ms after a finish reply, or resets the state to 0 when
	 * setDownloadState(false) stopped the chain.
	 */
	Runnable downloadRunnable = new Runnable() {

		@Override
		public void run() {
			if (isDownload() == true) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				StartDownload();
			} else {
				gl_state = STATE_OF_NONE;
			}
		}
	};

	/**
	 * Sends the finish command without checking mService, using the same type value 2 as the
	 * download command in StartDownload.
	 */
	public void downloadFileFinish(String filename) {
		mService.send(cmd.DownloadFileFinish(filename, 2, 1).toString());
		Log.d("Dana","download file finish name ="+filename);
	}

	Runnable downloadFinishRunnable = new Runnable() {

		@Override
		public void run() {
			downloadFileFinish(mDownloadFileName);

		}
	};

	public void setDownloadState(boolean state) {
		isDownload = state;
	}

	public boolean isDownload() {
		return isDownload;
	}

	/**
	 * isFileExist returns false for every name, so each call queues the name, duplicates included;
	 * whether to start a worker is decided under the lock.
	 */
	public void putNodeFile(String nodeFileName) {
		if (isFileExist(nodeFileName) == false) {
			Map<String, Object> filesMap = new HashMap<String, Object>();
			filesMap.put("filename", nodeFileName);

			Log.d("Dana", "putNodeFile ="+nodeFileName);
			gl_listLock.lock();
			mFilesList.add(filesMap);
			boolean startWorker = isDownload == false;
			if (startWorker) {
				setDownloadState(true);
			}
			gl_listLock.unlock();
			if (startWorker) {
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						if (gl_ForceStop == false) {
							StartDownload();
						}
					}
				});

				t.start();
			}
		}
	}

	/**
	 * Exits in order: stopped chain, missing service, empty list, force stop. The force-stop exit
	 * leaves isDownload true, so putNodeFile starts no new worker until this method runs again.
	 */
	public int StartDownload() {
		Log.d("Dana", "start download 1111");
		if (isDownload == false) {
			isDownload = false;
			return DOWNLOAD_STOP;
		}

		if (mService == null) {
			isDownload = false;
			return SERVICE_IS_NULL;
		}

		// Checked under the list lock, so a file that putNodeFile adds meanwhile either is seen
		// here or finds isDownload cleared and starts a worker.
		gl_listLock.lock();
		if (mFilesList.isEmpty()) {
			isDownload = false;
			gl_listLock.unlock();
			return LIST_IS_EMPTY;
		}
		gl_listLock.unlock();

		if (gl_ForceStop == true) {
			return DOWNLOAD_FORCE_STOP;
		}
		String fName;

		// the most recently added file is downloaded first
		gl_listLock.lock();
		Map<String, Object> filesMap = mFilesList.get(mFilesList.size() - 1);
		fName = (String) filesMap.get("filename");
		mFilesList.remove(mFilesList.size() - 1);

		gl_listLock.unlock();

		Log.d("Dana", " StartDownload filename ="+fName);

		mService.setDownloadFile(fName, false);
		// The same kind code is set for every name.
		mService.setDownloadFileType(3);

		mDownloadFileName = fName;
		
        Log.d("Dana", "-------------start download-----------------");
		boolean ret = mService.send(cmd.DownloadFile(fName, 0, 2, 1)
				.toString());
		if (ret == false) {
			Log.d("Dana", "download file faile");
			// No finish will come: the worker stops, and the next putNodeFile starts one again.
			isDownload = false;
			return DOWNLOAD_CMD_FAIL;
		}

		// The state becomes 1 only after a successful send. On failure, the state keeps its value
		// and isDownload is cleared.
		gl_state = STATE_OF_DOWNLOAD_CMD;
		isDownload = true;
		return DOWNLOAD_CMD_SUCCESS;
	}

	public String getCurrentDownloadFileName() {
		return mDownloadFileName;
	}

	/**
	 * Linear scan that returns the index of the first entry whose name equals fileName, skipping
	 * entries without a name, or -1 if none matches; for names [a, b], "b" gives 1. It takes no
	 * lock itself.
	 */
	private int isFileExistInList(String fileName) {
		int ret = -1;
		for (int i = 0; i < mFilesList.size(); i++) {
			Map<String, Object> filesMap = mFilesList.get(i);
			String tmpName = (String) filesMap.get("filename");
			if (tmpName != null) {
				if (tmpName.equals(fileName)) {
					ret = i;
					break;
				}

			}
		}
		return ret;
	}

	private boolean isFileExist(String fileName) {
		return false;

	}
}
