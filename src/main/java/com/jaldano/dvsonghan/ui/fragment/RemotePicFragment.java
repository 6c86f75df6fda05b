/*
 * Shows the pictures on a remote device as a thumbnail grid and lets the user download, preview or
 * delete each one. addItem parses a picture index file into filesList and sorts it by name.
 * addThumbnailItem then queues thumbnails for the visible rows into the shared DownloadFileUtil,
 * and the adapter's getView shows each thumbnail once its file is complete. User actions and
 * service replies arrive as broadcasts in one receiver, which acts only while the fragment is
 * visible and sends MessageService commands on worker threads. Thumbnail downloading is paused
 * with setForceStopFlag(true) before a single-file command and resumed with StartDownload when the
 * reply comes or the dialog closes.
 */
package com.jaldano.dvsonghan.ui.fragment;

import android.app.Dialog;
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
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.service.MessageService;
import com.squareup.picasso.Clear;
import com.squareup.picasso.Picasso;
import com.selletor.library.app.dialog.LoadingDialog;
import com.selletor.library.app.ui.fragmet.base.BaseFragment;
import com.selletor.library.app.utils.TipsUtils;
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

/**
 * One shared instance is handed out by getInstance, so the lists, flags and handler callbacks
 * below outlive any one view. Many fields are read and written both on the UI thread and on worker
 * threads.
 */
public class RemotePicFragment extends BaseFragment {
    @InjectView(R.id.image_no_data)
    ImageView mImageNoData;
    @InjectView(R.id.gridView)
    GridView mGridView = null;
    private static RemotePicFragment instance = null;

    /**
     * Grid rows, one map per .jpg in the index, with the keys image (the default drawable), text
     * (the file name) and thumbnailFinish (set true once a complete thumbnail has been seen). The
     * adapter is built over this same list object, so it is changed in place with clear, add and
     * sort and never reassigned.
     */
    private List<Map<String, Object>> filesList;
    private LayoutInflater mInflater;
    /**
     * Cast to MessageService wherever it is used. When send returns false, the code treats the
     * command as not sent and shows a failure.
     */
    private Service service;
    /**
     * Large-image view of the preview dialog. It is replaced each time openDialog builds a new
     * dialog, and BROADCAST_OPEN_LOCAL_FILE draws into it.
     */
    ImageView pic;
    /**
     * Records whether the index download has finished. One second later, on the UI handler, it
     * parses the picture index file. The parse runs whatever the tag is; the tag only decides
     * whether later BROADCAST_GET_INDEX_FILE replies are acted on.
     */
    public void setDownloadIndexTag(boolean tag){
        Log.d("Allen","pic setdownload tag="+tag);
        gl_IndexDownloadFinish = tag;
        gl_uiHandler.postDelayed(new Runnable() {
            public void run() {
              addItem(Const.pic_file_index_path);
            }
        }, 1000);
    }
    /**
     * Creates the shared instance on the first call and returns that same instance on every later
     * call.
     */
    public static RemotePicFragment getInstance() {
        if (instance == null) {
            instance = new RemotePicFragment();
        }
        return instance;
    }

    public void setService(Service service) {
        this.service = service;
    }
    /**
     * Builds the command objects whose toString form is sent through the service.
     */
    private DeviceCommand cmd = new DeviceCommand();
    /**
     * Both handlers belong to the thread that builds the fragment, so posted runnables run there.
     * gl_uiHandler drives the index retries and reparses; gl_Handler drives the delayed dialogs
     * and the thumbnail passes.
     */
    Handler gl_uiHandler = new Handler();
    Handler gl_Handler = new Handler();
    /**
     * Progress overlay given by the host through setLayout. It is shown while a tap or a thumbnail
     * pass is pending and hidden when that ends. The receiver and addItem use it without a null
     * check, so it must be set before they run.
     */
    RelativeLayout ll_progress;
    public void setLayout(RelativeLayout layout){
        ll_progress = layout;
    }
    /**
     * Set to the .jpg count of the last parse; nothing else in this class reads it.
     */
    int gl_record_file_count = 0;
    int gl_download_thumbnail_index = 0;
    /**
     * Stays zero until the first "reading" error line. No line in this class sets it back to zero,
     * so the 15 second window counts from that first reply for as long as the instance lives.
     */
    long gl_retryTimeStart = 0;
    /**
     * Stores the shared downloader and switches it to picture thumbnails. The scroll listener and
     * several receiver branches call into it without a null check, so it must be set before the
     * grid scrolls.
     */
    public void setDownloadFileUtil(DownloadFileUtil util){
        this.downloadFileUtil = util;
        downloadFileUtil.setDownloadThumbnailType(DownloadFileUtil.PIC_THUMBNAIL);
    }
    DownloadFileUtil downloadFileUtil;
    /**
     * Same reset as onStart except that gl_IndexDownloadFinish is left alone. Three visible items
     * are assumed until the grid reports real scroll values, and the next pass is marked as
     * following a list renewal.
     */
    public void setOnStart(){
        gl_listFirstVisibleItem =0;
        gl_listVisibleItemCount =3;
        gl_listTotalItemCount =0;
        gl_isAdditemByRenewList = true;
    }
    @Override
    protected void initUI(View rootView) {
        ButterKnife.inject(this, rootView);
    }

    @Override
    protected void parserBundle(Bundle savedInstanceState) {

    }

    /**
     * Builds the grid adapter over filesList, registers the receiver and attaches the scroll and
     * tap listeners. No rows exist until an index parse fills filesList.
     */
    @Override
    protected void initData() {
        mInflater = LayoutInflater.from(getActivity());
        gl_isAdditemByRenewList= true;
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        filesList = new ArrayList<Map<String, Object>>();
        // The adapter is handed filesList itself, so later changes to that list show up after
        // notifyDataSetChanged.
        gridViewAdapter = new SimpleAdapter(getActivity(), filesList,
                R.layout.gridview_item, new String[]{"image","text"},
                new int[]{R.id.image,R.id.text}) {
            // Binds one cell. It reuses the holder of a recycled view, sets the name, and picks
            // the image from the thumbnail file under Const.download_path/tmp/pic. A row already
            // flagged finished is loaded directly. Otherwise an existing file is read whole and
            // its ending checked. A missing, partial or unreadable file falls back to the default
            // photo.
            public View getView(final int position, View convertView, ViewGroup parent) {
                ViewHolder mHolder;
                if (convertView == null) {
                    convertView = mInflater.inflate(
                            R.layout.gridview_item, null);
                    mHolder = new ViewHolder();
                    mHolder.image = (ImageView) convertView.findViewById(R.id.image);
                    mHolder.text = (TextView) convertView.findViewById(R.id.text);
                    convertView.setTag(mHolder);
                } else {
                    mHolder = (ViewHolder) convertView.getTag();
                }
                // Creates the slot for this row the first time it is displayed, so
                // BROADCAST_RENEW_LIST can later set its update tag and path.
                if (imArray[position] ==null){
                    imArray[position] = new ImageObject(null,0,"");
                }

                mHolder.text.setText(filesList.get(position).get("text")+"");
                File f = new File(Const.download_path+"/tmp/pic/"+filesList.get(position).get("text"));
                // Every row built by addItem carries this key, so the unboxing cast gets a value
                // for those rows.
                boolean tmpThumbnailFlag = (Boolean)filesList.get(position).get("thumbnailFinish");
                if (tmpThumbnailFlag){
                    Picasso.with(getActivity()).load(f).resize(240, 135).into(mHolder.image);
                }else if (f.exists()){
                    // Reads the whole file into memory only to look at its last two bytes. A file
                    // shorter than two bytes throws on the index and lands in the catch, which
                    // gives the default image.
                    byte[] bytes = new byte[(int) f.length()];
                    try {
                        BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f));
                        buf.read(bytes, 0, bytes.length);
                        buf.close();
                        // JPEG end-of-image marker means the thumbnail is complete
                        if (bytes[bytes.length-2]==(byte) 0xFF  && bytes[bytes.length-1]==(byte) 0xD9) {
                            Picasso.with(getActivity()).load(f).resize(240, 135).into(mHolder.image);
                            // Marks the row so later binds skip the file read and go straight to
                            // Picasso. The cast holds because addItem builds each row as a
                            // HashMap.
                            HashMap<String, Object> tmpHash  = (HashMap<String, Object>)filesList.get(position);
                            tmpHash.put("thumbnailFinish", true) ;
                        } else {
                            Picasso.with(getActivity()).load(R.drawable.def_photo_img).resize(240, 135).into(mHolder.image);
                        }
                    } catch (Exception e) {
                        Picasso.with(getActivity()).load(R.drawable.def_photo_img).resize(240, 135).into(mHolder.image);
                    }
                }else {
                    Picasso.with(getActivity()).load(R.drawable.def_photo_img).resize(240, 135).into(mHolder.image);
                }
                return convertView;
            }
        };
        mGridView.setAdapter(gridViewAdapter);
        // A registration error is swallowed, and the grid listeners below are still attached.
        try {
            registerReceivers();
        }catch (Exception e){

        }
        initListView2();
    }
    /**
     * Registers the one receiver once per action. onDestroyView removes all of these registrations
     * with a single unregisterReceiver call, so each initData must be matched by one
     * onDestroyView.
     */
    private void registerReceivers() {
        context.registerReceiver(receiver, new IntentFilter("BROADCAST_GET_INDEX_FILE"));
        context.registerReceiver(receiver, new IntentFilter("BROADCAST_DOWNLOAD"));
        context.registerReceiver(receiver, new IntentFilter("BROADCAST_DOWNLOAD_FILE"));
        context.registerReceiver(receiver, new IntentFilter("BROADCAST_DOWNLOAD_FILE_FINISH"));
        context.registerReceiver(receiver, new IntentFilter("BROADCAST_DELETE_FILE"));
        context.registerReceiver(receiver, new IntentFilter("BROADCAST_GET_INDEX_FILE_FILE_FAIL"));
        context.registerReceiver(receiver, new IntentFilter("BROADCAST_DOWNLOAD_SHOW_PICTURE"));
        context.registerReceiver(receiver, new IntentFilter("BROADCAST_OPEN_LOCAL_FILE"));
        context.registerReceiver(receiver, new IntentFilter("BROADCAST_SD_CARD_NO_SPACE"));
        context.registerReceiver(receiver, new IntentFilter("BROADCAST_RENEW_LIST"));
    }
    /**
     * Removes a file directly. For a directory it removes the children first, depth first, and
     * then the directory itself, because File.delete only removes an empty directory. A path that
     * does not exist is left alone.
     */
    public void deleteAll(File path ) {
        if (!path.exists())
            return;
        if (path.isFile()) {
            path.delete();
            return;
        }
        File[] files = path.listFiles();
        for (int i = 0; i < files.length; i++) {
            deleteAll(files[i]);
        }
        path.delete();
    }

    /**
     * On each broadcast it first dismisses the loading and progress dialogs, whatever the action
     * is. Any reply therefore clears the wait UI that the command opened, before its own branch
     * runs.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, final Intent intent) {
            // Broadcasts that arrive while another page is shown are dropped entirely, including
            // download and delete replies.
            if (getUserVisibleHint()){
                String action = intent.getAction();
                LoadingDialog.dismiss();
                closeProgressDialog();
                // Index reply. It is handled only once setDownloadIndexTag(true) or a delete reply
                // has set gl_IndexDownloadFinish. The list is then emptied, the device gets a
                // finish command for filelist.txt, Clear.ClearCache is run on the Picasso
                // instance, and the index file is parsed again.
                if (action.equals("BROADCAST_GET_INDEX_FILE")) {
                    if (!gl_IndexDownloadFinish){
                        Log.d("Allen","BROADCAST_GET_INDEX_FILE 00000");
                    }else {
                        Log.d("Allen","BROADCAST_GET_INDEX_FILE 11111");
                        context.runOnUiThread(new Runnable() {
                            public void run() {
                                closeProgressDialog();
                            }
                        });
                        // An sdisfull extra of 1 only adds a toast; the list is rebuilt either
                        // way.
                        int tmpIsFull = intent.getIntExtra("sdisfull", 0);
                        if (tmpIsFull == 1) {
                            TipsUtils.toast(context, getString(R.string.sd_full));
                        }
                        filesList.clear();
                        // The finish command goes out on its own thread and is not waited for, so
                        // the parse below starts at once.
                        Thread t = new Thread() {
                            @Override
                            public void run() {
                                ((MessageService) service).send(cmd.DownloadFileFinish("filelist.txt", 7, 0).toString());
                            }
                        };
                        t.start();
                        Clear.ClearCache(Picasso.with(getActivity()));
                        addItem(Const.pic_file_index_path);
                    }
                }else if (action.equals("BROADCAST_DOWNLOAD_FILE_FINISH")){
                    int mTag = intent.getIntExtra("tag", 0);
                    Log.d("ming", "BROADCAST_DOWNLOAD_FILE_FINISH: " + mTag);
                    if (mTag == 2){
                        if (downloadFileUtil != null ){
                            downloadFileUtil.setForceStopFlag(false);
                            downloadFileUtil.StartDownload();
                        }else {
                            Log.d("ming", "BROADCAST_DOWNLOAD_FILE_FINISH: downloadFileUtil is null");
                        }
                    }
                } else if (action.equals("BROADCAST_DOWNLOAD")){//點取檔案 開始downloading
                    final String filename = intent.getStringExtra("filename");
                    final int pos = intent.getIntExtra("position", 0);
                    if (downloadFileUtil!= null ){
                        downloadFileUtil.setForceStopFlag(true);
                    }
                    ll_progress.setVisibility(View.VISIBLE);
                    gl_Handler.postDelayed(new Runnable() {
                        public void run() {
                            Thread checkThumbnailThread = new Thread(new Runnable() {
                                public void run() {
                                boolean isThumbnailDownload = true;
                                int retrycount = 0;
                                // Without a downloader there is nothing to wait for, so the dialog
                                // opens at once.
                                if (downloadFileUtil != null){
                                    // wait until the current thumbnail download has stopped
                                    while (isThumbnailDownload && (downloadFileUtil == null || downloadFileUtil.getDownloadState() != DownloadFileUtil.STATE_OF_DOWNLOAD_FINISH_CMD_RECEIVED) &&
                                            downloadFileUtil.getDownloadState() != DownloadFileUtil.STATE_OF_NONE){
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        retrycount++;
                                    }
                                }

                                    // getActivity() returns null once the fragment is detached.
                                    // The exception that follows is swallowed, and no dialog
                                    // appears.
                                    try {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ll_progress.setVisibility(View.GONE);
                                                openSelectDialog(getString(R.string.select_mode_title), getString(R.string.select_mode_message), filename, pos);
                                                // Remembered so the preview arrows start from this
                                                // row.
                                                gl_tmpImgPosition = pos;
                                                checkImgSwitchButton(pos);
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
                    final String filename = intent.getStringExtra("filename");
                    int status = intent.getIntExtra("status", 1);
                    final int tag = intent.getIntExtra("tag", 0);
                    if (tag == 3) {
                        if (dialogPic != null && dialogPic.isShowing()) {
                            Intent bro = new Intent("BROADCAST_OPEN_LOCAL_FILE");
                            bro.putExtra("filename", filename);
                            context.sendBroadcast(bro);
                        }
                    } else if( tag==0||tag==2){
                        MessageToast.show(context, status);
                    }
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            ((MessageService) service).send(cmd.DownloadFileFinish(filename, 2, tag).toString());
                        }
                    });
                    // Any other tag gets no finish command.
                    if (tag == 2 || tag == 0||tag==3) {
                        t.start();
                    }
                }  else if (action.equals("BROADCAST_DELETE_FILE")) {
                    int status = intent.getIntExtra("status", 1);
                    MessageToast.show(context, status);
                    downloadFileUtil.setForceStopFlag(false);
                    if (status==  69888){
                            gl_isAdditemByRenewList = true ;
                          Thread t = new Thread(){
                              public void run() {
                                  context.runOnUiThread(new Runnable() {
                                      @Override
                                      public void run() {
                                          openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
                                      }
                                  });
                                  ((MessageService) service).getList();
                                  ((MessageService) service).setIndexFileTag(101);
                                  // ret is false when the request did not go out, in which case no
                                  // index reply will come to rebuild the list.
                                  boolean ret = ((MessageService) service).send(cmd.GetIndexFile(1).toString());
                                  context.runOnUiThread(new Runnable() {
                                    public void run() {
                                        closeProgressDialog();
                                    }
                                });
                                  if (!ret) {
                                      Log.d("ming", "send(cmd.GetIndexFile(1).toString()) fail");
                                      gl_isAdditemByRenewList = false ;
                                      if (downloadFileUtil != null )
                                      {
                                          downloadFileUtil.setForceStopFlag(false);
                                          downloadFileUtil.StartDownload();
                                      }
                                      context.runOnUiThread(new Runnable() {
                                          @Override
                                          public void run() {
                                              TipsUtils.toast(context,getString(R.string.get_data_fail));
                                          }
                                      });
                                  }else {
                                      context.runOnUiThread(new Runnable() {
                                          public void run() {
                                              ll_progress.setVisibility(View.VISIBLE);
                                          }
                                      });
                                  }
                              }
                          };
                          t.start();
                    }else {
                        if (downloadFileUtil != null){
                            downloadFileUtil.setForceStopFlag(false);
                            downloadFileUtil.StartDownload();
                        }
                    }
                    // Set after both branches so that the index reply triggered above is acted on
                    // in BROADCAST_GET_INDEX_FILE.
                    gl_IndexDownloadFinish = true ;
                } else if (action.equals("BROADCAST_GET_INDEX_FILE_FILE_FAIL")) {
                    int status = intent.getIntExtra("status", 1);
                    try {
                        MessageToast.show(getActivity(), status);
                    } catch (Exception e) {
                    }
                }else if (action.equals("BROADCAST_DOWNLOAD_SHOW_PICTURE")){//按看照片
                    if (ll_dialog_progress != null ){
                        ll_dialog_progress.setVisibility(View.VISIBLE);
                    }
                    final String filename = intent.getStringExtra("filename");
                    gl_tmpImgPosition = intent.getIntExtra("position", 0);
                    if (downloadFileUtil!= null )
                    {
                        downloadFileUtil.setForceStopFlag(true);
                    }
                    // Built now but started only from the delayed runnable, and only when no
                    // usable local copy exists.
                    final Thread t = new Thread(){
                        public void run() {
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
                                }
                            });
                            ((MessageService) service).setDownloadFile(filename, false);
                            ((MessageService) service).setDownloadFileType(3);
                            boolean ret = ((MessageService) service).send(cmd.DownloadFile(filename, 0, 2, 3).toString());
                            context.runOnUiThread(new Runnable() {
                                public void run() {
                                    closeProgressDialog();
                                }
                            });
                            if (!ret) {
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    };
                    gl_Handler.postDelayed(new Runnable() {
                        public void run() {
                            openDialog();
                            checkImgSwitchButton(gl_tmpImgPosition);
                            if (isFileExist(Const.download_path + "/tmp/" + filename)) {
                                Intent bro = new Intent("BROADCAST_OPEN_LOCAL_FILE");
                                bro.putExtra("filename", filename);
                                context.sendBroadcast(bro);
                            } else {
                                t.start();
                            }
                        }
                    }, 600);
                }else if (action.equals("BROADCAST_OPEN_LOCAL_FILE")) {//大圖
                    String filename = intent.getStringExtra("filename");
                    if (dialogPic != null && dialogPic.isShowing()) {
                        try{
                            Bitmap bmp = getBitmapFromFile(MessageService.PIC_THUMBNAILPICTURE_TEMP+"/"+filename);
                            if (bmp != null && pic!= null )
                            {
                                pic.setImageBitmap(bmp);
                            }
                        }catch (Exception e){

                        }
                        ll_dialog_progress.setVisibility(View.GONE);
                        context.setTitle(filename);
                    }
                }else if (action.equals("BROADCAST_RENEW_LIST")){
                    Log.d("Allen","DownloadFileUtil BROADCAST_RENEW_LIST");
                    String tmpFileName = intent.getStringExtra("filename");
                    int tmpPosition = intent.getIntExtra("position",0);
                    int tmpFileType = intent.getIntExtra("filetype",0);
                    if (tmpFileType == 2){//2 = pic
                        imArray[tmpPosition].setUpdateTag(true);
                        imArray[tmpPosition].setPath( Const.download_path+"/tmp/pic/"+tmpFileName);
                        gridViewAdapter.notifyDataSetChanged();
                    }
                }else if (action.equals("BROADCAST_SD_CARD_NO_SPACE")) {
                    int neededSpace = intent.getIntExtra("space", 0);
                    try {
                        Toast.makeText(getActivity(), getString(R.string.sd_not_enough) + " (" + getString(R.string.file_needs) + " " + neededSpace + " bytes)", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {

                    }
                }
            }
        }
    };


    SimpleAdapter gridViewAdapter;
    ProgressDialog pDialog;


    @Override
    protected void initEvent() {

    }

    @Override
    protected int initFragmentLayout() {
        return R.layout.activity_file;
    }

    /**
     * Removes every registration of the receiver at once and clears the injected views. The
     * receiver must have been registered by initData for this call to succeed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        context.unregisterReceiver(receiver);
        ButterKnife.reset(this);
    }
    /**
     * Resets the scroll window and clears gl_IndexDownloadFinish. Index replies are ignored until
     * setDownloadIndexTag(true) or a delete reply sets it again.
     */
    @Override
    public void onStart() {
        super.onStart();
        gl_listFirstVisibleItem =0;
        gl_listVisibleItemCount =3;
        gl_listTotalItemCount =0;
        gl_isAdditemByRenewList = true;
        gl_IndexDownloadFinish = false;
        Log.d("ming", "onStart");
    }
    /**
     * Pauses thumbnail downloading while the fragment is stopped. Nothing here resumes it; a later
     * pass, delete reply or dialog dismissal does.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (downloadFileUtil !=null ){
            downloadFileUtil.setForceStopFlag(true);
            Log.d("Allen","onstop pic downloadFileUtil = null");
        }
    }
    private class ViewHolder {
        ImageView image;
        TextView text;
    }

    /**
     * Tracks the visible window of the grid and turns each tap into a broadcast.
     */
    private void initListView2() {
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        break;
                    // Each time scrolling stops, any pending pass is cancelled and a new one is
                    // scheduled 500 ms later, so a burst of flings ends in one pass over the final
                    // visible rows. Nothing is queued before the grid has reported any items.
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        Log.d("ming","SCROLL_STATE_IDLE");
                        gl_Handler.removeCallbacks(addThumbnailItem);
                        if (gl_listTotalItemCount != 0){
                            // Raised here before the pass; the pass lowers it again once its jobs
                            // are queued.
                            downloadFileUtil.setPutThumbnailFlag(true);
                            gl_Handler.postDelayed(addThumbnailItem,500);
                        }
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        Log.d("ming","SCROLL_STATE_TOUCH_SCROLL");
                        break;
                }
            }

            // Keeps the latest window for the next pass. A worker thread reads these values later.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                gl_listFirstVisibleItem =firstVisibleItem;
                gl_listVisibleItemCount = visibleItemCount;
                gl_listTotalItemCount = totalItemCount;
            }
        });
        // A tap becomes BROADCAST_DOWNLOAD with the row's file name and index, so it goes through
        // the same receiver as the other actions.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                Intent intent = new Intent("BROADCAST_DOWNLOAD");
                intent.putExtra("filename", (String) filesList.get(arg2).get("text"));
                intent.putExtra("position", arg2);
                getActivity().sendBroadcast(intent);
            }
        });
    }
    int gl_listFirstVisibleItem=0;
    int gl_listVisibleItemCount = 0;
    int gl_tmpImgPosition = 0;
    int gl_listTotalItemCount =0;
    /**
     * True when the next pass follows a fresh list. The pass then clears the stop flag and resets
     * the downloader state before queuing.
     */
    boolean  gl_isAdditemByRenewList = true;
    /**
     * Set when a select-dialog button is chosen, so that dialog's dismiss listener does not resume
     * thumbnails itself.
     */
    boolean gl_isCancelbyOption = false;
    /**
     * Gates BROADCAST_GET_INDEX_FILE; it is set by setDownloadIndexTag and by delete replies, and
     * cleared in onStart.
     */
    boolean gl_IndexDownloadFinish = false;
    /**
     * On a worker thread, queues a thumbnail job for each visible row from bottom to top, then
     * starts the downloader and hides the overlay. After a renewal it first clears the stop flag
     * and resets the download state. Example: first visible 12 and count 6 give tmpBot 17, so rows
     * 17 down to 12 are queued.
     */
    Runnable addThumbnailItem = new Runnable() {

        @Override
        public void run() {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Without a downloader, only the overlay is hidden.
                    if (downloadFileUtil  ==null ){
                        Log.d("ming","addThumbnailItem downloadFileUtil is null");
                        try {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    if (ll_progress != null ){
                                        ll_progress.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }catch (Exception e ){

                        }
                    }else {
                        if (gl_isAdditemByRenewList){
                            Log.d("ming","run to gl_isAdditemByRenewList");
                            gl_isAdditemByRenewList = false ;
                            if (downloadFileUtil != null ){
                                downloadFileUtil.setForceStopFlag(false);
                                downloadFileUtil.setPutThumbnailFlag(true);
                                downloadFileUtil.setDownloadState(false);
                            }else {
                                Log.d("ming","downloadFileUtil is null");
                            }
                            // With the onStart defaults of 0 and 3 and no scroll report yet, rows
                            // 2, 1 and 0 are queued.
                            int tmpTop = gl_listFirstVisibleItem;
                            int tmpBot = tmpTop+gl_listVisibleItemCount-1;
                          // A row past the end of the list throws inside addItemInList and is
                          // skipped there.
                          for (int i = tmpBot;i >= tmpTop ;i--){
                              addItemInList( i);
                          }
                            downloadFileUtil.setPutThumbnailFlag(false);
                            downloadFileUtil.StartDownload();
                            try {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (ll_progress != null ){
                                            ll_progress.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }catch (Exception e ){

                            }

                        }else {
                            Log.d("ming","gl_isAdditemByRenewList is false");
                            int tmpTop = gl_listFirstVisibleItem;
                            int tmpBot = tmpTop+gl_listVisibleItemCount-1;
                            for (int i = tmpBot;i >= tmpTop ;i--){
                                if (downloadFileUtil != null ){
                                    addItemInList(i);
                                }
                            }
                            downloadFileUtil.setPutThumbnailFlag(false);
                            downloadFileUtil.StartDownload();
                            try {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (ll_progress != null ){
                                            ll_progress.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }catch (Exception e ){

                            }
                        }
                    }
                }
            });
            t.start();
        }
    };
    private void addItemInList(int position ,int count){
        Log.d("Allen","additemInlist pos ="+position+" count ="+count);
    }
    /**
     * Queues one PIC_THUMBNAIL job carrying the row's file name and index. A row index outside
     * filesList throws and is swallowed, so callers may pass a window that runs past the end.
     */
    private void addItemInList(int position){
        if (downloadFileUtil != null ){
            try {
                String tmpName = (String)filesList.get(position).get("text") ;
                if (tmpName!= null){
                    DownloadObject obj = new DownloadObject(tmpName , DownloadFileUtil.PIC_THUMBNAIL , position);
                    downloadFileUtil.putNodeFile(obj, DownloadFileUtil.PIC_THUMBNAIL);
                }
            } catch (Exception e) {

            }
        }
    }
    /**
     * One slot per indexed picture, made anew by each parse. getView fills the slots as rows
     * appear, and RENEW_LIST tags them.
     */
    private ImageObject[] imArray;

    /**
     * Per-row record of whether a thumbnail has been refreshed and where its file is.
     */
    class ImageObject {
        private ImageView iv;
        private boolean mIsupdate;
        private int mResId = 0;
        private int mPosition = 0;
        private String mPath = "";
        private ImageObject(ImageView imageview, int pos , String path){
            this.iv = imageview;
            this.mIsupdate = false;
            this.mResId = 0;
            this.mPosition = pos;
            this.mPath = path;
        }
        public ImageView getImageView(){
            return this.iv;
        }

        public boolean isUpdate() {
            return mIsupdate;
        }
        public void setUpdateTag(boolean isUpdate) {
            this.mIsupdate = isUpdate;
        }
        public void setResId(int mResId) {
            this.mResId = mResId;
        }
        public int getResId(){
            return mResId;
        }
        public void setPath(String path ){
            this.mPath = path;
        }
        public String getPath(){
            return mPath;
        }
        public void clearImageView(){
            iv = null;
        }
    }
    /**
     * Decodes the whole file at full size. It returns null when the file is missing or cannot be
     * opened, and BitmapFactory also gives null for data it cannot decode. inPurgeable lets older
     * Android versions drop the pixel memory under pressure.
     */
    private Bitmap getBitmapFromFile(String path){
        Bitmap cameraBitmap =null;
        File cameraFile = new File(path);
        if (cameraFile.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            try {
                cameraBitmap = BitmapFactory.decodeStream(new FileInputStream(cameraFile.getAbsolutePath()), null, options);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return cameraBitmap;
    }
    /**
     * Counts a file as present only at 1024 bytes or more, so a smaller file is fetched again
     * instead of being shown. Example: 800 bytes gives false, 2048 gives true.
     */
    private boolean isFileExist(String path) {
        File mFilePath = new File(path);
        if (mFilePath.exists() && mFilePath.length() >= 1024) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Three-button dialog for one picture. Download asks for the full file with type 2; Preview
     * re-sends the request as BROADCAST_DOWNLOAD_SHOW_PICTURE; Delete sends a delete command. A
     * button choice sets gl_isCancelbyOption. A dismissal without one, such as back or a touch
     * outside, resumes the thumbnail downloading that the tap had stopped.
     */
    private void openSelectDialog(String title,String message,final String filename,final int position){
        try {
            // Reset on each open so a choice made in an earlier dialog does not carry over.
            gl_isCancelbyOption = false ;
            CamAlertDialog.Builder builder = new CamAlertDialog.Builder(getActivity());
            builder.setTitle(title);
            View choose_view = getLayoutInflater(null).inflate(R.layout.layout_dialog,null);
            TextView text_message = (TextView)choose_view.findViewById(R.id.text_message);
            text_message.setText(message);
            builder.setView(choose_view);
            builder.setPositiveButton(getString(R.string.download), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Thread t = new Thread(){
                        public void run() {
                            try {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
                                    }
                                });
                            }catch (Exception e){

                            }
                            ((MessageService) service).setDownloadFile(filename, false);
                            ((MessageService) service).setDownloadFileType(2);
                            // On failure the wait dialog is closed here. On success it stays up
                            // until the receiver's next broadcast dismisses it.
                            boolean ret = ((MessageService) service).send(cmd.DownloadFile(filename, 0, 2, 2).toString());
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
                    // Set right after the thread starts, so the dismiss listener sees the choice.
                    gl_isCancelbyOption =true;
                }
            });
            builder.setNeutralButton(getString(R.string.preview), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The receiver, not this dialog, stops thumbnails again and opens the preview.
                    gl_isCancelbyOption = true;
                    Intent intent = new Intent("BROADCAST_DOWNLOAD_SHOW_PICTURE");
                    intent.putExtra("filename", filename);
                    intent.putExtra("position", position);
                    try {
                        getActivity().sendBroadcast(intent);
                    }catch (Exception e){

                    }

                }
            });
            builder.setNegativeButton(getString(R.string.delete), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Thread t = new Thread(){
                        public void run() {
                            try {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
                                    }
                                });
                            }catch (Exception e){

                            }
                            ((MessageService) service).setDownloadFile(filename, false);
                            // On success the wait dialog stays up until the delete reply, whose
                            // handler either rebuilds the list or resumes thumbnails.
                            boolean ret = ((MessageService) service).send(cmd.DeleteFile(filename, 2).toString());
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
                    gl_isCancelbyOption =true;
                }
            });
           final CamAlertDialog tmpDialog =  builder.show();
            tmpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Only a dismissal without a button choice resumes thumbnails; the buttons
                    // leave that to the replies of the commands they send.
                    if (!gl_isCancelbyOption){
                        downloadFileUtil.setForceStopFlag(false);
                        Thread t = new Thread( new Runnable() {
                            public void run() {
                                if (downloadFileUtil != null){
                                    downloadFileUtil.StartDownload();
                                }
                            }
                        });
                        t.start();
                    }
                }
            });
            tmpDialog.setCanceledOnTouchOutside(true);

        } catch (Exception e) {
        }
    }
    /**
     * Replaces pDialog with a new indeterminate dialog. It shows a window, so worker threads reach
     * it through runOnUiThread.
     */
    private void openProgressDialog(String title, String msg) {
        pDialog = new ProgressDialog(context);
        pDialog.setTitle(title);
        pDialog.setMessage(msg);
        pDialog.setIndeterminate(true);
        pDialog.show();
    }

    /**
     * Does nothing when no dialog was opened or it is already closed, so the receiver can call it
     * on every broadcast.
     */
    private void closeProgressDialog() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
    RelativeLayout ll_dialog_progress = null;
    ImageView img_left;
    ImageView img_right;
    /**
     * Number of .jpg entries in the last parse, capped at 10000. checkImgSwitchButton uses it to
     * hide the arrows at the ends.
     */
    int total_count = 0;
    Dialog dialogPic;
    /**
     * Builds the preview dialog only when none is showing, so arrow taps that re-send the preview
     * request reuse the open one. Width is the screen width and height is nine sixteenths of it: a
     * 1080 px wide screen gives 607.5, cast down to 607. Closing the dialog resumes thumbnails and
     * restores the title.
     */
    private void openDialog() {
        try {
            if (dialogPic == null || (!dialogPic.isShowing())) {
                context.setTitle((String) filesList.get(gl_tmpImgPosition).get("text"));
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View convertView = inflater.inflate(R.layout.dialog_motion_img, null);
                pic = (ImageView) convertView.findViewById(R.id.motion_img);
                ll_dialog_progress = (RelativeLayout) convertView.findViewById(R.id.ll_progress);
                img_right = (ImageView) convertView.findViewById(R.id.img_right);
                // Takes every touch on the spinner overlay, so touches do not reach the views
                // under it while a picture loads.
                ll_dialog_progress.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
                // Steps to the next row and asks for it through the same broadcast as Preview. The
                // arrow visibility is updated by checkImgSwitchButton once the receiver's delayed
                // step runs.
                img_right.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ll_dialog_progress.setVisibility(View.VISIBLE);
                        gl_tmpImgPosition++;
                        context.setTitle((String) filesList.get(gl_tmpImgPosition).get("text"));
                        Intent intent = new Intent("BROADCAST_DOWNLOAD_SHOW_PICTURE");
                        intent.putExtra("filename", (String) filesList.get(gl_tmpImgPosition).get("text"));
                        intent.putExtra("position", gl_tmpImgPosition);
                        context.sendBroadcast(intent);
                    }
                });
                img_left = (ImageView) convertView.findViewById(R.id.img_left);
                // Mirror of the right arrow, stepping back one row.
                img_left.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ll_dialog_progress.setVisibility(View.VISIBLE);
                        gl_tmpImgPosition--;
                        context.setTitle((String) filesList.get(gl_tmpImgPosition).get("text"));
                        Intent intent = new Intent("BROADCAST_DOWNLOAD_SHOW_PICTURE");
                        intent.putExtra("filename", (String) filesList.get(gl_tmpImgPosition).get("text"));
                        intent.putExtra("position", gl_tmpImgPosition);
                        context.sendBroadcast(intent);
                    }
                });
                ll_dialog_progress.setVisibility(View.VISIBLE);
                pic.setVisibility(View.VISIBLE);
                builder.setView(convertView);
                dialogPic = builder.show();
                // Sized after show, when the window exists, so the attributes apply to the dialog
                // that is already displayed.
                WindowManager.LayoutParams params = dialogPic.getWindow().getAttributes();
                DisplayMetrics dm = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                params.width = dm.widthPixels;
                params.height = (int) (dm.widthPixels * 9 / 16.0);
                dialogPic.getWindow().setAttributes(params);
                dialogPic.setCanceledOnTouchOutside(true);
                dialogPic.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // isShowing is already false when the dismiss callback runs, so this
                        // branch runs on every dismissal; System.gc only requests a collection.
                        if (!dialogPic.isShowing()) {
                            System.gc();
                            if (downloadFileUtil != null ){
                                downloadFileUtil.setForceStopFlag(false);
                                downloadFileUtil.StartDownload();
                            }
                        }
                        context.setTitle(getString(R.string.fragment_title_remote_file));
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Posts to the UI thread, so workers may call it. The second pair of checks alone decides the
     * final state: left is hidden only at row 0, right only at row total_count-1. Example: with
     * total_count 5, position 4 shows left and hides right; with a single picture, position 0
     * hides both.
     */
    private void checkImgSwitchButton(final int position) {//若只有一張圖 隱藏按紐
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (position == 0) {
                    if (img_left != null)
                        img_left.setVisibility(View.GONE);
                    if (img_right != null)
                        if (total_count == 1) {
                            img_right.setVisibility(View.GONE);
                        } else {
                            img_right.setVisibility(View.VISIBLE);
                        }
                } else if (position == total_count - 1) {
                    if (img_right != null)
                        img_right.setVisibility(View.GONE);
                    if (img_left != null)
                        img_left.setVisibility(View.VISIBLE);
                } else {
                    if (img_left != null)
                        img_left.setVisibility(View.VISIBLE);
                    if (img_right != null)
                        img_right.setVisibility(View.VISIBLE);
                }
                if (img_left != null)
                    if (position == 0) {
                        img_left.setVisibility(View.GONE);
                    } else {
                        img_left.setVisibility(View.VISIBLE);

                    }
                if (img_right != null)
                    if (position == total_count - 1) {
                        img_right.setVisibility(View.GONE);
                    } else {
                        img_right.setVisibility(View.VISIBLE);

                    }
            }
        });
    }
    /**
     * Parses the index file line by line using the first comma field. Names containing "txt" are
     * skipped. An "error" line with "exist" shows a missing-SD-card toast; one with "reading" asks
     * for the index again after a second, for up to 15 s, then shows the fail dialog. A name
     * containing ".jpg" becomes a row appended to filesList. The list is then sorted, imArray
     * sized and a thumbnail pass scheduled.
     */
    private void addItem(String fileName) {
        File file = new File(fileName);
        if (!file.exists()) {
            return;
        }
        FileInputStream is;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line = "";
        // Reset before counting. A read error midway ends the loop but keeps the rows read so far.
        total_count = 0;
        while (line != null) {
            try {
                line = reader.readLine();
                if (line != null) {
                    String[] result = line.split(",");
                    // Checked in this order, so a name containing both "txt" and ".jpg" is
                    // skipped.
                    if (result[0].contains("txt")) {
                    } else if (result[0].contains("error")) {
                        if (result[0].contains("exist")) {
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, getString(R.string.please_input_sdcard), Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else if (result[0].contains("reading")) {
                            // The retry window starts at the first "reading" reply.
                            if (gl_retryTimeStart == 0) {
                                gl_retryTimeStart = System.currentTimeMillis();
                            }
                            // Example: a first reply at 0 s and another at 14 s both retry; a
                            // reply at 16 s shows the fail dialog.
                            if ((System.currentTimeMillis() - gl_retryTimeStart) < (15 * 1000)) {
                                gl_uiHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        Thread t = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The picture index is asked for again, which runs
                                                // the index chain and reads it anew at its end.
                                                ((MessageService) service).setIndexFileTag(101);
                                                ((MessageService) service).send(cmd.GetIndexFile(1).toString());
                                            }
                                        });
                                        t.start();
                                    }
                                }, 1000);
                                // Returning here leaves any rows read so far unsorted and
                                // schedules no thumbnail pass.
                                return;
                            } else {
                                showGetSDCardFailDialog();
                                return;
                            }
                        }
                    } else if (result[0].contains(".jpg")) {
                        Map<String, Object> filesMap = new HashMap<String, Object>();
                        filesMap.put("image", R.drawable.def_photo_img);
                        filesMap.put("text", result[0]);
                        filesMap.put("thumbnailFinish",false);
                        filesList.add(filesMap);
                        total_count++;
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
        // Caps the count that sizes imArray and bounds the preview arrows at 10000.
        if (total_count >= 10000) {
            total_count = 10000;
        }
        // Plain String order by character code, so IMG_10.jpg sorts before IMG_9.jpg because '1'
        // comes before '9'.
        Collections.sort(filesList, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {

                String name1 = (String) lhs.get("text");
                String name2 = (String) rhs.get("text");
                return name1.compareTo(name2);
            }
        });
        gl_record_file_count =  total_count;
        // A fresh array on each parse, so the update tags from the previous list are dropped.
        imArray = new ImageObject[total_count];
        // Hidden first, then shown again below only when the list is empty.
        if(mImageNoData!= null ){
            mImageNoData.setVisibility(View.GONE);
        }
        gridViewAdapter.notifyDataSetChanged();
        // An empty list gets no thumbnail pass, so the overlay is hidden here instead.
        if (total_count == 0) {
            if(mImageNoData!= null ){
                mImageNoData.setVisibility(View.VISIBLE);
            }
            gridViewAdapter.notifyDataSetChanged();
            context.runOnUiThread(new Runnable() {
                public void run() {
                    ll_progress.setVisibility(View.GONE);
                }
            });
            return;
        } else {
            // Replaces any pending pass so only one runs, 10 ms later, using the current scroll
            // window.
            gl_Handler.removeCallbacks(addThumbnailItem);
            gl_Handler.postDelayed(addThumbnailItem,10);
        }
    }

    /**
     * Shown once the 15 second window has passed. OK finishes the host activity, and touches
     * outside cannot dismiss the dialog, so the user has to confirm.
     */
    private void showGetSDCardFailDialog() {
        CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(context);
        dialog.setTitle(getString(R.string.sdcard_is_reading));
        dialog.setMessage(getString(R.string.please_try_later));
        dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                context.finish();
            }
        });
        dialog.setIsError(true);
        CamAlertDialog alert = dialog.show();
        alert.setCanceledOnTouchOutside(false);
    }
}
