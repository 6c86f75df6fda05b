/*
 * Plays a camera's RTSP stream, either as live view or as playback of a recorded device file, and
 * runs the controls around it. Native code opens the session (setupLive, playLive,
 * runEventLoopLive2) and calls back into show() for video and audioCallback() for audio. In
 * playback, SyncThread buffers those frames and, on ticks of about 99 ms, writes due audio to an
 * AudioTrack and passes due video to PlayerUtil. A bound MessageService carries device commands,
 * and its broadcasts report the stream file name (which starts ConnectThread) and the record,
 * battery, picture and socket state. onStart builds a fresh session and onStop tears it down; most
 * state is static so the native callbacks can reach it.
 */
package com.bravador;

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
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.selletor.library.app.ui.activity.base.BaseActivity;
import com.component.DualView;
import com.drasatix.Const;
import com.device.DeviceCommand;
import com.network.WifiAdmin;
import com.service.MessageService;
import com.ui.CamAlertDialog;
import com.jaldano.dvsonghan.ui.activity.RemoteFileActivity;
import com.ui.FileTypeManagerActivity;
import com.ui.MessageToast;
import com.ui.SettingActivity;
import com.jaldano.dvsonghan.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class RTSPClient2  extends Activity implements SurfaceHolder.Callback {

    private static final String URL = Const.device_host;

    /**
     * Codes for messageHandler: render copies raw pixels into onscreenBitmap, update-bitmap draws
     * that bitmap to the surfaces, and update-UI refreshes the resolution and fps labels; the
     * fps-thread code is handled as a no-op.
     */
    private static final int MESSAGE_RENDER_VIDEO = 100;

    private static final int MESSAGE_UPDATE_BITMAP = 101;
    private static final int MESSAGE_UPDATE_UI = 102;
    private static final int MESSAGE_START_FPS_THREAD = 103;

    private int mDisplayWidth;
    private int mDisplayHeight;
    private RelativeLayout mMainLayout;

    /**
     * Holder of sf_preview, set in init and replaced on each surfaceChanged. Its Surface is handed
     * to PlayerUtil when the first playback frame arrives, and it is the single-view target of
     * MESSAGE_UPDATE_BITMAP.
     */
    private static SurfaceHolder gl_surfaceHolder;
    /**
     * Holders of DualView's left and right views, set on surfaceChanged and cleared on
     * surfaceDestroyed; the dual draw path gives up while either one is null.
     */
    private static SurfaceHolder gl_surfaceHolder_l, gl_surfaceHolder_r, gl_surfaceHolder_single;

    /**
     * Created in CreateMessageHandler during onCreate and passed to ConnectThread, whose result
     * messages it turns into ProcessResult calls.
     */
    private static Handler mHandler = null;
    private static TextView fps_text;
    private static TextView resolution_text;

    /**
     * isPlayback chooses between live view and playback of a device file; onStart reads it from
     * the intent and onDestroy resets it. isShowResolution lets MESSAGE_UPDATE_BITMAP write the
     * resolution label once per start.
     */
    private static boolean isFirst = true, isPlayback = false, isShowResolution = true;
    /**
     * Intent extra "type", passed unchanged into cmd.StreamVideo for every playback request.
     */
    private static int gl_playbackType = 0;

    private static boolean isVideoNeedSleep = false;
    private static boolean isAudioNeedSleep = false;
    /**
     * Counts bitmaps drawn by MESSAGE_UPDATE_BITMAP. getFpsInfo shows the count and resets it to 0
     * each second, so in live mode it reads as frames per second.
     */
    private static int frameCount = 0;
    private static PreviewThread mPreviewThread;
    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private static byte decodeBuf_hd[] = new byte[1920 * 960];
    private static byte decodeBuf_vga[] = new byte[640 * 720];
    /**
     * Decoders used by PreviewThread: vgaDecoder in single view, the _l and _r pair in dual view.
     * They are nulled whenever the view mode changes and stopped in onStop.
     */
    private static Decoder vgaDecoder = null, vgaDecoder_l = null, vgaDecoder_r = null;

    private static Canvas gl_canvas_l, gl_canvas_r, gl_canvas;

    /**
     * Video player fed by SyncThread through putVideoQueue. show() creates it for the first queued
     * frame of a session, and the fps timer posts UI updates only after it exists.
     */
    private static PlayerUtil gl_playerUtil;
    private static String gl_fileName;
    private boolean gl_isHomekeyPress = false;
    /**
     * Direct buffer rebuilt by MESSAGE_RENDER_VIDEO for each frame and copied into onscreenBitmap
     * by render().
     */
    private static ByteBuffer drawBuf = null;

    /**
     * onscreenBitmap holds the latest frame's pixels. discardedBitmap holds a bitmap that render()
     * replaced after a size or config change, until the draw path recycles it. Both are guarded by
     * onscreenLock.
     */
    private static Bitmap onscreenBitmap, discardedBitmap;
    /**
     * Static handler shared by render(), the fps timer and the draw path; MessageHandler below
     * does the work.
     */
    private static MessageHandler messageHandler = new MessageHandler();
    private static final Lock onscreenLock = new ReentrantLock();
    /**
     * Width of the stream in use. It is 1280 or 1920 once playback starts (chosen from
     * gl_int_resolution), or the width of the last rendered frame. It picks the resolution text
     * and gates the live fps label.
     */
    private static int gl_width = 0;

    private static AudioTrack gl_audioTrack;
    RelativeLayout top_layout;

    private static DualView dual;
    /**
     * Used by the native callbacks, the timers and SyncThread to post view changes from their own
     * threads.
     */
    private static Handler uiHandler = new Handler();

    private static boolean gl_isfirstSetResolution = true;
    private static boolean gl_isFirstStartStream = true;

    /**
     * Receive-check interval: the check timer first fires 15 s (10 s plus 5 s) after it opens,
     * then every 10 s.
     */
    private static final int CHECK_RECEIVE_TIME = 1000 * 10;
    static Timer checkReceiveDataTimer;
    // Loading UI
    static RelativeLayout rl_progress_loading;
    /**
     * Spinner that show() switches from INVISIBLE to VISIBLE when playback frames arrive. It is
     * set GONE when SyncThread starts playing or the end marker arrives, and once GONE, show()
     * leaves it hidden.
     */
    static ProgressBar pb_loading;

    /**
     * Hidden at each start; a click resends the playback request or reconnects the device link.
     */
    static ImageView img_retry_btn;
    static AudioThread gl_audioThread;

    private static SeekBar seekBar;
    private static SurfaceView sf_preview;

    /**
     * Default RTSP path. The BROADCAST_STREAM_VIDEO handler replaces it with the file name
     * reported by the device before ConnectThread passes it to setupLive.
     */
    private String strVideoPath = "rtsp://" + URL + "/media/stream2";

    private static int CURR_RESOLUTION = 0x0;


    static Timer gl_FpsTimer;

    /**
     * Set by show() for every video frame and cleared by the check timer, both under lock; a timer
     * run that finds it false reconnects.
     */
    private static boolean isGetData = false;
    static Lock lock = new ReentrantLock();
    static Lock Vgalock = new ReentrantLock();

    LinearLayout bot_layout;
    /**
     * Set in onStop so later show() calls ignore frames; cleared again in onStart.
     */
    private static boolean gl_isStopGetVideo = false;

    private static String strFPS = "";
    private static String strResolution = "";

    /**
     * Counts non-marker buffers seen by show(); reset in onCreate.
     */
    static int gl_framecount = 0;
    /**
     * True from the arrival of the 8-byte end marker until any other video buffer comes. It limits
     * the marker's UI work to one run, and it lets setWaitIFlag and the seek bar treat the stream
     * as finished.
     */
    private static boolean gl_getEndFlag = false;

    static {
        // Runs at class load, so the native library is loaded before any native method of this
        // class is called.
        System.loadLibrary("SonixLive2");
    }

    /**
     * Writes data to testfile<id>.bin in a tmp1 folder under the download path, creating the
     * folder if needed. Each call opens a new stream, which replaces the file's contents, and
     * closes it only when isclose is true; failures are only logged.
     */
    private static void writeToFile(final byte[] data, final String id, boolean isclose) {
        File mFilePath = new File(Const.download_path + "/tmp1");
        if (!mFilePath.exists()) {
            mFilePath.mkdirs();
        }
        try {
            FileOutputStream output = new FileOutputStream(Const.download_path + "/tmp1/testfile" + id
                    + ".bin");

            output.write(data);
            if (isclose) {
                output.close();
            }

        } catch (FileNotFoundException e) {
            Log.d("Brook", "FileNotFoundException");
        } catch (IOException e) {
            Log.d("Brook", "IOException");
        }
    }

    /**
     * Stops and releases the track that SyncThread writes to; onStop calls this only after telling
     * SyncThread to stop and waiting on it.
     */
    private void releaseAudioTrack() {
        gl_audioTrack.stop();
        gl_audioTrack.release();
    }

    /**
     * Builds a streaming mono 16-bit PCM track at 11025 Hz, using the platform's minimum buffer
     * size for that format. play() is posted to uiHandler rather than called inline. onStart calls
     * this on every start, after onStop has released the previous track.
     */
    private void setAudioTrack() {
        int sampleRate = 11025;
        int buffsize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        gl_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, buffsize,
                AudioTrack.MODE_STREAM);
        uiHandler.post(new Runnable() {

            @Override
            public void run() {

                gl_audioTrack.play();

            }
        });
    }

    /**
     * Frame rate of the current stream. It configures PlayerUtil and caps the fps label in
     * MESSAGE_UPDATE_UI.
     */
    private static native int getFramerate();

    /**
     * connect() calls this with 0 before each connection attempt.
     */
    private native void initLive(int isplayback);

    /**
     * Returns 0 when the session opened; ConnectThread goes on to subsessionLive and playLive only
     * on 0.
     */
    private native int setupLive(String rtspURL);

    private native int subsessionLive(int timeoutInSeconds);

    private native void playLive(int video_range);

    /**
     * ConnectThread calls this last, after setting mIsConnection; the seek thread calls it right
     * after rtspSeek. Frames then arrive through show() and audioCallback().
     */
    private native void runEventLoopLive2();
    /**
     * Called with the seek bar position and a scale of 0.
     */
    private native void rtspSeek(double timeDuration, double scale);

    private native void runEventLoopLive();

    /**
     * Each caller waits 200 ms after stopLive before it tears down or seeks.
     */
    private native void stopLive();

    private native boolean getTearDownFlag();

    private native int getRtspVideoLength();

    /**
     * Called only while mIsConnection is true, and mIsConnection is cleared right after.
     */
    private native void tearDown();

    private static native int getHeight();

    private static native int getWidth();

    /**
     * Called in onStop after SyncThread and the audio thread have been told to stop.
     */
    private static native void audioDeAlloc();

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private PowerManager.WakeLock mWakeLock;

    /**
     * Keeps the screen fully on while the activity is started. The null check means a second call
     * in the same start keeps the one lock instead of creating another. releaseWakeLock in onStop
     * releases it and nulls the field, so the next onStart acquires a new one.
     */
    private void acquireWakeLock() {
        if (mWakeLock == null) {
            PowerManager mPowerManager = (PowerManager) this
                    .getSystemService(POWER_SERVICE);
            mWakeLock = mPowerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK, this.getClass()
                            .getCanonicalName());

            mWakeLock.acquire();

        }
    }

    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * Every registerReceiver call in onCreate goes through this override.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Only this app's broadcasts (and the system's) reach the receivers.
        return BaseActivity.registerAppReceiver(getBaseContext(), receiver, filter);
    }

    /**
     * Builds the views once and starts the service link; stream work waits for onStart.
     * CreateMessageHandler must run before any ConnectThread is made, and init() must run before
     * the rotation check because it finds preview_title. doBind starts the connection whose
     * callback begins socket polling or sends the playback request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview1);

        gl_isHomekeyPress = false;
        gl_isfirstSetResolution = true;

        gl_framecount = 0;

        // Screen size in pixels. init() sizes sf_preview to full width and 9/16 of that height, so
        // a screen 1080 wide gives 607.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mDisplayWidth = dm.widthPixels;
        mDisplayHeight = dm.heightPixels;
        // In live mode MessageService is started as well as bound; onDestroy stops it through
        // serviceIntent.
        if (!isPlayback) {

            serviceIntent = new Intent(this, MessageService.class);
            this.startService(serviceIntent);
        }

        CreateMessageHandler();
        strFPS = getString(R.string.fps);
        strResolution = getString(R.string.resolution);
        init(1);
        doBind();
        // Hides the title bar in landscape (rotation 90 or 270) and shows it in portrait, as
        // onConfigurationChanged does later.
        if (getWindowManager().getDefaultDisplay().getRotation() ==
                Surface.ROTATION_90 || getWindowManager().getDefaultDisplay().getRotation() ==
                Surface.ROTATION_270) {
            preview_title.setVisibility(View.GONE);
        } else {
            preview_title.setVisibility(View.VISIBLE);
        }

        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiAdmin = new WifiAdmin(RTSPClient2.this);

        // Marks that the live stream request has not been sent yet. The socket-connect broadcast
        // sends StreamVideo while this is true and clears it once the send succeeds.
        gl_isFirstStartActivity = true;


        // One receiver handles all ten actions; onReceive tells them apart by action, and
        // onDestroy unregisters it once.
        registerReceiver(receiver, new IntentFilter(
                BROADCAST_STREAM_VIDEO));
        registerReceiver(receiver, new IntentFilter(
                BROADCAST_SET_RECORD_STATUS));
        registerReceiver(receiver, new IntentFilter(
                BROADCAST_GET_BATTERY_STATUS));
        registerReceiver(receiver, new IntentFilter(
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        registerReceiver(receiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));

        registerReceiver(receiver, new IntentFilter(
                Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        registerReceiver(receiver, new IntentFilter(
                BROADCAST_GET_RECORD_STATUS));
        registerReceiver(receiver, new IntentFilter(
                BROADCAST_TAKE_PICTURE));
        registerReceiver(receiver, new IntentFilter(
                BROADCAST_SOCKET_CONNECT));

        registerReceiver(receiver, new IntentFilter(
                Intent.ACTION_SCREEN_OFF));

    }

    /**
     * Cancels and drops the timer; a null timer is skipped. The timer's own task calls this after
     * a successful check.
     */
    private static void closeCheckReceiveTimer() {
        if (checkReceiveDataTimer != null) {
            checkReceiveDataTimer.cancel();
        }
        checkReceiveDataTimer = null;
    }

    /**
     * Watches for stalled playback. The first check runs 15 s after opening, then every 10 s. A
     * check that finds isGetData set clears it and closes the timer, so one sign of data ends the
     * watch. A check that finds it clear posts a reconnect to the UI thread: stopJniLive, a modal
     * progress dialog, then connect(). After a reconnect the timer keeps running and checks again
     * 10 s later.
     */
    private void openCheckReceiveTimer() {
        if (checkReceiveDataTimer == null) {
            checkReceiveDataTimer = new Timer();
        }
        TimerTask tTask = new TimerTask() {
            @Override
            public void run() {
                // isGetData is read and cleared under lock because show() sets it from the native
                // callback thread.
                lock.lock();
                if (isGetData) {
                    isGetData = false;
                    lock.unlock();

                    closeCheckReceiveTimer();
                } else {
                    lock.unlock();
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopJniLive();
                            final ProgressDialog progressDialog = new ProgressDialog(
                                    RTSPClient2.this);
                            progressDialog
                                    .setMessage(getString(R.string.initializing));
                            progressDialog.setIndeterminate(false);

                            progressDialog.setCancelable(false);
                            progressDialog.setProgressNumberFormat(null);

                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.show();

                            // With this flag cleared, connect() in live mode sends the stream
                            // command directly when the socket is alive, instead of leaving it to
                            // the connect broadcast.
                            gl_isFirstStartActivity = false;

                            connect();
                            progressDialog.dismiss();

                        }
                    }, 20);

                }
            }
        };
        checkReceiveDataTimer.schedule(tTask, CHECK_RECEIVE_TIME + 5000,
                CHECK_RECEIVE_TIME);
    }

    private void closeFpsTimer() {
        if (gl_FpsTimer != null) {
            gl_FpsTimer.cancel();
        }
        gl_FpsTimer = null;
    }

    /**
     * Keeps at most one fps timer. After 200 ms, and then every second, it asks messageHandler for
     * MESSAGE_UPDATE_UI, but only once gl_playerUtil exists. closeFpsTimer in onDestroy ends it.
     */
    private static void openFpsTimer() {
        if (gl_FpsTimer == null) {
            gl_FpsTimer = new Timer();
            TimerTask tTask = new TimerTask() {

                @Override
                public void run() {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });

                    if (gl_playerUtil != null) {
                        Message msg = messageHandler
                                .obtainMessage(MESSAGE_UPDATE_UI);
                        messageHandler.sendMessage(msg);
                    }

                }

            };
            gl_FpsTimer.schedule(tTask, 200, 1000);
        }

    }

    /**
     * Layout click handler; ends the activity with result code 0.
     */
    public void onClose(View v) {
        setResult(0);
        RTSPClient2.this.finish();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    static SyncThread mSyncThread;
    private ConnectThread mConnectThread = null;

    /**
     * Resets all stream state and starts a new session each time the activity becomes visible. It
     * creates fresh SyncThread and AudioThread objects, zeroes the frame-order counters, and
     * builds the audio track and fps timer. It then reads the playback extras and calls connect();
     * in playback it also opens the receive-check timer. The progress dialog is shown and
     * dismissed within this call, after a 100 ms sleep on the UI thread.
     */
    @Override
    protected void onStart() {
        super.onStart();

        gl_isSeeking = false;


        gl_getEndFlag = false;
        pb_loading.setVisibility(View.INVISIBLE);
        // A new SyncThread on each start, because a Thread can be started only once; show() starts
        // it when the first playback frame is queued.
        mSyncThread = new SyncThread(30);

        gl_audioThread = new AudioThread(24);

        // _drop starts true, so no frame is queued until the first frame whose byte 4 is 0x67
        // resets the counters.
        _pic = 0;
        _poc = 0;
        _drop = true;

        isGetData = false;

        setAudioTrack();

        openFpsTimer();
        final ProgressDialog progressDialog = new ProgressDialog(RTSPClient2.this);
        progressDialog.setMessage(getString(R.string.initializing));
        progressDialog.setIndeterminate(false);

        progressDialog.setCancelable(false);
        progressDialog.setProgressNumberFormat(null);

        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // The player and the decoders are nulled so the first frame of this session builds new
        // ones; onStop only stopped the old player.
        gl_width = 0;
        gl_playerUtil = null;


        vgaDecoder = null;
        vgaDecoder_l = null;
        vgaDecoder_r = null;

        strFPS = getString(R.string.fps);
        strResolution = getString(R.string.resolution);

        acquireWakeLock();
        try {
            // Missing extras fall back to false, null and 0.
            isPlayback = getIntent().getBooleanExtra("isPlayback", false);
            playbackFile = getIntent().getStringExtra("playbackFile");
            gl_playbackType = getIntent().getIntExtra("type", 0);
        } catch (Exception e) {

        }
        Log.d("tess", "type = " + gl_playbackType);
        // Playback hides both control bars. Live mode shows them, and shows the seek bar only in
        // dual view.
        if (isPlayback) {
            top_layout.setVisibility(View.GONE);
            bot_layout.setVisibility(View.GONE);

        } else {
            if (dual.getDualView()) {
                seekBar.setVisibility(View.VISIBLE);
            } else {
                seekBar.setVisibility(View.GONE);
            }
            top_layout.setVisibility(View.VISIBLE);
            bot_layout.setVisibility(View.VISIBLE);
        }

        // Emptied so no frame from the previous session remains.
        if (video_Queue != null) {
            video_Queue.clear();
        }

        gl_isStopGetVideo = false;
        isShowResolution = true;
        fps_text = (TextView) findViewById(R.id.fps_text);
        resolution_text = (TextView) findViewById(R.id.resolution_text);
        try {
            isPlayback = getIntent().getBooleanExtra("isPlayback", false);
        } catch (Exception e) {

        }

        // isPause stays false from here until onStop. While it is false, openProgressDialog shows
        // dialogs and the receiver acts on stream and Wi-Fi broadcasts.
        img_retry_btn.setVisibility(View.GONE);
        isPause = false;

        gl_current_ssid = prefs.getString("DEVICE_SSID", "").replace("\"",
                "");
        gl_wifiManager_ssid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");

        connect();

        // The receive-check timer runs only for playback.
        if (isPlayback) {
            openCheckReceiveTimer();

        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        progressDialog.dismiss();
    }



    /**
     * Asks the device, on a worker thread so the UI thread does not wait on send, to stream
     * playbackFile (mode 0, gl_playbackType). When send reports failure it calls reconnect, and on
     * the UI thread it closes the progress dialog and shows a toast.
     */
    private void sendCmdToDevice() {
        Thread deviceCmdThread = new Thread() {
            public void run() {
                boolean ret = ((MessageService) service).send(cmd.StreamVideo(playbackFile, 0, gl_playbackType).toString());
                if (!ret) {
                    ((MessageService) service).reconnect();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            closeProgressDialog();
                            Toast.makeText(RTSPClient2.this,
                                    getString(R.string.send_command_fail),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        };
        deviceCmdThread.start();

    }
    /**
     * Starts or resumes the stream according to the Wi-Fi state, after resetting native state with
     * initLive(0). The rest runs only when Wi-Fi is connected to a network whose SSID contains a
     * fixed device prefix. In live mode after the first start, it sends the live request if the
     * socket is up; otherwise it reconnects and sets gl_isFirstStartActivity so the socket-connect
     * broadcast sends the request. In playback it resends the file request only after a home-key
     * press or screen-off. Otherwise it scans, and the scan-results broadcast continues from
     * there.
     */
    private void connect(){
        initLive(0);
        gl_current_ssid = prefs.getString("DEVICE_SSID", "").replace("\"",
                "");
        gl_wifiManager_ssid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi.isConnected() && gl_wifiManager_ssid.contains("SMARP_")) {
            if (!isPlayback) {
                if (!gl_isFirstStartActivity) {
                    if (((MessageService) service).isSocketAlive()) {

                        ((MessageService) service).send(cmd
                                .StreamVideo("", 1, -1).toString());
                    } else {
                        ((MessageService) service).reconnect();
                        gl_isFirstStartActivity = true;
                    }
                }
            } else {
                if (gl_isHomekeyPress) {
                    sendCmdToDevice();
                }
            }

        } else {

            scan();
        }
    }

    int rtspCount;

    /**
     * Tries up to 30 times, 50 ms apart (about 1.5 s), to send the live stream command. A try that
     * finds service unbound or its socket down just waits; the first try that finds the socket
     * alive sends once and ends the loop.
     */
    private void sendRTSPCMD() {
        rtspCount = 0;
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                while (rtspCount < 30) {
                    if (service == null) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        rtspCount++;

                    } else {
                        if (((MessageService) service).isSocketAlive()) {
                            ((MessageService) service).send(cmd
                                    .StreamVideo("", 1, -1).toString());
                            break;
                        } else {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            rtspCount++;
                        }
                    }
                }
            }
        });
        t.start();

    }

    @Override
    protected void onStop() {
        releaseWakeLock();

        // The player stops first, and gl_isStopGetVideo makes show() drop any frame the native
        // loop still delivers.
        if (gl_playerUtil != null) {
            gl_playerUtil.videoStop();
        }
        gl_isFirstStartActivity = false;
        gl_isStopGetVideo = true;

        closeCheckReceiveTimer();

        //setting the resolution flag to first time
        gl_isfirstSetResolution = true;

        gl_isFirstStartStream = true;

        gl_canvas = null;
        isPause = true;

        // With no service bound, ret stays true and no failure toast appears. StreamVideoFinish
        // names the file last reported by the stream broadcast.
        boolean ret = true;
        if (service != null) {
            ret = ((MessageService) service).send(cmd.StreamVideoFinish(
                    filename).toString());
        }
        stopLive();

        if (!ret) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(RTSPClient2.this,
                            getString(R.string.send_command_fail),
                            Toast.LENGTH_SHORT).show();

                }
            });
        }
        // The 200 ms wait after stopLive comes before tearDown, as in stopJniLive and the seek
        // handler.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (mIsConnection) {
            tearDown();
            mIsConnection = false;
        }

        // SyncThread is stopped and waited on before releaseAudioTrack below, since its loop
        // writes into gl_audioTrack.
        if (mSyncThread != null) {
            mSyncThread.stopPlay();
            WaitForThreadStop(mSyncThread);
            mSyncThread = null;
        }
        // The audio thread is stopped only if it was started; its start() sets the flag checked
        // here.
        if (gl_audioThread.isAudioThreadRun()) {
            gl_audioThread.stopPlay();
            WaitForThreadStop(gl_audioThread);

        }

        audioDeAlloc();
        releaseAudioTrack();
        if (mPreviewThread != null) {
            mPreviewThread.Stop();
            mPreviewThread = null;
        }

        if (vgaDecoder != null) {
            vgaDecoder.stopRunning();
            vgaDecoder = null;
        }
        if (vgaDecoder_l != null) {
            vgaDecoder_l.stopRunning();
            vgaDecoder_l = null;
        }
        if (vgaDecoder_r != null) {
            vgaDecoder_r.stopRunning();
            vgaDecoder_r = null;
        }

        StopConnectThread();
        System.gc();
        // Reset so the next session's first queued playback frame creates the player and starts
        // the new SyncThread.
        bVideoQueueFirst = true;
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    Timer checkSocketTimer;

    /**
     * Stops the native session and, if ConnectThread had marked it connected, tears it down after
     * the same 200 ms wait as onStop. The receive check uses it before reconnecting.
     */
    private void stopJniLive() {
        stopLive();
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (mIsConnection) {
            tearDown();
            mIsConnection = false;
        }

    }

    /**
     * Releases what outlives a single start: the fps timer, the player, the frame timers, the
     * service binding and the receiver. It also stops the started service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeFpsTimer();
        if (gl_playerUtil != null) {
            gl_playerUtil.clearVideoQueue();
            gl_playerUtil.videoRelease();
            gl_playerUtil = null;
        }

        gl_isHomekeyPress = false;

        if (sf_preview != null) {
            sf_preview.setVisibility(View.GONE);
        }
        if (t_video != null) {
            t_video.cancel();
            t_video = null;
        }
        if (t_audio != null) {

            t_audio.cancel();
            t_audio = null;
        }
        closeProgressDialog();

        // In live mode with Wi-Fi still on, WifiAdmin.enableAllnetwork is called on the way out.
        if (!isPlayback && wifiManager.isWifiEnabled()) {
            wifiAdmin.enableAllnetwork();
        }

        isPlayback = false;

        // Unbinding clears isBinded, which ends the loop in t_connect, so the wait on that thread
        // below can find it finished.
        doUnbind();

        if (t_connect != null) {
            WaitForThreadStop(t_connect);
            t_connect = null;
        }
        unregisterReceiver(receiver);
        if (serviceIntent != null) {
            stopService(serviceIntent);

        }

    }

    static long preTime = 0;
    static long preAudioTime=0;
    /**
     * Native callback for each video buffer. An 8-byte buffer starting with 'S','N' is the end
     * marker: the first one sets gl_getEndFlag, hides the spinner and lowers SyncThread's queue
     * limits to 1 so the rest plays out; other 8-byte buffers are ignored. Any other buffer clears
     * the end flag and is counted. Unless onStop set gl_isStopGetVideo, it also sets isGetData,
     * and only in playback is it checked for order and queued.
     */
    public static void show( byte[] buffer, double timeStamp) {
        if (buffer.length == 8) {
            if (buffer[0] == 'S' && buffer[1] == 'N') {
                if(!gl_getEndFlag){
                    gl_getEndFlag = true;
                    uiHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (pb_loading.getVisibility() != View.GONE) {
                                pb_loading
                                        .setVisibility(View.GONE);
                            }
                            if(mSyncThread != null && mSyncThread.isSyncThreadRun()){
                                mSyncThread.setCurrentAudioQueueSizeLimit(1);
                                mSyncThread.setCurrentVideoQueueSizeLimit(1);
                            }

                        }
                    });
                }

            }


        } else {

            gl_getEndFlag = false;
            preTime = (long)timeStamp;
            gl_framecount++;
            if (!gl_isStopGetVideo) {

                if (!isGetData) {
                    lock.lock();
                    isGetData = true;
                    lock.unlock();
                }

                try {
                    if (isPlayback) {
                        // Byte 4 picks the frame kind. A 0x67 frame sets the resolution from a
                        // fixed 15-byte header pattern (4 on a match, else 0), restarts the order
                        // counter at _pic = 2 and turns dropping off.
                        if (buffer[4] == 0x67) { // for playback
                            if (buffer[0] == 0x0 && buffer[1] == 0x0
                                    && buffer[2] == 0x0 && buffer[3] == 0x1
                                    && buffer[4] == 0x67 && buffer[5] == 0x64
                                    && buffer[6] == 0x40 && buffer[7] == 0x29
                                    && buffer[8] == (byte) 0xAC
                                    && buffer[9] == 0x2C
                                    && buffer[10] == (byte) 0xA8
                                    && buffer[11] == 0x5 && buffer[12] == 0x0
                                    && buffer[13] == 0x5B
                                    && buffer[14] == (byte) 0x90) {
                                gl_int_resolution = 4;
                            } else {
                                gl_int_resolution = 0;
                            }

                            _pic = 2;
                            _poc = 3;

                            _drop = false;

                        } else if (buffer[4] == 0x41) {
                            // Order check: byte 6 must equal _pic. After a 0x67 frame _pic is 2,
                            // so a 0x41 frame with byte 6 of 2 passes and _pic becomes 4, and the
                            // next one must carry 4. A mismatch sets _drop, and since only a 0x67
                            // frame clears it, every later frame is dropped until then; _pic still
                            // advances by 2.
                            if (_pic != buffer[6]) {
                                _drop = true;
                            }
                            _pic += 2;

                        } else if (buffer[4] == 0x1){
                            // A 0x1 frame whose byte 6 differs from _pic is skipped outright,
                            // leaving _drop and _pic unchanged; a matching one passes without
                            // advancing _pic.
                            if (_pic != buffer[6]) {
                                return;
                            }
                        }

                        if (_drop) {
                            Log.d("RTSPClient2", "Frame drop ");
                        } else {

                            // Timestamps are truncated to long; SyncThread compares them against
                            // its clock in the same units.
                            FrameObject frameObj = new FrameObject(buffer,
                                    (long)timeStamp);
                            Log.d("Brook", " video timestamp="
                                    + frameObj.getTimeStamp());
                            if (buffer[4] == 0x67) {
                                frameObj.setIFlag(true);
                            }
                            mSyncThread.putVideo(frameObj);
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    if (pb_loading.getVisibility() == View.INVISIBLE && pb_loading.getVisibility() != View.VISIBLE) {
                                        pb_loading.setVisibility(View.VISIBLE);
                                    }
                                }

                            });

                            // Once per session, the first queued frame builds PlayerUtil on
                            // sf_preview's surface and starts SyncThread. The player gets state 4
                            // with gl_width 1280 when the header matched, else state 1 with 1920.
                            // Frames queued before the start wait in SyncThread's queue.
                            if (bVideoQueueFirst == true) {
                                if (gl_playerUtil == null) {


                                    if (gl_int_resolution == 4) { // HD
                                        gl_playerUtil = new PlayerUtil();
                                        openPlayerWithConfig(getFramerate(),
                                                4, gl_surfaceHolder.getSurface());

                                        gl_width = 1280;
                                    } else {
                                        gl_playerUtil = new PlayerUtil();
                                        openPlayerWithConfig(getFramerate(),
                                                1, gl_surfaceHolder.getSurface());

                                        gl_width = 1920;
                                    }
                                }
                                mSyncThread.start();
                                bVideoQueueFirst = false;

                            }

                        }

                    }


                } catch (Exception e) {
                    Log.d("RtspClient2",
                            "receive show Exception: " + e.toString());
                }

            }
        }

    }

    /**
     * Native callback for each audio buffer. Every buffer, including the 2-byte 'S','N' end
     * marker, is queued into SyncThread when one exists. On the marker, the UI thread disables the
     * seek bar, hides the spinner and lowers the queue limits to 1 so the buffered tail plays out.
     */
    public static void audioCallback( byte[] buffer, double timeStamp) {
        preAudioTime = (long)timeStamp;

        Log.d("Brook", "timestamp audio time stamp="+preAudioTime);
        if(mSyncThread != null){
            FrameObject frameObj = new FrameObject(buffer, (long) timeStamp);
            mSyncThread.putAudio(frameObj);
        }
        if(buffer.length == 2){
            if(buffer[0] == 'S' && buffer[1] == 'N'){
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        seekBar.setEnabled(false);
                        if (pb_loading.getVisibility() != View.GONE) {
                            pb_loading
                                    .setVisibility(View.GONE);

                        }

                        // onStop may have dropped the sync thread before this runs.
                        if(mSyncThread != null && mSyncThread.isSyncThreadRun()){
                            mSyncThread.setCurrentAudioQueueSizeLimit(1);
                            mSyncThread.setCurrentVideoQueueSizeLimit(1);
                        }
                    }
                });
            }
        }
    }

    /**
     * Prebuffering audio player. run() waits until queueSize chunks (24 from onStart) are queued,
     * then sets the threshold to 0 and writes each chunk to gl_audioTrack as it arrives. When the
     * queue runs empty the threshold goes back to queueSize and it buffers again; with 24, the
     * first write happens once the 24th chunk is queued.
     */
    class AudioThread extends Thread {
        private boolean isAudioRun = false;
        int size = 0;
        int AUDIO_QUEUE_SIZE = 0;

        public AudioThread(int queueSize) {
            isAudioRun = false;

            audio_data_Queue.clear();
            size = queueSize;
            AUDIO_QUEUE_SIZE = queueSize;
        }

        public boolean isAudioThreadRun() {
            return isAudioRun;
        }

        BlockingQueue<byte[]> audio_data_Queue = new ArrayBlockingQueue<byte[]>(
                10000);

        /**
         * isAudioRun is set before super.start, so isAudioThreadRun reports true as soon as start
         * returns and onStop knows to stop the thread.
         */
        @Override
        public synchronized void start() {
            isAudioRun = true;

            super.start();
        }

        public void run() {
            super.run();
            while (isAudioRun) {
                if (audio_data_Queue.size() >= size) {
                    size = 0;
                    if (!audio_data_Queue.isEmpty()) {
                        try {
                            final byte[] tmp = audio_data_Queue.take();
                            if (tmp != null) {
                                gl_audioTrack.write(tmp, 0, tmp.length);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        size = AUDIO_QUEUE_SIZE;
                    }
                }
            }
        }

        /**
         * Blocks only when 10000 chunks are already queued.
         */
        public void putData(byte[] data) {
            try {
                audio_data_Queue.put(data);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public void stopPlay() {
            isAudioRun = false;
        }
    }

    /**
     * Paces playback by timestamp. The native callbacks fill the audio and video queues, and run()
     * buffers until one of them reaches its limit. Then, on each tick of about 99 ms, it writes
     * audio up to the clock currentTime to gl_audioTrack and hands video up to the clock to
     * gl_playerUtil. It advances the clock by 99000 per tick and moves the seek bar one step every
     * 10 ticks. The seek handler calls resetState and setWaitIFlag to resume from a new position.
     */
    class SyncThread extends Thread {

        BlockingQueue<FrameObject> audio_data_Queue = new ArrayBlockingQueue<FrameObject>(
                10000);

        BlockingQueue<FrameObject> video_data_Queue = new ArrayBlockingQueue<FrameObject>(
                10000);

        boolean isRun = false;
        long currentTime = 0;

        /**
         * Buffer limits: playback starts once 30 audio or 90 video frames are queued. audioSize
         * and videoSize hold the limits in force, which drop to 1 while playing and at stream end.
         */
        int AUDIO_SIZE = 30;
        int VIDEO_SIZE = 90;
        int audioSize = 0;
        int videoSize = 0;

        boolean isVideoRun;
        boolean isAudioTake = false;
        boolean isVideoTake = false;

        long current_audio = 0;
        long current_video = 0;
        long audio_diff = 0;
        long video_diff = 0;
        /**
         * Grows by 99 per tick; each time it reaches a multiple of 990, which is ten ticks, the
         * seek bar gains one step.
         */
        long currentTimeforSeek = 0;
        public SyncThread(int queueSizeinTime) {

            audio_data_Queue.clear();
            video_data_Queue.clear();

            isRun = false;
            audioSize = AUDIO_SIZE;
            videoSize = VIDEO_SIZE;
            currentTimeforSeek = 0;

            baseTime = 0;
        }

        boolean isWaitI = false;
        boolean isSeek = false;

        public boolean getWaitIFlag() {

            return isWaitI;
        }

        /**
         * Sets or clears all four wait flags together. When gl_getEndFlag is set, only isSeek
         * takes the new value and the other three end up cleared, so nothing is held back after
         * the end marker.
         */
        public void setWaitIFlag(boolean isWait) {
            isSeek = isWait;
            isWaitI = isWait;
            isWaitBigNum = isWait;
            isWaitBigNumVideo = isWait;

            if (gl_getEndFlag) {
                isWaitI = false;
                isWaitBigNum = false;
                isWaitBigNumVideo = false;
            }
        }

        long baseTime = 0;

        /**
         * The end-marker handlers set this to 1 so playback continues with whatever is queued;
         * run() restores the default when the queue empties.
         */
        public void setCurrentVideoQueueSizeLimit(int limitSize) {
            videoSize = limitSize;
        }

        public void setCurrentAudioQueueSizeLimit(int limitSize) {
            audioSize = limitSize;
        }

        /**
         * Drops all queued frames and restores the limits and the clock. After a seek, run()
         * therefore buffers afresh and re-anchors currentTime on the next tick.
         */
        public void resetState() {
            audio_data_Queue.clear();
            video_data_Queue.clear();


            audioSize = AUDIO_SIZE;
            videoSize = VIDEO_SIZE;

            currentTime = 0;
        }

        public boolean isSyncThreadRun() {
            return isRun;
        }

        /**
         * isWaitBigNum makes the audio loop skip frames, and the video loop stop at once, until an
         * audio frame more than 99000 behind the clock re-anchors it. isWaitBigNumVideo drops
         * video until a frame is less than 131000 ahead of the clock.
         */
        boolean isWaitBigNum = false;
        boolean isWaitBigNumVideo = false;

        @Override
        public synchronized void start() {
            isRun = true;


            super.start();
        }

        public void run() {
            super.run();
            while (isRun) {
                // keep buffering until either queue reaches its limit
                if (audio_data_Queue.size() < audioSize
                        && video_data_Queue.size() < videoSize) {
                    // An empty queue gets its default limit back, so a drained queue needs a full
                    // buffer before the next start. Clearing currentTime makes the next play tick
                    // re-anchor the clock.
                    if (audio_data_Queue.size() == 0) {
                        audioSize = AUDIO_SIZE;
                    }
                    if (video_data_Queue.size() == 0) {
                        videoSize = VIDEO_SIZE;
                    }

                    currentTime = 0;
                    currentTimeforSeek = 0;
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The buffer has filled: the spinner goes away and both limits drop to 1, so
                    // playback pauses to rebuffer only when both queues are empty.
                    uiHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (pb_loading.getVisibility() != View.GONE) {
                                pb_loading
                                        .setVisibility(View.GONE);
                            }
                        }
                    });
                    audioSize = 1;
                    videoSize = 1;

                    // Both queues are empty: the limits return to 30 and 90 and the clock is
                    // cleared, so the next pass buffers again.
                    if (video_data_Queue.isEmpty() && audio_data_Queue.isEmpty()) {
                        Log.d("Brook", "SEEKBAR_MAX_VALUE 000000");

                        audioSize = AUDIO_SIZE;
                        videoSize = VIDEO_SIZE;

                        currentTime = 0;
                    } else {
                        try {
                            // This is the first tick after buffering. Two audio frames are taken
                            // and the first is discarded; the second one's timestamp becomes the
                            // clock, which has then settled. take() blocks until both frames are
                            // there.
                            if (currentTime == 0) {
                                FrameObject audio = audio_data_Queue.take();
                                audio = audio_data_Queue.take();
                                currentTime = audio.getTimeStamp();
                                isWaitBigNum = false;
                                Log.d("Brook", "default  timestamp currentTime audio =" + currentTime);
                                gl_audioTrack.write(audio.getData(), 0,
                                        audio.getData().length);

                                uiHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        rl_progress_loading.setVisibility(View.GONE);
                                    }
                                });

                            }
                            // Both loops run on every tick; each ends on its own at the first
                            // frame past the clock or at an empty queue.
                            isAudioTake = true;

                            isVideoTake = true;


                            audio_diff = 0;

                            // Start time of the tick, used below to make each tick last about 99
                            // ms.
                            long audiotime = System.currentTimeMillis();
                            // Writes audio up to the clock. A frame more than 99000 behind the
                            // clock re-anchors the clock to its own timestamp and is not played,
                            // and while isWaitBigNum is set other frames are skipped. With the
                            // clock at 500000, frames at 450000 and 520000 are both written, and
                            // the second ends the loop. An empty queue also ends it and restores
                            // the 30-frame limit.
                            while (isAudioTake) {
                                if (audio_data_Queue.isEmpty()) {
                                    Log.d("Brook", "test audio empty");
                                    isAudioTake = false;

                                    audioSize = AUDIO_SIZE;
                                    break;
                                } else {
                                    FrameObject audio = audio_data_Queue.take();


                                    audio_diff = currentTime - audio.getTimeStamp();
                                    if (audio_diff > 99000) {
                                        currentTime = audio.getTimeStamp();

                                        Log.d("Brook", "timestamp audio wait big num=" + currentTime);
                                        isWaitBigNum = false;

                                    } else if (isWaitBigNum) {
                                        continue;
                                    } else {
                                        gl_audioTrack.write(audio.getData(), 0,
                                                audio.getData().length);
                                    }

                                    if (audio.getTimeStamp() > currentTime) {
                                        isAudioTake = false;
                                        break;
                                    }
                                }
                            }
                            // Hands video up to the clock to the player once audio has set the
                            // clock; it stops at once while isWaitBigNum is still set. With the
                            // clock at 500000, a frame at 380000 (diff 120000, over 99000) is
                            // dropped and, after a seek, re-arms the waits. Frames at 450000 and
                            // 520000 are passed on, and the second ends the loop.
                            while (isVideoTake) {
                                if (video_data_Queue.isEmpty()) {
                                    Log.d("brook", "video empty 00000");
                                    isVideoTake = false;
                                    // An empty video queue restores the 90-frame limit, so if
                                    // audio also drains, run() buffers again.
                                    videoSize = VIDEO_SIZE;
                                    break;
                                } else if (isWaitBigNum) {
                                    break;
                                } else {
                                    FrameObject video = video_data_Queue.take();

                                    video_diff = currentTime - video.getTimeStamp();
                                    // After a seek, frames 131000 or more ahead of the clock are
                                    // dropped. The first nearer frame clears the flag and goes on
                                    // to the I-frame check below.
                                    if(isWaitBigNumVideo){
                                        Log.d("Brook", "timestamp  isWaitBigNumVideo="+video.getTimeStamp());
                                        if(video_diff > -131000){
                                            isWaitBigNumVideo = false;
                                            Log.d("RTSPClient2", "drop video ........... diff="+video_diff);
                                        }
                                    }else{
                                        if (video_diff > 99000) {
                                            if (isSeek) {
                                                setWaitIFlag(true);
                                            }
                                            Log.d("RTSPClient2", "drop video2 ...........diff ="+video_diff);

                                            continue;
                                        }
                                    }

                                    if (isWaitBigNumVideo) {
                                        Log.d("RTSPClient2", "drop video3 ...........diff ="+video_diff);
                                        continue;

                                    } else {
                                        if (getWaitIFlag()) {
                                            if (video.getIFlag()) {
                                                setWaitIFlag(false);
                                            } else {
                                                Log.d("Brook", "wait i.....");
                                                continue;
                                            }
                                        }

                                        // gl_playerUtil exists by now, because show() creates it
                                        // before it starts this thread.
                                        gl_playerUtil.putVideoQueue(video);

                                    }


                                    if (video.getTimeStamp() > currentTime) {
                                        isVideoTake = false;

                                        break;
                                    }

                                }
                            }
                            // Advances the clock one tick: 99000 timestamp units per roughly 99 ms
                            // of wall time.
                            currentTime += 99000;
                            currentTimeforSeek += 99;

                            // After 10 ticks currentTimeforSeek is 990 and 990 % 990 is 0, so the
                            // bar moves one step; at 495 the remainder is 495 and it does not.
                            int tmpMod = (int) (currentTimeforSeek % 990);


                            // The bar is not moved while the user is dragging it.
                            if (!gl_isSeeking) {
                                if ((tmpMod == 0) & (currentTimeforSeek != 0)) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            int tmpPosition = seekBar.getProgress();
                                            tmpPosition++;
                                            seekBar.setProgress(tmpPosition);
                                        }
                                    });
                                } else {
                                    uiHandler.post(new Runnable() {

                                        @Override
                                        public void run() {

                                            // Between one-second steps, the bar moves to its last
                                            // step only when the end marker has arrived, the bar
                                            // sits one step short and 3 or fewer video frames
                                            // remain. With a maximum of 120, the bar at 119 with 2
                                            // frames left moves to 120.
                                            int tmpPosition = seekBar.getProgress();
                                            if (gl_getEndFlag) {
                                                if (tmpPosition == (SEEKBAR_MAX_VALUE - 1)) {
                                                    if (video_data_Queue.size() <= 3) {
                                                        tmpPosition++;
                                                        seekBar.setProgress(tmpPosition);
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                            }

                            // Sleeps for the rest of the 99 ms tick: work that took 30 ms leaves a
                            // 69 ms sleep, and work of 99 ms or more leaves none.
                            long gap = System.currentTimeMillis() - audiotime;


                            if (gap > 99) {
                                gap = 99;
                            }
                            Thread.sleep(99 - gap);

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }

        }

        /**
         * Called from the native callback thread; put blocks only when 10000 frames are already
         * queued.
         */
        public void putVideo(FrameObject obj) {


            try {
                video_data_Queue.put(obj);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }

        public void putAudio(FrameObject obj) {


            try {
                audio_data_Queue.put(obj);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }

        /**
         * Clears the run flag, and run() exits at its next loop check. onStop follows this with
         * WaitForThreadStop, which also interrupts the thread.
         */
        public void stopPlay() {
            isRun = false;
            isVideoRun = false;

        }

    }

    private Handler h = new Handler();

    static FileOutputStream output = null;
    static int testCount = 0;

    static Timer t_video = null;
    static Timer t_audio = null;
    /**
     * True until show() queues the first playback frame of a session and starts the player and
     * SyncThread; onStop sets it back.
     */
    static boolean bVideoQueueFirst = true;
    static boolean bAudioQueueFirst = true;

    static BlockingQueue<FrameObject> video_Queue = new ArrayBlockingQueue<FrameObject>(
            10000);
    static BlockingQueue<byte[]> audio_Queue = new ArrayBlockingQueue<byte[]>(
            10000);

    /**
     * _pic is the byte-6 value show() expects on the next frame, and _drop makes show() discard
     * frames until a 0x67 frame arrives; onStart resets both.
     */
    static int _pic = 0;
    static int _poc = 0;
    static boolean _drop = true;
    /**
     * 4 when the last 0x67 frame matched the fixed header pattern, else 0; it picks the player's
     * state and gl_width.
     */
    static int gl_int_resolution = 0;

    private ImageView battery_status;
    /**
     * Toggles the control bars. Each call flips isShowClick, then shows both bars when it becomes
     * true and hides them as INVISIBLE, keeping their space, when false. Tapping sf_preview calls
     * it.
     */
    private void barDisplay() {
        isShowClick = !isShowClick;
        if (isShowClick) {
            runOnUiThread(new Runnable() {
                public void run() {
                    top_layout.setVisibility(View.VISIBLE);
                    bot_layout.setVisibility(View.VISIBLE);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    top_layout.setVisibility(View.INVISIBLE);
                    bot_layout.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Re-lays out the preview after a rotation. isShowClick is set false first, so barDisplay
     * flips it to true and the bars always reappear. Portrait keeps a 16:9 box at full width, and
     * landscape fills the screen. DualView's image width is half the screen minus half of
     * SEEKBAR_MAX_VALUE, and its height is 9/16 of that: a screen 1080 wide with 250 gives 415 by
     * 225, since 415 / 16 is 25 in integer division.
     */
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        isShowClick = false;
        barDisplay();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        RelativeLayout.LayoutParams para;
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mDisplayWidth = dm.widthPixels;
            mDisplayHeight = dm.heightPixels;
            para = new RelativeLayout.LayoutParams(
                    mDisplayWidth,
                    mDisplayWidth
                            * 9 / 16);
            preview_title.setVisibility(View.VISIBLE);
            dual.setImageSize(mDisplayWidth / 2 - SEEKBAR_MAX_VALUE / 2, (mDisplayWidth / 2 - SEEKBAR_MAX_VALUE / 2) / 16 * 9);


        } else {
            preview_title.setVisibility(View.GONE);
            mDisplayWidth = dm.widthPixels;
            mDisplayHeight = dm.heightPixels;
            para = new RelativeLayout.LayoutParams(
                    mDisplayWidth, mDisplayHeight);
            dual.setImageSize(dm.widthPixels / 2 - SEEKBAR_MAX_VALUE / 2, (dm.widthPixels / 2 - SEEKBAR_MAX_VALUE / 2) / 16 * 9);
        }

        para.addRule(RelativeLayout.CENTER_IN_PARENT);
        if (sf_preview != null) {
            sf_preview.setLayoutParams(para);

        }

    }

    /**
     * Configures gl_playerUtil with the frame rate, state and surface, then starts it;
     * gl_playerUtil must already be set, as show() does just before calling this.
     */
    private static void openPlayerWithConfig(int framerate, int state,
                                             Surface surface) {
        gl_playerUtil.videoConfiguration(framerate, state, surface);
        gl_playerUtil.VideoStart(true);
        gl_playerUtil.videoRun();
    }

    /**
     * Finds the views and wires every control; onCreate calls it once before binding the service.
     * It also reads the playback file name to size the seek bar, and installs the surface
     * callbacks that supply gl_surfaceHolder and the dual holders.
     */
    private void init(int ori_config) {
        Button seek = (Button) findViewById(R.id.seek);
        seek.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
            }
        });


        rl_progress_loading = (RelativeLayout) findViewById(R.id.rl_progress_loading);
        // Returning true consumes touches on the loading overlay, so they stop there.
        rl_progress_loading.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return true;
            }
        });
        pb_loading = (ProgressBar) findViewById(R.id.pb_loading);

        preview_title = findViewById(R.id.preview_title);
        img_retry_btn = (ImageView) findViewById(R.id.img_retry_btn);
        title_text = (TextView) findViewById(R.id.title_text);
        try {
            title_text.setText(getIntent().getStringExtra("playbackFile"));
        } catch (Exception e1) {

        }
        record_status = (ImageView) findViewById(R.id.record_status);

        device_snapshot = (ImageView) findViewById(R.id.device_snapshot);

        // The picture request goes out only while the device socket is alive; its result arrives
        // as BROADCAST_TAKE_PICTURE.
        device_snapshot.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (service != null && ((MessageService) service).isSocketAlive()) {
                    Thread t = new Thread() {
                        public void run() {
                            ((MessageService) service).send(cmd.TakePicture()
                                    .toString());
                        }
                    };
                    t.start();
                }
            }
        });

        alphaAnimation.setDuration(1000);
        alphaAnimation.setRepeatCount(Animation.INFINITE);

        // Asks for the opposite of the current isRecordOn: 0 to stop, 1 to start. isRecordOn
        // itself flips only when BROADCAST_SET_RECORD_STATUS arrives with status 67072.
        record_status.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                int status = 0;
                if (isRecordOn) {
                    status = 0;
                } else {
                    status = 1;
                }
                final int i = status;
                Thread t = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        ((MessageService) service).send(cmd.SetRecordStatus(
                                i).toString());
                    }
                });
                t.start();
            }
        });

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mMainLayout = (RelativeLayout) findViewById(R.id.layout_preview);
        sf_preview = (SurfaceView) findViewById(R.id.sf_preview);

        dual = (DualView) findViewById(R.id.dual);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        dual.setDualView(dualState);
        dual.setImageSize(metrics.widthPixels / 2 - SEEKBAR_MAX_VALUE / 2, (metrics.widthPixels / 2 - SEEKBAR_MAX_VALUE / 2) / 16 * 9);
        dual.setPaddingLeft(SEEKBAR_MAX_VALUE / 2);

        seekBar = (SeekBar) findViewById(R.id.seekBar);
        // The default of 250 applies here and is replaced below when a playback file name is
        // present.
        seekBar.setMax(SEEKBAR_MAX_VALUE);
        // Uses the playbackFile extra, which live mode goes without. Example:
        // "REC_0001_120.mp4" becomes "REC_0001_120", whose last part "120" sets SEEKBAR_MAX_VALUE
        // to 120. A non-numeric last part throws NumberFormatException.
        String filename = getIntent().getStringExtra("playbackFile");
        if (filename != null) {
        if (filename.contains("avi")) {
            filename = filename.replace(".avi", "");
        } else if (filename.contains("mp4")) {
            filename = filename.replace(".mp4", "");
        }

        // the last "_" separated part of the file name is the length in seconds
        String tmpStringname[] = filename.split("_");

        SEEKBAR_MAX_VALUE = Integer.valueOf(tmpStringname[tmpStringname.length - 1]);
        seekBar.setMax(Integer.valueOf(tmpStringname[tmpStringname.length - 1]));
        Log.d("brook", "SEEKBAR_MAX_VALUE =" + (SEEKBAR_MAX_VALUE));
        }


        // Each create starts the bar at 0 and enabled; the audio end marker disables it.
        seekBar.setProgress(0);
        seekBar.setEnabled(true);

        // Seek flow. Starting a drag sets gl_isSeeking so SyncThread stops moving the bar, and
        // each change records seekPosition. Releasing below the maximum stops the native session,
        // waits 200 ms, shows the loading overlay, clears SyncThread's queues and arms its waits.
        // It then seeks and reruns the receive loop on a new thread.
        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
        {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Releasing at the maximum, for example 120 of 120, skips the seek.
                if (seekPosition < SEEKBAR_MAX_VALUE)
                {
                    Log.d("Brook", "audio timeStamp----------0000000---------------");

                    stopLive();
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    rl_progress_loading.setVisibility(View.VISIBLE);
                    mSyncThread.resetState();
                    mSyncThread.setWaitIFlag(true);
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // rtspSeek and the receive loop that follows run on this thread, not
                            // on the UI thread.
                            rtspSeek(seekPosition, 0);
                            Log.d("Brook", "audio timeStamp-------------------------");
                            RTSPClient2.this.runEventLoopLive2();
                        }});
                    t.start();
                    // gl_isSeeking is cleared right after the seek thread starts, so SyncThread
                    // moves the bar again from its next tick.
                    gl_isSeeking = false;
                }

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                gl_isSeeking = true;


            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekPosition = progress;
            }
        });
        Button btn_dual = (Button) findViewById(R.id.btn_dual);
        if (dualState == true) {
            btn_dual.setBackgroundResource(R.drawable.ic_single);

        } else {
            btn_dual.setBackgroundResource(R.drawable.ic_dual);
        }

        // Live mode always starts in single view with fresh decoders.
        if (!isPlayback) {
            vgaDecoder = null;
            vgaDecoder_l = null;
            vgaDecoder_r = null;
            dualState = false;
            dual.setDualView(dualState);
            gl_isfirstSetResolution = true;
        }

        // The view mode can change at most once every 12 s. A change nulls the decoders and flips
        // the icon and DualView. An early press shows the wait left: 4500 ms after the last change
        // it reads 7.5 seconds.
        btn_dual.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (System.currentTimeMillis() - preTimeMillis > 1000 * 12) {
                    vgaDecoder = null;
                    vgaDecoder_l = null;
                    vgaDecoder_r = null;
                    dualState = !dualState;
                    if (dualState == true) {
                        btn_dual.setBackgroundResource(R.drawable.ic_single);
                    } else {
                        btn_dual.setBackgroundResource(R.drawable.ic_dual);

                    }
                    dual.setDualView(dualState);
                    gl_isfirstSetResolution = true;


                    preTimeMillis = System.currentTimeMillis();
                } else {
                    Toast.makeText(RTSPClient2.this, getString(R.string.need_wait) +
                                    "(" + (1000 * 12 - (System.currentTimeMillis() - preTimeMillis)) / 1000f
                                    + " seconds)"
                            , Toast.LENGTH_SHORT).show();
                }


            }
        });


        dual.getViewLeft().getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(final SurfaceHolder holder) {

            }

            @Override
            public void surfaceChanged(final SurfaceHolder holder, int format, int width,
                                       int height) {

                gl_surfaceHolder_l = holder;
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                gl_surfaceHolder_l = null;
            }
        });
        dual.getViewRight().getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(final SurfaceHolder holder) {

            }

            @Override
            public void surfaceChanged(final SurfaceHolder holder, int format, int width,
                                       int height) {

                gl_surfaceHolder_r = holder;
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                gl_surfaceHolder_r = null;
            }
        });

        // The activity is sf_preview's callback; surfaceChanged stores the holder again and sets
        // its format.
        sf_preview.getHolder().addCallback(this);
        gl_surfaceHolder = sf_preview.getHolder();

        // Fixes the preview buffer at 1920 x 1080 RGBX_8888, whatever the view's size.
        setSurfaceBufferSize();

        RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(
                mDisplayWidth,
                mDisplayWidth
                        * 9 / 16);

        para.addRule(RelativeLayout.CENTER_IN_PARENT);

        sf_preview.setLayoutParams(para);

        resolution_text = (TextView) findViewById(R.id.resolution_text);
        fps_text = (TextView) findViewById(R.id.fps_text);
        fps_text.setText(getString(R.string.fps));

        sf_preview.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                barDisplay();
            }
        });

        // Retry. In playback it resends the file request. In live mode it reconnects the service
        // socket when the phone is on the stored device network with Wi-Fi connected, and scans
        // otherwise. After a reconnect, gl_isFirstStartActivity makes the socket-connect broadcast
        // send the stream command.
        img_retry_btn.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View arg0) {
                gl_current_ssid = prefs.getString("DEVICE_SSID", "").replace("\"", "");
                gl_wifiManager_ssid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
                if (isPlayback) {
                    Thread t = new Thread() {
                        public void run() {
                            boolean ret = ((MessageService) service).send(cmd.StreamVideo(playbackFile, 0, gl_playbackType).toString());
                            if (!ret) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        closeProgressDialog();
                                        Toast.makeText(RTSPClient2.this,
                                                getString(R.string.send_command_fail),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                        }
                    };
                    t.start();
                } else {
                    if (gl_wifiManager_ssid.equals(gl_current_ssid)) {
                        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo mWifi = connManager
                                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        if (!mWifi.isConnected()) {
                            scan();
                        } else {

                            ((MessageService) service).reconnect();
                            gl_isFirstStartActivity = true;
                        }
                    } else {
                        scan();

                    }
                }
            }
        });


        mIsConnection = false;


        battery_status = (ImageView) findViewById(R.id.battery_status);
        top_layout = (RelativeLayout) findViewById(R.id.top_layout);
        bot_layout = (LinearLayout) findViewById(R.id.bot_layout);

        // Touches on the top bar are consumed here; the bottom bar below does the same.
        top_layout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                return true;
            }
        });
        bot_layout.setOnTouchListener(new View.OnTouchListener() {


            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                return true;
            }
        });

        camera_settings = (ImageView) findViewById(R.id.camera_settings);
        camera_settings.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(RTSPClient2.this, SettingActivity.class);
                startActivity(i);
            }
        });

        // Browsing device files needs a bound service with a live socket; otherwise a toast says
        // the connection is not ready.
        device_record_file = (ImageView) findViewById(R.id.device_record_file);
        device_record_file.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (service == null) {
                    Toast.makeText(RTSPClient2.this, getString(R.string.connect_not_ready), Toast.LENGTH_SHORT).show();
                } else if (!((MessageService) service).isSocketAlive()) {
                    Toast.makeText(RTSPClient2.this, getString(R.string.connect_not_ready), Toast.LENGTH_SHORT).show();
                } else {
                    Intent i = new Intent(RTSPClient2.this, RemoteFileActivity.class);
                    startActivity(i);
                }
            }
        });

        phone_record_file = (ImageView) findViewById(R.id.phone_record_file);
        phone_record_file.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(RTSPClient2.this, FileTypeManagerActivity.class);
                startActivity(i);
            }
        });
    }

    /**
     * With Wi-Fi off it only shows an alert. Otherwise it starts a scan and sets isScan, so the
     * next scan-results broadcast is handled, with a progress dialog shown until then.
     */
    private void scan() {
        if (!wifiManager.isWifiEnabled()) {
            openAlertDialog(getString(R.string.device_scan_failure),
                    getString(R.string.please_open_wifi));
        } else {
            wifiManager.startScan();
            isScan = true;
            openProgressDialog(getString(R.string.scan_wifi),
                    getString(R.string.please_wait));
        }
    }

    /**
     * Formats seconds as hh:mm:ss with two digits each, so 3725 gives 01:02:05; under an hour or a
     * minute, those parts stay 00.
     */
    private String intToDate(final int second) {
        int s = second;
        String hours = "00", minute = "00";
        if (s >= 3600) {
            hours = String.format("%02d", s / 3600);
            s %= 3600;
        }
        if (s >= 60) {
            minute = String.format("%02d", s / 60);
            s %= 60;
        }
        return hours + ":" + minute + ":" + String.format("%02d", s);
    }

    /**
     * Handler for ConnectThread's result messages. Only MSG_TYPE_RESULT is acted on, and its
     * Result value goes to ProcessResult; other message kinds fall to the default case.
     */
    public void CreateMessageHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_TYPE_RESULT:
                        int iResult = msg.getData().getInt("Result");
                        ProcessResult(iResult);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private static class MessageHandler extends Handler {

        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MESSAGE_RENDER_VIDEO:

                    // Frame bytes come from the bundle under "buffer" with their width; only
                    // widths 640 and 1280 are rendered.
                    byte[] buf = msg.getData().getByteArray("buffer");
                    final int width = msg.getData().getInt("width", 0);
                    gl_width = width;
                    try {
                        if (width == 640) {

                            // 640 * 720 bytes is 640 x 360 pixels at 2 bytes each, the RGB_565
                            // size render() expects.
                            drawBuf = ByteBuffer.allocateDirect(640 * 720);
                            drawBuf.put(buf);
                            drawBuf.flip();
                        } else if (width == 1280) {
                            // The comparison is false for RGB_565, so 2 bytes per pixel are used:
                            // 1280 * 720 * 2 = 1,843,200 bytes.
                            drawBuf = ByteBuffer
                                    .allocateDirect(1280 * 720
                                            * (Bitmap.Config.RGB_565 == Bitmap.Config.ARGB_8888 ? 4
                                            : 2));
                            drawBuf.put(buf);
                            drawBuf.flip();
                        }

                    } catch (OutOfMemoryError e) {

                        // If the allocation fails, the frame is skipped.
                        System.gc();
                        break;

                    } catch (Exception e) {
                        break;
                    }

                    if (width == 640) {
                        render(Bitmap.Config.RGB_565, 640, 360,
                                drawBuf);
                    } else if (width == 1280) {
                        render(Bitmap.Config.RGB_565, 1280, 720,
                                drawBuf);
                    }
                    break;
                // Draws the latest frame under onscreenLock, so render() cannot swap or refill the
                // bitmap mid-draw. Single view scales it to sf_preview's size; dual view scales it
                // to the left view's size and draws it into both. A break inside the try leaves
                // the switch with the lock released by finally, but without counting the frame.
                case MESSAGE_UPDATE_BITMAP:
                    onscreenLock.lock();

                    try {
                        if (onscreenBitmap != null) {
                            try {
                                Bitmap bmp;
                                if (!dual.getDualView()) { // single

                                    if (gl_surfaceHolder == null) {
                                        break;
                                    }
                                    gl_canvas = gl_surfaceHolder.lockCanvas(null);
                                    bmp = Bitmap.createScaledBitmap(
                                            onscreenBitmap,
                                            sf_preview.getWidth(),
                                            sf_preview.getHeight(), false);
                                    if (gl_canvas == null) {
                                        gl_surfaceHolder.unlockCanvasAndPost(gl_canvas);
                                        break;
                                    }
                                    gl_canvas.drawBitmap(bmp, 0, 0,
                                            new Paint());
                                    gl_surfaceHolder.unlockCanvasAndPost(gl_canvas);
                                } else { // dual
                                    if (gl_surfaceHolder_l == null) {
                                        break;
                                    }
                                    if (gl_surfaceHolder_r == null) {
                                        break;
                                    }
                                    gl_canvas_r = gl_surfaceHolder_r
                                            .lockCanvas(null);
                                    gl_canvas_l = gl_surfaceHolder_l
                                            .lockCanvas(null);
                                    bmp = Bitmap.createScaledBitmap(onscreenBitmap, dual.getViewLeft().getWidth(), dual.getViewLeft().getHeight(), false);
                                    if (gl_canvas_r == null || gl_canvas_l == null) {

                                        // Only a canvas that was locked is posted back.
                                        if (gl_canvas_r != null)
                                            gl_surfaceHolder_r.unlockCanvasAndPost(gl_canvas_r);
                                        if (gl_canvas_l != null)
                                            gl_surfaceHolder_l.unlockCanvasAndPost(gl_canvas_l);

                                        break;
                                    }

                                    gl_canvas_r.drawBitmap(bmp, 0, 0,
                                            new Paint());
                                    gl_canvas_l.drawBitmap(bmp, 0, 0,
                                            new Paint());

                                    gl_surfaceHolder_r
                                            .unlockCanvasAndPost(gl_canvas_r);
                                    gl_surfaceHolder_l
                                            .unlockCanvasAndPost(gl_canvas_l);
                                }
                                if (bmp != null) {
                                    bmp.recycle();
                                }
                            } catch (Exception e) {
                            }
                        }
                        // A bitmap that render() replaced is recycled here, under the same lock,
                        // after the new one has been drawn.
                        if (discardedBitmap != null) {
                            discardedBitmap.recycle();
                            discardedBitmap = null;
                        }
                    } finally {
                        onscreenLock.unlock();
                    }
                    frameCount++;

                    if (isShowResolution) {
                        isShowResolution = false;
                        if (gl_width == 640) {
                            resolution_text.setText(strResolution + " 640 x 360");
                        } else if (gl_width == 1280) {
                            resolution_text.setText(strResolution + " 1280 x 720");
                        }
                    }

                    break;

                // Sent by the fps timer every second. In playback it sets the resolution text from
                // gl_width and the fps from PlayerUtil, capped at the stream frame rate: 32
                // measured against a rate of 30 shows 30.
                case MESSAGE_UPDATE_UI:


                    if (isPlayback) {
                        if (gl_width == 1920) {
                            resolution_text.setText(strResolution + " 1920 x 1080");
                        } else if(gl_width == 1280){
                            resolution_text.setText(strResolution + " 1280 x 720");
                        }
                        if (gl_playerUtil != null) {


                            int tmpFps = gl_playerUtil.getFps();

                            if (tmpFps > getFramerate()) {
                                tmpFps = getFramerate();
                            }


                            fps_text.setText(strFPS + " " + tmpFps);

                        }
                    }

                    break;
                case MESSAGE_START_FPS_THREAD:
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Copies a frame into onscreenBitmap under onscreenLock, then asks messageHandler to draw it.
     * A bitmap of another config or size moves to discardedBitmap for the draw step to recycle,
     * and a new one is made. If that allocation fails the copy is skipped, and the draw step finds
     * onscreenBitmap null and draws nothing.
     */
    private static void render(final Bitmap.Config config, final int width,
                               final int height, final ByteBuffer drawBuffer) {
        onscreenLock.lock();
        try {
            if (onscreenBitmap != null
                    && (onscreenBitmap.getConfig() != config
                    || onscreenBitmap.getWidth() != width || onscreenBitmap
                    .getHeight() != height)) {
                discardedBitmap = onscreenBitmap;
                onscreenBitmap = null;
            }

            if (onscreenBitmap == null) {
                try {
                    onscreenBitmap = Bitmap.createBitmap(width, height, config);
                } catch (OutOfMemoryError e) {
                } catch (Exception e) {
                }
            }
            if (onscreenBitmap != null) {
                try {
                    // Reads from drawBuffer's position, which flip() set to 0. An exception here
                    // is swallowed, and the draw that follows shows the bitmap as it was.
                    onscreenBitmap.copyPixelsFromBuffer(drawBuffer);
                } catch (Exception e) {
                }
            }

        } finally {
            onscreenLock.unlock();
        }

        messageHandler.sendEmptyMessage(MESSAGE_UPDATE_BITMAP);

    }

    private void setSurfaceBufferSize() {
        gl_surfaceHolder.setFixedSize(1920, 1080);
        gl_surfaceHolder.setFormat(PixelFormat.RGBX_8888);
    }

    /**
     * Keeps gl_surfaceHolder current for the draw path and sets the YV12 format on every change.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("surface", "surface change");
        gl_surfaceHolder = holder;
        gl_surfaceHolder.setFormat(ImageFormat.YV12);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("surface", "surface create");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("surface", "surface destroy");
    }

    public static final int MSG_TYPE_RESULT = 1;

    /**
     * Result codes that ConnectThread posts and ProcessResult handles: -1 after a failed connect,
     * and 101 and 102 around each attempt.
     */
    final int MSG_PROGRAM_EXIT = -1;
    final int MSG_SHOW_CONNECT_DIALOG = 101;
    final int MSG_DISMISS_CONNECT_DIALOG = 102;

    /**
     * Opens the RTSP session on a worker thread. Each attempt posts show-dialog and calls
     * setupLive on strVideoPath; on 0 it calls subsessionLive and playLive and posts dismiss. The
     * loop makes one attempt, because after a failure ConnectCount is 1 and it exits. On success
     * it sets mIsConnection and runs runEventLoopLive2 unless a session is already marked; on
     * failure it posts MSG_PROGRAM_EXIT.
     */
    public class ConnectThread extends Thread {
        public final int MSG_TYPE_RESULT = 1;
        public final int MSG_TYPE_SHOW_IMAGE = 2;
        public final int MSG_TYPE_SHOW_MESSAGE = 3;
        public final int MSG_TYPE_ERROR_CODE = 4;
        /**
         * Cleared by StopConnectThread; the loop checks it before each attempt.
         */
        public boolean bRunning = false;
        Handler mHandler = null;
        String strResult = null;
        int ConnectCount = 0;

        ConnectThread(Handler h) {
            mHandler = h;
        }

        public void setRunning(boolean bRun) {
            bRunning = bRun;
        }

        public void PostErrorMessage(int iErrorCode) {
            Message msg = mHandler.obtainMessage(MSG_TYPE_ERROR_CODE);
            Bundle b = new Bundle();
            b.putInt("ErrorCode", iErrorCode);

            msg.setData(b);
            mHandler.sendMessage(msg);
        }

        public void PostResultMessage(int iResult) {
            Message msg = mHandler.obtainMessage(MSG_TYPE_RESULT);
            Bundle b = new Bundle();
            b.putInt("Result", iResult);

            msg.setData(b);
            mHandler.sendMessage(msg);
        }

        public void PostResultMessage(String strMessage) {
            Message msg = mHandler.obtainMessage(MSG_TYPE_SHOW_MESSAGE);
            Bundle b = new Bundle();
            b.putString("Message", strMessage);

            msg.setData(b);
            mHandler.sendMessage(msg);
        }

        public void run() {
            boolean bConnection = false;
            try {

                sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            while (bRunning) {
                ConnectCount++;
                PostResultMessage(MSG_SHOW_CONNECT_DIALOG);
                if (strVideoPath != null && setupLive(strVideoPath) == 0) { // Open RTSP Server Success
                    subsessionLive(1200 * 1000);
                    playLive(1920);
                    bConnection = true;
                    PostResultMessage(MSG_DISMISS_CONNECT_DIALOG);
                    break;
                }

                PostResultMessage(MSG_DISMISS_CONNECT_DIALOG);
                if (ConnectCount >= 1) {
                    break;
                }
                try {
                    sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (bConnection) {
                // If the session is already marked connected, this thread returns without running
                // a second event loop.
                if (mIsConnection) {
                    return;
                }
                mIsConnection = true;
                runEventLoopLive2();
            } else {
                PostResultMessage(MSG_PROGRAM_EXIT);
            }
            bRunning = false;
        }
    }

    /**
     * Shows the get-data dialog and starts a new ConnectThread unless one is still alive, so
     * repeated stream broadcasts do not run two at once. It always returns true.
     */
    private boolean StartConnectThread() {
        openProgressDialog(getString(R.string.get_data),
                getString(R.string.please_wait));
        Thread t = new Thread() {
            public void run() {
                while (service == null) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        t.start();

        if (mConnectThread == null || mConnectThread.isAlive() == false) {
            mConnectThread = new ConnectThread(mHandler);
            mConnectThread.setRunning(true);
            mConnectThread.start();
        }
        return true;
    }

    private void StopConnectThread() {
        if (mConnectThread != null && mConnectThread.isAlive()) {
            mConnectThread.setRunning(false);
            WaitForThreadStop(mConnectThread);
            mConnectThread = null;
        }
    }

    /**
     * Interrupts t, then checks it twice, 20 ms apart, so it waits about 40 ms at most. A thread
     * still alive after that gets stop(): the result is true if that call returns and false if it
     * throws. A null thread counts as stopped.
     */
    private boolean WaitForThreadStop(Thread t) {

        int waitCount = 0;
        if (t == null) {
            return true;
        }
        t.interrupt();
        while (waitCount < 2) {
            if (!t.isAlive()) {
                return true;
            }

            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            waitCount++;
        }
        if (t.isAlive() == true) {
            try {
                t.stop();
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Runs on the UI thread through mHandler: -1 clears mIsConnection and shows the failure toast,
     * 101 opens the connecting dialog, and 102 closes it.
     */
    private void ProcessResult(int iResult) {
        switch (iResult) {
            case MSG_PROGRAM_EXIT:
                mIsConnection = false;
                Toast.makeText(RTSPClient2.this, getString(R.string.rtsp_fail),
                        Toast.LENGTH_SHORT).show();

                break;

            case MSG_DISMISS_CONNECT_DIALOG:
                closeProgressDialog();
                break;

            case MSG_SHOW_CONNECT_DIALOG:
                openProgressDialog(getString(R.string.connecting),
                        getString(R.string.please_wait));
                break;

            default:
                break;
        }
    }

    ProgressDialog pDialog;

    /**
     * Only one dialog exists at a time, because the old one is closed first. While isPause is true
     * (before onStart or after onStop) nothing is shown.
     */
    private void openProgressDialog(String strTitle, String strMessage) {
        closeProgressDialog();
        if (!isPause) {
            pDialog = new ProgressDialog(this);
            pDialog.setTitle(strTitle);
            pDialog.setMessage(strMessage);
            pDialog.setIndeterminate(true);

            pDialog.show();
        }
    }

    final void closeProgressDialog() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
    /**
     * File the device is asked to stream in playback, read from the intent extra in onStart.
     */
    private String playbackFile = "";

    ImageView record_status;
    private ImageView device_snapshot, camera_settings, phone_record_file, device_record_file;
    private ImageView title_icon;

    /**
     * isScan limits handling to a scan started by scan(). isPause is true outside the onStart to
     * onStop span. isBinded follows the service connection and ends the polling threads.
     * mIsConnection is true while ConnectThread's session is up. isConnectDevice marks that a
     * network was added, so the next connectivity change is checked.
     */
    private boolean isScan = false, isPause = true, isBinded = false,
            isShowClick = true, mIsConnection = false,
            isAlreadyAlert = false, isConnectDevice = false;

    private Intent serviceIntent;
    private Service service;
    private Dialog dialog = null;
    DeviceCommand cmd = new DeviceCommand();
    SharedPreferences prefs;

    /**
     * filename is the stream file last reported by the device; onStop sends it back with
     * StreamVideoFinish.
     */
    private String filename = "", gl_wifiManager_ssid = "", gl_current_ssid = "";
    private long exitTime = 0;

    private WifiAdmin wifiAdmin;

    AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1.0f);

    private boolean gl_isFirstStartActivity = true, dualState = false;
    private boolean isRecordOn = false;
    /**
     * Time of the last view-mode change, for the 12 s limit on the dual button.
     */
    private long preTimeMillis = 0;

    private View preview_title;
    private WifiManager wifiManager;
    private TextView title_text;

    /**
     * Seek bar maximum: 250 unless the playback file name ends in a number. It is also used as
     * padding for the DualView images.
     */
    private int SEEKBAR_MAX_VALUE = 250;

    int seekPosition = 0;
    private boolean gl_isSeeking = false;
    int checkSocketCount = 0;

    /**
     * Back finishes the activity at once in playback. In live mode the first press shows a toast,
     * and a second press within 2000 ms finishes: presses 1500 ms apart exit, while presses 2500
     * ms apart just show the toast again. Other keys return false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {

            closeProgressDialog();
            if (!isPlayback) {
                if (System.currentTimeMillis() - exitTime > 2000) {
                    exitTime = System.currentTimeMillis();
                    Toast.makeText(this, getString(R.string.press_back_again_to_exit),
                            Toast.LENGTH_SHORT).show();
                } else {
                    setResult(0);
                    RTSPClient2.this.finish();
                }
            } else {
                setResult(0);
                RTSPClient2.this.finish();
            }
            ret = true;
        }
        return ret;
    }

    private static final String BROADCAST_STREAM_VIDEO = "BROADCAST_STREAM_VIDEO";
    private static final String BROADCAST_SET_RECORD_STATUS = "BROADCAST_SET_RECORD_STATUS";
    private static final String BROADCAST_GET_BATTERY_STATUS = "BROADCAST_GET_BATTERY_STATUS";
    private static final String BROADCAST_SOCKET_CONNECT = "broadcast_socket_connect";
    private static final String BROADCAST_GET_RECORD_STATUS = "BROADCAST_GET_RECORD_STATUS";
    private static final String BROADCAST_TAKE_PICTURE = "BROADCAST_TAKE_PICTURE";

    /**
     * Handles every registered broadcast on the UI thread, closing any open progress dialog first,
     * whatever the action.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            closeProgressDialog();
            // Acted on only while started. Status 70144 carries the file name, which becomes the
            // RTSP path, and ConnectThread starts unless a session is up. Status 70148, and any
            // other status, closes the check timer and shows a dialog that ends the activity, each
            // with its own message.
            if (action.equals(BROADCAST_STREAM_VIDEO)) {
                if (!isPause) {
                    if (!isPlayback) {
                        getRecordStatus();
                    }

                    filename = intent.getStringExtra("filename");
                    int live = intent.getIntExtra("live", 1);
                    int status = intent.getIntExtra("status", 1);
                    switch (status) {
                        case 70144:
                            getFpsInfo();
                            Log.d("Sonix", "Get RTSP File Name from Device: "
                                    + filename + " (" + live + ")");
                            if (live == 1) {
                                strVideoPath = "rtsp://" + URL + "/" + filename;
                                if (!mIsConnection)
                                    StartConnectThread();
                            } else {

                                strVideoPath = "rtsp://" + URL + "/" + filename;
                                if (!mIsConnection)
                                    StartConnectThread();
                            }
                            break;
                        case 70148:
                            closeCheckReceiveTimer();
                            openRTSPFailDialog(getString(R.string.play_file_fail),
                                    getString(R.string.file_damage));
                            break;
                        default:
                            closeCheckReceiveTimer();
                            openRTSPFailDialog(getString(R.string.play_file_fail),
                                    getString(R.string.device_error));
                            break;
                    }

                }
            } else if (action.equals(BROADCAST_GET_BATTERY_STATUS)) {
                // Six levels by strict lower bounds: above 90, 70, 50, 30 and 10, else empty. Both
                // 75 and exactly 90 show battery4.
                int battery = intent.getIntExtra("battery", 0);
                if (battery > 90) {
                    battery_status.setImageResource(R.drawable.battery5);
                } else if (battery > 70) {
                    battery_status.setImageResource(R.drawable.battery4);
                } else if (battery > 50) {
                    battery_status.setImageResource(R.drawable.battery3);
                } else if (battery > 30) {
                    battery_status.setImageResource(R.drawable.battery2);
                } else if (battery > 10) {
                    battery_status.setImageResource(R.drawable.battery1);
                } else {
                    battery_status.setImageResource(R.drawable.battery0);
                }
            } else if (intent.getAction().equals(
                    WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // Scan results count only while started and only for a scan started by scan();
                // clearing isScan means one scan is handled once.
                if (isPause) {
                    return;
                }

                if (!isScan)
                    return;
                isScan = false;

                List<ScanResult> scanResults = wifiManager.getScanResults();
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(RTSPClient2.this);

                String device_ssid = prefs.getString("DEVICE_SSID", "");
                boolean isFind = false;
                // The device SSID may be reported bare or in quotes, and both forms match.
                for (ScanResult scanResult : scanResults) {
                    if (scanResult.SSID.equals(device_ssid)) {
                        isFind = true;
                        break;
                    }else if (scanResult.SSID.equals("\"" + device_ssid + "\"")) {
                        isFind = true;
                        break;
                    }
                }

                // If the phone is already on the device network, it requests the live stream, or
                // reconnects the socket and leaves the request to the socket-connect broadcast.
                // Otherwise it joins the network with the stored password and auth type and waits
                // for the connectivity broadcast.
                if (isFind == true) {
                    WifiInfo mWifiInfo = wifiManager.getConnectionInfo();
                    if (mWifiInfo.getSSID() != null
                            && mWifiInfo.getSSID().equals(device_ssid)) {
                        Log.d("Sonix", "WiFi Connected(Scan): " + device_ssid);
                        if (!mIsConnection && strVideoPath != null
                                && !isPlayback) {
                            if (((MessageService) service).isSocketAlive()) {
                                if (isPlayback) {
                                    ((MessageService) service)
                                            .send(cmd.StreamVideo(playbackFile, 0, gl_playbackType).toString());
                                } else {
                                    ((MessageService) service).send(cmd
                                            .StreamVideo("", 1, -1).toString());
                                }

                            } else {
                                ((MessageService) service).reconnect();
                                gl_isFirstStartActivity = true;
                            }

                        }
                    } else if (mWifiInfo.getSSID() != null && mWifiInfo.getSSID()
                            .equals("\"" + device_ssid + "\"")) {
                        Log.d("Sonix", "WiFi Connected(Scan): " + device_ssid);
                        if (!mIsConnection && strVideoPath != null
                                && !isPlayback) {
                            if (((MessageService) service).isSocketAlive()) {
                                if (isPlayback) {
                                    ((MessageService) service)
                                            .send(cmd.StreamVideo(playbackFile, 0, gl_playbackType).toString());
                                } else {
                                    ((MessageService) service).send(cmd
                                            .StreamVideo("", 1, -1).toString());
                                }

                            } else {
                                ((MessageService) service).reconnect();
                                gl_isFirstStartActivity = true;
                            }

                        }
                    } else {
                        // Makes the next connectivity broadcast check whether the join succeeded.
                        isConnectDevice = true;
                        openProgressDialog(getString(R.string.connecting),
                                getString(R.string.please_wait));
                        wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo(
                                device_ssid,
                                prefs.getString("DEVICE_PWD", "12345"),
                                prefs.getInt("DEVICE_AUTHTYPE", 1)));
                        Log.d("Rtsp client", "rtsp  add network....");
                    }

                } else {
                    if (isAlreadyAlert == false)
                        isAlreadyAlert = true;
                }

            } else if (intent
                    .getAction()
                    .equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (isPause) {
                    return;
                }
                WifiInfo mWifiInfo = wifiManager.getConnectionInfo();

                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(RTSPClient2.this);
                String device_ssid = prefs.getString("DEVICE_SSID", "");
                // Acts only after a join started by the scan branch. Once the phone is on the
                // device network, bare or quoted, the dialog closes and the service socket
                // reconnects; gl_isFirstStartActivity then makes the connect broadcast send the
                // stream request.
                if (isConnectDevice) {
                    if (mWifiInfo.getSSID() != null
                            && mWifiInfo.getSSID().equals(device_ssid)) {
                        Log.d("Sonix", "WiFi Connected: " + device_ssid);
                        closeProgressDialog();
                        isConnectDevice = false;
                        if (service != null) {
                            ((MessageService) service).reconnect();
                        }
                        gl_isFirstStartActivity = true;
                    } else if (mWifiInfo.getSSID() != null
                            && mWifiInfo.getSSID().equals(
                            "\"" + device_ssid + "\"")) {
                        Log.d("Sonix", "WiFi Connected: " + device_ssid);
                        closeProgressDialog();
                        isConnectDevice = false;
                        if (service != null) {
                            ((MessageService) service).reconnect();
                        }
                        gl_isFirstStartActivity = true;
                    }

                }
            } else if (intent.getAction().equals(
                    Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {

                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // On the home key, Wi-Fi is disconnected, and gl_isHomekeyPress makes connect()
                // resend the playback request when the activity starts again.
                if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                    wifiAdmin.disconnectWifi();
                    gl_isHomekeyPress = true;
                }
            } else if (intent.getAction().equals(BROADCAST_GET_RECORD_STATUS)) {
                int tmp = intent.getExtras().getInt("recstatus");
                // Status 1 shows the recording icon blinking through alphaAnimation, a one-second
                // fade repeated forever; any other value shows it off.
                if (tmp == 1) {
                    record_status.setImageResource(R.drawable.ic_record_on);
                    record_status.setAnimation(alphaAnimation);
                    isRecordOn = true;
                } else {
                    record_status.setImageResource(R.drawable.ic_record_off);
                    record_status.setAnimation(null);
                    isRecordOn = false;
                }
            } else if (action.equals(BROADCAST_TAKE_PICTURE)) {
                int status = intent.getIntExtra("status", 1);
                MessageToast.show(RTSPClient2.this, status);
            } else if (action.equals(BROADCAST_SOCKET_CONNECT)) {

                // Starts connection polling. In live mode it then sends the pending stream
                // request; in playback it requests the file again.
                getConnectStatus();
                if (!isPlayback) {
                    if (gl_isFirstStartActivity) {

                        // The flag is cleared only once the command went out, so a later
                        // connect sends it again.
                        try {
                            if (((MessageService) service).send(cmd.StreamVideo("", 1, -1).toString()))
                                gl_isFirstStartActivity = false;
                        } catch (Exception e) {
                        }
                    }
                } else {
                    sendCmdToDevice();
                }
            } else if (action.equals(BROADCAST_SET_RECORD_STATUS)) {

                int tmp = intent.getExtras().getInt("status");
                // Only status 67072 flips isRecordOn; other statuses leave the icon as it was.
                if (tmp == 67072) {
                    isRecordOn = !isRecordOn;
                    if (isRecordOn) {
                        record_status.setImageResource(R.drawable.ic_record_on);
                        record_status.setAnimation(alphaAnimation);
                    } else {
                        record_status.setImageResource(R.drawable.ic_record_off);
                        record_status.setAnimation(null);
                    }
                }
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                gl_isHomekeyPress = true;
            }
        }
    };


    /**
     * Asks for the recording state on a worker thread; the answer comes back as
     * BROADCAST_GET_RECORD_STATUS, and a failed send shows a toast.
     */
    private void getRecordStatus() {
        Thread t = new Thread() {
            public void run() {
                boolean ret = ((MessageService) service).send(cmd
                        .GetRecordStatus().toString());
                if (!ret) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(RTSPClient2.this,
                                    getString(R.string.send_command_fail),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        };
        t.start();
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed, and conn receives the binder.
     */
    private void doBind() {
        Intent intent = new Intent();
        intent.setClass(this, MessageService.class);
        bindService(intent, conn, Context.BIND_AUTO_CREATE);

    }

    private void doUnbind() {
        if (isBinded) {
            unbindService(conn);
            isBinded = false;
        }

    }

    /**
     * On connect it stores the service, then in live mode starts socket polling, or in playback
     * shows the get-data dialog and requests the file on a worker thread. A disconnect only clears
     * isBinded, which ends the polling loops; service keeps its last value.
     */
    private ServiceConnection conn = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder binder) {
            isBinded = true;

            service = ((MessageService.ServiceBinder) binder).getService();
            if (!isPlayback) {

                getConnectStatus();
            } else {

                openProgressDialog(getString(R.string.get_data),
                        getString(R.string.please_wait));

                Thread t = new Thread() {
                    public void run() {
                        boolean ret = ((MessageService) service).send(cmd
                                .StreamVideo(playbackFile, 0, gl_playbackType).toString());
                        if (!ret) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    closeProgressDialog();
                                    Toast
                                            .makeText(
                                                    RTSPClient2.this,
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

        }

        public void onServiceDisconnected(ComponentName name) {
            isBinded = false;
        }
    };

    /**
     * Error dialog whose OK button closes it and ends the activity with result 0.
     */
    private void openRTSPFailDialog(String title, String message) {
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
        builder.setTitle(title);
        LayoutInflater inflater = getLayoutInflater();
        final View choose_view = inflater.inflate(R.layout.layout_dialog,
                null);
        TextView text_message = (TextView) choose_view
                .findViewById(R.id.text_message);
        text_message.setText(message);
        builder.setView(choose_view);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        setResult(0);
                        RTSPClient2.this.finish();
                    }
                });
        builder.show();
        builder.setCancelable(false);
    }

    /**
     * Message dialog whose OK button only closes it.
     */
    private void openAlertDialog(String title, String message) {
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
        builder.setTitle(title);
        LayoutInflater inflater = getLayoutInflater();
        final View choose_view = inflater.inflate(R.layout.layout_dialog,
                null);
        TextView text_message = (TextView) choose_view
                .findViewById(R.id.text_message);
        text_message.setText(message);
        builder.setView(choose_view);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * While bound, every 5 s it starts a thread that sends the battery query. Replies arrive as
     * BROADCAST_GET_BATTERY_STATUS, and a failed send shows a toast.
     */
    private void getBatteryStatus() {

        Thread t = new Thread() {

            public void run() {
                while (isBinded) {
                    Thread t = new Thread() {
                        public void run() {
                            boolean ret = ((MessageService) service).send(cmd
                                    .GetBatteryStatus().toString());
                            if (!ret) {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        Toast.makeText(RTSPClient2.this,
                                                getString(R.string.send_command_fail),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    };
                    t.start();
                    try {
                        sleep(1000 * 5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        t.start();

    }

    /**
     * While bound, once a second on the UI thread, in live mode: it shows frameCount as the fps
     * when gl_width is 640 or 1280, then zeroes it so the next second counts afresh. If 25 bitmaps
     * were drawn in the last second, it shows 25.
     */
    private void getFpsInfo() {
        Thread t = new Thread() {

            public void run() {
                while (isBinded) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (!isPlayback) {
                                if (fps_text != null) {
                                    if (gl_width == 640 || gl_width == 1280) {
                                        String tmp = getString(R.string.fps) + " "
                                                + String.valueOf(frameCount);
                                        fps_text.setText(tmp);
                                    }
                                }
                                frameCount = 0;
                            }
                        }


                    });
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        t.start();

    }
    private Thread t_connect;
    /**
     * Polls counted toward the heartbeat. Being a field, the count carries over into a new polling
     * thread.
     */
    int count_test = 0;

    /**
     * Runs at most one polling thread, for as long as the service is bound. While the socket is up
     * it checks every 500 ms; while it is down it checks every 50 ms without advancing the
     * heartbeat count.
     */
    private void getConnectStatus() {
        if (t_connect == null || !t_connect.isAlive()) {
            t_connect = new Thread() {
                public void run() {

                    while (isBinded) {
                        boolean ret = ((MessageService) service).isSocketAlive();
                        if (ret) {
                            // send a heartbeat about every 20 seconds
                            if (count_test == 40) {
                                ((MessageService) service).send(cmd.getHeartBeatByte().toString());
                                count_test = 0;
                            }
                            try {
                                sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            count_test++;
                        } else {
                            try {
                                sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };
            t_connect.start();
        }
    }

    /**
     * Decode worker: setDecodeData queues raw frames, and run() takes them in order. Each frame
     * goes to both dual decoders or to the single decoder, according to the view mode when it is
     * taken, and is not decoded when its decoder is null. Stop clears the flag, interrupts, and
     * waits the same way as WaitForThreadStop.
     */
    static class PreviewThread extends Thread {
        private boolean isRun = false;
        BlockingQueue<byte[]> video_data_Queue = new ArrayBlockingQueue<byte[]>(
                10000);

        PreviewThread() {
            setPriority(Thread.MAX_PRIORITY);
            video_data_Queue.clear();
        }

        public void setDecodeData(byte[] data) {
            setPriority(Thread.MAX_PRIORITY);
            try {
                video_data_Queue.put(data);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public boolean isRunning() {
            return isRun;
        }

        public boolean Stop() {
            int waitCount = 0;
            isRun = false;
            interrupt();
            while (waitCount < 2) {
                if (!isAlive()) {
                    return true;
                }
                try {
                    sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                waitCount++;
            }
            if (isAlive()) {
                try {
                    stop();
                    return true;
                } catch (Exception e) {
                }
            }
            return false;
        }

        public void run() {
            super.run();
            isRun = true;
            while (isRun) {
                if (!video_data_Queue.isEmpty()) {
                    try {
                        byte[] tmp = video_data_Queue.take();
                        if (dual.getDualView()) {
                            if (vgaDecoder_l != null) {
                                vgaDecoder_l.decode(tmp);
                            }
                            if (vgaDecoder_r != null) {
                                vgaDecoder_r.decode(tmp);
                            }
                        } else if (vgaDecoder != null) {
                            vgaDecoder.decode(tmp);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
