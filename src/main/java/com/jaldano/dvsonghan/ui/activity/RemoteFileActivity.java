/*
 * Shows a RemotePagerFragment of remote files, attached by a delayed post after onCreate, and
 * holds a full wake lock from onStart to onStop. Back presses are intercepted once the fragment
 * exists. A background thread shows a wait dialog until the fragment reports its file index
 * loaded. If a download helper is then present, a second thread asks it to stop, polls its state
 * and finishes the activity. The fragment, the helper and the dialog are shared between these
 * threads through fields.
 */
package com.jaldano.dvsonghan.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.KeyEvent;

import com.drasatix.DownloadFileUtil;
import com.selletor.library.app.ui.activity.base.BaseActivity;
import com.jaldano.dvsonghan.R;
import com.jaldano.dvsonghan.ui.fragment.RemotePagerFragment;

import java.io.File;

public class RemoteFileActivity extends BaseActivity {
	/**
	 * Null until the delayed post runs; onKeyDown treats null as nothing to wait for.
	 */
	private RemotePagerFragment f;
	private WakeLock mWakeLock;
	/**
	 * Taken from the fragment on a back press; cleared, together with the fragment's copy, once
	 * the stop settles or times out.
	 */
	DownloadFileUtil downloadFileUtil;
	/**
	 * Holds whichever wait dialog was shown last, so onDestroy can close it.
	 */
	ProgressDialog pWaitThumDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remote_file);
		setLeftViewWillBack();
		setTitle(getString(R.string.fragment_title_remote_file));
		// The fragment is attached 500 ms after onCreate, and f stays null until this runs. At
		// this point the downloadFileUtil passed in is still the field's initial value. A screen
		// left by then gets none; one only stopped gets it without its state being saved.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				f = RemotePagerFragment.getInstance();
				f.setDownloadFileUtil(downloadFileUtil);
				getSupportFragmentManager().beginTransaction().replace(R.id.llRoot, f).commitAllowingStateLoss();
				f.setOnStart();
			}
		}, 500);
	}

	@Override
	protected void initUI() {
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
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The wait dialog of a back press that timed out is still up.
		if (pWaitThumDialog != null) {
			pWaitThumDialog.dismiss();
		}
		getSupportFragmentManager().beginTransaction().remove(f);
		f = null;
		System.gc();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean key=false;
		// Before the fragment is attached there is nothing to wait for: back works as usual.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && f != null) {

			// Show a wait dialog until the fragment has loaded the full file index
			Thread t1 = new Thread(
					new Runnable() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									pWaitThumDialog = new ProgressDialog(RemoteFileActivity.this);
									pWaitThumDialog.setMessage(getString(R.string.please_wait));
									pWaitThumDialog.show();
								}
							});
							f = RemotePagerFragment.getInstance();
							while (!f.gl_isGetAllIndexFile) {
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									pWaitThumDialog.dismiss();
								}
							});
						}
					}
			);
			t1.start();
			Log.d("Allen","checkdownload 0000000000 ");
			// The result depends on the index flag at this moment. If it is not set, only the wait
			// thread runs and key stays false. If it is set and there is no helper, the activity
			// finishes directly. Only the stop path returns true and consumes the key.
			if(f.gl_isGetAllIndexFile==true)
			{
				Log.d("Allen","checkdownload 1111111111 ");
				downloadFileUtil = f.downloadFileUtil;

				if(downloadFileUtil==null){
					finish();
					Log.d("Allen","checkdownload ming 1111111111 ");
				}
				else {
					// Stop the running download and wait (up to about 10s) for it to settle before finishing
					Thread t = new Thread(
							new Runnable() {

								@Override
								public void run() {

									if (downloadFileUtil != null) {
										Log.d("Allen","checkdownload ming 222222222222 ");
										downloadFileUtil.setForceStopFlag(true);
									}
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											pWaitThumDialog = new ProgressDialog(RemoteFileActivity.this);
											pWaitThumDialog.setMessage(getString(R.string.please_wait));
											pWaitThumDialog.show();
										}
									});
									boolean isCheckThumbnail = true;
									int whileCount = 0;
									Log.d("Allen","checkdownload 222222 ");
									// Each pass checks the state first and then sleeps 100 ms.
									// whileCount rises in finally even when the sleep is
									// interrupted, so the loop ends at the hundredth failed check,
									// about 10 s in.
									while (isCheckThumbnail) {
										// FINISH_CMD_RECEIVED or NONE counts as settled; only this
										// exit dismisses the dialog.
										if (downloadFileUtil != null && (downloadFileUtil.getDownloadState() == DownloadFileUtil.STATE_OF_DOWNLOAD_FINISH_CMD_RECEIVED || downloadFileUtil.getDownloadState() == DownloadFileUtil.STATE_OF_NONE)) {
											Log.d("Allen","checkdownload 44444 ");

											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													pWaitThumDialog.dismiss();
												}
											});
											// Both exits unregister the helper's receiver and drop
											// it from the activity and the fragment before
											// finishing.
											if (downloadFileUtil != null) {
												downloadFileUtil.unRegisterReceiver();
												downloadFileUtil = null;
												f.setDownloadFileUtil(null);
											}
											finish();
											break;
										}
										// On time-out the helper is released the same way, but the
										// dialog stays up here.
										if (whileCount == 100) {
											if (downloadFileUtil != null) {
												downloadFileUtil.unRegisterReceiver();
												downloadFileUtil = null;
												f.setDownloadFileUtil(null);
											}
											finish();
											break;
										}
										try {
											Thread.sleep(100);
										} catch (InterruptedException e) {
											e.printStackTrace();
										} finally {
											whileCount++;
										}
									}
								}
							}
					);
					t.start();
					Log.d("Allen","checkdownload ming 5555555555555 ");
					key=true;
				}
			}
		}
		return key;
	}
	
	/**
	 * Deletes depth-first: files go first, then each emptied directory. A path that does not exist
	 * is ignored, and a directory whose listFiles returns null is left in place.
	 */
	private void deleteAll(File path) {
		if (!path.exists())
			return;
		if (path.isFile()) {
			path.delete();
			return;
		}
		File[] files = path.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				deleteAll(files[i]);
			}
			path.delete();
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

	/**
	 * A lock is created only while the field is null; FULL_WAKE_LOCK keeps the screen on while
	 * this screen is visible.
	 */
	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
			mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getCanonicalName());
			mWakeLock.acquire();
		}
	}

	@SuppressWarnings("deprecation")
	private void releaseWakeLock() {
		if (mWakeLock != null) {
			if (mWakeLock.isHeld()) {
				mWakeLock.release();
				mWakeLock = null;
			}
		}
	}
}
