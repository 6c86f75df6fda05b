/*
 * Shows the photo files held on a connected device as list rows of nine thumbnails, and lets the
 * user download, preview or delete each one through commands sent over MessageService. onCreate
 * binds the service and registers one receiver for nine actions. Once the service connects, a
 * DownloadFileUtil is made and an index request is sent, and the broadcasts that follow drive the
 * rest: BROADCAST_GET_INDEX_FILE reads a local index file into className and mListViewData, a
 * scroll that comes to rest queues thumbnails for the visible rows, and the select and preview
 * dialogs send their commands on worker threads. The thumbnail queue is paused with
 * setForceStopFlag(true) while a dialog opens and resumed with StartDownload when one is
 * dismissed. Service sends run on new threads, and UI changes come back through runOnUiThread or
 * the two main-thread handlers.
 */
package com.component.gridviewlist;

import android.app.Activity;
import android.app.Dialog;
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
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selletor.library.app.ui.activity.base.BaseActivity;
import com.drasatix.Const;
import com.drasatix.DownloadFileUtil;
import com.drasatix.DownloadObject;
import com.device.DeviceCommand;
import com.service.MessageService;
import com.squareup.picasso.Picasso;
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

public class FilePicActivity extends Activity {

    ListView mListView = null;
    ImageView mImageNoData = null;
    /**
     * One entry per list row of nine names, rebuilt by addItem and shared with the adapter, so any
     * change must be followed by notifyDataSetChanged.
     */
    List<ListViewData> mListViewData = new ArrayList<ListViewData>();
    /**
     * Index into className of the picture shown in the preview dialog; the arrow buttons move it
     * by one and the SHOW_PICTURE branch sets it from the broadcast.
     */
    int gl_tmpImgPosition = 0;
    /**
     * Builds the command messages whose toString() is handed to MessageService.send.
     */
    DeviceCommand cmd = new DeviceCommand();
    private boolean isBinded = false; // 是否連上Service
    private Service service;

    int gl_record_file_count = 0;
    int gl_download_thumbnail_index = 0;
    /**
     * Time of the last index request sent on connect; addItem retries a "reading" reply only
     * within 15 seconds of it.
     */
    long gl_retryTimeStart = 0;
    /**
     * These three hold the latest onScroll values, and addThumbnailItem reads them to pick which
     * rows to queue.
     */
    int gl_listFirstVisibleItem = 0;
    int gl_listVisibleItemCount = 0;
    int gl_listTotalItemCount = 0;
    private boolean gl_getThumbnail = false;
    private boolean gl_isfirstdownloadFile = false;

    /**
     * The preview dialog; the broadcast branches check isShowing before loading into pic, so a
     * file that arrives after it closes is not shown.
     */
    Dialog dialogPic;
    /**
     * The most recent progress dialog. openProgressDialog replaces this reference on every call,
     * and closeProgressDialog dismisses only the one it points to.
     */
    ProgressDialog pDialog;
    ProgressDialog gl_loading_view;
    /**
     * Null before the service connects and between onStop and the next start or connection, so
     * every use checks it first.
     */
    DownloadFileUtil downloadFileUtil;
    ListViewAdapter2 listViewAdapter;
    Handler gl_Handler;
    Handler gl_uiHandler;
    TextView title_text;

    /**
     * Set true when a button of the select dialog is chosen, so that dialog's dismiss listener
     * does not restart the thumbnail queue; left false when it is dismissed any other way.
     */
    boolean gl_isCancelbyOption = false;
    /**
     * When true, the next addThumbnailItem run queues rows 0 and 1 rather than the visible rows.
     * It is set on start and after a delete, and it is cleared by that run.
     */
    boolean gl_isAdditemByRenewList = false;
    ImageView img_right;
    ImageView img_left;
    ImageView pic;
    TextView tv_filename;

    /**
     * Overlay shown during the delays before the select and preview dialogs open.
     */
    RelativeLayout rl_progress_wait;

    private PowerManager.WakeLock mWakeLock;

    /**
     * Keeps the screen fully on while the activity is started. The null check stops a second
     * onStart from making another lock, and onStop releases it.
     */
    private void acquireWakeLock() {
        if (mWakeLock == null) {
            PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, this.getClass().getCanonicalName());
            mWakeLock.acquire();
        }
    }

    /**
     * Clears the field after releasing, so the next acquireWakeLock creates a fresh lock.
     */
    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * Resets the flags so the first thumbnail pass after every start fills the top two rows.
     */
    @Override
    protected void onStart() {
        super.onStart();
        gl_getThumbnail = true;
        gl_isfirstdownloadFile = false;
        gl_isAdditemByRenewList = true;
        // Back from a stop with the service still bound, the helper onStop dropped is made again.
        if (service != null && downloadFileUtil == null) {
            downloadFileUtil = new DownloadFileUtil((MessageService) service, FilePicActivity.this);
        }
        acquireWakeLock();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The download helper is dropped on stop and created again when the service connects or,
        // still bound, on the next start.
        if (downloadFileUtil != null) {
            downloadFileUtil.unRegisterReceiver();
            downloadFileUtil = null;
        }
        // The screen may turn off again once the activity is no longer visible.
        releaseWakeLock();
    }

    /**
     * Every registerReceiver call in this class, the nine in onCreate included, goes through this
     * override.
     */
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
        // The download helper is created only in onServiceConnected or onStart, once a service
        // reference exists.
        downloadFileUtil = null;
        // Both handlers are bound to the main looper: gl_uiHandler delays the SD-card retry, and
        // gl_Handler delays the thumbnail passes and the dialogs.
        gl_uiHandler = new Handler();
        gl_Handler = new Handler();
        initTitleBar();
        initListView();
        // The connection callback is delivered on the main thread after onCreate returns, so the
        // receivers below are in place before the index request is sent.
        doBind();
        registerReceiver(receiver, new IntentFilter("BROADCAST_GET_INDEX_FILE"));
        registerReceiver(receiver, new IntentFilter("BROADCAST_DOWNLOAD"));
        registerReceiver(receiver, new IntentFilter("BROADCAST_DOWNLOAD_FILE"));
        registerReceiver(receiver, new IntentFilter("BROADCAST_DOWNLOAD_FILE_FINISH"));
        registerReceiver(receiver, new IntentFilter("BROADCAST_DELETE_FILE"));
        registerReceiver(receiver, new IntentFilter("BROADCAST_GET_INDEX_FILE_FILE_FAIL"));
        registerReceiver(receiver, new IntentFilter("BROADCAST_DOWNLOAD_SHOW_PICTURE"));
        registerReceiver(receiver, new IntentFilter("BROADCAST_OPEN_LOCAL_FILE"));
        registerReceiver(receiver, new IntentFilter("BROADCAST_RENEW_LIST"));
    }

    /**
     * Deletes depth-first: children go before their directory, since a directory holding files
     * cannot be removed. A path that does not exist returns at once.
     */
    public void deleteAll(File path) {
        if (!path.exists())
            return;
        if (path.isFile()) {
            path.delete();
        } else {
            File[] files = path.listFiles();
            for (int i = 0; i < files.length; i++) {
                deleteAll(files[i]);
            }
            path.delete();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbind();
        unregisterReceiver(receiver);
    }

    /**
     * The title icon works as a back button, and the title text is restored to this caption when
     * the preview dialog closes.
     */
    private void initTitleBar() {
        rl_progress_wait = (RelativeLayout) findViewById(R.id.rl_progress_wait);
        title_text = (TextView) findViewById(R.id.title_text);
        title_text.setText(R.string.device_photo_file);

        ImageView title_icon = (ImageView) findViewById(R.id.title_icon);
        title_icon.setVisibility(View.VISIBLE);
        title_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Pauses the thumbnail queue, shows the wait overlay and empties the local preview cache, so
     * previews are fetched again on the next visit.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // With className null, any thumbnail pass still running throws inside addItemInList, where
        // the exception is caught and logged for each slot.
        className = null;
        if (downloadFileUtil != null) {
            downloadFileUtil.setDownloadState(false);
        }
        rl_progress_wait.setVisibility(View.VISIBLE);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Removes the full-size pictures that the preview flow stores under /tmp/ of
        // Const.download_path.
        deleteAll(new File(Const.download_path + "/tmp/"));
        System.gc();
    }

    private void initListView() {
        mListView = (ListView) findViewById(R.id.listView);
        // A touch scroll pauses the thumbnail queue. At rest, any pending pass is removed and a
        // new one is posted 500 ms later, so only the last stop counts; nothing is posted while
        // the list is empty.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        gl_Handler.removeCallbacks(addThumbnailItem);
                        if (gl_listTotalItemCount != 0) {
                            gl_Handler.postDelayed(addThumbnailItem, 500);
                        }
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        if (downloadFileUtil != null) {
                            downloadFileUtil.setDownloadState(false);
                        }
                        break;
                    case SCROLL_STATE_FLING:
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

        listViewAdapter = null;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The adapter is given the list's backing data and the display size in pixels.
        listViewAdapter = new ListViewAdapter2(this, mListViewData, metrics.widthPixels, metrics.heightPixels);
        mListView.setAdapter(listViewAdapter);
        mImageNoData = (ImageView) findViewById(R.id.image_no_data);
    }

    /**
     * Posted on gl_Handler and run on the main thread, it starts a worker that queues thumbnails.
     * Each row is taken bottom to top. For example, with first visible row 3 and four rows
     * visible, it queues rows 6, 5, 4 and 3.
     */
    Runnable addThumbnailItem = new Runnable() {
        @Override
        public void run() {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (gl_isAdditemByRenewList) {
                        // Cleared before queuing, so later passes follow the scroll position.
                        gl_isAdditemByRenewList = false;
                        if (downloadFileUtil != null) {
                            // Clears the stop flag without starting downloads; putNodeFile below
                            // only adds to the queue.
                            downloadFileUtil.setForceStopFlag(false);
                            downloadFileUtil.setDownloadState(false);
                        }
                        // Rows 1 then 0, that is className slots 17 down to 0; in a one-row list
                        // the names in row 1 are null and skipped.
                        for (int i = 1; i >= 0; i--) {
                            addItemInList(i, 9);
                        }
                    } else {
                        int tmpTop = gl_listFirstVisibleItem;
                        int tmpBot = tmpTop + gl_listVisibleItemCount - 1;
                        for (int i = tmpBot; i >= tmpTop; i--) {
                            if (downloadFileUtil != null) {
                                addItemInList(i, 9);
                            }
                        }
                    }
                }
            });
            t.start();
        }
    };

    /**
     * Row position maps to className slots position*9 through position*9+8, queued from the
     * highest down. For example, row 2 queues slots 26 down to 18. Null names are skipped, and any
     * exception, such as an index past 999 or a null className, is logged while the loop goes on.
     */
    private void addItemInList(int position, int count) {
        Log.d("Tomas", "additemInlist pos =" + position + " count =" + count);
        if (downloadFileUtil != null) {
            for (int i = count - 1; i >= 0; i--) {
                try {
                    String tmpName = className[position * 9 + i];
                    if (tmpName != null) {
                        Log.d("Tomas", "tmpName =" + tmpName);
                        DownloadObject obj = new DownloadObject(tmpName, DownloadFileUtil.PIC_THUMBNAIL);
                        downloadFileUtil.putNodeFile(obj, DownloadFileUtil.PIC_THUMBNAIL);
                    } else {
                        Log.d("Tomas", "tmpName is null =");
                    }
                } catch (Exception e) {
                    Log.d("Tomas", "addItemInList Exception =" + e.toString());
                }
            }
        }
    }

    /**
     * One receiver serves every action registered in onCreate and dispatches on the action string.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Runs for every action, including those this class broadcasts to itself, so any
            // progress dialog is closed as soon as a reply arrives.
            closeProgressDialog();
            if (action.equals("BROADCAST_GET_INDEX_FILE")) {
                // An "sdisfull" extra of 1 only adds a toast; the list is still rebuilt.
                int isFull = intent.getIntExtra("sdisfull", 0);
                if (isFull == 1) {
                    Toast.makeText(FilePicActivity.this, getString(R.string.sd_full), Toast.LENGTH_SHORT).show();
                }
                mListViewData.clear();
                // A fresh 1000-slot array, so names from the previous index do not linger; addItem
                // fills it from slot 0.
                className = new String[1000];
                addItem(Environment.getExternalStorageDirectory() + "/SMARP_DCam/file_index.txt");
                final String tmpFilename = "filelist.txt";
                Thread t = new Thread() {
                    public void run() {
                        ((MessageService) service).send(cmd.DownloadFileFinish(tmpFilename, 3, 0).toString());
                    }
                };
                t.start();
            } else if (action.equals("BROADCAST_DOWNLOAD_FILE_FINISH")) {
                int tag = intent.getIntExtra("tag", 0);
                // Only tag 2 resumes the thumbnail queue here.
                if (tag == 2) {
                    if (downloadFileUtil != null) {
                        downloadFileUtil.setForceStopFlag(false);
                        downloadFileUtil.StartDownload();
                    }
                }
            } else if (action.equals("BROADCAST_DOWNLOAD")) {
                final String filename = intent.getStringExtra("filename");
                final int pos = intent.getIntExtra("position", 0);
                if (downloadFileUtil != null) {
                    // Stops the thumbnail queue while the user picks an action; the select
                    // dialog's dismiss listener or a later reply restarts it.
                    downloadFileUtil.setForceStopFlag(true);
                }
                rl_progress_wait.setVisibility(View.VISIBLE);
                // After 700 ms the overlay is hidden, the download, preview and delete dialog
                // opens for this file, and the preview arrows are set for its position.
                gl_Handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rl_progress_wait.setVisibility(View.GONE);
                        openSelectDialog(getString(R.string.select_mode_title), getString(R.string.select_mode_message), filename, pos);
                        checkImgSwitchButton(pos);
                    }
                }, 700);
            } else if (action.equals("BROADCAST_DOWNLOAD_FILE")) {
                final String filename = intent.getStringExtra("filename");
                int status = intent.getIntExtra("status", 1);
                final int tag = intent.getIntExtra("tag", 0);
                // Tag 3 is the preview download: if the preview dialog is still open, the file is
                // forwarded to the BROADCAST_OPEN_LOCAL_FILE branch to be drawn. Tags 0 and 2 show
                // a status toast instead.
                if (tag == 3) {
                    if ((dialogPic != null) && (dialogPic.isShowing())) {
                        Intent bro = new Intent("BROADCAST_OPEN_LOCAL_FILE");
                        Log.d("Tomas", "BROADCAST_OPEN_LOCAL_FILE 0000");
                        bro.putExtra("filename", filename);
                        sendBroadcast(bro);
                    }
                } else if ((tag == 0) || (tag == 2)) {
                    MessageToast.show(FilePicActivity.this, status);
                }
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("Tomas", "download file tag =" + tag);
                        ((MessageService) service).send(cmd.DownloadFileFinish(filename, 2, tag).toString());
                    }
                });
                // The acknowledgement thread is started for tags 0, 2 and 3 only; other tags send
                // nothing back.
                if ((tag == 2) || (tag == 0) || (tag == 3)) {
                    t.start();
                }
            } else if (action.equals("BROADCAST_DELETE_FILE")) {
                int status = intent.getIntExtra("status", 1);
                MessageToast.show(FilePicActivity.this, status);
                // On status 69888 the list is requested again the same way as on connect, with the
                // renew flag set so the next pass starts at the top rows. If that send fails, the
                // flag is cleared and the queue resumes. Any other status only resumes the queue.
                if (status == 69888) {
                    gl_isAdditemByRenewList = true;
                    Thread t = new Thread() {
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
                                }
                            });
                            ((MessageService) service).getList();
                            boolean ret = ((MessageService) service).send(cmd.GetIndexFile(1).toString());
                            if (!ret) {
                                gl_isAdditemByRenewList = false;
                                if (downloadFileUtil != null) {
                                    downloadFileUtil.setForceStopFlag(false);
                                    downloadFileUtil.StartDownload();
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        closeProgressDialog();
                                        Toast.makeText(FilePicActivity.this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
                                    }
                                });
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
            } else if (action.equals("BROADCAST_GET_INDEX_FILE_FILE_FAIL")) {
                int status = intent.getIntExtra("status", 1);
                MessageToast.show(FilePicActivity.this, status);
            } else if (action.equals("BROADCAST_DOWNLOAD_SHOW_PICTURE")) {
                Log.d("tomas", "adapter onitemLong listposition 11111111");
                final String filename = intent.getStringExtra("filename");
                // Stored before the delay so the arrows and the dialog act on this position.
                gl_tmpImgPosition = intent.getIntExtra("position", 0);
                if (downloadFileUtil != null) {
                    downloadFileUtil.setForceStopFlag(true);
                }
                rl_progress_wait.setVisibility(View.VISIBLE);
                // Built now but started only inside the delayed runnable, and only when no usable
                // cached copy exists. It marks the download as type 3 and asks for the file.
                final Thread t = new Thread() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
                            }
                        });

                        ((MessageService) service).setDownloadFile(filename, false);
                        ((MessageService) service).setDownloadFileType(3);
                        boolean ret = ((MessageService) service).send(cmd.DownloadFile(filename, 0, 2, 3).toString());
                        if (!ret) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeProgressDialog();
                                    Toast.makeText(FilePicActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                };
                // After 600 ms the preview dialog opens, or is reused if it is already showing. A
                // cached file of at least 1 KB is drawn at once through BROADCAST_OPEN_LOCAL_FILE;
                // otherwise the download thread starts.
                gl_Handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rl_progress_wait.setVisibility(View.GONE);
                        openDialog();
                        checkImgSwitchButton(gl_tmpImgPosition);
                        if (isFileExist(Const.download_path + "/tmp/" + filename)) {
                            Intent bro = new Intent("BROADCAST_OPEN_LOCAL_FILE");
                            bro.putExtra("filename", filename);
                            sendBroadcast(bro);
                        } else {
                            t.start();
                        }
                    }
                }, 600);
            } else if (action.equals("BROADCAST_OPEN_LOCAL_FILE")) {
                Log.d("Tomas", "BROADCAST_OPEN_LOCAL_FILE 1111111111");
                String filename = intent.getStringExtra("filename");
                // Only acts while the preview is showing. The title changes to the file name even
                // when the file is missing, and Picasso loads the file into pic when it exists.
                if ((dialogPic != null) && (dialogPic.isShowing())) {
                    File f = new File(Const.download_path + "/tmp/" + filename);
                    title_text.setText(filename);
                    if (f.exists()) {
                        Picasso.with(FilePicActivity.this).load(f).into(pic);
                    }
                }
            } else if (action.equals("BROADCAST_RENEW_LIST")) {
                Log.d("Tomas", "DownloadFileUtil BROADCAST_RENEW_LIST");
                // Redraws rows from the shared data, for example after the helper stores new
                // thumbnails.
                listViewAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * A file counts as present only if it exists and holds at least 1024 bytes. For example, a
     * 500-byte file returns false, so the preview is downloaded again.
     */
    private boolean isFileExist(String path) {
        File mFilePath = new File(path);
        if (mFilePath.exists()) {
            if (mFilePath.length() >= 1024) {
                return true;
            }
        }
        return false;
    }

    /**
     * Offers download, preview and delete for one file. Each button sets gl_isCancelbyOption so
     * the dismiss listener leaves the queue alone; cancelling by touching outside leaves it false,
     * and the queue restarts on a worker.
     */
    private void openSelectDialog(final String title, final String message, final String filename, final int position) {
        // Reset on each open, since the flag is shared by every select dialog.
        gl_isCancelbyOption = false;
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
        builder.setTitle(title);
        View choose_view = getLayoutInflater().inflate(R.layout.layout_dialog, null);
        TextView text_message = (TextView) choose_view.findViewById(R.id.text_message);
        text_message.setText(message);
        builder.setView(choose_view);
        builder.setPositiveButton(getString(R.string.download), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Marks the download as type 2 in the service and sends the request; if the send
                // fails, the progress dialog closes and a toast appears.
                Thread t = new Thread() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
                            }
                        });
                        ((MessageService) service).setDownloadFile(filename, false);
                        ((MessageService) service).setDownloadFileType(2);
                        boolean ret = ((MessageService) service).send(cmd.DownloadFile(filename, 0, 2, 2).toString());
                        if (!ret) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeProgressDialog();
                                    Toast.makeText(FilePicActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                };
                t.start();
                gl_isCancelbyOption = true;
            }
        });
        builder.setNeutralButton(getString(R.string.preview), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                gl_isCancelbyOption = true;
                // Preview goes through the same SHOW_PICTURE broadcast that the arrows use, with
                // the row position carried along.
                Intent intent = new Intent("BROADCAST_DOWNLOAD_SHOW_PICTURE");
                intent.putExtra("filename", filename);
                intent.putExtra("position", position);
                sendBroadcast(intent);
            }
        });
        builder.setNegativeButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Thread t = new Thread() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
                            }
                        });
                        ((MessageService) service).setDownloadFile(filename, false);
                        // Asks the device to delete the file; BROADCAST_DELETE_FILE handles the
                        // status that comes back.
                        boolean ret = ((MessageService) service).send(cmd.DeleteFile(filename, 2).toString());
                        if (!ret) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeProgressDialog();
                                    Toast.makeText(FilePicActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                };
                t.start();
                gl_isCancelbyOption = true;
            }
        });

        CamAlertDialog tmpDialog = builder.show();
        // The dismiss listener restarts the queue on a new thread only when no button was chosen
        // and the helper exists.
        tmpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!gl_isCancelbyOption && downloadFileUtil != null) {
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
            }
        });
        tmpDialog.setCanceledOnTouchOutside(true);
    }

    private void doBind() {
        Intent intent = new Intent();
        intent.setClass(this, MessageService.class);
        // Records whether bindService succeeded, so doUnbind unbinds only a binding that was made.
        isBinded = bindService(intent, conn, BIND_AUTO_CREATE);
    }

    private void doUnbind() {
        if (isBinded) {
            unbindService(conn);
            isBinded = false;
        }
    }

    /**
     * On connect it keeps the service, creates the download helper, and sends the index request on
     * a worker, showing a progress dialog until a reply arrives or the send fails.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            isBinded = true;
            service = ((MessageService.ServiceBinder) binder).getService();
            // Replaces any helper made earlier, since the service reference is now new.
            downloadFileUtil = new DownloadFileUtil((MessageService) service, FilePicActivity.this);
            Thread t = new Thread() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
                        }
                    });
                    ((MessageService) service).getList();
                    boolean ret = ((MessageService) service).send(cmd.GetIndexFile(1).toString());
                    // Taken after the send, and used by addItem as the start of its 15-second
                    // retry window.
                    gl_retryTimeStart = System.currentTimeMillis();
                    if (!ret) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeProgressDialog();
                                Toast.makeText(FilePicActivity.this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            };
            t.start();
        }

        // Nothing is reset on disconnect; service and downloadFileUtil keep their last values.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Makes a new indeterminate dialog on each call, replacing the reference in pDialog.
     */
    private void openProgressDialog(String title, String msg) {
        pDialog = new ProgressDialog(this);
        pDialog.setTitle(title);
        pDialog.setMessage(msg);
        pDialog.setIndeterminate(true);
        pDialog.show();
    }

    /**
     * A null or already-hidden dialog is left alone, so calling this for every broadcast does
     * nothing when no progress dialog is showing.
     */
    private void closeProgressDialog() {
        if (pDialog != null) {
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
        }
    }

    private void openDialog() {
        // Built only when no preview is showing, so arrow taps reuse the open dialog and only
        // reload its picture.
        if (dialogPic == null || !dialogPic.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View convertView1 = (View) LayoutInflater.from(this).inflate(R.layout.dialog_motion_img, null);
            tv_filename = (TextView) convertView1.findViewById(R.id.tv_filename);
            pic = (ImageView) convertView1.findViewById(R.id.motion_img);
            img_right = (ImageView) convertView1.findViewById(R.id.img_right);
            img_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The arrows step the position and re-send SHOW_PICTURE, which repeats the
                    // delayed load. checkImgSwitchButton hides each arrow at its end of the list.
                    gl_tmpImgPosition++;
                    Intent intent = new Intent("BROADCAST_DOWNLOAD_SHOW_PICTURE");
                    intent.putExtra("filename", className[gl_tmpImgPosition]);
                    intent.putExtra("position", gl_tmpImgPosition);
                    sendBroadcast(intent);
                }
            });
            img_left = (ImageView) convertView1.findViewById(R.id.img_left);
            img_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gl_tmpImgPosition--;
                    Intent intent = new Intent("BROADCAST_DOWNLOAD_SHOW_PICTURE");
                    intent.putExtra("filename", className[gl_tmpImgPosition]);
                    intent.putExtra("position", gl_tmpImgPosition);
                    sendBroadcast(intent);
                }
            });

            ProgressBar progress = (ProgressBar) convertView1.findViewById(R.id.motion_progress);
            pic.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            builder.setView(convertView1);
            dialogPic = builder.show();
            WindowManager.LayoutParams params = dialogPic.getWindow().getAttributes();
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            params.width = (int) (metrics.widthPixels); // 寬度
            // Height is 9/16 of the screen width. For example, a width of 1080 gives 9720 / 16 =
            // 607.5, stored as 607.
            params.height = (int) ((metrics.widthPixels * 9) / 16.0); // 高度
            dialogPic.getWindow().setAttributes(params);
            dialogPic.setCanceledOnTouchOutside(true);
            dialogPic.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    title_text.setText(R.string.device_photo_file);
                    // When the preview closes, the title is restored and the thumbnail queue
                    // resumes.
                    if (!dialogPic.isShowing()) {
                        System.gc();
                        if (downloadFileUtil != null) {
                            downloadFileUtil.setForceStopFlag(false);
                            downloadFileUtil.StartDownload();
                        }
                    }
                }
            });
        }
    }

    /**
     * Posts to the UI thread, so it can be called from workers. The last two blocks decide the
     * final visibility. For example, with total_count 5, position 0 hides the left arrow and
     * position 4 hides the right; with total_count 1, position 0 hides both.
     */
    private void checkImgSwitchButton(final int position) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (position == 0) {
                    if (img_left != null) {
                        img_left.setVisibility(View.GONE);
                    }
                    if (img_right != null) {
                        if (total_count == 1) {
                            img_right.setVisibility(View.GONE);
                        } else {
                            img_right.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (position == (total_count - 1)) {
                    if (img_right != null) {
                        img_right.setVisibility(View.GONE);
                    }
                    if (img_left != null) {
                        img_left.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (img_left != null) {
                        img_left.setVisibility(View.VISIBLE);
                    }
                    if (img_right != null) {
                        img_right.setVisibility(View.VISIBLE);
                    }
                }

                if (img_left != null) {
                    if (position == 0) {
                        img_left.setVisibility(View.GONE);
                    } else {
                        img_left.setVisibility(View.VISIBLE);
                    }
                }

                if (img_right != null) {
                    if (position == (total_count - 1)) {
                        img_right.setVisibility(View.GONE);
                    } else {
                        img_right.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Names of the .jpg entries in index order, with 1000 slots. The thumbnail queue, the dialogs
     * and the arrows read it, and it is replaced on each index broadcast.
     */
    String[] className = new String[1000];
    /**
     * Number of names stored by the last parse; it bounds the rows and the arrows.
     */
    int total_count = 0;

    /**
     * Reads the index file line by line and keeps the first comma field. Lines containing "txt"
     * are skipped. Error lines show a toast, trigger a retry, or are skipped, and fields
     * containing ".jpg" are stored in className. Rows of nine are then built, and the first
     * thumbnail pass is scheduled.
     */
    private void addItem(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return;
        } else {
            FileInputStream is;
            try {
                is = new FileInputStream(file);
            } catch (FileNotFoundException e2) {
                e2.printStackTrace();
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = "";
            total_count = 0;
            do {
                try {
                    line = reader.readLine();
                    if (line != null) {
                        String[] result = line.split(",");
                        // Tested before the error checks, so any line containing "txt", an error
                        // line included, is skipped.
                        if (result[0].contains("txt")) {
                            continue;
                        } else if (result[0].contains("error")) {
                            // A missing-card error only raises a toast; parsing goes on with the
                            // following lines.
                            if (result[0].contains("exist")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(FilePicActivity.this, getString(R.string.please_input_sdcard), Toast.LENGTH_SHORT).show();
                                    }
                                });
                                continue;
                            } else if (result[0].contains("reading")) {
                                // A "reading" error within 15 seconds of the request asks again
                                // one second later; past that, a dialog ends the screen. For
                                // example, a reply at 10 s retries, and one at 16 s shows the
                                // dialog.
                                if (System.currentTimeMillis() - gl_retryTimeStart < 15 * 1000) {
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
                                    }, 1 * 1000);
                                } else {
                                    showGetSDCardFailDialog();
                                }
                                // Returns before any rows are built, so the list the caller
                                // cleared stays empty until the next index broadcast.
                                return;
                            }
                            continue;
                        }
                        if (result[0].contains(".jpg")) {
                            className[total_count] = result[0];
                            total_count++;
                        }
                    } else {
                        break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Any read or parse exception ends the loop, keeping the names stored so far.
                    line = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    line = null;
                }
            } while (line != null);

            gl_record_file_count = total_count;
            int offset = 0;
            int itemCount = 9;
            // Each row covers nine names and the label's upper bound is not clamped. With
            // total_count 20 the rows read "1-9 / 20", "10-18 / 20" and "19-27 / 20", and slots 20
            // to 26 of the last row hold null names, as do slots past the 1000 of className.
            for (int i = 0; i < total_count; i = i + itemCount) {
                ListViewData listViewData = new ListViewData();
                listViewData.setTitle((offset + 1) + "-" + (offset + itemCount) + " / " + total_count);
                listViewData.setGridViewCount(itemCount);
                int gridViewImage[] = new int[itemCount];
                String gridViewTime[] = new String[itemCount];
                String gridViewName[] = new String[itemCount];
                for (int j = 0; j < itemCount && offset + j < className.length; j++) {
                    gridViewTime[j] = className[offset + j];
                    gridViewImage[j] = R.drawable.def_photo_img;
                    gridViewName[j] = className[offset + j];
                }
                listViewData.setGridViewName(gridViewName);
                listViewData.setGridViewTime(gridViewTime);
                listViewData.setGridViewImage(gridViewImage);
                mListViewData.add(listViewData);
                offset = (offset + itemCount);
            }

            // The no-data image is hidden first and shown again below when no names were found.
            if (mImageNoData != null) {
                mImageNoData.setVisibility(View.GONE);
            }
            listViewAdapter.notifyDataSetChanged();
            if (total_count == 0) {
                mListViewData.clear();
                mImageNoData.setVisibility(View.VISIBLE);
                listViewAdapter.notifyDataSetChanged();
                return;
            }
            Log.d("Tomas", "additem add thumbnail");
            // Replaces any pending pass; the new one runs 600 ms later, queuing rows 0 and 1 when
            // gl_isAdditemByRenewList was set.
            gl_Handler.removeCallbacks(addThumbnailItem);
            gl_Handler.postDelayed(addThumbnailItem, 600);
        }
    }


    /**
     * OK closes the dialog and finishes the activity, and touching outside does not close it.
     */
    private void showGetSDCardFailDialog() {
        CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.sdcard_is_reading));
        dialog.setMessage(getString(R.string.please_try_later));
        dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                FilePicActivity.this.finish();
            }
        });
        dialog.setIsError(true);
        dialog.show().setCanceledOnTouchOutside(false);
    }
}
