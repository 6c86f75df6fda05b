/*
 * Runs the live view around a bound MessageService. Once the service's socket is up, requestStream
 * asks for a stream, and a BROADCAST_STREAM_VIDEO reply with status 70144 names the file that
 * startLiveSession opens over RTSP on its own thread through the native calls. Video handed to
 * show is queued in video_Queue. Once more than 90 frames wait and the preview surface exists,
 * show creates mPlayer, a fixed-rate timer that passes frames to mPlayer or to the two dual
 * players, and a thread that posts UI updates each second. Sound handed to audioCallback goes
 * straight to gl_audioTrack. Stream state lives in static fields shared by the UI thread, the
 * timer and the callers of show, and stopLiveSession resets it for the next session.
 */
package com.bravador;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.component.DualView;
import com.device.DeviceCommand;
import com.drasatix.Const;
import com.jaldano.dvsonghan.R;
import com.jaldano.dvsonghan.ui.activity.RemoteFileActivity;
import com.selletor.library.app.ui.activity.base.BaseActivity;
import com.service.MessageService;
import com.ui.MessageToast;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Live view of the camera: asks the camera for its stream, plays it through the RTSP library and
 * offers record, snapshot, battery, dual view and retry. Started with isPlayback and playbackFile
 * it plays that camera file instead.
 */
public class RTSPClient extends BaseActivity implements SurfaceHolder.Callback {

    private static final String TAG = "RTSPClient";
    /**
     * Posted once a second by the thread that show starts; messageHandler answers it by refreshing
     * fps and resolution and hiding the loading view.
     */
    private static final int MESSAGE_UPDATE_UI = 102;
    /** The first 15 bytes of a 1280x720 key frame (its SPS). */
    private static final byte[] SPS_720P = { 0, 0, 0, 1, 103, 100, 64, 41, (byte) 172, 44, (byte) 168, 5, 0, 91, (byte) 144 };

    /** Frames are queued only while decoding is on. */
    static boolean bGoDecode = false;
    /**
     * Set true when two or fewer frames are queued, and false when more than 90 are queued or when
     * requestStream succeeds. While it is true, the timer passes no frames.
     */
    static boolean isVideoNeedSleep = false;
    /**
     * Holds at most 1000 frames. show uses offer, so a full queue drops new frames instead of
     * blocking the caller.
     */
    static BlockingQueue<byte[]> video_Queue = new ArrayBlockingQueue<byte[]>(1000);
    /**
     * Created by show on the first fill past 90 frames. While it is non-null, the timer feeds
     * frames and the UI update thread keeps looping.
     */
    static RTSPPlayer mPlayer = null;
    /** In dual view, a player on each of DualView's two surfaces; null in single view. */
    static RTSPPlayer[] dualPlayers = null;
    /**
     * Bound to the main looper, so handleMessage may touch views even though messages come from a
     * background thread.
     */
    static Handler messageHandler;
    static Timer t_video = null;
    /**
     * Makes sure show creates the player, timer and update thread once per session;
     * stopLiveSession sets it back to true.
     */
    private static boolean bVideoQueueFirst = true;
    /** 4 for a 1280x720 stream, 1 for others, from its last key frame. */
    private static int gl_mode = 1;
    /**
     * Frames passed by the timer since the last UI update. The handler shows the count and zeroes
     * it, so 25 frames fed in the last second show as "25 fps".
     */
    private static int gl_framesFed = 0;
    private static AudioTrack gl_audioTrack;
    /**
     * show creates no player while this is null.
     */
    private static SurfaceHolder previewHolder;
    private static final SurfaceHolder[] dualHolders = new SurfaceHolder[2];
    /**
     * Static, so it outlives an instance; initUI resets it to false.
     */
    private static boolean dualState = false;

    /** Set false by the settings when the user leaves for the image settings; the stream is asked for again on return. */
    public boolean gl_isInRtspClient = true;

    private final DeviceCommand cmd = new DeviceCommand();
    private Service service;
    /**
     * Gates the battery polling loop; set true on bind and false on disconnect or unbind.
     */
    private boolean isBinded = false;
    private boolean isPlayback = false;
    private String playbackFile = "";
    /**
     * Stream name from the camera's reply. When it is non-empty, onStop tells the camera the
     * stream is finished.
     */
    private String filename = "";
    private boolean isRecordOn = false;
    /**
     * Time of the last dual toggle; starting at 0 lets the first toggle through.
     */
    private long preTimeMillis = 0;
    /**
     * Time of the last back press that showed the exit toast.
     */
    private long exitTime = 0;
    private Thread liveThread;
    private ProgressDialog progressDialog;
    private SharedPreferences prefs;
    private final IntentFilter filter = new IntentFilter();

    private SurfaceView sf_preview;
    private DualView dual;
    private ImageView record_status, device_snapshot, battery_status, img_retry_btn, device_record_file;
    private Button btn_dual;
    private TextView fps_text, resolution_text;
    private View rl_progress_loading;

    static {
        // The library must be loaded before any native method runs; the static block loads it when
        // the class is first initialised.
        System.loadLibrary("SonixLive2");
    }

    private static native int getFramerate();

    /**
     * The live thread calls these in the order initLive, setupLive, subsessionLive, playLive,
     * runEventLoopLive2; stopLiveSession calls stopLive and tearDown.
     */
    private static native void initLive(int isplayback);

    private static native int setupLive(String rtspURL);

    private static native int subsessionLive(int timeoutInSeconds);

    private static native void playLive(int video_range);

    private static native void runEventLoopLive2();

    private static native void stopLive();

    private static native void tearDown();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rtsp_client);
        // Runs after setContentView, so the hook can find views.
        initDone();
    }

    /** Runs once the screen and its hooks are set up. */
    protected void initDone() {
    }

    /** Runs on each rotation with the new orientation. */
    protected void onOrientationCallBack(int orientation) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onOrientationCallBack(newConfig.orientation);
    }

    /** True while the command connection to the camera is up. */
    public boolean isConnected() {
        return service != null && ((MessageService) service).isSocketAlive();
    }

    @Override
    protected void initUI() {
        sf_preview = (SurfaceView) findViewById(R.id.sf_preview);
        // Registering this activity as the callback lets surfaceCreated and surfaceDestroyed keep
        // previewHolder up to date.
        sf_preview.getHolder().addCallback(this);
        dual = (DualView) findViewById(R.id.dual);
        // Indexes 0 and 1 choose the dualHolders slot for each side.
        dual.getViewLeft().getHolder().addCallback(new DualSurface(0));
        dual.getViewRight().getHolder().addCallback(new DualSurface(1));
        dualState = false;
        record_status = (ImageView) findViewById(R.id.record_status);
        device_snapshot = (ImageView) findViewById(R.id.device_snapshot);
        battery_status = (ImageView) findViewById(R.id.battery_status);
        img_retry_btn = (ImageView) findViewById(R.id.img_retry_btn);
        device_record_file = (ImageView) findViewById(R.id.device_record_file);
        btn_dual = (Button) findViewById(R.id.btn_dual);
        fps_text = (TextView) findViewById(R.id.fps_text);
        resolution_text = (TextView) findViewById(R.id.resolution_text);
        rl_progress_loading = findViewById(R.id.rl_progress_loading);
    }

    @Override
    protected void parserIntent(Intent intent) {
        isPlayback = intent.getBooleanExtra("isPlayback", false);
        if (isPlayback) {
            playbackFile = intent.getStringExtra("playbackFile");
        }
    }

    @Override
    protected void initData() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        messageHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MESSAGE_UPDATE_UI) {
                    // The count covers roughly one second, since the posting thread sleeps 1000 ms
                    // between messages.
                    fps_text.setText(gl_framesFed + " fps");
                    gl_framesFed = 0;
                    // gl_mode is only 4 or 1, so every stream that is not 1280x720 is labelled
                    // 1920 x 1080.
                    resolution_text.setText(gl_mode == 4 ? "1280 x 720" : "1920 x 1080");
                    rl_progress_loading.setVisibility(View.GONE);
                }
            }
        };
        // The same 16-bit mono 11025 Hz format that audioCallback's PCM is written in.
        int size = AudioTrack.getMinBufferSize(11025, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        gl_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 11025, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
        gl_audioTrack.play();
        // The receiver is registered with these actions only between onStart and onStop.
        for (String action : new String[] { "BROADCAST_STREAM_VIDEO", "BROADCAST_SET_RECORD_STATUS",
                "BROADCAST_GET_RECORD_STATUS", "BROADCAST_GET_BATTERY_STATUS", "BROADCAST_TAKE_PICTURE",
                "broadcast_socket_connect" }) {
            filter.addAction(action);
        }
        // The work continues in onServiceConnected once the binding is made.
        bindService(new Intent(this, MessageService.class), conn, BIND_AUTO_CREATE);
    }

    @Override
    protected void initEvent() {
        record_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends 0 when recording is on and 1 when it is off; isRecordOn changes only when
                // the reply broadcast arrives.
                send(cmd.SetRecordStatus(isRecordOn ? 0 : 1).toString());
            }
        });
        device_snapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As many pictures as the continuous-shots setting asks for.
                int shots = prefs.getInt("SHARED_PREFERENCE_CONTINUS_PIC_LENGTH", 1);
                for (int i = 0; i < shots; i++) {
                    // Each command is sent on its own thread through send, so the shots are not
                    // ordered against each other.
                    send(cmd.TakePicture().toString());
                }
            }
        });
        btn_dual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching between single and dual view is allowed at most once every 12 s.
                if (System.currentTimeMillis() - preTimeMillis > 1000 * 12) {
                    dualState = !dualState;
                    btn_dual.setBackgroundResource(dualState ? R.drawable.ic_single : R.drawable.ic_dual);
                    dual.setDualView(dualState);
                    if (dualState) {
                        startDual();
                    } else {
                        stopDual();
                    }
                    // The time is recorded only after a toggle goes through, so refused presses do
                    // not extend the wait.
                    preTimeMillis = System.currentTimeMillis();
                } else {
                    // Shows the seconds left. Example: 4500 ms after a toggle, (12000 - 4500) /
                    // 1000f gives 7.5.
                    Toast.makeText(RTSPClient.this, getString(R.string.need_wait) + "("
                            + (1000 * 12 - (System.currentTimeMillis() - preTimeMillis)) / 1000f + " seconds)",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        img_retry_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends the current session first, so the camera's new reply starts a fresh one.
                stopLiveSession();
                if (isConnected()) {
                    requestStream();
                } else if (service != null) {
                    ((MessageService) service).reconnect();
                }
            }
        });
        device_record_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isConnected()) {
                    Toast.makeText(RTSPClient.this, getString(R.string.connect_not_ready), Toast.LENGTH_SHORT).show();
                } else {
                    // Opens the file list only while the command connection is up.
                    startActivity(new Intent(RTSPClient.this, RemoteFileActivity.class));
                }
            }
        });
    }

    private final ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Set before getBatteryStatus, whose loop runs only while isBinded is true.
            isBinded = true;
            service = ((MessageService.ServiceBinder) binder).getService();
            getBatteryStatus();
            // If the socket is down, reconnect is called instead; a later broadcast_socket_connect
            // then calls requestStream through the receiver.
            if (((MessageService) service).isSocketAlive()) {
                requestStream();
            } else {
                ((MessageService) service).reconnect();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag ends the battery polling loop after its current sleep.
            isBinded = false;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("broadcast_socket_connect")) {
                requestStream();
            } else if (action.equals("BROADCAST_STREAM_VIDEO")) {
                closeProgressDialog();
                int status = intent.getIntExtra("status", 1);
                // Only 70144 starts the session; 70148 shows file_damage, and any other status
                // shows device_error. A missing extra defaults to 1.
                if (status == 70144) {
                    filename = intent.getStringExtra("filename");
                    startLiveSession("rtsp://" + Const.device_host + "/" + filename);
                } else {
                    Toast.makeText(RTSPClient.this, getString(status == 70148 ? R.string.file_damage : R.string.device_error),
                            Toast.LENGTH_SHORT).show();
                }
            } else if (action.equals("BROADCAST_SET_RECORD_STATUS")) {
                // Only status 67072 counts as success; the icon then flips.
                if (intent.getIntExtra("status", 1) == 67072) {
                    setRecordOn(!isRecordOn);
                }
            } else if (action.equals("BROADCAST_GET_RECORD_STATUS")) {
                // Only a recstatus of 1 means recording; a missing extra reads as 0, which means
                // off.
                setRecordOn(intent.getIntExtra("recstatus", 0) == 1);
            } else if (action.equals("BROADCAST_GET_BATTERY_STATUS")) {
                int battery = intent.getIntExtra("battery", 0);
                // Thresholds are strict: 91 gives battery5, 75 gives battery4, and 10 gives
                // battery0.
                battery_status.setImageResource(battery > 90 ? R.drawable.battery5 : battery > 70 ? R.drawable.battery4
                        : battery > 50 ? R.drawable.battery3 : battery > 30 ? R.drawable.battery2
                        : battery > 10 ? R.drawable.battery1 : R.drawable.battery0);
                // The raw level is kept on the view as its tag.
                battery_status.setTag(battery);
            } else if (action.equals("BROADCAST_TAKE_PICTURE")) {
                MessageToast.show(RTSPClient.this, intent.getIntExtra("status", 1));
            }
        }
    };

    private void setRecordOn(boolean on) {
        isRecordOn = on;
        record_status.setImageResource(on ? R.drawable.ic_record_on : R.drawable.ic_record_off);
    }

    /** Sends a command off the UI thread; a failure shows send_command_fail. */
    private void send(final String command) {
        new Thread() {
            public void run() {
                // A null service counts as a failed send.
                if (service == null || !((MessageService) service).send(command)) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(RTSPClient.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }.start();
    }

    /** Asks for the battery every 5 s while bound. */
    private void getBatteryStatus() {
        new Thread() {
            public void run() {
                // isBinded is checked only between 5 s sleeps, so one more request can go out
                // after unbinding.
                while (isBinded) {
                    send(cmd.GetBatteryStatus().toString());
                    try {
                        sleep(1000 * 5);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }.start();
    }

    /** Asks the camera for the live stream (or the playback file), with its record and battery state. */
    private void requestStream() {
        // The dialog is closed by the stream reply in the receiver or by the failure path below.
        openProgressDialog(getString(R.string.connecting), getString(R.string.please_wait));
        new Thread() {
            public void run() {
                MessageService s = (MessageService) service;
                // Playback asks for playbackFile with 0, 0; live view asks with "", 1, -1.
                boolean ret = s.send((isPlayback ? cmd.StreamVideo(playbackFile, 0, 0) : cmd.StreamVideo("", 1, -1)).toString());
                if (!ret) {
                    // A failed send triggers a reconnect, and the resulting
                    // broadcast_socket_connect asks again.
                    s.reconnect();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            closeProgressDialog();
                            Toast.makeText(RTSPClient.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // The answers come back as BROADCAST_GET_RECORD_STATUS and
                    // BROADCAST_GET_BATTERY_STATUS broadcasts.
                    s.send(cmd.GetRecordStatus().toString());
                    s.send(cmd.GetBatteryStatus().toString());
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Resumes decoding and lets the timer feed video frames again.
                            bGoDecode = true;
                            isVideoNeedSleep = false;
                        }
                    });
                }
            }
        }.start();
    }

    private void startLiveSession(final String url) {
        // Stops any earlier session first, so only one live thread and one set of players exist at
        // a time.
        stopLiveSession();
        // Set before the thread starts, so frames that arrive early are queued.
        bGoDecode = true;
        liveThread = new Thread("rtsp-live") {
            public void run() {
                initLive(0);
                // A non-zero result means failure: the thread shows rtsp_fail and ends without the
                // later native calls.
                if (setupLive(url) != 0) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(RTSPClient.this, getString(R.string.rtsp_fail), Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                subsessionLive(1200 * 1000);
                playLive(1920);
                // The live thread ends when runEventLoopLive2 returns.
                runEventLoopLive2();
            }
        };
        liveThread.start();
    }

    private void stopLiveSession() {
        // Cleared first, so show and audioCallback drop incoming data during teardown.
        bGoDecode = false;
        if (liveThread != null) {
            // stopLive comes before join, which waits at most 2 s; tearDown runs even if the
            // thread is still alive after that.
            stopLive();
            try {
                liveThread.join(2000);
            } catch (InterruptedException e) {
                Log.d(TAG, "interrupted while stopping the stream");
            }
            tearDown();
            liveThread = null;
        }
        if (t_video != null) {
            // The timer is cancelled before the players are stopped.
            t_video.cancel();
            t_video = null;
        }
        stopDual();
        if (mPlayer != null) {
            mPlayer.stopRunning();
            // Nulling mPlayer also ends the loop of the UI update thread.
            mPlayer = null;
        }
        // Emptying the queue and resetting the flag make the next session wait again for more than
        // 90 frames before playing.
        video_Queue.clear();
        bVideoQueueFirst = true;
    }

    /** A video access unit from the stream. */
    public static void show(byte[] buffer, double timeStamp) {
        // Shorter buffers ("SN") mark the end of the stream.
        if (!bGoDecode || buffer.length < 15) {
            return;
        }
        // For a frame whose byte 4 is 0x67, its first 15 bytes are compared with SPS_720P to set
        // gl_mode for players created later.
        if (buffer[4] == 0x67) {
            gl_mode = Arrays.equals(Arrays.copyOf(buffer, 15), SPS_720P) ? 4 : 1;
        }
        // When the queue is full, the frame is dropped.
        if (!video_Queue.offer(buffer)) {
            return;
        }
        if (video_Queue.size() > 90 && bVideoQueueFirst && previewHolder != null) {
            bVideoQueueFirst = false;
            // Only this player plays sound; it is sized from gl_mode as it stands at this point.
            mPlayer = new RTSPPlayer(previewHolder.getSurface(), gl_mode, true, getFramerate());
            // Starts the dual players at once if dual view was chosen before playback began.
            startDual();
            t_video = new Timer();
            t_video.scheduleAtFixedRate(new TimerTask() {
                /**
                 * Feeding pauses at two or fewer queued frames and resumes only once more than 90 have
                 * built up. At most one frame is passed per tick.
                 */
                public void run() {
                    if (!video_Queue.isEmpty() && mPlayer != null) {
                        if (video_Queue.size() <= 2) {
                            isVideoNeedSleep = true;
                        } else if (video_Queue.size() > 90) {
                            isVideoNeedSleep = false;
                        }
                        if (!isVideoNeedSleep) {
                            try {
                                // take does not wait here because the queue was just seen
                                // non-empty.
                                byte[] frame = video_Queue.take();
                                // dualPlayers is read once, so a stopDual that nulls the field
                                // between the check and the calls cannot cause a null dereference.
                                RTSPPlayer[] both = dualPlayers;
                                if (both == null) {
                                    mPlayer.setVideoData(frame);
                                } else {
                                    both[0].setVideoData(frame);
                                    both[1].setVideoData(frame);
                                }
                                gl_framesFed++;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, 0, 1000 / getFramerate());
            new Thread() {
                /**
                 * Posts MESSAGE_UPDATE_UI once a second. Stops when mPlayer becomes null.
                 */
                public void run() {
                    // The loop checks mPlayer only between 1 s sleeps.
                    while (mPlayer != null) {
                        Message msg = messageHandler.obtainMessage(MESSAGE_UPDATE_UI);
                        messageHandler.sendMessage(msg);
                        Log.d("Preview", "renew fps");
                        try {
                            sleep(1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }

    /** In dual view, once the stream plays and both of DualView's surfaces exist, starts a player on each. */
    private static synchronized void startDual() {
        if (dualState && mPlayer != null && dualPlayers == null && dualHolders[0] != null && dualHolders[1] != null) {
            // The dual players are made without sound, so audio, if any, comes from mPlayer alone.
            dualPlayers = new RTSPPlayer[] { new RTSPPlayer(dualHolders[0].getSurface(), gl_mode, false, getFramerate()),
                    new RTSPPlayer(dualHolders[1].getSurface(), gl_mode, false, getFramerate()) };
        }
    }

    /**
     * Synchronized with startDual, so a toggle and a surface callback cannot build or tear down
     * the pair at the same time.
     */
    private static synchronized void stopDual() {
        if (dualPlayers != null) {
            dualPlayers[0].stopRunning();
            dualPlayers[1].stopRunning();
            dualPlayers = null;
        }
    }

    /** Keeps the holder of one of DualView's surfaces: 0 left, 1 right. */
    private static class DualSurface implements SurfaceHolder.Callback {
        private final int side;

        DualSurface(int side) {
            this.side = side;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The holder is stored first, so the startDual call can see both surfaces once the
            // second one exists.
            dualHolders[side] = holder;
            startDual();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The players are stopped before their surface's holder is dropped.
            stopDual();
            dualHolders[side] = null;
        }
    }

    /** A chunk of 16-bit mono 11025 Hz sound from the stream. */
    public static void audioCallback(byte[] buffer, double timeStamp) {
        // Chunks of two bytes or fewer are skipped. In stream mode, write blocks the caller until
        // the data is queued.
        if (bGoDecode && buffer.length > 2 && gl_audioTrack != null) {
            gl_audioTrack.write(buffer, 0, buffer.length);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        previewHolder = holder;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the holder keeps show from building a player on a destroyed surface.
        previewHolder = null;
    }

    /** The live view answers the camera only while it is shown. */
    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so broadcasts reach the receiver only while
        // the activity is visible.
        registerReceiver(receiver, filter);
        // A null liveThread means no session is running, so the stream is asked for again only
        // then.
        if (isConnected() && liveThread == null) {
            requestStream();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // stopLiveSession runs before the new request, so the old session is closed first.
        if (!gl_isInRtspClient) {
            gl_isInRtspClient = true;
            stopLiveSession();
            if (isConnected()) {
                requestStream();
            }
        }
    }

    @Override
    protected void onStop() {
        // A finish message goes out only when a stream was named and the socket is up.
        if (isConnected() && !filename.equals("")) {
            send(cmd.StreamVideoFinish(filename).toString());
        }
        // The session stops before the receiver is unregistered.
        stopLiveSession();
        unregisterReceiver(receiver);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isBinded) {
            unbindService(conn);
            isBinded = false;
        }
        // gl_audioTrack is static, so it is released and nulled here to keep audioCallback from
        // writing to a released track.
        if (gl_audioTrack != null) {
            gl_audioTrack.release();
            gl_audioTrack = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // In playback, one press returns with result 0.
            if (isPlayback) {
                setResult(0);
                finish();
            } else if (System.currentTimeMillis() - exitTime > 2000) {
                Toast.makeText(this, getString(R.string.press_back_again_to_exit), Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void openProgressDialog(String title, String message) {
        closeProgressDialog();
        // The dialog is indeterminate and can be cancelled by the user.
        progressDialog = ProgressDialog.show(this, title, message, true, true);
    }

    private void closeProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Nulled even when the dialog was not showing, so the next open starts fresh.
        progressDialog = null;
    }
}
