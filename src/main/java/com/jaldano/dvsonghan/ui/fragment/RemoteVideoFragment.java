/*
 * Lists the video files recorded on a camera device in a grid, loads a thumbnail for each row, and
 * lets the user download, stream or delete a file. addItem reads a comma-separated list file into
 * filesList and sorts it by name, then addThumbnailItem queues downloads through DownloadFileUtil
 * for the rows on screen, and getView shows a thumbnail once its JPEG on disk is complete. Most
 * control passes through one BroadcastReceiver: an item click broadcasts BROADCAST_DOWNLOAD, which
 * pauses thumbnail loading and opens a choice dialog, and the service's progress, status, finish
 * and delete broadcasts come back to the same receiver. A file download runs in two steps, first
 * its jpg and then, when that finishes with tag 2, the video itself. The service, the progress
 * overlay and the download helper come in through setters, and onReceive uses ll_progress without
 * a null check, so setLayout must run before any broadcast arrives.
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

/**
 * Its fields are written from the UI thread, from gl_uiHandler callbacks and from plain worker
 * threads alike.
 */
public class RemoteVideoFragment extends BaseFragment {

    /**
     * Request code for the RTSP player; onActivityResult matches on it to restart thumbnail
     * loading once the player closes.
     */
    static final int RTSPCLIENT_ACTIVITY_RESULT_CODE = 0;
    /**
     * Seconds during which a "reading" reply in the list file makes addItem ask for the list
     * again; 15 gives a window of 15 * 1000 = 15000 ms.
     */
    private final static int GET_SD_CARD_RETRY_SECOND = 15;

	/**
	 * Filled by ButterKnife.inject in initUI and set back to null by ButterKnife.reset in
	 * onDestroyView.
	 */
	@InjectView(R.id.image_no_data)
	ImageView mImageNoData;
	@InjectView(R.id.gridView)
	GridView mGridView = null;

    BitmapFactory.Options options;
    /**
     * Created in initData, so UpdateUIDataRunnable and UpdateUILoadingOffRunnable must not be
     * posted before initData has run.
     */
    Handler checkDownloadHandler;
    DownloadFileUtil downloadFileUtil;
    DeviceCommand cmd = new DeviceCommand();
    SimpleAdapter gridViewAdapter;
    Bitmap[] gl_thumbnail;
    /**
     * Holds one slot per row; addItem reallocates it at filesList.size(), getView fills empty
     * slots, and BROADCAST_RENEW_LIST indexes it by the broadcast position.
     */
    private ImageObject[] imArray;
    private LayoutInflater mInflater;
    /**
     * Backs the grid; each row map holds "image" (a drawable id), "text" (the file name) and
     * "thumbnailFinish" (a Boolean that getView reads).
     */
    private List<Map<String, Object>> filesList;
    /**
     * Cast to MessageService at every use, so setService has to be given a MessageService.
     */
    private Service service;
    ProgressDialog gl_loading_view;
    RelativeLayout ll_progress;
    /**
     * True until onResume; BROADCAST_STREAM_VIDEO opens the player only while this is false.
     */
    private boolean isPause = true;
    /**
     * Horizontal download dialog; broadcast_download_percent moves its bar and closeProgressDialog
     * dismisses it.
     */
    ProgressDialog pDialog;
    /**
     * Offset for resuming a video download; downloadFile sets it to 0, a DOWNLOAD_BROKEN status
     * with a nonzero "pos" overwrites it, and the tag 3 failure passes it to
     * openDownloadContinueDialog.
     */
    private int gl_download_pos = 0;
    long gl_timeset = 0;
    boolean isFromPreview = false;
    long gl_retry_base_time = 0;
    /**
     * Holder for the single fragment that getInstance hands out.
     */
    private static RemoteVideoFragment instance = null;

    /**
     * Number of video rows from the last full addItem pass, capped at 10000; UpdateUIDataRunnable
     * reposts itself while gl_download_thumbnail_index is still below it.
     */
    int gl_record_file_count = 0;

    int gl_download_thumbnail_index = 0;
    private boolean gl_bGetThumbnail = false;

    private boolean gl_bool_isDownloadThumbnail = true;

    private boolean gl_bool_isStartDownloadFile = false;
    private boolean isDownloadReceiveData = false;

    /**
     * Bound to the looper of the thread that builds the fragment; delayed work such as
     * addThumbnailItem, the list retries and the select dialog's download start is posted here.
     */
    Handler gl_uiHandler = new Handler();
    /**
     * Start of the SD card retry window; 0 means that no "reading" reply has been seen yet.
     */
    long gl_retryTimeStart = 0;

    /**
     * Outcome of the last BROADCAST_DOWNLOAD_FILE status; on the finish broadcast it decides
     * whether to go on to the video (tag 2) or to report success (tag 3).
     */
    boolean gl_isDownloadFinish = false;
    boolean gl_isDownLoadCmdFail = false;
    /**
     * Video name picked in the select dialog; its extension decides how the finished jpg name is
     * turned back into a video name.
     */
    String gl_currentDownloadFile = "";
    boolean gl_isopenRtsp = false;

    /**
     * Together with the next two fields, mirrors the grid's visible window as last reported by
     * onScroll; addThumbnailItem queues rows firstVisible through firstVisible + visibleCount - 1.
     */
    int gl_listFirstVisibleItem = 0;
    int gl_listVisibleItemCount = 0;
    int gl_listTotalItemCount = 0;

    /**
     * True after onStart, setOnStart or a successful delete; the next addThumbnailItem pass then
     * resets DownloadFileUtil's flags before queueing, and clears this field.
     */
    boolean gl_isAdditemByRenewList = false;
    /**
     * Set once a select-dialog button has started an action, so that the dismiss listener restarts
     * thumbnail loading only when no option was taken.
     */
    boolean gl_isCancelByOption = false;

    /**
     * Stops one select dialog from opening the RTSP player twice.
     */
    boolean isRTSPclick = false;

    /**
     * Set through setDownloadIndexTag; BROADCAST_GET_VIDEO_LIST reloads the list only while it is
     * true.
     */
    boolean gl_IndexDownloadFinish = false;

    /**
     * Resets the scroll window to the first three rows and marks the next thumbnail pass as the
     * first for a fresh list; setOnStart repeats these assignments for outside callers.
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

	/**
	 * Creates the fragment lazily on the first call and returns that same static instance on every
	 * later call.
	 */
	public static RemoteVideoFragment getInstance() {
		if (instance == null) {
			instance = new RemoteVideoFragment();
		}
		return instance;
	}

    /**
     * Any result for the RTSP request code restarts thumbnail loading, which the item tap stopped
     * by setting the force-stop flag; resultCode and data are not read, and downloadFileUtil must
     * be set by then.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RTSPCLIENT_ACTIVITY_RESULT_CODE) {
            isFromPreview = true;
            downloadFileUtil.setForceStopFlag(false);
            downloadFileUtil.StartDownload();
        }
    }

    @Override
    protected void initUI(View rootView) {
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
     * Asks the device for a whole video file on a worker thread and opens the progress dialog on
     * the UI thread; when the fragment is detached, getActivity() returns null and the surrounding
     * catch blocks absorb the resulting exception.
     */
    private void downloadFile(final String filename) {
        Log.d("Corvin", "downloadFile 000000000=" + filename);
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            closeProgressDialog();
                            openDownloadProgressDialog(filename);
                        }
                    });
                } catch (Exception e) {
                }
                ((MessageService) service).setDownloadFile(filename, false);
                ((MessageService) service).setDownloadFileType(0);

                gl_isDownLoadCmdFail = false;
                // Requests the file from offset 0; openDownloadContinueDialog sends the same
                // command with the saved offset in its place.
                boolean ret = ((MessageService) service).send(cmd.DownloadFile(filename, 0, 0, 3).toString());
                // Cleared so that a later DOWNLOAD_BROKEN status carrying pos 0 leaves the resume
                // point at the start of the file.
                gl_download_pos = 0;
                // When the send fails, the dialog that was just opened is closed and a toast is
                // shown; no retry follows.
                if (!ret) {
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeProgressDialog();
                                Toast.makeText(getActivity(), getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }
        };
        t.start();
    }

    /**
     * Sends on a new thread so that callers on the UI thread, such as the one-second retry in
     * BROADCAST_GET_VIDEO_LIST, do not wait for send; its result is dropped.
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
    @Override
    protected void initData() {
        mInflater = LayoutInflater.from(getActivity());

        registerReceivers();
        checkDownloadHandler = new Handler();

        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Created once here; later loads clear and refill this same list, so the adapter keeps
        // pointing at it.
        filesList = new ArrayList<Map<String, Object>>();

        // getView below is overridden and never calls super, so rows are bound only there and the
        // from/to key mapping plays no part in what is shown.
        gridViewAdapter = new SimpleAdapter(getActivity(),
                filesList,
                R.layout.gridview_item,
                new String[]{"image", "text"},
                new int[]{R.id.image, R.id.text}
        ) {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                ViewHolder mHolder;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.gridview_item, null);
                    mHolder = new ViewHolder();
                    mHolder.image = (ImageView) convertView.findViewById(R.id.image);
                    mHolder.text = (TextView) convertView.findViewById(R.id.text);
                    convertView.setTag(mHolder);
                } else {
                    mHolder = (ViewHolder) convertView.getTag();
                }

                // imArray must already have been sized by addItem to cover every row position the
                // grid asks for.
                if (imArray[position] == null) {
                    imArray[position] = new ImageObject(null, 0, "");
                }

                mHolder.text.setText("" + filesList.get(position).get("text"));

                // Maps the row name to its local thumbnail, for example "clip01.mp4" to
                // Const.download_path + "/tmp/record/clip01.jpg".
                File f = new File(Const.download_path + "/tmp/record/" + ((String) filesList.get(position).get("text")).replace(".avi", ".jpg").replace(".mp4", ".jpg"));

                // Rows once found complete skip the byte check below and load straight from disk.
                boolean tmpThumbnailFlag = (Boolean) filesList.get(position).get("thumbnailFinish");

                if (tmpThumbnailFlag) {
                    Picasso.with(getActivity()).load(f).resize(240, 135).into(mHolder.image);
                } else {
                    if (f.exists()) {
                        // Reads the whole file into memory to look at its last two bytes; an empty
                        // file makes bytes.length - 2 negative, the index throws, and the catch
                        // falls back to the placeholder.
                        byte[] bytes = new byte[(int) f.length()];
                        try {
                            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f));
                            buf.read(bytes, 0, bytes.length);
                            buf.close();

                            // A completely downloaded JPEG ends with the EOI marker FF D9
                            if (bytes[bytes.length - 2] == (byte) 0xFF && bytes[bytes.length - 1] == (byte) 0xD9) {
                                Picasso.with(getActivity()).load(f).resize(240, 135).into(mHolder.image);
                                // Recording completion in the row map sends later binds of this
                                // row through the first branch.
                                HashMap<String, Object> tmpHash = (HashMap<String, Object>) filesList.get(position);
                                tmpHash.put("thumbnailFinish", true);
                            } else {
                                // A partly written thumbnail shows the placeholder until a later
                                // bind finds the file complete.
                                Picasso.with(getActivity()).load(R.drawable.def_photo_img).resize(240, 135).into(mHolder.image);
                            }
                        } catch (Exception e) {
                            Picasso.with(getActivity()).load(R.drawable.def_photo_img).resize(240, 135).into(mHolder.image);
                        }
                    } else {
                        Picasso.with(getActivity()).load(R.drawable.def_photo_img).resize(240, 135).into(mHolder.image);
                    }
                }

                return convertView;
            }
        };

        mGridView.setAdapter(gridViewAdapter);

        // When scrolling stops, cancels any pending pass and posts addThumbnailItem 500 ms later,
        // so several quick stops lead to one pass; nothing is posted while onScroll has reported
        // no rows.
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        gl_uiHandler.removeCallbacks(addThumbnailItem);
                        if (gl_listTotalItemCount != 0) {
                            // Set to true while waiting; addThumbnailItem sets it back to false
                            // just before StartDownload.
                            downloadFileUtil.setPutThumbnailFlag(true);
                            gl_uiHandler.postDelayed(addThumbnailItem, 500);
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                gl_listFirstVisibleItem = firstVisibleItem;
                gl_listVisibleItemCount = visibleItemCount;
                gl_listTotalItemCount = totalItemCount;
            }
        });

        // A tap only broadcasts BROADCAST_DOWNLOAD with the file name and position, and this
        // fragment's own receiver then handles that action.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                Intent intent = new Intent("BROADCAST_DOWNLOAD");
                intent.putExtra("filename", (String) (filesList.get(position)).get("text"));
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
     * Called once the file list index is ready: stores the flag and, one second later on
     * gl_uiHandler, loads Const.file_list_path into the grid, and addItem in turn schedules the
     * first thumbnail pass.
     */
    public void setDownloadIndexTag(boolean tag) {
        Log.d("Corvin", "video setDownloadIndexTag 00000");
        gl_IndexDownloadFinish = tag;
        gl_uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                addItem(Const.file_list_path);
                // An empty list has no thumbnails to wait for.
                if (!filesList.isEmpty()) {
                    openProgressLayout(true);
                }
            }
        }, 1000);
    }
    /**
     * One receiver serves every action and dispatches on the action string; registration happens
     * once from initData and onDestroyView undoes it.
     */
    private void registerReceivers() {
        context.registerReceiver(receiver, new IntentFilter("BROADCAST_GET_VIDEO_LIST"));
        context.registerReceiver(receiver, new IntentFilter("BROADCAST_DOWNLOAD"));
        context.registerReceiver(receiver, new IntentFilter("BROADCAST_DOWNLOAD_FILE"));
        context.registerReceiver(receiver, new IntentFilter("BROADCAST_DOWNLOAD_FILE_FINISH"));
        context.registerReceiver(receiver, new IntentFilter("BROADCAST_DELETE_FILE"));
        context.registerReceiver(receiver, new IntentFilter("BROADCAST_STREAM_VIDEO"));
        context.registerReceiver(receiver, new IntentFilter("broadcast_download_percent"));
        context.registerReceiver(receiver, new IntentFilter("broadcast_socket_connect"));
        context.registerReceiver(receiver, new IntentFilter("BROADCAST_SD_CARD_NO_SPACE"));
        context.registerReceiver(receiver, new IntentFilter("BROADCAST_RENEW_LIST"));
    }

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
		ButterKnife.reset(this);
		context.unregisterReceiver(receiver);
	}

    /**
     * Shown when the device still replies "reading" after the retry window; the OK button only
     * closes the dialog.
     */
    private void showGetSDCardFailDialog() {
        CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(context);
        dialog.setTitle(getString(R.string.sdcard_is_reading));
        dialog.setMessage(getString(R.string.please_try_later));
        dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.setIsError(true);
        dialog.show().setCanceledOnTouchOutside(false);
    }

    /**
     * Determinate 0 to 100 dialog that the user cannot dismiss; it closes only through
     * closeProgressDialog, which the next broadcast other than a percent update triggers.
     */
    private void openDownloadProgressDialog(String filename) {
        pDialog = new ProgressDialog(context);
        pDialog.setTitle(filename + " " + getString(R.string.downloading));
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pDialog.setMax(100);
        pDialog.setCancelable(false);
        // A null format hides the "current/max" count text, leaving only the bar and the
        // percentage.
        pDialog.setProgressNumberFormat(null);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.show();
    }

    /**
     * Drops every broadcast while getUserVisibleHint() is false; each accepted one first dismisses
     * the loading dialog and hides ll_progress, whatever its action.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {

            if(!getUserVisibleHint()){
                return;
            }

            LoadingDialog.dismiss();

            ll_progress.setVisibility(View.GONE);

            String action = intent.getAction();

            if (action.equals("broadcast_download_percent")) {
                int percent = intent.getIntExtra("percent", 0);
                // pDialog stays null until the first download dialog has been opened.
                if (pDialog != null) {
                    pDialog.setProgress(percent);
                }
            } else {

                // Every action except percent updates closes both dialogs first, so any status,
                // finish or delete broadcast ends the progress display.
                closeProgressDialog();


                if (action.equals("BROADCAST_GET_VIDEO_LIST")) {

                    // Reloads only after setDownloadIndexTag(true): empties the rows, sends
                    // DownloadFileFinish("filelist.txt", 7) on a worker thread, clears Picasso's
                    // cache so thumbnails are decoded again from disk, and rereads the list from a
                    // fixed path under external storage.
                    if (gl_IndexDownloadFinish) {
                        filesList.clear();

                        Thread t = new Thread() {
                            @Override
                            public void run() {
                                final boolean ret = ((MessageService) service).send(cmd.DownloadFileFinish("filelist.txt", 7).toString());
                                // The check runs one second later on gl_uiHandler, and a failed
                                // first send is repeated once through sendCmdToDevice.
                                gl_uiHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!ret) {
                                            sendCmdToDevice(cmd.DownloadFileFinish("filelist.txt", 7));
                                        }
                                    }
                                }, 1000);
                            }
                        };
                        t.start();
                        Clear.ClearCache(Picasso.with(getActivity()));
                        addItem(Environment.getExternalStorageDirectory() + "/SMARP_DCam/file_list.txt");
                        // Thumbnail progress starts again from the first row of the reloaded list.
                        gl_download_thumbnail_index = 0;
                    }
                } else if (action.equals("BROADCAST_DOWNLOAD")) {
                    // Stops the thumbnail queue and shows the overlay, then after 700 ms a worker
                    // thread polls every 100 ms until DownloadFileUtil reports
                    // STATE_OF_DOWNLOAD_FINISH_CMD_RECEIVED or STATE_OF_NONE before it opens the
                    // select dialog.
                    final String filename = intent.getStringExtra("filename");
                    if (downloadFileUtil != null)
                        downloadFileUtil.setForceStopFlag(true);

                    ll_progress.setVisibility(View.VISIBLE);
                    gl_uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Thread checkThumbnailThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    int retrycount = 0;
                                    boolean isThumbnailDownload = true;
                                    if (downloadFileUtil != null) {
                                        // There is no time limit on this wait, and retrycount is
                                        // only written to the log; with no helper set, the dialog
                                        // opens at once.
                                        while (isThumbnailDownload) {
                                            if(downloadFileUtil.getDownloadState() != DownloadFileUtil.STATE_OF_DOWNLOAD_FINISH_CMD_RECEIVED && downloadFileUtil.getDownloadState() != DownloadFileUtil.STATE_OF_NONE) {
                                                Log.d("corvin", "Retry count =" + retrycount);
                                                try {
                                                    Thread.sleep(100);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                retrycount++;
                                            } else
                                                break;
                                        }
                                    }

                                    try {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ll_progress.setVisibility(View.GONE);
                                                openSelectDialog(getString(R.string.select_mode_title), getString(R.string.select_mode_message), filename);
                                            }
                                        });
                                    } catch (Exception e) {
                                    }
                                }
                            });
                            checkThumbnailThread.start();
                        }
                    }, 700);

                } else if (action.equals("BROADCAST_DOWNLOAD_FILE")) {

                    // Handles a status report for one transfer; tag 1 reports are ignored
                    // entirely, and for the others the status updates gl_isDownloadFinish before
                    // the report is acknowledged.
                    final String filename = intent.getStringExtra("filename");
                    // A missing status reads as 1, which matches none of the branches below and
                    // leaves gl_isDownloadFinish as it was.
                    int status = intent.getIntExtra("status", 1);
                    final int tag = intent.getIntExtra("tag", 0);
                    if (tag != 1) {
                        if (status == MessageService.DOWNLOAD_DONE) {
                            gl_isDownloadFinish = true;
                        } else if (status == 17760513) {

                            try {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), getString(R.string.device_error), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } catch (Exception e) {
                            }
                            if (filename.contains("avi")) {
                                String tmpName = "";
                                // For example "clip.avi" becomes RECORD_FILE_THUMBNAIL +
                                // "/clip.jpg".
                                if (filename.contains("avi"))
                                    tmpName = MessageService.RECORD_FILE_THUMBNAIL + "/" + filename.replace("avi", "jpg");
                                else if (filename.contains("mp4"))
                                    tmpName = MessageService.RECORD_FILE_THUMBNAIL + "/" + filename.replace("mp4", "jpg");

                                File f = new File(tmpName);
                                // The canonical path check deletes only a file that resolves
                                // inside the thumbnail folder, so a name with ".." segments cannot
                                // reach a file elsewhere.
                                if (f.exists() && isInsideFolder(new File(MessageService.RECORD_FILE_THUMBNAIL), f)) {
                                    f.delete();
                                }
                            }
                            gl_isDownloadFinish = false;
                        } else if (status == MessageService.DOWNLOAD_BROKEN) {
                            // A pos of 0 keeps the offset saved before; any other value becomes
                            // the new resume point.
                            final int pos = intent.getIntExtra("pos", 0);
                            if (pos != 0)
                                gl_download_pos = pos;

                            gl_isDownloadFinish = false;
                        }

                        // The acknowledgement DownloadFileFinish(filename, 2, tag) is built here
                        // but started only for tags 0, 2 and 3.
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ((MessageService) service).send(cmd.DownloadFileFinish(filename, 2, tag).toString());
                            }
                        });

                        if (tag == 0 || tag == 2 || tag == 3)
                            t.start();
                    }
                } else if (action.equals("BROADCAST_DOWNLOAD_FILE_FINISH")) {
                    // Finishes a step whose outcome the last status broadcast recorded in
                    // gl_isDownloadFinish; tag 2 moves on to the video, tag 3 reports the final
                    // result, and other tags do nothing further.
                    final String filename = intent.getStringExtra("filename");
                    Log.d("Corvin","BROADCAST_DOWNLOAD_FILE_FINISH filename"+filename);
                    final int tag = intent.getIntExtra("tag", 0);

                    if (tag == 2) {
                        if (gl_isDownloadFinish) {
                            // Maps the finished jpg name back with the picked video's extension,
                            // for example "clip.jpg" with "clip.mp4" current gives "clip.mp4";
                            // when the current name has neither extension the name stays empty.
                            String tmpFileName = "";
                            if (gl_currentDownloadFile.contains("avi"))
                                tmpFileName = filename.replace("jpg", "avi");
                            else if (gl_currentDownloadFile.contains("mp4"))
                                tmpFileName = filename.replace("jpg", "mp4");
                            Log.d("Corvin", "downloadFile Start=" + filename);
                            downloadFile(tmpFileName);
                        } else {
                            try {
                                MessageToast.show(getActivity(), MessageService.DOWNLOAD_BROKEN);
                            } catch (Exception ex) {
                            }
                            // A failed jpg step shows the broken toast and restarts thumbnail
                            // loading, without downloading the video.
                            startDownloadThumbnail();
                        }
                    } else if (tag == 3) {
                        if (gl_isDownloadFinish) {
                            // Clearing the current name ends the two-step download before
                            // thumbnail loading restarts.
                            gl_currentDownloadFile = "";

                            try {
                                MessageToast.show(getActivity(), MessageService.DOWNLOAD_DONE);
                            } catch (Exception ex) {
                            }
                            startDownloadThumbnail();
                        } else {
                            // Offers to resume from gl_download_pos, the last nonzero offset
                            // reported by a DOWNLOAD_BROKEN status.
                            openDownloadContinueDialog(getString(R.string.download_fail), getString(R.string.continue_downloading), filename, gl_download_pos);
                            try {
                                MessageToast.show(getActivity(), MessageService.DOWNLOAD_BROKEN);
                            } catch (Exception ex) {
                            }
                        }
                    }
                } else if (action.equals("BROADCAST_DELETE_FILE")) {
                    // Shows the status toast and lifts the force stop; status 69888 reloads the
                    // whole list, and any other status just restarts thumbnail loading.
                    int status = intent.getIntExtra("status", 1);
                    try {
                        MessageToast.show(getActivity(), status);
                    } catch (Exception ex) {
                    }
                    downloadFileUtil.setForceStopFlag(false);

                    if (status == 69888) {
                        // Makes the pass after the reload reset DownloadFileUtil's flags, as on a
                        // fresh start.
                        gl_isAdditemByRenewList = true;

                        Thread t = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
                                        }
                                    });
                                } catch (Exception e) {
                                }
                                ((MessageService) service).getList();
                                // getList is called on the service before the list command is
                                // sent; the overlay opens only if the send succeeded.
                                boolean ret = ((MessageService) service).send(cmd.GetVideoList().toString());
                                if (!ret) {
                                    try {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                closeProgressDialog();
                                            }
                                        });
                                    } catch (Exception e) {
                                    }
                                } else {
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
                } else if (action.equals("BROADCAST_STREAM_VIDEO")) {

                    // Opens the player only while the fragment is resumed and only when "live" is
                    // 0 (it defaults to 1); unlike the dialog path, it starts without a result, so
                    // onActivityResult is not involved.
                    if(!isPause) {
                        String filename = intent.getStringExtra("filename");
                        int live = intent.getIntExtra("live", 1);
                        if (live == 0) {
                            Intent i = new Intent(RemoteVideoFragment.this.context, RTSPClient2.class);
                            i.putExtra("isPlayback", true);
                            i.putExtra("playbackFile", filename);
                            i.putExtra("type", 0);
                            startActivity(i);
                        }
                    }
                } else if (action.equals("broadcast_socket_connect")) {

                } else if (action.equals("BROADCAST_RENEW_LIST")) {
                    String filename = intent.getStringExtra("filename");
                    int position = intent.getIntExtra("position", 0);
                    int filetype = intent.getIntExtra("filetype", 0);
                    // Filetype 4 marks the row's ImageObject as updated, points it at the local
                    // thumbnail and refreshes the grid; "position" defaults to 0 and must fall
                    // within imArray.
                    if (filetype == 4) {
                        imArray[position].setUpdateTag(true);
                        imArray[position].setPath(Const.download_path + "/tmp/record/" + filename.replace(".avi", ".jpg").replace(".mp4", ".jpg"));
                        gridViewAdapter.notifyDataSetChanged();
                    }
                } else if (action.equals("BROADCAST_SD_CARD_IS_READING")) {
                    closeProgressDialog();
                } else if (action.equals("BROADCAST_SD_CARD_DOES_NOT_EXIST")) {
                    closeProgressDialog();
                } else if (action.equals("BROADCAST_SD_CARD_NO_SPACE")) {
                    // The size in the toast comes from the "space" extra, read as bytes and 0 when
                    // missing.
                    int space = intent.getIntExtra("space", 0);
                    try {
                        Toast.makeText(getActivity(), getString(R.string.sd_not_enough) + " (" + getString(R.string.file_needs) + " " + space + " bytes)", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                }
            }
        }

    };

    /**
     * Shows a blocking loading dialog, refreshes the grid, schedules the dialog's dismissal one
     * second later, and posts itself again every 5000 ms while rows without thumbnails remain.
     */
    Runnable UpdateUIDataRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                gl_loading_view = ProgressDialog.show(getActivity(), getString(R.string.loading), getString(R.string.update_view_please_wait), false, false);
            } catch (Exception ex) {

            }
            gl_loading_view.setCancelable(false);
            gl_loading_view.setCanceledOnTouchOutside(false);
            gridViewAdapter.notifyDataSetChanged();
            checkDownloadHandler.postDelayed(UpdateUILoadingOffRunnable, 1000);
            if (gl_download_thumbnail_index < gl_record_file_count)
                checkDownloadHandler.postDelayed(UpdateUIDataRunnable, 5000);
        }
    };
    /**
     * Dismisses the dialog that UpdateUIDataRunnable opened, so it must only run after that
     * runnable.
     */
    Runnable UpdateUILoadingOffRunnable = new Runnable() {

        @Override
        public void run() {
            gl_loading_view.dismiss();
        }
    };

    /**
     * Posted 10 ms after a list load or 500 ms after scrolling stops; on a worker thread it queues
     * the visible rows' thumbnails from the bottom row up, starts DownloadFileUtil, and hides the
     * overlay in every branch.
     */
    Runnable addThumbnailItem = new Runnable() {

        @Override
        public void run() {

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d("tolan", "addThumbnailItem");
                    // With no download helper there is nothing to queue, so only the overlay is
                    // hidden.
                    if (downloadFileUtil == null) {

                        try {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ll_progress != null) {
                                        ll_progress.setVisibility(View.GONE);
                                        Log.d("Corvin", "setrl_progress_wait.setVisibility(View.GONE) 1111");
                                    }
                                }
                            });
                        } catch (Exception ex) {

                        }

                    } else {
                        Log.d("tolan", "gl_isAdditemByRenewList = " + gl_isAdditemByRenewList);
                        if (gl_isAdditemByRenewList) {
                            gl_isAdditemByRenewList = false;

                            if (downloadFileUtil != null) {

                                // The first pass for a fresh list holds the put flag true and
                                // resets the download state while rows are queued.
                                downloadFileUtil.setPutThumbnailFlag(true);
                                downloadFileUtil.setDownloadState(false);
                            }

                            Log.d("tolan", "test = ");
                            int tmpTop = gl_listFirstVisibleItem;
                            // For example, with first visible 4 and 6 visible, rows 9 down to 4
                            // are queued; with onStart's default of 3 visible but only 2 rows, row
                            // 2 fails inside addItemInList and is skipped.
                            int tmpBot = tmpTop + gl_listVisibleItemCount - 1;
                            for (int i = tmpBot; i >= tmpTop; i--) {
                                Log.d("tolan", "aaa = " + i);
                                addItemInList(i);

                            }

                            // Clearing the force stop here lets loading restart after a select
                            // dialog stopped it; the later-pass branch below leaves that flag as
                            // it is.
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
                            } catch (Exception ex) {

                            }

                        } else {
                            int tmpTop = gl_listFirstVisibleItem;
                            int tmpBot = tmpTop + gl_listVisibleItemCount - 1;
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
                            } catch (Exception ex) {

                            }

                        }

                    }
                }
            });
            t.start();
        }
    };

    /**
     * pDialog is dismissed only if it exists and is showing, so this can be called when no
     * download dialog is open; the shared LoadingDialog is dismissed as well.
     */
    private void closeProgressDialog() {
        Log.d("Corvin", "downloadFile close=");
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }

        LoadingDialog.dismiss();
    }

    /**
     * Shows the shared LoadingDialog with the title only; msg is not displayed.
     */
    private void openProgressDialog(String title, String msg) {
        LoadingDialog.show(context, title);
    }

    /**
     * Appends a row for every line of the list file whose first comma field names a .avi or .mp4
     * file, then sorts, resizes imArray, refreshes the grid and either shows the no-data image or
     * schedules the first thumbnail pass; only the BROADCAST_GET_VIDEO_LIST path clears filesList
     * beforehand.
     */
    private void addItem(String path) {
        File file = new File(path);

        if (file.exists()) {
            FileInputStream is;
            try {

                is = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // An unreadable file leaves the rows as they were and only hides the overlay.
                openProgressLayout(false);
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = "";
            int total_count = 0;
            // Ends at end of file or at any exception while reading or parsing, which sets line to
            // null and keeps the rows read so far.
            while (line != null) {
                try {
                    line = reader.readLine();
                    if (line == null)
                        break;

                    String[] result = line.split(",");
                    Log.d("Corvin", "result name  =" + result[0]);

                    // A line whose name contains "txt" is skipped before the error check, so it
                    // never becomes a row.
                    if (result[0].contains("txt")) {
                        continue;
                    } else if (!result[0].contains("error")) {
                        if (result[0].contains(".avi") || result[0].contains(".mp4")) {
                            Map<String, Object> filesMap = new HashMap<String, Object>();
                            filesMap.put("image", R.drawable.def_photo_img);
                            filesMap.put("text", result[0]);
                            filesMap.put("thumbnailFinish", false);
                            filesList.add(filesMap);
                            total_count++;
                        }
                    } else {
                        // Error lines choose their reaction by text: one containing "exist" shows
                        // the insert-SD-card toast and reading continues, while one containing
                        // "reading" starts the retry handling.
                        if (result[0].contains("exist")) {
                            try {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), getString(R.string.please_input_sdcard), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } catch (Exception e) {
                            }
                        } else if (result[0].contains("reading")) {
                            // The retry window starts at the first "reading" reply.
                            if (gl_retryTimeStart == 0) {
                                gl_retryTimeStart = System.currentTimeMillis();
                            }
                            // Within 15000 ms of the first "reading" reply, a new list request
                            // goes out one second later; after that the failure dialog is shown
                            // instead.
                            if (System.currentTimeMillis() - gl_retryTimeStart < (GET_SD_CARD_RETRY_SECOND * 1000)) {
                                gl_uiHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Thread t = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((MessageService) service).send(cmd.GetVideoList().toString());
                                            }
                                        });
                                        t.start();
                                    }
                                }, 1000);
                            } else {
                                showGetSDCardFailDialog();
                            }
                            openProgressLayout(false);
                            // Returns before sorting and refreshing, and rows already appended
                            // stay in filesList.
                            return;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    line = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    line = null;
                }
            }
            // Only the stored count is capped at 10000; filesList itself is not shortened.
            if (total_count >= 10000) {
                total_count = 10000;
            }
            // Sorts by String.compareTo, so "B.mp4" comes before "a.mp4" and "clip10.mp4" before
            // "clip9.mp4".
            Collections.sort(filesList, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
                    String name1 = (String) lhs.get("text");
                    String name2 = (String) rhs.get("text");
                    return name1.compareTo(name2);
                }
            });

            gl_record_file_count = total_count;
            // One slot for each row the adapter shows.
            imArray = new ImageObject[filesList.size()];


            // Hidden first and shown again below only when no video line was read.
            if (null != mImageNoData)
                mImageNoData.setVisibility(View.GONE);
            gridViewAdapter.notifyDataSetChanged();

            if (total_count == 0) {

                if (null != mImageNoData) {
                    mImageNoData.setVisibility(View.VISIBLE);
                }

                gridViewAdapter.notifyDataSetChanged();

                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ll_progress != null) {
                                ll_progress.setVisibility(View.GONE);
                                Log.d("Corvin", "setrl_progress_wait.setVisibility(View.GONE) 1111");
                            }
                        }
                    });
                } catch (Exception ex) {

                }

            } else {
                Log.d("tolan", "addItem");
                // Cancels any pass that is still pending, so only one runs for this load.
                gl_uiHandler.removeCallbacks(addThumbnailItem);
                gl_uiHandler.postDelayed(addThumbnailItem, 10);

            }
        } else {
            // When the list file is missing, the overlay is hidden and the rows stay as they were.
            openProgressLayout(false);
        }
    }

    /**
     * Offers to resume a broken video download; OK resends DownloadFile from the saved offset with
     * setDownloadFile(filename, true) on a worker thread, Cancel restarts thumbnail loading, and
     * an exception while building the dialog, such as on a detached fragment, is swallowed.
     */
    private void openDownloadContinueDialog(String title, String message, final String filename, final int position) {
        try {
            CamAlertDialog.Builder builder = new CamAlertDialog.Builder(getActivity());
            builder.setTitle(title);
            View choose_view = getLayoutInflater(null).inflate(R.layout.layout_dialog, null);
            TextView text_message = (TextView) choose_view.findViewById(R.id.text_message);
            text_message.setText(message);
            builder.setView(choose_view);
            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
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
                            ((MessageService) service).setDownloadFile(filename, true);
                            ((MessageService) service).setDownloadFileType(0);
                            boolean ret = ((MessageService) service).send(cmd.DownloadFile(filename, position, 0, 3).toString());

                            if (!ret) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        closeProgressDialog();
                                        Toast.makeText(getActivity(), getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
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
                    dialog.dismiss();
                    startDownloadThumbnail();
                }
            });
            builder.show().setCanceledOnTouchOutside(false);
        } catch (Exception ex) {

        }
    }

    /**
     * Offers Download, RTSP and Delete for one file; closing the dialog without starting any of
     * them restarts the thumbnail loading that BROADCAST_DOWNLOAD stopped.
     */
    private void openSelectDialog(String title, String message, final String filename) {
        try {
            CamAlertDialog.Builder builder = new CamAlertDialog.Builder(getActivity());
            builder.setTitle(title);
            gl_isCancelByOption = false;
            View choose_view = getLayoutInflater(null).inflate(R.layout.layout_dialog, null);
            TextView text_message = (TextView) choose_view.findViewById(R.id.text_message);
            text_message.setText(message);

            isRTSPclick = false;
            builder.setView(choose_view);
            builder.setPositiveButton(getString(R.string.download), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Free space is measured in megabytes; below 200 only a toast is shown, and
                    // gl_isCancelByOption stays false, so the dismiss that follows restarts
                    // thumbnail loading.
                    long size = getSDCardFreeSize();
                    if (size < 200) {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), getString(R.string.less_than_available_space), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        gl_isCancelByOption = true;
                        // 200 ms later it turns the video name into its jpg name, for example
                        // "clip.avi" into "clip.jpg", keeps the video name for the tag 2 finish
                        // step, and requests the jpg with type 5.
                        gl_uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                String tmpNameSelect = "";
                                if (filename.contains("avi"))
                                    tmpNameSelect = filename.replace("avi", "jpg");
                                else if (filename.contains("mp4"))
                                    tmpNameSelect = filename.replace("mp4", "jpg");

                                final String tmpName = tmpNameSelect;
                                gl_currentDownloadFile = filename;
                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((MessageService) service).setDownloadFile(tmpName, false);
                                        ((MessageService) service).setDownloadFileType(5);
                                        ((MessageService) service).send(cmd.DownloadFile(tmpName, 0, 4, 2).toString());
                                    }
                                });
                                t.start();
                            }
                        }, 200);
                    }
                }
            });
            builder.setNegativeButton(getString(R.string.rtsp), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The result comes back through onActivityResult with
                    // RTSPCLIENT_ACTIVITY_RESULT_CODE, which restarts thumbnail loading.
                    if (!isRTSPclick) {
                        isRTSPclick = true;
                        gl_isCancelByOption = true;

                        gl_isopenRtsp = true;
                        Intent i = new Intent(getActivity(), RTSPClient2.class);
                        i.putExtra("isPlayback", true);
                        i.putExtra("playbackFile", filename);
                        i.putExtra("type", 0);
                        startActivityForResult(i, RTSPCLIENT_ACTIVITY_RESULT_CODE);
                    }
                }
            });
            // Shows the loading dialog and sends DeleteFile on a worker thread; if the send fails,
            // the dialog closes and a toast is shown.
            builder.setNeutralButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
                                }
                            });
                            ((MessageService) service).setDownloadFile(filename, false);
                            boolean ret = ((MessageService) service).send(cmd.DeleteFile(filename, 0).toString());
                            if (!ret) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        closeProgressDialog();
                                        Toast.makeText(getActivity(), getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    };
                    t.start();
                    // Set on the UI thread during the click, so the dismiss that follows does not
                    // restart thumbnail loading.
                    gl_isCancelByOption = true;
                }
            });
            CamAlertDialog tmpDialog = builder.show();
            // Runs for button clicks and for outside touches alike; only gl_isCancelByOption tells
            // them apart.
            tmpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!gl_isCancelByOption) {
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
            tmpDialog.setCanceledOnTouchOutside(true);
        } catch (Exception ex) {

        }

    }

    /**
     * Returns whole megabytes free on external storage, or 0 when it is not mounted; for example
     * 25600 available blocks times 4096 bytes gives 104857600 bytes, which is 100 MB and below the
     * 200 MB download threshold.
     */
    public long getSDCardFreeSize() {
        long freeSize = 0;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File pathFile = Environment.getExternalStorageDirectory();
            StatFs statfs = new StatFs(pathFile.getPath());

            long blockSize = statfs.getBlockSize();
            long availableBlocks = statfs.getAvailableBlocks();

            freeSize = availableBlocks * blockSize / 1024 / 1024;
        }
        return freeSize;
    }

    /**
     * Posts the visibility change to the UI thread, so worker threads can call it; it has no
     * effect while detached or before setLayout.
     */
    private void openProgressLayout(final boolean isOpen) {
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

        } catch (Exception ex) {

        }
    }

    private void addItemInList(int position, int count) {

        if (downloadFileUtil != null) {
        }
    }

    /**
     * Queues the thumbnail for one row as a RECORD_THUMBNAIL DownloadObject tagged with its
     * position; any exception, such as a position past the last row, is swallowed.
     */
    private void addItemInList(int position) {

        if (downloadFileUtil != null) {
            try {
                String tmpName = (String) filesList.get(position).get("text");
                if (tmpName != null) {
                    DownloadObject obj = new DownloadObject(tmpName.replace(".avi", ".jpg").replace(".mp4", ".jpg"), DownloadFileUtil.RECORD_THUMBNAIL, position);
                    downloadFileUtil.putNodeFile(obj, DownloadFileUtil.RECORD_THUMBNAIL);
                }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Compares canonical paths with a trailing separator, so for base "/data/rec" a file
     * "/data/recordings/a.jpg" is not counted as inside; an IOException also gives false.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Clears the force stop on the calling thread, then runs StartDownload on a new thread if a
     * helper is set.
     */
    private void startDownloadThumbnail() {
        downloadFileUtil.setForceStopFlag(false);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (downloadFileUtil != null) {
                    downloadFileUtil.StartDownload();
                }
            }
        });
        t.start();
    }

    /**
     * Every later send casts this to MessageService.
     */
    public void setService(Service service) {
        this.service = service;
    }

    /**
     * onReceive uses this overlay without a null check, so it must be set before broadcasts are
     * delivered.
     */
    public void setLayout(RelativeLayout layout) {
        ll_progress = layout;
    }

    /**
     * Also switches the helper to RECORD_THUMBNAIL; passing null leaves addThumbnailItem with
     * nothing to queue.
     */
    public void setDownloadFileUtil(DownloadFileUtil util) {
        downloadFileUtil = util;
        if (downloadFileUtil != null) {
            downloadFileUtil.setDownloadThumbnailType(DownloadFileUtil.RECORD_THUMBNAIL);
        }
    }

    /**
     * Repeats onStart's resets for callers that show the fragment outside its own start.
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

    /**
     * Stored on each recycled cell through setTag, so getView finds its views without
     * findViewById.
     */
    private class ViewHolder {
        ImageView image;
        TextView text;
    }

    // File Object
    class ImageObject {
        /**
         * Per-row state; getView creates each entry with a null view, position 0 and an empty
         * path, and BROADCAST_RENEW_LIST later sets its update tag and thumbnail path.
         */
        private ImageView iv;
        private boolean mIsupdate;
        private int mResId = 0;
        private int mPosition = 0;
        private String mPath = "";

        private ImageObject(ImageView imageView, int pos, String path) {
            iv = imageView;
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
}
