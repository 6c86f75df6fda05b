/*
 * Plays a recorded video file through native decoding calls and follows its GPS track on a map
 * while it plays. initUI opens the file with decodeinit4 and adds a 16:9 SurfaceView. When the
 * surface is created, openPlayerWithConfig hands it to PlayerUtil and starts a background thread.
 * That thread calls stepFrame4 again and again and pushes the current second to the seek bar, the
 * time label and the map. Static flags, queues and the audio track are shared between the activity
 * instance and the static entry points onReceiveVideoData and onReceiveAudioData. onStop ends the
 * frame thread and waits for it, and onDestroy closes the decoder only when it opened.
 */
package com.android.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.CoordinateConverter;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.bravador.FrameObject;
import com.bravador.PlayerUtil;
import com.selletor.library.app.dialog.LoadingDialog;
import com.selletor.library.app.ui.activity.base.BaseActivity;
import com.selletor.library.app.utils.DebugLog;
import com.selletor.library.app.utils.TipsUtils;
import com.ui.CamAlertDialog;
import com.jaldano.dvsonghan.R;
import com.jaldano.dvsonghan.entity.ListFile;
import com.jaldano.dvsonghan.ui.dialog.ShareDialog;
import com.jaldano.dvsonghan.utils.GPSData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import com.jaldano.dvsonghan.utils.GpsParser;

/**
 * Implements SurfaceHolder.Callback because playback can only be configured once surfaceCreated
 * supplies a surface.
 */
public class PlayerActivity extends BaseActivity implements SurfaceHolder.Callback {

    /**
     * Replaced in every onCreate; onReceiveVideoData drops frames while it is still null.
     */
    private static PlayerUtil pUtil =null;
    private static byte[] decodeBuf_hd = new byte[1280*720*2];
    private static byte[] decodeBuf_fhd = new byte[1920*1080*2];
    private RelativeLayout mMainLayout;
    private int mDisplayWidth, mDisplayHeight;
    /**
     * Static, so these outlive the activity instance; gl_holder is set in surfaceCreated, cleared
     * in surfaceDestroyed and read by openPlayerWithConfig.
     */
    private static SurfaceView sv;
    private static SurfaceHolder gl_holder;
    /**
     * Loop condition of the frame thread; closeVideoTimer and onStop clear it so the loop exits at
     * its next check.
     */
    private static boolean isRunning = false;
    /**
     * Set when a seek-bar drag ends; while set, renewCurrentTime moves the bar only when the
     * posted second still equals gl_currTime, and that first match clears the flag.
     */
    private static boolean gl_isSeek = false;
    /**
     * Written by onReceiveAudioData, so setAudioTrack must have run before any audio arrives.
     */
    private static AudioTrack gl_audioTrack;
    private static Activity gl_activity;

    private List<ListFile> listFile;
    private int size;
    private int position;
    private String currentPath;
    private static Bitmap bmp;
    private static ImageView mImageView;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * initializes this class.
     */
    static Handler h = new Handler();
    static boolean isFirst=true;
    static boolean isFirstAudio=true;

    static boolean bVideoQueueFirst=true;
    static boolean bAudioQueueFirst=true;
    private static boolean isVideoNeedSleep=false;
    private static boolean isAudioNeedSleep=false;

    private Timer t;
    /**
     * Bounded at 10000 entries each; cleared when a seek-bar drag ends and when the surface is
     * destroyed.
     */
    static BlockingQueue<byte []> video_Queue = new ArrayBlockingQueue<>(10000);
    static BlockingQueue<byte []> audio_Queue = new ArrayBlockingQueue<>(10000);

    static int gl_int_resolution = -1;
    /**
     * Chosen from the file name in initUI only; files reached with next or previous keep the value
     * decided for the first file.
     */
    static boolean gl_isMp4=false;

    /**
     * Sequence number given to each FrameObject; onStart resets it to 0 so numbering restarts with
     * each visible session.
     */
    static int tmpCount=0;
    static int count=0;
    /**
     * Extra key and value carried by the close-system-dialogs broadcast when the home key is
     * pressed.
     */
    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

    private RelativeLayout top_layout, bot_layout;

    private TextView total_time, now_time;
    private ImageView play_btn;
    private SeekBar seekBar;
    /**
     * True from the moment a frame thread starts until closeVideoTimer; getVideoTimer uses it to
     * avoid starting a second thread.
     */
    private boolean isplay = false;
    /**
     * Last progress value reported by the seek bar, used as the seek target when the drag ends.
     */
    private int sbProgress = 0;

    /**
     * Last stepFrame4 result; 0 ends the frame loop, and the play button then combines it with
     * gl_currTime to decide on a rewind.
     */
    private int gl_getFrameresult = 0;
    /**
     * Written by the frame thread and read by the UI thread and the broadcast receiver.
     */
    private int gl_currTime;
    private int gl_videoSizeInSecond = 0;
    /**
     * Frame count estimated as seconds times gl_GOP, for example 120 s * 30 = 3600.
     */
    private int gl_videoSizeInFrame = 0;

    private String path = "";
    /**
     * Pause flag: while true the frame thread sleeps instead of stepping frames.
     */
    private boolean gl_isStop;
    /**
     * Passed to decodeinit4 and used as the multiplier from seconds to the frame count.
     */
    private int gl_GOP = 30;

    private boolean isShowClick = true;
    /**
     * Set when the file is empty or decodeinit4 returns -1; it then suppresses decodeClose4, the
     * thread wait in onStop and the player configuration.
     */
    boolean gl_isFileError = false;
    /**
     * Set by the screen-off broadcast, so the next play press rebuilds the player through
     * openPlayerWithConfig instead of toggling pause.
     */
    boolean gl_isScreenOff = false;
    /**
     * True while the user drags the seek bar, so renewCurrentTime leaves the bar alone.
     */
    boolean gl_isTouchSeekBar = false;

    /**
     * Registered in onResume with only close-system-dialogs and screen-off in the filter, so of
     * these branches just those two can match under that registration.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                    // Re-seeks the decoder to the second last reported by the frame thread.
                    seekTime4(gl_currTime);
                }
            } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
                Log.d("Tomas", "Receiver ACTION_USER_PRESENT");
            }else if(action.equals(Intent.ACTION_SCREEN_ON)){
                Log.d("Tomas", "Receiver ACTION_SCREEN_ON");
            }else if(action.equals(Intent.ACTION_SCREEN_OFF)){
                // The flag makes the next play press reconfigure the player; the seek keeps the
                // decoder at the last reported second.
                gl_isScreenOff = true;
                seekTime4(gl_currTime);
            }else if(action.equals(Intent.ACTION_USER_FOREGROUND)){

            }else if (action.equals(Intent.ACTION_VIEW)) {
                Log.d("Tomas", "Receiver ACTION_VIEW");
            }

        }
    };

    private PowerManager.WakeLock mWakeLock;
    Thread receiveDataThread=null;
    Thread receiveDataThread1=null;
    long start_t=0;
    long stop_t=0;
    long diff_t=0;

    long start_t1=0;
    long stop_t1=0;
    long diff_t1=0;

    /**
     * Creates and acquires the lock only when none is held. releaseWakeLock nulls it, so each
     * onStart after an onStop gets a fresh lock; FULL_WAKE_LOCK keeps the screen on during
     * playback.
     */
    private void acquireWakeLock() {

        if (mWakeLock == null) {

            PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getCanonicalName());
            mWakeLock.acquire();
        }
    }

    /**
     * Releases only a lock that is still held, then drops it so acquireWakeLock can create a new
     * one.
     */
    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * For MP4 input, writes the bytes 0,0,0,1 over the first four bytes. When byte 4 is 103 it
     * writes them also at offsets 15 and 23, which requires a buffer of at least 27 bytes. Each
     * frame is then wrapped with the next sequence number and queued in PlayerUtil. An interrupted
     * put is only logged, and that frame is lost.
     */
    public static void onReceiveVideoData(byte[] video) {
        if (gl_isMp4) {
            if (video[4] == 103) {
                video[0] = 0;
                video[1] = 0;
                video[2] = 0;
                video[3] = 1;

                video[15] = 0;
                video[16] = 0;
                video[17] = 0;
                video[18] = 1;

                video[23] = 0;
                video[24] = 0;
                video[25] = 0;
                video[26] = 1;
            } else {
                video[0] = 0;
                video[1] = 0;
                video[2] = 0;
                video[3] = 1;
            }
        }

        if(pUtil!=null) {
            try {
                FrameObject obj = new FrameObject(video,tmpCount);
                // Each queued frame takes the next number, starting from 0 after onStart.
                tmpCount++;
                pUtil.putVideoQueue(obj);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    private static byte[] RemoveByteBefore(byte[] text,int start){
        byte[] remove = new byte[text.length-start];
        System.arraycopy(text, start, remove,0, text.length - start);
        return remove;
    }

    /**
     * Writes the whole buffer in stream mode, which blocks until the track has accepted the data.
     */
    public static void onReceiveAudioData(byte[] audio) {
        gl_audioTrack.write(audio, 0, audio.length);
    }

    /**
     * After release the track cannot be used again; setAudioTrack always creates a new one.
     */
    private void releaseAudioTrack(){
        gl_audioTrack.stop();
        gl_audioTrack.release();
    }

    private void setAudioTrack(){
        // The track of an earlier player is released before this one takes its place.
        if (gl_audioTrack != null) {
            releaseAudioTrack();
        }
        int sampleRate = 11025;
        // Mono 16-bit PCM with the smallest buffer the platform allows for this rate.
        int buffsize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        gl_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                buffsize, //buffsize=size of the ring buffer,
                AudioTrack.MODE_STREAM);

        // play() is posted to h rather than called here, so it runs on h's looper after the
        // current message.
        h.post(new Runnable() {
            @Override
            public void run() {
                gl_audioTrack.play();
            }
        });
    }

    static {
        // If the library is missing the error is only printed, and the first native call later
        // throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("Player");
        } catch (UnsatisfiedLinkError ule) {
            System.out.println("loadLibrary(Player)," + ule.getMessage());
        }
    }

    /**
     * Pairs with onStop: the wake lock taken here is released there.
     */
    protected void onStart() {
        Log.d("Tomas","LifeCycle onStart");
        acquireWakeLock();
        super.onStart();
        gl_isTouchSeekBar=false;
        tmpCount=0;
    }

    /**
     * Resets the static flags, which outlive earlier instances. The layout must be set before
     * onCreateMap looks up its views. setAudioTrack releases any track left by an earlier player
     * before creating this one.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFirst = true;
        isFirstAudio = true;
        gl_isSeek = false;
        gl_int_resolution = 0;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        gl_isScreenOff=false;
        mDisplayWidth = dm.widthPixels;
        mDisplayHeight = dm.heightPixels;
        setContentView(R.layout.activity_player1);
        onCreateMap(savedInstanceState);

        gl_activity = this;
        pUtil = new PlayerUtil();
        setAudioTrack();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideTitle();
        setTitle(getString(R.string.playback_file));
    }

    /**
     * Reads the file path, picks the container type, finds the file's index in the passed list and
     * opens the decoder. On success it builds the surface and seek bar, and on failure it shows a
     * dialog that finishes the activity.
     */
    @Override
    protected void initUI() {
        Log.d("Tomas","test000 initUi");
        top_layout = (RelativeLayout) findViewById(R.id.top_layout);
        bot_layout = (RelativeLayout) findViewById(R.id.bot_layout);
        total_time = (TextView) findViewById(R.id.total_time);
        now_time = (TextView) findViewById(R.id.now_time);
        play_btn = (ImageView) findViewById(R.id.play_btn);
        play_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a screen-off, the press rebuilds and restarts the player instead of
                // toggling pause.
                if( gl_isScreenOff )  // screen off case
                {
                    Log.d("Tomas","screen off 111111111111");
                    gl_isScreenOff = false;
                    openPlayerWithConfig();
                }
                else if(isplay){
                    if(gl_isStop==false)
                    {gl_isStop=true;
                        setPlayPic();
                    }
                    else
                    {
                        gl_isStop=false;
                        setStopPic();
                    }
                }else{
                    // The last thread stopped at end of file (result 0, time at duration, no seek
                    // pending), so playback restarts from second 0.
                    if (gl_getFrameresult == 0 && gl_currTime == gl_videoSizeInSecond && gl_isSeek == false){
                        seekTime4(0);
                    }
                    getVideoTimer();
                }
            }
        });

        try {
            path = getIntent().getStringExtra("playFile");

            // The type is found by substring on the last path segment, with "avi" checked first;
            // for example "trip_avi.mp4" is treated as AVI.
            String name[] = path.split("/");
            if (name[name.length - 1].contains("avi")) {
                gl_isMp4 = false;

            } else if (name[name.length - 1].contains("mp4")) {
                Log.d("Wen","MP4");
                gl_isMp4 = true;

            }else {
                gl_isMp4 = false;
            }

            // position becomes the index whose absolute path matches the played path, ignoring
            // case; with no match it keeps its current value.
            listFile = (List<ListFile>) getIntent().getSerializableExtra("allListFile");

            if (listFile != null) {
                size = listFile.size();

                for (int i = 0; i < size; i++) {
                    ListFile lf = listFile.get(i);
                    if (lf.getFile().getAbsolutePath().equalsIgnoreCase(path)) {
                        position = i;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.d("Wen","Exception = " + e.toString());
        }

        File localFile = new File(path);

        // A missing file also has length 0, so it gets the error dialog without calling
        // decodeinit4.
        if((localFile.length()<=0)) {
            gl_isFileError = true;
            openFileFailDialog( getString(R.string.play_file_fail), getString(R.string.file_damage));

        }else {
            gl_isFileError = false;

            if( decodeinit4(path, gl_GOP) == -1 ) // initial the file.
            {
                openFileFailDialog( getString(R.string.play_file_fail), getString(R.string.file_damage));
                gl_isFileError = true;
            }
            else         // open file success
            {
                mMainLayout = (RelativeLayout) findViewById(R.id.layout);
                sv = new SurfaceView(this);
                sv.getHolder().addCallback(this);
                // Height is 9/16 of the display width, for example 1080 * 9 / 16 = 607 in integer
                // math.
                RelativeLayout.LayoutParams para2 = new RelativeLayout.LayoutParams(mDisplayWidth, mDisplayWidth*9/16);
                para2.addRule(RelativeLayout.CENTER_IN_PARENT);
                sv.setLayoutParams(para2);
                mMainLayout.addView(sv);

                seekBar = (SeekBar) findViewById(R.id.seek);

                // The double duration is truncated to whole seconds; a negative value is clamped
                // to 0, and a bar with max 0 is disabled.
                gl_videoSizeInSecond = (int)duration4();
                if(gl_videoSizeInSecond<0)  gl_videoSizeInSecond = 0;
                total_time.setText(intToDate(gl_videoSizeInSecond));
                gl_videoSizeInFrame = gl_videoSizeInSecond * gl_GOP;
                seekBar.setMax(gl_videoSizeInSecond);
                if( gl_videoSizeInSecond ==0 )
                    seekBar.setEnabled(false);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // On release, the queued video is dropped, the decoder seeks to the chosen
                        // second, and gl_isSeek holds the bar until the decoder reports that
                        // second.
                        video_Queue.clear();
                        seekTime4(sbProgress);
                        System.gc();
                        gl_isSeek = true;
                        gl_isTouchSeekBar = false;
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        gl_isTouchSeekBar = true;
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        sbProgress = progress;
                    }

                });

            }
        }
    }

    /**
     * The dialog's OK button dismisses it and finishes the activity.
     */
    private void openFileFailDialog(String title, String message) {
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
        builder.setTitle(title);
        View choose_view = getLayoutInflater().inflate(R.layout.layout_dialog, null);
        TextView text_message = (TextView) choose_view.findViewById(R.id.text_message);
        text_message.setText(message);
        builder.setView(choose_view);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.show();
        builder.setCancelable(false);
    }

    @Override
    protected void parserIntent(Intent intent) {

    }

    /**
     * The GPS load starts even when the file failed to open; only the seek-bar placement needs the
     * opened views.
     */
    @Override
    protected void initData() {
        getGpsData();
        if (seekBar == null) { // the file could not be opened
            return;
        }
        // Posted so the bar's position and the seek bar's height exist after layout; the seek bar
        // is centred on the bar's top edge, for example y 900 and height 40 give 880.
        bot_layout.post(new Runnable() {
            @Override
            public void run() {
                final float y = bot_layout.getY();
                seekBar.post(new Runnable() {
                    @Override
                    public void run() {
                        seekBar.setY(y - seekBar.getHeight() / 2.0f);
                        seekBar.setX(bot_layout.getX());
                    }
                });

            }
        });
    }

    @Override
    protected void initEvent() {
        // Next and previous wrap around the list, for example with 5 files next from index 4 goes
        // to 0 and previous from 0 goes to 4.
        findViewById(R.id.play_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listFile!=null) {
                    position++;
                    if (position >= size) {
                        position = 0;
                    }
                    ListFile lf = listFile.get(position);
                    play(lf.getFile().getAbsolutePath());
                }
            }
        });

        findViewById(R.id.play_last).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listFile!=null) {
                    position--;
                    if (position < 0) {
                        position = size - 1;
                    }
                    ListFile lf = listFile.get(position);
                    play(lf.getFile().getAbsolutePath());
                }
            }
        });

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.ivShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareDialog.show(PlayerActivity.this,path);
            }
        });
        if (sv != null) { // no surface when the file could not be opened
            sv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    barDisplay();
                }
            });
        }
    }

    /**
     * Switches the decoder and the GPS track to another file and refreshes duration, label and
     * seek-bar range.
     */
    private void play(String path) {
        currentPath = path;
        this.path = path;
        // The running frame thread is stopped, and waited for, before the decoder is opened on
        // the new file. Playback is not restarted here; the next play press starts a new thread.
        closeVideoTimer();
        if (receiveDataThread != null) {
            WaitForThreadStop(receiveDataThread);
        }
        Log.d("Tomas","native closedecode");
        System.gc();
        bVideoQueueFirst = true;
        bAudioQueueFirst = true;
        int result = decodeinit4(path, gl_GOP);
        Log.d("Tomas","decode init ="+ result);

        if( result == -1 ) // initial the file.
        {
            // As in initUI: onDestroy then skips decodeClose4 on the failed decoder.
            gl_isFileError = true;
            openFileFailDialog( getString(R.string.play_file_fail), getString(R.string.file_damage));
        }
        else
        {//openFile Success
            gl_videoSizeInSecond = (int)duration4();
            if(gl_videoSizeInSecond<0)  gl_videoSizeInSecond = 0;
            total_time.setText(intToDate(gl_videoSizeInSecond));
            gl_videoSizeInFrame = gl_videoSizeInSecond * gl_GOP;
            seekBar.setMax(gl_videoSizeInSecond);
            // Disables seeking for a zero-length duration, as initUI does.
            seekBar.setEnabled(gl_videoSizeInSecond != 0);
            getGpsData();
        }
    }

    /**
     * Toggles the bars. Showing sets them visible before a 200 ms fade-in. Hiding fades them out
     * first and makes them invisible only after the same 200 ms, so the fade can be seen.
     */
    private void barDisplay() {
        isShowClick = !isShowClick;
        if (isShowClick) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    top_layout.setVisibility(View.VISIBLE);
                    bot_layout.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.VISIBLE);
                }
            });
            AlphaAnimation am = new AlphaAnimation(0, 1);
            am.setDuration(200);
            top_layout.startAnimation(am);
            bot_layout.startAnimation(am);
            seekBar.startAnimation(am);
        } else {
            AlphaAnimation am = new AlphaAnimation(1, 0);
            am.setDuration(200);
            top_layout.startAnimation(am);
            bot_layout.startAnimation(am);
            seekBar.startAnimation(am);
            sv.postDelayed(new Runnable() {
                @Override
                public void run() {
                    top_layout.setVisibility(View.INVISIBLE);
                    bot_layout.setVisibility(View.INVISIBLE);
                    seekBar.setVisibility(View.INVISIBLE);
                }
            }, 200);
        }
    }

    public void openOrClose(View v) {

    }


    protected void onPause(){
        super.onPause();
        if(gl_isFileError)
            Log.d("Wen","onPause() gl_isFileError = true");
    }

    /**
     * Stops the frame loop before the activity finishes.
     */
    public void onBackPressed() {
        closeVideoTimer();
        finish();
        super.onBackPressed();
    }

    /**
     * Shows a toast when there is no connected network. It registers the receiver on every resume,
     * while only onDestroy unregisters it.
     */
    @Override
    public synchronized void onResume() {
        super.onResume();
        if (!isCanUserNetWork()) {
            TipsUtils.toast(this, getString(R.string.network_unavailable_not_display_map));
        }
        //Detection of Home key event
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(receiver, filter);
        DebugLog.e("onResume");
    }

    protected boolean isCanUserNetWork() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        // No active network counts as not connected.
        return info == null ? false : info.isConnected();
    }


    /**
     * decodeClose4 runs only when the decoder opened. The PlayerUtil queue is cleared and released
     * on every path.
     */
    protected void onDestroy() {
        if(!gl_isFileError) // openfile False cannot call decodeClose4
            decodeClose4();
        unregisterReceiver(receiver);
        if (gl_isFileError == false) {
            System.gc();
            bVideoQueueFirst = true;
            bAudioQueueFirst = true;
        }
        pUtil.clearVideoQueue();
        pUtil.videoRelease();
        super.onDestroy();
    }

    /**
     * Stops the loop and PlayerUtil, then blocks until the frame thread ends or is forced to stop,
     * and only after that releases the wake lock.
     */
    @Override
    protected void onStop() {
        closeVideoTimer();
        isFirst = true;
        isFirstAudio = true;
        isRunning = false;
        pUtil.videoStop();

        if(!gl_isFileError) { // openfile fail case cannot do WaitForThreadStop() for "receiveDataThread"
            WaitForThreadStop(receiveDataThread);
        }

        Log.d("TOmas","test123 videoRun end......0000");
        releaseWakeLock();
        super.onStop();
    }

    /**
     * Maps the decoded width to the state value PlayerUtil takes: 640 gives 3, 1280 gives 4, and
     * 1920 or any other width gives 0. Needs gl_holder from surfaceCreated, and finally starts the
     * frame thread.
     */
    private void openPlayerWithConfig() {
        if (gl_isFileError == false) {
            int state = 0;
            if( getWidth4() == 640) state = 3;
            else if( getWidth4() == 1280) state = 4;
            else if( getWidth4() == 1920) state = 0;
            pUtil.videoConfiguration(gl_holder.getSurface(), path, getFrameRate(), state);
            pUtil.VideoStart(true);
            pUtil.videoRun();
            getVideoTimer();
        }
    }

    /**
     * Portrait re-reads the display and uses a 16:9 box from the width; landscape uses -1,
     * MATCH_PARENT, for both sizes.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DebugLog.e("onConfigurationChanged");
        RelativeLayout.LayoutParams para;
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            mDisplayWidth = dm.widthPixels;
            mDisplayHeight = dm.heightPixels;
            para = new RelativeLayout.LayoutParams(mDisplayWidth, mDisplayWidth * 9 / 16);
        }else{
            para = new RelativeLayout.LayoutParams(-1, -1);
        }
        para.addRule(RelativeLayout.CENTER_IN_PARENT);
        if(sv!=null) {
            sv.setLayoutParams(para);
        }
    }

    /**
     * Polls every 50 ms. It returns true once the thread has ended; after 201 polls, about 10 s,
     * it calls Thread.stop and returns false.
     */
    private boolean WaitForThreadStop(Thread mThread) {
        int WaitCount = 0;
        while (true) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!mThread.isAlive()) {
                return true;
            }
            if (WaitCount++ >= 200) {
                mThread.stop();
                return false;
            }
        }
    }

    /**
     * On the UI thread it moves the bar and label, then maps the second onto the track. The index
     * is points * second / duration, for example 300 points, 60 s, second 30 gives 150. A zero
     * duration or null list throws inside the try, and pos stays 0.
     */
    private void renewCurrentTime(final int currTime){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(seekBar!=null) {
                    if( gl_isTouchSeekBar==false) {
                        if (gl_isSeek == true) {
                            if (currTime == gl_currTime) {
                                seekBar.setProgress(currTime);
                                gl_isSeek = false;
                            }
                        } else
                            seekBar.setProgress(currTime);
                    }
                }
                if(now_time!=null)
                    now_time.setText(intToDate(currTime)+"/");
                int pos = 0;
                try {
                    pos = (listLatLng.size() * currTime / gl_videoSizeInSecond);
                }catch (Exception e){}
                // The marker moves to the point, and the blue travelled line is rebuilt from
                // points 0 through pos, replacing the previous one.
                if(listLatLng!=null&&listLatLng.size()>0&&pos<listLatLng.size()) {
                    drawCurrentLatLng(listLatLng.get(pos));
                    if (lastPolyline != null)
                        lastPolyline.remove();

                    List<LatLng> newList = new ArrayList<>();
                    for (int i = 0; i <= pos; i++) {
                        newList.add(listLatLng.get(i));
                    }
                    PolylineOptions po = new PolylineOptions();
                    po.addAll(newList).color(Color.BLUE);
                    po.width(po.getWidth());
                    lastPolyline = aMap.addPolyline(po);
                }
            }
        });
    }

    /**
     * Formats seconds as hh:mm:ss, for example 3725 gives 01:02:05; over 99 hours the hour field
     * gets more digits.
     */
    private String intToDate(int second) {
        String hours = "00";
        String minute = "00";
        if (second >= 3600) {
            hours = String.format("%02d", second / 3600);
            second %= 3600;
        }
        if (second >= 60) {
            minute = String.format("%02d", second / 60);
            second %= 60;
        }
        return hours + ":" + minute + ":" + String.format("%02d", second);
    }

    /**
     * Shows the play icon; runs through runOnUiThread because the frame thread calls it too.
     */
    private void setPlayPic(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(play_btn!=null)
                    play_btn.setBackgroundResource(R.drawable.play);
            }
        });
    }

    /**
     * Shows the stop icon while frames are being stepped.
     */
    private void setStopPic(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(play_btn!=null)
                    play_btn.setBackgroundResource(R.drawable.stop);
            }
        });
    }

    /**
     * Clears the pause flag; if no thread is running it starts one and marks playback as running.
     */
    private void getVideoTimer() {

        gl_isStop=false;
        if(isplay) {
            Log.d("Tomas","getVideoTimer isplaying...");
            // If the player paused which is be playing, do not play again
        }
        else if( isplay == false) {
            setStopPic();
            isRunning = true;
            gl_isSeek = false;
            receiveDataThread =new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each pass steps one frame, reads the current second and posts it to the UI.
                    // A result of 0 ends the file: time is pinned to the duration, the loop is
                    // closed and the thread exits.
                    while (isRunning) {
                        if(gl_isStop) {
                            try {
                                // While paused, the loop sleeps for the value of getFrameRate in
                                // milliseconds before checking again.
                                Thread.sleep(getFrameRate());
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        }

                        start_t = System.currentTimeMillis();
                        gl_getFrameresult = stepFrame4();
                        gl_currTime = currentTime4();
                        renewCurrentTime(gl_currTime);
                        if( gl_getFrameresult != 0 ) {
                            stop_t = System.currentTimeMillis();
                            diff_t = stop_t - start_t;
                        }
                        else
                        {
                            Log.d("Tomas","get video timer stop ....");
                            gl_currTime = gl_videoSizeInSecond;
                            renewCurrentTime(gl_currTime);
                            closeVideoTimer();
                            break; // end file
                        }
                    }
                    // Restores the play icon when the loop ends, whether by end of file or by
                    // isRunning being cleared.
                    setPlayPic();
                }
            });
            receiveDataThread.start();
            isplay=true;
        }
    }

    /**
     * The loop ends at its next isRunning check. Clearing isplay lets the next play press start a
     * new thread, and stopStepFrame4 tells the native side to stop stepping.
     */
    private void closeVideoTimer(){
        isRunning = false;
        isplay=false;
        stopStepFrame4();

        setPlayPic();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("Tomas","surfaceCreated....");

        gl_holder = holder;
        openPlayerWithConfig();

        new Timer();
        new TimerTask() {
            @Override
            public void run() {
                if( gl_currTime >= gl_videoSizeInSecond-20) {
                    seekTime4(1);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        play_btn.performClick();
                    }
                });
            }
        };
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("Tomas","surfaceChanged....");
    }

    /**
     * Drops the holder so it is not reused, and empties both queues.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        gl_holder = null;

        if (video_Queue != null)
            video_Queue.clear();
        if (audio_Queue != null)
            audio_Queue.clear();
    }

    /**
     * Native decoder calls. decodeinit4 returns -1 on failure, stepFrame4 returns 0 at end of file
     * as the frame loop reads it, and seekTime4 takes whole seconds.
     */
    public static native int currentTime4();
    public static native int decodeinit4(String filePath, int gop);
    public static native int decodeClose4();
    public static native double duration4();
    public static native void stopStepFrame4();

    public static native int getData(byte[] src, byte[] dst);
    public static native int getFrameRate();
    public static native int getWidth4();
    public static native int getHeigth4();
    public static native int stepFrame4();
    public static native void seekTime4(int second);

    //Map
    private AMap aMap;
    //Screen width in pixels
    private int widthPixels;
    //Map view controls
    private ImageView ivMap, ivMapExpands, ivMapClose;
    //A layer of the map
    private RelativeLayout rlMapLayout;
    private MapView mapView;

    //Object marker recording the current tracks
    private Marker lastMarker;
    //Polyline of the track travelled so far

    public Polyline lastPolyline;
    //Polyline of the whole track
    private Polyline trackPolyline;

    /**
     * The map button opens the map at half width only when a track exists. Close sets the width to
     * 0 and hides it. Expand toggles between half and full width, with a null tag read as false so
     * the first press goes to full width.
     */
    private View.OnClickListener onClicks = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ivMap:
                    if (listLatLng != null && listLatLng.size() != 0) {
                        setLayoutWH(widthPixels / 2);
                        ivMapExpands.setImageResource(R.mipmap.ic_map_expands);
                        rlMapLayout.setVisibility(View.VISIBLE);
                        ivMap.setVisibility(View.INVISIBLE);
                    } else {
                        TipsUtils.toast(context, getString(R.string.no_track_map));
                    }
                    break;
                case R.id.ivMapClose:
                    setLayoutWH(0);
                    rlMapLayout.setVisibility(View.GONE);
                    ivMap.setVisibility(View.VISIBLE);
                    break;
                case R.id.ivMapExpands:
                    if (v.getTag() == null) {
                        v.setTag(false);
                    }
                    boolean isExpands = (boolean) v.getTag();
                    if (isExpands) {
                        setLayoutWH(widthPixels / 2);
                        ivMapExpands.setImageResource(R.mipmap.ic_map_expands);
                    } else {
                        setLayoutWH(widthPixels);
                        ivMapExpands.setImageResource(R.mipmap.ic_map_pullback);
                    }
                    v.setTag(!isExpands);
                    break;
            }
        }

        /**
         * Sets the width of the map layout; the map is opaque only at full width
         *
         * @param toWidth
         */
        private void setLayoutWH(int toWidth) {
            // Anchored to the right so width changes grow to the left; for example on a 1080 px
            // screen half width is 540 px at alpha 0.5.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlMapLayout.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.width = toWidth;
            mapView.setAlpha(toWidth == widthPixels ? 1f : 0.5f);
            rlMapLayout.setLayoutParams(params);
        }
    };
    /**
     * Replaced as a whole on the UI thread by getGpsData and indexed by renewCurrentTime from the
     * playback second.
     */
    private List<LatLng> listLatLng = new ArrayList<>();

    //Get map controls and create the map
    private void onCreateMap(Bundle savedInstanceState) {
        // mapView.onCreate gets the saved state before getMap is used; zoomBy(15) is relative to
        // the map's starting zoom.
        mapView = (MapView) findViewById(R.id.mapView);
        ivMap = (ImageView) findViewById(R.id.ivMap);
        ivMapExpands = (ImageView) findViewById(R.id.ivMapExpands);
        ivMapClose = (ImageView) findViewById(R.id.ivMapClose);
        rlMapLayout = (RelativeLayout) findViewById(R.id.rlMapLayout);
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        aMap.setMapType(AMap.MAP_TYPE_NORMAL); // Set map mode to normal
        UiSettings mapSetting = aMap.getUiSettings();
        aMap.moveCamera(CameraUpdateFactory.zoomBy(15));
        mapSetting.setScaleControlsEnabled(true);
        //Gets the current Mobile Width
        widthPixels = getResources().getDisplayMetrics().widthPixels;
        //Set View IV Monitor Events
        ivMap.setOnClickListener(onClicks);
        ivMapClose.setOnClickListener(onClicks);
        ivMapExpands.setOnClickListener(onClicks);
    }

    /**
     * Map added location
     *
     * @param latLng
     */
    private void drawCurrentLatLng(LatLng latLng) {
        // Removing the old marker keeps a single position marker; the camera follows the point at
        // its current zoom.
        if (lastMarker != null)
            lastMarker.remove();
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, aMap.getCameraPosition().zoom));
        lastMarker = aMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_location)).position(latLng));
    }

    /**
     * Parses the GPS data of the current path asynchronously behind a loading dialog and converts
     * every point from GPS coordinates for the map. A null result leaves the previous list in
     * place.
     */
    public void getGpsData() {
        GpsParser.getInstance().loadAsync(new File(path), new GpsParser.OnGPSDataCallBack() {
            @Override
            public void onPrepare() {
                LoadingDialog.show(PlayerActivity.this, getString(R.string.reading_position_info));
            }

            @Override
            public void onGPSData(final List<GPSData> dataList) {
                // The track is converted into its own list, which replaces listLatLng on the UI
                // thread, where playback reads it.
                final List<LatLng> converted = new ArrayList<>();
                new AsyncTask<Void,Void,Void>(){
                    @Override
                    protected Void doInBackground(Void... params) {
                        if (dataList != null) {
                            Log.d("Wen","dataList.size() = " + dataList.size());
                            for (int i = 0; i < dataList.size(); i++) {
                                GPSData g = dataList.get(i);
                                // A new converter is built for each point, each set to GPS input.
                                CoordinateConverter converter = new CoordinateConverter();
                                converter.from(CoordinateConverter.CoordType.GPS);
                                converter.coord(new LatLng(g.getLatitude(), g.getLongitude()));
                                LatLng desLatLng = converter.convert();
                                converted.add(desLatLng);
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        LoadingDialog.dismiss();
                        if (dataList != null) {
                            listLatLng = converted;
                        }
                        // The full track is drawn in gray only when it has at least two points,
                        // in place of the previous file's. The blue travelled path is drawn over
                        // it during playback.
                        if (trackPolyline != null) {
                            trackPolyline.remove();
                            trackPolyline = null;
                        }
                        if (listLatLng != null && listLatLng.size() >= 2) {
                            PolylineOptions po = new PolylineOptions();
                            po.addAll(listLatLng).color(Color.GRAY);
                            po.width(po.getWidth());
                            trackPolyline = aMap.addPolyline(po);
                        }
                    }
                }.execute();
            }
        });
    }
}
