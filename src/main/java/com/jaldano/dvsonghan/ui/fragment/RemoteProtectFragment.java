/*
 * Shows the video files listed in the local index file at Const.protect_file_index_path as a grid,
 * fetches thumbnails for the visible rows through the shared DownloadFileUtil queue, and lets the
 * user download, stream or delete a file. Most control runs through broadcasts: one receiver
 * handles index arrival, item taps, download status and finish, delete results, streaming and list
 * renewal. Device commands go through the injected MessageService on short-lived threads.
 * Downloading a video takes two steps: its jpg is requested first, and a finish broadcast tagged 2
 * then starts the video, whose own finish is tagged 3. gl_isDownloadFinish carries each outcome
 * from the status broadcast to the finish broadcast, and the scroll fields choose which rows get
 * thumbnails queued.
 */
package com.jaldano.dvsonghan.ui.fragment;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.drasatix.Const;
import com.drasatix.DownloadFileUtil;
import com.drasatix.DownloadObject;
import com.device.DeviceCommand;
import com.bravador.RTSPClient2;
import com.service.MessageService;
import com.squareup.picasso.Clear;
import com.squareup.picasso.Picasso;
import com.selletor.library.app.dialog.LoadingDialog;
import com.selletor.library.app.ui.fragmet.base.BaseFragment;
import com.ui.CamAlertDialog;
import com.ui.MessageToast;
import com.jaldano.dvsonghan.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RemoteProtectFragment extends BaseFragment {
	@InjectView(R.id.image_no_data)
	ImageView mImageNoData;
	@InjectView(R.id.gridView)
	GridView mGridView = null;

	RelativeLayout ll_progress;

	Bitmap gl_thumbnail[];

	/**
	 * Rows of the grid, each a map with "text" (file name), "image" (placeholder drawable) and
	 * "thumbnailFinish" (whether a complete jpg has been seen); the adapter reads this list
	 * directly, so every change needs notifyDataSetChanged.
	 */
	private List<Map<String, Object>> filesList;
	SimpleAdapter gridViewAdapter;
	private static RemoteVideoFragment instance = null;

	ProgressDialog pDialog;

	private Service service;

	DeviceCommand cmd = new DeviceCommand();

	/**
	 * True outside the onResume..onPause span, and streaming broadcasts are ignored while it
	 * holds; it starts true so nothing launches before the first resume.
	 */
	private boolean isPause = true;

	/**
	 * Seconds to keep re-requesting the index while the card answers "reading"; addItem multiplies
	 * it by 1000 to compare against milliseconds.
	 */
	private final static int GET_SD_CARD_RETRY_SECOND = 15;
	/**
	 * Request code for the playback activity started from the select dialog; onActivityResult
	 * matches on it to restart thumbnail downloads.
	 */
	final static int RTSPCLIENT_ACTIVITY_RESULT_CODE = 0;

	/**
	 * Resume position for the video download, set from a broken status's "pos" extra, cleared when
	 * downloadFile starts afresh, and passed to the continue dialog.
	 */
	private int gl_download_pos = 0;

	DownloadFileUtil downloadFileUtil;
	private LayoutInflater mInflater;

	/**
	 * The renew-list branch of the receiver flags a row's entry here and stores its local
	 * thumbnail path.
	 */
	private ImageObject[] imArray;

	private class ViewHolder {
		ImageView image;
		TextView text;
	}

	BitmapFactory.Options options;

	long gl_timeset = 0;

	Handler checkDownloadHandler;

	boolean isFromPreview = false;

	long gl_retry_base_time = 0;

	int gl_record_file_count = 0;
	int gl_download_thumbnail_index = 0;
	private boolean gl_bGetThumbnail = false;
	private boolean gl_bool_isDownloadThumbnail = true;
	private boolean gl_bool_isStartDownloadFile = false;

	private boolean isDownloadReceiveData = false;


	/**
	 * Puts the scroll window on rows 0..2 before any scroll event reports real values, and sets
	 * gl_isAdditemByRenewList so the next thumbnail pass does the full reset; setOnStart does the
	 * same.
	 */
	@Override
	public void onStart() {
		super.onStart();
		gl_listFirstVisibleItem = 0;
		gl_listVisibleItemCount = 3;
		gl_listTotalItemCount = 0;
		gl_isopenRtsp = false;
		gl_currentDownloadFile = "";
		gl_isAdditemByRenewList = true;
		gl_timeset = System.currentTimeMillis();
		gl_retry_base_time = System.currentTimeMillis();

	}

	/**
	 * After 1000 ms on the UI handler, addItem loads rows from the index file; addItem only
	 * appends, and only the index broadcast clears filesList first. The progress layout shown here
	 * is hidden again by the thumbnail pass that addItem schedules.
	 */
	public void setDownloadIndexTag(boolean tag) {
		gl_IndexDownloadFinish = tag;
		gl_uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				addItem(Const.protect_file_index_path);
				// An empty list has no thumbnails to wait for.
				if (!filesList.isEmpty()) {
					openProgressLayout(true);
				}
			}
		}, 1000);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		isPause = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		isPause = true;
	}

	public static RemoteVideoFragment getInstance() {
		if (instance == null) {
			instance = new RemoteVideoFragment();
		}
		return instance;
	}

	/**
	 * On return from the playback activity, clears the force-stop flag that the item tap raised
	 * and restarts the thumbnail queue; resultCode is not checked.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RTSPCLIENT_ACTIVITY_RESULT_CODE) {
			isFromPreview = true;
			downloadFileUtil.setForceStopFlag(false);
			downloadFileUtil.StartDownload();
		}

	}

	@Override
	protected void initUI(View rootView) {
		// Fills mImageNoData and mGridView through the generated injector; onDestroyView resets
		// them.
		ButterKnife.inject(this, rootView);
	}

	@Override
	protected void parserBundle(Bundle savedInstanceState) {

	}

	private void startLoadThumbnail() {
		gl_bool_isDownloadThumbnail = true;
	}

	private void stopLoadThumbnail() {
		gl_bool_isDownloadThumbnail = false;
	}

	/**
	 * Downloads the whole video from offset 0 on a worker thread. It first swaps the loading
	 * spinner for the horizontal progress dialog on the UI thread, then registers the file with
	 * the service and sends the command. Progress arrives through broadcast_download_percent, and
	 * a failed send closes the dialog and shows a toast. Any exception in the thread is swallowed.
	 */
	private void downloadFile(final String filename) {
		Thread t = new Thread() {
			public void run() {

				try {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							closeProgressDialog();
							openDownloadProgressDialog(filename);
						}
					});
					((MessageService) service).setDownloadFile(filename, false);
					((MessageService) service).setDownloadFileType(1);
					gl_isDownLoadCmdFail = false;
					boolean ret = ((MessageService) service).send(cmd
							.DownloadFile(filename, 0, 1, 3).toString());
					// A fresh download drops any earlier resume position.
					gl_download_pos = 0;

					if (ret == false) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								closeProgressDialog();
								Toast.makeText(
										getActivity(),
										getString(R.string.send_command_fail),
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				} catch (Exception e1) {

				}

			}
		};
		t.start();
	}

	/**
	 * Sends a command off the UI thread and ignores whether the send succeeded.
	 */
	private void sendCmdToDevice(final JSONObject obj) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				((MessageService) service).send(obj.toString());
			}
		});
		t.start();
	}

	/**
	 * Zero until addItem sees the first "reading" reply; the 15 s retry window counts from that
	 * moment.
	 */
	long gl_retryTimeStart = 0;

	@Override
	protected void initData() {

		mInflater = LayoutInflater.from(getActivity());
		// Receivers are registered here and unregistered in onDestroyView, so each initData needs
		// a matching onDestroyView.
		registerReceivers();
		checkDownloadHandler = new Handler();
		DisplayMetrics metrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		filesList = new ArrayList<>();

		// getView is overridden below, so rows are bound by hand from filesList and not through
		// the from/to mapping.
		gridViewAdapter = new SimpleAdapter(getActivity(), filesList,
				R.layout.gridview_item, new String[] { "image", "text" },
				new int[] { R.id.image, R.id.text }) {

			// Reuses row views through the ViewHolder tag. A row already flagged thumbnailFinish
			// loads its jpg at once. Otherwise the jpg on disk is read and checked for
			// completeness; only a complete file is shown and flags the row, so a partial
			// thumbnail keeps the placeholder. A missing file or a read error also gives the
			// placeholder, and every image is resized to 240x135.
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				ViewHolder mHolder;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.gridview_item,
							null);
					mHolder = new ViewHolder();
					mHolder.image = (ImageView) convertView
							.findViewById(R.id.image);
					mHolder.text = (TextView) convertView
							.findViewById(R.id.text);
					convertView.setTag(mHolder);
				} else {
					mHolder = (ViewHolder) convertView.getTag();
				}

				// imArray is filled lazily per position; it has a slot for each row of filesList
				// that addItem sized it with.
				if (imArray[position] == null)
					imArray[position] = new ImageObject(null, 0, "");

				mHolder.text.setText(""
						+ filesList.get(position).get("text"));

				// Thumbnail path for a row, for example "clip_001.avi" or "clip_001.mp4" becomes
				// Const.download_path + "/tmp/protect/clip_001.jpg".
				File f = new File(Const.download_path + "/tmp/protect/"
						+ ((String) filesList.get(position).get("text"))
								.replace(".avi", ".jpg").replace(".mp4", ".jpg"));

				boolean tmpThumbnailFlag = (Boolean) filesList.get(position)
						.get("thumbnailFinish");

				if (tmpThumbnailFlag) {
					Picasso.with(getActivity()).load(f).resize(240, 135).into(
							mHolder.image);
				} else {
					if (f.exists()) {

						// The whole file is read so its last two bytes can be checked; an empty or
						// one-byte file makes the index negative and falls into the catch, which
						// gives the placeholder.
						byte bytes[] = new byte[(int) f.length()];
						try {
							BufferedInputStream buf = new BufferedInputStream(
									new FileInputStream(f));
							buf.read(bytes, 0, bytes.length);
							buf.close();

							// a complete JPEG ends with the EOI marker 0xFF 0xD9
							if ((bytes[bytes.length - 2] == (byte) 0xFF)
									&& (bytes[bytes.length - 1] == (byte) 0xD9)) {

								Picasso.with(getActivity()).load(f).resize(240,
										135).into(mHolder.image);
								HashMap<String, Object> tmpHash = (HashMap<String, Object>) filesList
										.get(position);
								// Flagging the row makes later getView calls for it skip the byte
								// check.
								tmpHash.put("thumbnailFinish", true);
							} else {
								Picasso.with(getActivity())
										.load(R.drawable.def_photo_img).resize(
												240, 135).into(mHolder.image);
							}

						} catch (Exception e) {
							Picasso.with(getActivity())
									.load(R.drawable.def_photo_img).resize(240,
											135).into(mHolder.image);
						}

					} else {
						Picasso.with(getActivity())
								.load(R.drawable.def_photo_img).resize(240, 135)
								.into(mHolder.image);
					}

				}

				return convertView;
			}

		};

		mGridView.setAdapter(gridViewAdapter);
		// When scrolling stops, any pending thumbnail pass is cancelled and a new one is scheduled
		// 500 ms later for the rows now visible, so a fling produces one pass. The put-thumbnail
		// flag raised here is lowered by addThumbnailItem after it queues rows, and an empty grid
		// schedules nothing.
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case SCROLL_STATE_IDLE:
					gl_uiHandler.removeCallbacks(addThumbnailItem);
					if (gl_listTotalItemCount != 0) {
						downloadFileUtil.setPutThumbnailFlag(true);
						gl_uiHandler.postDelayed(addThumbnailItem, 500);

					}

					break;
				default:
					break;

				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// These three values define the window that addThumbnailItem walks.
				gl_listFirstVisibleItem = firstVisibleItem;
				gl_listVisibleItemCount = visibleItemCount;
				gl_listTotalItemCount = totalItemCount;
			}
		});

		// A tap does not download directly: it broadcasts BROADCAST_DOWNLOAD with the row's name
		// and position, and this fragment's own receiver handles it.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Intent intent = new Intent("BROADCAST_DOWNLOAD");
				intent.putExtra("filename", (String) filesList.get(position)
						.get("text"));
				intent.putExtra("position", position);
				getActivity().sendBroadcast(intent);
			}
		});

		options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inSampleSize = 2;
	}

	/**
	 * Outcome of the last download status broadcast: true on DOWNLOAD_DONE and false on the error
	 * or broken status. The finish broadcast reads it to continue to the video, report success or
	 * offer a resume.
	 */
	boolean gl_isDownloadFinish = false;
	boolean gl_isDownLoadCmdFail = false;
	/**
	 * Video name chosen in the select dialog; its extension decides how the jpg name maps back to
	 * the video when the tag-2 finish arrives, and it is emptied after a tag-3 success.
	 */
	String gl_currentDownloadFile = "";

	boolean gl_isopenRtsp = false;
	int gl_listFirstVisibleItem = 0;
	int gl_listVisibleItemCount = 0;
	int gl_listTotalItemCount = 0;

	/**
	 * Bound to the looper of the thread that constructs the fragment; delayed UI work and the
	 * thumbnail passes are posted through it.
	 */
	Handler gl_uiHandler = new Handler();

	/**
	 * Each call adds another filter for the same receiver object, and the single
	 * unregisterReceiver in onDestroyView removes all of them.
	 */
	private void registerReceivers() {
		registerAppReceiver(new IntentFilter(
				"BROADCAST_GET_INDEX_FILE"));
		registerAppReceiver(new IntentFilter(
				"BROADCAST_DOWNLOAD"));
		registerAppReceiver(new IntentFilter(
				"BROADCAST_DOWNLOAD_FILE"));
		registerAppReceiver(new IntentFilter(
				"BROADCAST_DOWNLOAD_FILE_FINISH"));
		registerAppReceiver(new IntentFilter(
				"BROADCAST_DELETE_FILE"));
		registerAppReceiver(new IntentFilter(
				"BROADCAST_STREAM_VIDEO"));
		registerAppReceiver(new IntentFilter(
				"broadcast_download_percent"));
		registerAppReceiver(new IntentFilter(
				"broadcast_socket_connect"));
		registerAppReceiver(new IntentFilter(
				"BROADCAST_SD_CARD_NO_SPACE"));
		registerAppReceiver(new IntentFilter(
				"BROADCAST_RENEW_LIST"));
	}

	private void registerAppReceiver(IntentFilter filter) {
		// From API 33 a runtime receiver must declare its export state, and RECEIVER_NOT_EXPORTED
		// limits delivery to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Ignores every broadcast while the fragment is not the visible page. Each accepted broadcast
	 * first hides the loading dialog and the progress layout, and any action except the percent
	 * update also closes the progress dialog. Each branch below therefore reopens whatever UI it
	 * needs.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			if (getUserVisibleHint()) {
				LoadingDialog.dismiss();
				ll_progress.setVisibility(View.GONE);
				String action = intent.getAction();
				if (action.equals("broadcast_download_percent")) {
					int percent = intent.getIntExtra("percent", 0);
					if (pDialog != null)
						pDialog.setProgress(percent);

				} else {
					closeProgressDialog();
					if (action.equals("BROADCAST_GET_INDEX_FILE")) {

						// The grid is rebuilt from nothing: the list is cleared, the Picasso cache
						// helper runs, and addItem reloads from the index file. Meanwhile a worker
						// sends DownloadFileFinish for filelist.txt.
						filesList.clear();
						Thread t = new Thread() {
							public void run() {

								final boolean ret = ((MessageService) service)
										.send(cmd.DownloadFileFinish(
												"filelist.txt", 7).toString());

								// postDelayed from this worker still runs on gl_uiHandler's
								// looper, and sendCmdToDevice moves the single retry back off it
								// after 1 s.
								gl_uiHandler.postDelayed(new Runnable() {

									@Override
									public void run() {
										if (ret == false) {

											sendCmdToDevice(cmd
													.DownloadFileFinish(
															"filelist.txt", 7));
										}
									}
								}, 1000);

							}
						};
						t.start();

						Clear.ClearCache(Picasso.with(getActivity()));
						addItem(Const.protect_file_index_path);
						gl_download_thumbnail_index = 0;
					} else if (action.equals("BROADCAST_DOWNLOAD")) {
						final String filename = intent
								.getStringExtra("filename");
						// The thumbnail queue is asked to stop first. After 700 ms a worker polls
						// every 100 ms until the util reports finish-command-received or none, and
						// only then opens the select dialog. The poll has no limit, and retrycount
						// is only logged.
						if (downloadFileUtil != null)
							downloadFileUtil.setForceStopFlag(true);
						ll_progress.setVisibility(View.VISIBLE);
						gl_uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								Thread checkThumbnailThread = new Thread(
										new Runnable() {

											@Override
											public void run() {
												boolean isThumbnailDownload = true;
												int retrycount = 0;
												if (downloadFileUtil != null) {
													// wait until the thumbnail download has stopped
													while (isThumbnailDownload) {
														if ((downloadFileUtil
																.getDownloadState() == DownloadFileUtil.STATE_OF_DOWNLOAD_FINISH_CMD_RECEIVED)
																|| (downloadFileUtil
																		.getDownloadState() == DownloadFileUtil.STATE_OF_NONE)) {
															break;
														}
														Log.d("allen",
																"Retry count ="
																		+ retrycount);
														try {
															Thread.sleep(100);
														} catch (InterruptedException e) {
															e.printStackTrace();
														}
														retrycount++;
													}
												}
												try {
													getActivity()
															.runOnUiThread(
																	new Runnable() {
																		@Override
																		public void run() {

																			ll_progress
																					.setVisibility(View.GONE);

																			openSelectDialog(
																					getString(R.string.select_mode_title),
																					getString(R.string.select_mode_message),
																					filename);
																		}
																	});

												} catch (Exception e) {

												}
											}
										});
								checkThumbnailThread.start();

							}
						}, 700);

					} else if (action
							.equals("BROADCAST_DOWNLOAD_FILE")) {
						final String filename = intent
								.getStringExtra("filename");
						// Defaults: status 1 and tag 0 when the extras are absent.
						int status = intent.getIntExtra("status", 1);
						int tag = intent
								.getIntExtra("tag", 0);
						// Broadcasts tagged 1 are ignored. For the rest, the status sets
						// gl_isDownloadFinish, and for tags 0, 2 and 3 a worker sends
						// DownloadFileFinish(filename, 2, tag) back to the device.
						if (tag != 1) {
							if (status == MessageService.DOWNLOAD_DONE) {

								gl_isDownloadFinish = true;
							} else if (status == 17760513) {

								try {
									getActivity()
											.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Toast
															.makeText(
																	getActivity(),
																	getString(R.string.device_error),
																	Toast.LENGTH_SHORT)
															.show();
												}
											});
								} catch (Exception e1) {

								}

								// For an avi name the matching local jpg is deleted; replace swaps
								// every "avi", so "avi_1.avi" becomes RECORD_FILE_THUMBNAIL +
								// "/jpg_1.jpg".
								if (filename.contains("avi")) {
									String tmpName = "";
									if (filename.contains("avi")) {
										tmpName = MessageService.RECORD_FILE_THUMBNAIL
												+ "/"
												+ filename.replace("avi", "jpg");
									} else if (filename.contains("mp4")) {
										tmpName = MessageService.RECORD_FILE_THUMBNAIL
												+ "/"
												+ filename.replace("mp4", "jpg");
									}
									File f = new File(tmpName);
									if (f.exists()) {
										f.delete();
									}
								}
								gl_isDownloadFinish = false;
							} else if (status == MessageService.DOWNLOAD_BROKEN) {
								// A pos of 0, which is also the default when the extra is absent,
								// keeps the previous resume position.
								int pos = intent.getIntExtra("pos", 0);
								if (pos != 0) {
									gl_download_pos = pos;
								}
								gl_isDownloadFinish = false;
							}
							Thread t = new Thread(new Runnable() {

								@Override
								public void run() {
									((MessageService) service).send(cmd
											.DownloadFileFinish(
													filename,
													2,
													tag).toString());
								}
							});
							if ((tag == 0)
									|| tag == 2
									|| (tag == 3)) {
								t.start();
							}
						}
					} else if (action
							.equals("BROADCAST_DOWNLOAD_FILE_FINISH")) {

						String filename = intent.getStringExtra("filename");
						Log.d("Allen", "BROADCAST_DOWNLOAD_FILE_FINISH filename"
								+ filename);
						int tag = intent
								.getIntExtra("tag", 0);

						// Tag 2 ends the thumbnail step. On success, the video name comes from the
						// jpg name using the extension of gl_currentDownloadFile (for example
						// "x.jpg" with "x.mp4" current gives "x.mp4"), and downloadFile starts it.
						// On failure a toast appears and thumbnail downloading resumes.
						if (tag == 2) {
							if (gl_isDownloadFinish) {
								String tmpFileName = "";
								if (gl_currentDownloadFile.contains("avi")) {
									tmpFileName = filename.replace("jpg",
											"avi");
								} else if (gl_currentDownloadFile
										.contains("mp4")) {
									tmpFileName = filename.replace("jpg",
											"mp4");
								}
								downloadFile(tmpFileName);
							} else {
								try {
									MessageToast.show(getActivity(),
											MessageService.DOWNLOAD_BROKEN);
								} catch (Exception e) {

								}
								startDownloadThumbnail();
							}
						} else if (tag == 3) {
							// Tag 3 ends the video step: success clears the current file and
							// resumes thumbnails, and failure offers to continue from
							// gl_download_pos.
							if (gl_isDownloadFinish) {
								gl_currentDownloadFile = "";
								try {
									MessageToast.show(getActivity(),
											MessageService.DOWNLOAD_DONE);
								} catch (Exception e) {

								}
								startDownloadThumbnail();
							} else {
								openDownloadContinueDialog(
										getString(R.string.download_fail),
										getString(R.string.continue_downloading),
										filename, gl_download_pos);

								try {
									MessageToast.show(getActivity(),
											MessageService.DOWNLOAD_BROKEN);
								} catch (Exception e) {

								}
							}
						}

					} else if (action.equals("BROADCAST_DELETE_FILE")) {
						int status = intent.getIntExtra("status", 1);
						try {
							MessageToast.show(getActivity(), status);
						} catch (Exception e) {

						}
						// The force-stop flag set by the item tap is cleared in both branches
						// below.
						downloadFileUtil.setForceStopFlag(false);
						// On this status the whole list is fetched again with the index tag at 100
						// and GetIndexFile(0), the same request addItem retries with, and
						// gl_isAdditemByRenewList makes the next thumbnail pass a full reset. Any
						// other status only restarts the thumbnail queue.
						if (status == 69888) {
							gl_isAdditemByRenewList = true;
							Thread t = new Thread() {
								@Override
								public void run() {
									try {
										getActivity().runOnUiThread(
												new Runnable() {
													@Override
													public void run() {
														openProgressDialog(
																getString(R.string.get_data),
																getString(R.string.please_wait));
													}
												});
									} catch (Exception e) {

									}
									((MessageService) service).getList();
									((MessageService) service)
											.setIndexFileTag(100);
									boolean ret = ((MessageService) service)
											.send(cmd.GetIndexFile(0)
													.toString());
									if (ret == false) {
										try {
											getActivity().runOnUiThread(
													new Runnable() {
														@Override
														public void run() {

															closeProgressDialog();
														}
													});
										} catch (Exception e) {

										}
									} else {
										// openProgressLayout posts to the UI thread itself, so
										// this worker can call it.
										openProgressLayout(true);
									}
								}
							};
							t.start();
						} else {

							if (downloadFileUtil != null) {
								downloadFileUtil.setForceStopFlag(false);
								downloadFileUtil.StartDownload();

							}

						}
					} else if (action
							.equals("BROADCAST_STREAM_VIDEO")) {

						// A playback activity starts only while resumed and only for live == 0
						// (the default is 1). It uses startActivity, so unlike the dialog's stream
						// button it does not trigger onActivityResult.
						if (!isPause) {
							final String filename = intent
									.getStringExtra("filename");
							int live = intent.getIntExtra("live", 1);
							if (live == 0) {
								Intent i = new Intent(RemoteProtectFragment.this.context,
										RTSPClient2.class);
								i.putExtra("isPlayback", true);
								i.putExtra("playbackFile", filename);
								i.putExtra("type", 1);
								startActivity(i);
							}
						}

					} else if (action.equals("broadcast_socket_connect")) {

					} else if (action
							.equals("BROADCAST_RENEW_LIST")) {
						String filename = intent.getStringExtra("filename");
						int position = intent.getIntExtra("position", 0);
						int filetype = intent.getIntExtra("filetype", 0);
						// Filetype 5 marks a finished thumbnail for that row: its entry gets
						// flagged and the local path, then the grid redraws so getView loads the
						// jpg.
						if (filetype == 5) {
							imArray[position].setUpdateTag(true);
							imArray[position].setPath(Const.download_path
									+ "/tmp/protect/" + filename);
							gridViewAdapter.notifyDataSetChanged();
						}
					} else if (action
							.equals("BROADCAST_SD_CARD_IS_READING")) {
						closeProgressDialog();
					} else if (action
							.equals("BROADCAST_SD_CARD_DOES_NOT_EXIST")) {
						closeProgressDialog();
					} else if (action
							.equals("BROADCAST_SD_CARD_NO_SPACE")) {
						// space defaults to 0 when the extra is absent.
						int space = intent.getIntExtra("space", 0);

						try {
							Toast.makeText(
									getActivity(),
									getString(R.string.sd_not_enough) + " ("
											+ getString(R.string.file_needs)
											+ " " + space + " bytes)",
									Toast.LENGTH_SHORT).show();
						} catch (Exception e) {

						}
					}
				}
			}
		}
	};

	@Override
	protected void initEvent() {

	}

	@Override
	protected int initFragmentLayout() {
		return R.layout.activity_file;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// reset nulls the injected views, and the unregister pairs with registerReceivers in
		// initData.
		ButterKnife.reset(this);
		context.unregisterReceiver(receiver);
	}

	private void showGetSDCardFailDialog() {
		CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(context);
		dialog.setTitle(getString(R.string.sdcard_is_reading));
		dialog.setMessage(getString(R.string.please_try_later));

		dialog.setPositiveButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		dialog.setIsError(true);
		dialog.show().setCanceledOnTouchOutside(false);
	}

	
	/**
	 * A determinate 0..100 dialog fed by broadcast_download_percent. Passing null to
	 * setProgressNumberFormat hides the "n/100" text, and because the dialog is not cancelable,
	 * only closeProgressDialog ends it.
	 */
	private void openDownloadProgressDialog(String filename) {
		pDialog = new ProgressDialog(context);
		pDialog.setTitle(filename + " " + getString(R.string.downloading));
		pDialog.setIndeterminate(false);
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialog.setMax(100);
		pDialog.setCancelable(false);

		pDialog.setProgressNumberFormat(null);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.show();
	}

	/**
	 * msg is ignored; LoadingDialog shows only the title.
	 */
	private void openProgressDialog(String title, String msg) {
		LoadingDialog.show(context, title);
	}

	/**
	 * pDialog is dismissed only when it is showing, and the loading dialog is always told to
	 * dismiss.
	 */
	private void closeProgressDialog() {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
		LoadingDialog.dismiss();
	}

	/**
	 * Reads the index file line by line, and only the first comma-separated field matters. Names
	 * containing .avi or .mp4 become rows, and "txt" lines are skipped. An "error" line either
	 * toasts that a card is needed ("exist") or starts the "reading" retry and returns without
	 * sorting or redrawing. Otherwise rows are sorted by name, imArray is resized, and a thumbnail
	 * pass is scheduled in 10 ms, or the no-data image appears when no rows were added. A missing
	 * file only hides the progress layout.
	 */
	private void addItem(String path) {
		String line = "";
		File file = new File(path);
		int total_count = 0;
		if (file.exists()) {
			FileInputStream is;
			try {
				is = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();

				openProgressLayout(false);
				return;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			// The loop ends at end of file or on any exception, because both catches null line.
			while (line != null) {
				
				try {
					line = reader.readLine();
					if (line == null) {
						break;
					}

					String[] result = line.split(",");

					Log.d("Allen", "result name  =" + result[0]);
					if (result[0].contains("txt")) {

					} else if (result[0].contains("error")) {
						if (result[0].contains("exist")) {
							try {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast
												.makeText(
														getActivity(),
														getString(R.string.please_input_sdcard),
														Toast.LENGTH_SHORT)
												.show();
									}
								});
							} catch (Exception e) {

							}

						} else if (result[0].contains("reading")) {

							// A "reading" card is retried every 1 s until 15000 ms have passed
							// since gl_retryTimeStart, the first "reading" reply; after that the
							// failure dialog is shown.
							if (gl_retryTimeStart == 0) {
								gl_retryTimeStart = System.currentTimeMillis();
							}
							// For example, a first "reading" reply at t=0 keeps rescheduling until
							// t=15000 ms; the next "reading" reply after that shows the failure
							// dialog.
							if ((System.currentTimeMillis() - gl_retryTimeStart) < (GET_SD_CARD_RETRY_SECOND * 1000)) {
								gl_uiHandler.postDelayed(new Runnable() {

									@Override
									public void run() {
										Thread t = new Thread(new Runnable() {

											@Override
											public void run() {
												((MessageService) service)
														.setIndexFileTag(100);
												((MessageService) service)
														.send(cmd.GetIndexFile(
																0).toString());
											}
										});
										t.start();

									}
								}, 1000);
							} else {
								showGetSDCardFailDialog();
							}
							openProgressLayout(false);
							return;
						}
					} else if (result[0].contains(".avi")
							|| result[0].contains(".mp4")) {
						Map<String, Object> filesMap = new HashMap<String, Object>();
						filesMap.put("image", R.drawable.def_photo_img);
						filesMap.put("text", result[0]);
						filesMap.put("thumbnailFinish", false);

						filesList.add(filesMap);

						total_count++;
					}
				} catch (IOException e) {
					e.printStackTrace();
					line = null;
				} catch (Exception e) {
					e.printStackTrace();
					line = null;
				}
			}
			// 限制最多檔案數量.
			if (total_count >= 10000) {
				// The cap affects only gl_record_file_count; filesList keeps every row.
				total_count = 10000;
			}

			// Plain String order, so "b10.avi" sorts before "b2.avi".
			Collections.sort(filesList, new Comparator<Map<String, Object>>() {
				@Override
				public int compare(Map<String, Object> o1, Map<String, Object> o2) {
					String name1 = (String) o1.get("text");
					String name2 = (String) o2.get("text");
					return name1.compareTo(name2);

				}

			});
			gl_record_file_count = total_count;
			// getView indexes this array by grid position.
			// One slot for each row the adapter shows.
			imArray = new ImageObject[filesList.size()];

			// The no-data image is hidden first and shown again below only when this read added no
			// video rows.
			if (mImageNoData != null) {
				mImageNoData.setVisibility(View.GONE);
			}

			gridViewAdapter.notifyDataSetChanged();
			if (total_count == 0) {
				if (mImageNoData != null) {
					mImageNoData.setVisibility(View.VISIBLE);
				}
				gridViewAdapter.notifyDataSetChanged();
				try {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (ll_progress != null) {
								ll_progress.setVisibility(View.GONE);
								Log.d("Allen",
										"setrl_progress_wait.setVisibility(View.GONE) 1111");
							}
						}
					});
				} catch (Exception e) {

				}
			} else {
				Log.d("ming", "addItem");
				// Replacing any pending pass leaves one thumbnail pass per reload.
				gl_uiHandler.removeCallbacks(addThumbnailItem);
				gl_uiHandler.postDelayed(addThumbnailItem, 10);
			}
		} else {
			openProgressLayout(false);
		}
	}

	/**
	 * OK resumes the video from position with setDownloadFile's second argument true (downloadFile
	 * passes false), and Cancel restarts the thumbnail queue. Errors while building the dialog are
	 * swallowed.
	 */
	private void openDownloadContinueDialog(String title, String message,
			final String filename, final int position) {
		try {
			CamAlertDialog.Builder builder = new CamAlertDialog.Builder(
					getActivity());
			builder.setTitle(title);
			View choose_view = getLayoutInflater(null).inflate(
					R.layout.layout_dialog, null);
			TextView text_message = (TextView) choose_view
					.findViewById(R.id.text_message);
			text_message.setText(message);

			builder.setView(choose_view);

			builder.setPositiveButton(getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Thread t = new Thread() {
								@Override
								public void run() {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											closeProgressDialog();
											openDownloadProgressDialog(filename);
										}
									});

									((MessageService) service).setDownloadFile(
											filename, true);

									((MessageService) service)
											.setDownloadFileType(1);
									boolean ret = ((MessageService) service)
											.send(cmd
													.DownloadFile(
															filename,
															position,
															1,
															3)
													.toString());

									if (ret == false) {
										getActivity().runOnUiThread(
												new Runnable() {
													@Override
													public void run() {
														closeProgressDialog();
														Toast
																.makeText(
																		getActivity(),
																		getString(R.string.send_command_fail),
																		Toast.LENGTH_SHORT)
																.show();

													}
												});
									}
								}
							};
							t.start();
						}
					});
			builder.setNegativeButton(getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							startDownloadThumbnail();

						}
					});

			builder.show().setCanceledOnTouchOutside(false);
		} catch (Exception e) {

		}
	}
	/**
	 * Set when a select-dialog button starts an action; the dismiss listener restarts thumbnail
	 * downloads only while it is still false, that is, when the dialog closed without a choice.
	 */
	boolean gl_isCancelByOption = false;
	/**
	 * Stops repeated taps on the stream button from launching playback twice; it is reset each
	 * time the dialog is built.
	 */
	boolean isRTSPclick = false;
	
	boolean gl_IndexDownloadFinish = false;
	
	/**
	 * Offers three actions for a tapped file while the thumbnail queue is stopped: download,
	 * stream and delete. Dismissing without an action restarts the queue.
	 */
	private void openSelectDialog(String title, String message,
			final String filename) {
		
		try {
			CamAlertDialog.Builder builder = new CamAlertDialog.Builder(
					getActivity());

			builder.setTitle(title);

			gl_isCancelByOption = false;
			View choose_view = getLayoutInflater(null).inflate(
					R.layout.layout_dialog, null);
			TextView text_message = (TextView) choose_view
					.findViewById(R.id.text_message);
			text_message.setText(message);

			isRTSPclick = false;
			builder.setView(choose_view);

			builder.setPositiveButton(getString(R.string.download),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Needs at least 200 MB free, since getSDCardFreeSize returns MB.
							// Below that only a toast appears and gl_isCancelByOption stays false,
							// so the later dismiss restarts thumbnails.
							long size = getSDCardFreeSize();
							if (size < 200) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast
												.makeText(
														getActivity(),
														getString(R.string.less_than_available_space),
														Toast.LENGTH_SHORT)
												.show();
									}
								});

							} else {
								gl_isCancelByOption = true;
								// After 200 ms the video's jpg is requested first, for example
								// "rec.mp4" becomes "rec.jpg", and the tag-2 finish then starts
								// the video itself; gl_currentDownloadFile keeps the video name
								// for that step.
								gl_uiHandler.postDelayed(new Runnable() {

									@Override
									public void run() {
										String tmpNameSelect = "";
										if (filename.contains("avi")) {
											tmpNameSelect = filename.replace(
													"avi", "jpg");
										} else if (filename.contains("mp4")) {
											tmpNameSelect = filename.replace(
													"mp4", "jpg");
										}

										final String tmpName = tmpNameSelect;
										gl_currentDownloadFile = filename;
										Thread t = new Thread(new Runnable() {
											@Override
											public void run() {
												((MessageService) service)
														.setDownloadFile(
																tmpName, false);
												((MessageService) service)
														.setDownloadFileType(6);
												((MessageService) service)
														.send(cmd
																.DownloadFile(
																		tmpName,
																		0,
																		5,
																		2)
																.toString());
											}
										});
										t.start();
									}
								}, 200);

							}
						}

					});

			// Launches playback for a result, so onActivityResult resumes the thumbnail queue when
			// it returns.
			builder.setNegativeButton(getString(R.string.rtsp),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (isRTSPclick == false) {
								isRTSPclick = true;
								gl_isCancelByOption = true;
								gl_isopenRtsp = true;
								Intent i = new Intent(getActivity(),
										RTSPClient2.class);
								i.putExtra("isPlayback", true);
								i.putExtra("playbackFile", filename);
								i.putExtra("type", 1);
								startActivityForResult(i,
										RTSPCLIENT_ACTIVITY_RESULT_CODE);
							}
						}
					});
			// Sends DeleteFile on a worker and sets gl_isCancelByOption so the dismiss does not
			// restart thumbnails; a failed send closes the spinner and shows a toast.
			builder.setNeutralButton(getString(R.string.delete),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Thread t = new Thread() {
								@Override
								public void run() {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											openProgressDialog(
													getString(R.string.get_data),
													getString(R.string.please_wait));
										}
									});
									((MessageService) service).setDownloadFile(
											filename, false);
									boolean ret = ((MessageService) service)
											.send(cmd
													.DeleteFile(filename,
															1)
													.toString());
									if (ret == false) {
										getActivity().runOnUiThread(
												new Runnable() {
													@Override
													public void run() {
														closeProgressDialog();
														Toast
																.makeText(
																		getActivity(),
																		getString(R.string.send_command_fail),
																		Toast.LENGTH_SHORT)
																.show();
													}
												});
									}
								}
							};
							t.start();
							gl_isCancelByOption = true;

						}
					});
			final CamAlertDialog tmpDialog = builder.show();
			tmpDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (gl_isCancelByOption == false) {
								downloadFileUtil.setForceStopFlag(false);
								Thread t = new Thread(new Runnable() {
									@Override
									public void run() {
										if (downloadFileUtil != null)
											downloadFileUtil.StartDownload();
									}
								});
								t.start();
							}
						}
					});

			// Touching outside dismisses the dialog, which counts as no choice and restarts the
			// thumbnail queue.
			tmpDialog.setCanceledOnTouchOutside(true);
		} catch (Exception e) {

		}
	}

	
	// 得到剩余内存空间多少M.
	public long getSDCardFreeSize() {
		// Available blocks times block size, divided by 1024 twice: 51200 blocks of 4096 bytes
		// give 200. It returns 0 when external storage is not mounted, which fails the 200 MB
		// check.
		long freeMb = 0;
		long blockSize = 0;
		long availableBlocks = 0;
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			File pathFile = Environment.getExternalStorageDirectory();
			StatFs statfs = new StatFs(pathFile.getPath());
			blockSize = statfs.getBlockSize();
			availableBlocks = statfs.getAvailableBlocks();
			freeMb = (availableBlocks * blockSize) / 1024 / 1024;
		}
		return freeMb;

	}

	/**
	 * Posts to the UI thread so any thread may call it; it does nothing when no layout was set,
	 * and an exception from a detached fragment is swallowed.
	 */
	private void openProgressLayout(boolean isOpen) {
		try {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (ll_progress != null) {

						if (isOpen) {
							ll_progress.setVisibility(View.VISIBLE);
						} else {
							ll_progress.setVisibility(View.GONE);
						}
					}
				}
			});
		} catch (Exception e) {

		}

	}

	/**
	 * Per-row state; the receiver's renew-list branch sets its update flag and its local thumbnail
	 * path.
	 */
	class ImageObject {

		private ImageView iv;

		private boolean mIsupdate;

		private int mResId = 0;
		private int mPosition = 0;
		private String mPath = "";

		private ImageObject(ImageView imageview, int pos, String path) {
			iv = imageview;
			mIsupdate = false;
			mResId = 0;
			mPosition = pos;
			mPath = path;
		}

		public ImageView getImageView() {
			return iv;
		}

		public boolean isUpdate() {
			return mIsupdate;
		}

		public void setUpdateTag(boolean isUpdate) {
			mIsupdate = isUpdate;

		}

		public void setResId(int resId) {
			mResId = resId;
		}

		public int getResId() {
			return mResId;
		}

		public void setPath(String path) {
			mPath = path;
		}

		public String getPath() {
			return mPath;
		}

		public void clearImageView() {
			iv = null;
		}
	}

	private void addItemInList(int position, int count) {
		if (downloadFileUtil != null) {
		}
	}

	/**
	 * Queues one row's jpg as a PROTECT_THUMBNAIL DownloadObject tagged with its position, for
	 * example "r.avi" becomes "r.jpg". A position past the end of filesList throws inside the try
	 * and is skipped.
	 */
	private void addItemInList(int position) {
		if (downloadFileUtil != null) {

			try {
				String tmpName = (String) filesList.get(position).get("text");
				if (tmpName != null) {

					DownloadObject obj = new DownloadObject(tmpName.replace(
							".avi", ".jpg").replace(".mp4", ".jpg"),
							DownloadFileUtil.PROTECT_THUMBNAIL, position);
					downloadFileUtil.putNodeFile(obj,
							DownloadFileUtil.PROTECT_THUMBNAIL);
				}
			} catch (Exception e) {

			}

		}
	}

	/**
	 * Runs on a worker thread and queues thumbnails for the visible window from last row to first,
	 * then starts the util and hides the progress layout. The first pass after a reset also clears
	 * the util's download state and force-stop flag, while later passes only lower the put flag
	 * and start. Without a util it only hides the layout.
	 */
	Runnable addThumbnailItem = new Runnable() {
		@Override
		public void run() {
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					int tmpTop = 0;
					int tmpBot = 0;
					
					Log.d("ming", "addThumbnailItem");
					if (downloadFileUtil == null) {
						try {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (ll_progress != null) {
										ll_progress.setVisibility(View.GONE);
										Log.d("Allen",
												"setrl_progress_wait.setVisibility(View.GONE) 1111");
									}
								}
							});
						} catch (Exception e) {

						}
					} else {
						Log.d("ming", "gl_isAdditemByRenewList = " + gl_isAdditemByRenewList);
						if (gl_isAdditemByRenewList) {

							gl_isAdditemByRenewList = false;
							if (downloadFileUtil != null) {
								downloadFileUtil.setPutThumbnailFlag(true);
								
								downloadFileUtil
										.setDownloadState(false);
							}
							Log.d("ming", "test = " );
							tmpTop = gl_listFirstVisibleItem;
							// Inclusive bottom row: first visible 4 with count 6 queues rows 9
							// down to 4.
							tmpBot = tmpTop + gl_listVisibleItemCount - 1;
							for (int i = tmpBot; i >= tmpTop; i--) {
								addItemInList(i);
							}
							
							downloadFileUtil.setForceStopFlag(false);
							downloadFileUtil.setPutThumbnailFlag(false);
							downloadFileUtil.StartDownload();

							openProgressLayout(false);
							try {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (ll_progress != null) {
											ll_progress.setVisibility(View.GONE);
										}
									}
								});
							} catch (Exception e) {

							}

						} else {
							tmpTop = gl_listFirstVisibleItem;
							tmpBot = tmpTop + gl_listVisibleItemCount - 1;
							for (int i = tmpBot; i >= tmpTop; i--) {

								if (downloadFileUtil != null)
									addItemInList(i);
							}
							
							downloadFileUtil.setPutThumbnailFlag(false);
							downloadFileUtil.StartDownload();

							try {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (ll_progress != null) {
											ll_progress.setVisibility(View.GONE);
										}
									}
								});
							} catch (Exception e) {

							}
						}

					}

				}
			});
			t.start();

		}

	};

	/**
	 * Clears force-stop on the calling thread, then starts the queue on a worker.
	 */
	private void startDownloadThumbnail() {
		downloadFileUtil.setForceStopFlag(false);

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {

				if (downloadFileUtil != null)
					downloadFileUtil.StartDownload();
			}
		});
		t.start();
	}

	/**
	 * Every send casts this to MessageService, so it must be one and must be set before any
	 * command path runs.
	 */
	public void setService(Service s) {
		service = s;
	}

	public void setLayout(RelativeLayout layout) {
		// onReceive and the BROADCAST_DOWNLOAD branch use this layout without a null check, so it
		// must be set before broadcasts arrive.
		ll_progress = layout;
	}

	public void setDownloadFileUtil(DownloadFileUtil util) {
		downloadFileUtil = util;
		// Also fixes the util's thumbnail type to PROTECT_THUMBNAIL; a null util throws here.
		downloadFileUtil.setDownloadThumbnailType(DownloadFileUtil.PROTECT_THUMBNAIL);
	}

	/**
	 * Performs the same reset as onStart, without the lifecycle call.
	 */
	public void setOnStart() {
		gl_listFirstVisibleItem = 0;
		gl_listVisibleItemCount = 3;
		gl_listTotalItemCount = 0;
		gl_isopenRtsp = false;
		gl_currentDownloadFile = "";
		gl_isAdditemByRenewList = true;
		gl_timeset = System.currentTimeMillis();
		gl_retry_base_time = System.currentTimeMillis();
	}

	// update view---------------------------------------------------

	ProgressDialog gl_loading_view;

	/**
	 * True after a start or a list refetch; the next addThumbnailItem pass does the full reset and
	 * sets it back to false.
	 */
	boolean gl_isAdditemByRenewList = false;

	/**
	 * Shows a non-cancelable loading dialog, redraws the grid, and dismisses the dialog after 1 s.
	 * It reposts itself every 5 s while gl_download_thumbnail_index is below gl_record_file_count.
	 */
	Runnable UpdateUIDataRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				gl_loading_view = ProgressDialog.show(
						getActivity(),
						getString(R.string.loading),
						getString(R.string.update_view_please_wait),
						false, false);

				gl_loading_view.setCancelable(false);
				gl_loading_view.setCanceledOnTouchOutside(false);

				gridViewAdapter.notifyDataSetChanged();

				checkDownloadHandler.postDelayed(UpdateUILoadingOffRunnable,
						1000);

				if (gl_download_thumbnail_index < gl_record_file_count) {

					checkDownloadHandler.postDelayed(UpdateUIDataRunnable, 5000);
				}
			} catch (Exception e) {

			}
		}
	};

	Runnable UpdateUILoadingOffRunnable = new Runnable() {

		@Override
		public void run() {
			// Dismisses the dialog that UpdateUIDataRunnable assigned just before posting this.
			gl_loading_view.dismiss();
		}
	};

}
