/*
 * Queues thumbnail downloads from a device by type and runs them one at a time, as a chain driven
 * by broadcasts. putNodeFile adds a DownloadObject to the list for its type and, if no chain is
 * running, starts a worker that calls StartDownload. StartDownload pops the newest entry from the
 * list chosen by gl_currentType and sends the download command through MessageService. The
 * receiver answers the device's acknowledgement by sending the finish command. It answers the
 * finish reply by re-queuing a file that did not arrive, then running StartDownload again after
 * 100 ms.
 */
package com.drasatix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import com.device.DeviceCommand;
import com.service.MessageService;
import com.jaldano.dvsonghan.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DownloadFileUtil {
	/**
	 * Action broadcast after each finished download, with the entry's index, file name and type in
	 * the extras "position", "filename" and "filetype".
	 */
	public final static String BROADCAST_RENEW_LIST = "BROADCAST_RENEW_LIST";

	/**
	 * Values of gl_state, read through getDownloadState: 1 when the download command is sent, 2
	 * and then 3 when the device acknowledges it, 4 when the finish reply arrives, and 0 when the
	 * chain finds isDownload cleared.
	 */
	public final static int STATE_OF_NONE = 0;
	public final static int STATE_OF_DOWNLOAD_CMD = 1;
	public final static int STATE_OF_DOWNLOAD_CMD_RECEIVED = 2;
	public final static int STATE_OF_DOWNLOAD_FINISH_CMD = 3;
	public final static int STATE_OF_DOWNLOAD_FINISH_CMD_RECEIVED = 4;

	/**
	 * Results of StartDownload; only DOWNLOAD_CMD_SUCCESS means a command went out and a reply is
	 * awaited.
	 */
	public final static int SERVICE_IS_NULL = 0;
	public final static int LIST_IS_EMPTY = 1;
	public final static int DOWNLOAD_CMD_FAIL = 2;
	public final static int DOWNLOAD_CMD_SUCCESS = 3;
	public final static int DOWNLOAD_STOP = 4;
	public final static int DOWNLOAD_FORCE_STOP = 5;
	public final static int DOWNLOAD_INPUT_STOP = 6;
	public final static int DOWNLOADING = 7;
	public final static int DOWNLOAD_PUT_THUMBNAIL = 8;

	/**
	 * File types of a DownloadObject; gl_currentType holds one of them to choose the list
	 * StartDownload draws from and the temp folder isFileExist checks.
	 */
	public final static int PIC_THUMBNAIL = 2;
	public final static int RECORD_THUMBNAIL = 4;
	public final static int PROTECT_THUMBNAIL = 5;
	public final static int TAG_PUT_NODE_DEFAULT = -1;

	/**
	 * Static, so every instance of this class shares one lock, although each instance has its own
	 * three lists.
	 */
	static Lock gl_listLock = new ReentrantLock();

	/**
	 * When true, StartDownload returns DOWNLOAD_FORCE_STOP before taking an entry, and a worker
	 * started by putNodeFile does not call StartDownload at all.
	 */
	private boolean gl_ForceStop = false;
	/**
	 * When true, StartDownload sends nothing and returns DOWNLOAD_PUT_THUMBNAIL.
	 */
	private boolean gl_isputThumbnail = false;
	private int gl_state = 0;

	DeviceCommand cmd = new DeviceCommand();

	private List<Map<String, Object>> mPicFilesList;
	private List<Map<String, Object>> mProtectFilesList;
	private List<Map<String, Object>> mRecordFilesList;

	private DownloadObject mDownloadObject = null;
	/**
	 * Lists of the other types keep their entries until this is switched to their type.
	 */
	private int gl_currentType = 2;
	private boolean gl_isWait = false;

	MessageService mService;
	/**
	 * True while a download chain runs; putNodeFile starts a worker only when it is false.
	 */
	boolean isDownload;

	Context mContext;

	/**
	 * Set from taking an entry until the next chain step or a failed send; while set,
	 * StartDownload returns DOWNLOADING, so a second command is not sent before the reply.
	 */
	private boolean isDownloading = false;

	public DownloadFileUtil(MessageService service, Context context) {
		isDownloading = false;
		gl_currentType = PIC_THUMBNAIL;
		gl_ForceStop = false;
		mService = service;
		isDownload = false;
		gl_state = STATE_OF_NONE;
		gl_isWait = false;
		mDownloadObject = null;
		mContext = context;
		mPicFilesList = new ArrayList<Map<String, Object>>();
		mProtectFilesList = new ArrayList<Map<String, Object>>();
		mRecordFilesList = new ArrayList<Map<String, Object>>();
		gl_listLock.lock();
		mPicFilesList.clear();
		mProtectFilesList.clear();
		mRecordFilesList.clear();
		gl_listLock.unlock();

		// Both actions go to the same receiver, so the single unregisterReceiver call in
		// unRegisterReceiver removes both registrations.
		mContext.registerReceiver(receiver, new IntentFilter(
				"BROADCAST_DOWNLOAD_FILE"));
		mContext.registerReceiver(receiver, new IntentFilter(
				"BROADCAST_DOWNLOAD_FILE_FINISH"));
		gl_isputThumbnail = false;
	}

	public void setDownloadThumbnailType(int type) {
		gl_currentType = type;
	}

	public void setPutThumbnailFlag(boolean flag) {
		gl_isputThumbnail = flag;
	}

	public boolean getPutThumbnailFlag() {
		return gl_isputThumbnail;
	}

	public void setForceStopFlag(boolean flag) {
		gl_ForceStop = flag;
	}

	public int getDownloadState() {
		return gl_state;
	}

	public void unRegisterReceiver() {
		try {
			// Android throws if the receiver is no longer registered; swallowing that exception
			// makes a second call do nothing.
			mContext.unregisterReceiver(receiver);
		} catch (Exception e) {
		}
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			DownloadObject obj;
			// The finish reply closes one download: it may re-queue the file, then starts the next
			// chain step and tells the list to refresh.
			if (action.equals("BROADCAST_DOWNLOAD_FILE_FINISH") == true) {
				int tag = intent
						.getIntExtra("tag", 0);
				if (tag == 1) {
					gl_state = STATE_OF_DOWNLOAD_FINISH_CMD_RECEIVED;
					Log.d("Dana",
							"downloadfileutil BROADCAST_DOWNLOAD_FILE_FINISH 11111111111");
					{
						obj = getCurrentDownloadObject();
						// A finish for a download this helper did not start (an earlier
						// helper's, before a stop) is not its to handle.
						if (obj == null) {
							return;
						}
						// retry a missing thumbnail up to three times, then report failure
						if (obj.getExistInDeviceTag() == true) {
							// Example: the first miss has count 0, which becomes 1, and the object
							// is queued again; misses at counts 1 and 2 re-queue too, and a miss
							// at count 3 shows the toast, so a file is requested at most four
							// times.
							if (isFileExist(obj.getFileName()) == false) {
								int downloadCount = obj.getDownloadCount();
								if (downloadCount >= 3) {
									String downloadFailString = obj
											.getFileName()
											+ " "
											+ mContext
													.getString(R.string.download_fail);

									Toast.makeText(mContext,
											downloadFailString,
											Toast.LENGTH_SHORT /* duration */)
											.show();
								} else {
									downloadCount++;
									obj.setDownloadCount(downloadCount);
									// isDownload is still true, so this only appends; added last,
									// the entry is taken first by the next StartDownload on that
									// type's list.
									putNodeFile(obj, obj.getFileType());
								}
							}
						}

						// Run on a new thread so the receiver returns without waiting through the
						// 100 ms sleep.
						Thread t = new Thread(downloadRunnable);
						t.start();

						Intent intent1 = new Intent(BROADCAST_RENEW_LIST);
						intent1.putExtra("position", obj.getIndex());
						intent1.putExtra("filename", obj.getFileName());
						intent1.putExtra("filetype", obj.getFileType());
						mContext.sendBroadcast(intent1);
					}
				}
			} else if (action.equals("BROADCAST_DOWNLOAD_FILE") == true) {
				int tag = intent
						.getIntExtra("tag", 0);
				if (tag == 1) {
					Log.d("Dana",
							"downloadfileutil BROADCAST_DOWNLOAD_FILE 0000000000000");
					int error = intent.getIntExtra("error", 0);
					// the device reports that the file does not exist on it
					if (error == 69379) {
						obj = getCurrentDownloadObject();
						obj.setExistInDeviceTag(false);
					}
					// Setting both states around the thread start leaves getDownloadState
					// reporting 3 while the finish command goes out on its own thread.
					gl_state = STATE_OF_DOWNLOAD_CMD_RECEIVED;
					Thread t = new Thread(downloadFinishRunnable);
					t.start();

					gl_state = STATE_OF_DOWNLOAD_FINISH_CMD;
				}
			}
		}
	};

	/**
	 * Continues the chain after a finish reply: waits 100 ms before the next command or, if
	 * setDownloadState(false) stopped the chain, resets the state to 0 instead.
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
				// Cleared here, or the DOWNLOADING guard would end the chain at this step.
				isDownloading = false;
				StartDownload();
			} else {
				gl_state = STATE_OF_NONE;
			}
		}
	};

	/**
	 * Sends the finish command for the given object; a null object sends nothing.
	 */
	public void downloadFileFinish(DownloadObject downloadobj) {
		if (downloadobj != null) {
			mService.send(cmd.DownloadFileFinish(downloadobj.getFileName(),
					downloadobj.getFileType(), 1).toString());
		}
	}

	Runnable downloadFinishRunnable = new Runnable() {

		@Override
		public void run() {
			// Reads mDownloadObject when the thread runs, which is the entry StartDownload last
			// sent.
			downloadFileFinish(mDownloadObject);
		}
	};

	/**
	 * Passing false makes the next downloadRunnable stop the chain, and lets the next putNodeFile
	 * start a new worker.
	 */
	public void setDownloadState(boolean state) {
		isDownload = state;
	}

	public boolean isDownload() {
		return isDownload;
	}

	/**
	 * Queues nodeFile unless it is already in the temp folder of gl_currentType; the type
	 * argument, not the object's own type, picks the list, and any value other than 4 or 5 goes to
	 * the picture list.
	 */
	public void putNodeFile(DownloadObject nodeFile, int type) {
		if (isFileExist(nodeFile.getFileName()) == false) {
			Map<String, Object> filesMap = new HashMap<String, Object>();
			filesMap.put("fileobject", nodeFile);
			gl_listLock.lock();
			if (type == PROTECT_THUMBNAIL) {
				mProtectFilesList.add(filesMap);
			} else if (type == RECORD_THUMBNAIL) {
				Log.d("Kiro", "putNodeFile RECORD_THUMBNAIL");
				mRecordFilesList.add(filesMap);
			} else {
				mPicFilesList.add(filesMap);
			}
			// Under the list lock, so a worker that finds the list empty and stops cannot miss
			// this entry.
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
	 * Checks run in order: pending command, stopped chain, missing service, empty list,
	 * put-thumbnail flag, force stop. The put-thumbnail and force-stop exits leave isDownload
	 * true, so putNodeFile starts no new worker until StartDownload runs again.
	 */
	public int StartDownload() {
		if (isDownloading == true) {
			Log.d("Kiro", "DOWNLOADING");
			return DOWNLOADING;
		}

		if (isDownload == false) {
			isDownload = false;
			Log.d("Kiro", "DOWNLOAD_STOP");
			return DOWNLOAD_STOP;
		}

		if (mService == null) {
			isDownload = false;
			Log.d("Kiro", "SERVICE_IS_NULL");
			return SERVICE_IS_NULL;
		}

		// Unlocked pre-check; the loop below repeats it under the lock.
		if (gl_currentType == RECORD_THUMBNAIL) {
			if (mRecordFilesList.isEmpty()) {
				isDownload = false;
				Log.d("Kiro", "mRecordFilesList LIST_IS_EMPTY");
				return LIST_IS_EMPTY;
			}
		} else if (gl_currentType == PROTECT_THUMBNAIL) {
			if (mProtectFilesList.isEmpty()) {
				isDownload = false;
				Log.d("Kiro", "mProtectFilesList LIST_IS_EMPTY");
				return LIST_IS_EMPTY;
			}
		} else {
			if (mPicFilesList.isEmpty()) {
				isDownload = false;
				Log.d("Kiro", "mPicFilesList LIST_IS_EMPTY");
				return LIST_IS_EMPTY;
			}
		}

		if (gl_isputThumbnail) {
			Log.d("Kiro", "DOWNLOAD_PUT_THUMBNAIL");
			return DOWNLOAD_PUT_THUMBNAIL;
		}

		if (gl_ForceStop == true) {
			Log.d("Kiro", "DOWNLOAD_FORCE_STOP");
			return DOWNLOAD_FORCE_STOP;
		}
		DownloadObject downloadobj = null;
		gl_listLock.lock();

		// take entries from the end of the list until one is not yet stored locally
		boolean isCheckObject = true;
		while (isCheckObject) {
			if (gl_currentType == RECORD_THUMBNAIL) {
				if (mRecordFilesList.isEmpty()) {
					Log.d("Kiro", "mRecordFilesList");
					gl_listLock.unlock();
					isDownload = false;
					return LIST_IS_EMPTY;
				}
				downloadobj = (DownloadObject) mRecordFilesList.get(
						mRecordFilesList.size() - 1).get("fileobject");
				mRecordFilesList.remove(mRecordFilesList.size() - 1);
			} else if (gl_currentType == PROTECT_THUMBNAIL) {
				if (mProtectFilesList.isEmpty()) {
					Log.d("Kiro", "mProtectFilesList");
					gl_listLock.unlock();
					isDownload = false;
					return LIST_IS_EMPTY;
				}
				downloadobj = (DownloadObject) mProtectFilesList.get(
						mProtectFilesList.size() - 1).get("fileobject");
				mProtectFilesList.remove(mProtectFilesList.size() - 1);
			} else {
				if (mPicFilesList.isEmpty()) {
					Log.d("Kiro", "mPicFilesList");
					gl_listLock.unlock();
					isDownload = false;
					return LIST_IS_EMPTY;
				}
				downloadobj = (DownloadObject) mPicFilesList.get(
						mPicFilesList.size() - 1).get("fileobject");
				mPicFilesList.remove(mPicFilesList.size() - 1);
			}

			// An entry whose file is already local is dropped and the loop takes the next one;
			// with the put-thumbnail flag set it returns at once instead, and that entry stays
			// removed.
			if (isFileExist(downloadobj.getFileName())) {
				if (gl_isputThumbnail) {
					gl_listLock.unlock();
					Log.d("Kiro", "DOWNLOAD_PUT_THUMBNAIL");
					return DOWNLOAD_PUT_THUMBNAIL;
				}
			} else {
				break;
			}
		}
		// Set before the send, so a StartDownload call that comes before the reply returns
		// DOWNLOADING.
		isDownloading = true;
		gl_listLock.unlock();
		// Tells the service which file to expect, and a kind code for its type, before the command
		// goes out.
		mService.setDownloadFile(downloadobj.getFileName(), false);
		if (downloadobj.getFileType() == PIC_THUMBNAIL) {
			mService.setDownloadFileType(3);
		} else if (downloadobj.getFileType() == PROTECT_THUMBNAIL) {
			mService.setDownloadFileType(7);
		} else if (downloadobj.getFileType() == RECORD_THUMBNAIL) {
			mService.setDownloadFileType(4);
		}

		// Kept for the receiver, which sends the finish command for this entry and checks it when
		// the finish reply arrives.
		mDownloadObject = downloadobj;

		gl_state = STATE_OF_DOWNLOAD_CMD;
		boolean ret = mService.send(cmd.DownloadFile(mDownloadObject.getFileName(),
				0, mDownloadObject.getFileType(), 1).toString());
		if (ret == false) {
			Log.d("Kiro", "DOWNLOAD_CMD_FAIL");
			// No reply will come: the chain stops, and the next putNodeFile starts it again.
			isDownloading = false;
			isDownload = false;
			return DOWNLOAD_CMD_FAIL;
		}
		Log.d("Kiro", "DOWNLOAD_CMD_SUCCESS");
		isDownload = true;
		return DOWNLOAD_CMD_SUCCESS;
	}

	/**
	 * Returns the entry last sent; it stays set after its download ends and is null only before
	 * the first send.
	 */
	public DownloadObject getCurrentDownloadObject() {
		return mDownloadObject;
	}

	/**
	 * Looks in the temp folder for gl_currentType, not for the file's own type; for any other type
	 * value the path is the bare file name.
	 */
	private boolean isFileExist(String fileName) {
		String path = "";
		switch (gl_currentType) {
		case PIC_THUMBNAIL:
			path = MessageService.PIC_THUMBNAILPICTURE_TEMP + "/";
			break;
		case RECORD_THUMBNAIL:
			path = MessageService.RECORD_THUMBNAILPICTURE_TEMP + "/";
			break;
		case PROTECT_THUMBNAIL:
			path = MessageService.PROTECT_THUMBNAILPICTURE_TEMP + "/";
			break;
		default:
			break;
		}
		File f = new File(path + fileName);
		if (f.exists()) {
			return true;
		} else {
			return false;
		}
	}
}
