/*
 * Plays a video file through a native decoding library: initUI opens the file with decodeinit4 and
 * sizes a SurfaceView, and the first surfaceChanged builds the shared Decoder on that surface and
 * starts playback. Playback is a Timer task that every 33 ms asks the native side to step one
 * frame, then pushes the current second to the seek bar and time label on the UI thread. The
 * static receive methods feed video and audio chunks into the static Decoder, using static flags
 * to decide when to initialise it and which chunks to drop. Pause stops the timer, stop closes the
 * native file, and restart reopens it.
 */
package com.android.player;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravador.Decoder;
import com.selletor.library.app.ui.activity.base.BaseActivity;
import com.jaldano.dvsonghan.R;

import java.util.Timer;
import java.util.TimerTask;

public class PlayerActivityOld extends BaseActivity implements
		SurfaceHolder.Callback {

	private RelativeLayout mMainLayout, bot_layout;
	/**
	 * Static, like mPlayer and the flags below, because the static receive methods and the
	 * instance callbacks share them; onCreate and onPause reset the flags for each new run.
	 */
	private static SurfaceView sv;
	/**
	 * Created by the first surfaceChanged and set back to null by surfaceDestroyed; both receive
	 * methods return early while it is null.
	 */
	private static Decoder mPlayer = null;
	/**
	 * Gates the timer task: while false a tick does nothing, so onStopTrackingTouch clears it
	 * around seekTime4 and onPause clears it before stopping.
	 */
	private static boolean isRunning = false;
	private Timer t;// 設定timer

	private int mDisplayWidth, mDisplayHeight;// 設定螢幕參數
	/**
	 * True while the frame timer is scheduled; the play button uses it to choose between pausing
	 * and starting.
	 */
	private boolean isplay = false;
	/**
	 * Last seek bar value, in seconds, because the bar's maximum is the duration in seconds.
	 */
	private int sbProgress = 0;
	private int gl_getFrameresult = 0; // 0:讀取結束
	private int gl_videoSizeInSecond = 0;
	private int gl_videoSizeInFrame = 0;
	private String path = "";
	/**
	 * Passed to decodeinit4 and multiplied by the duration to give gl_videoSizeInFrame.
	 */
	private int gl_GOP = 30;
	private SeekBar seekBar;
	private TextView now_time, total_time;
	private ImageView play_btn;
	private static ImageView mImageView;
	/**
	 * Set after a seek so that video chunks are dropped until one with the same marker the first
	 * chunk needs arrives.
	 */
	private static boolean gl_isSeek = false;
	private static Bitmap bmp;

	static Handler h = new Handler();
	static boolean isFirst = true;
	static boolean isFirstAudio = true;
	static int count = 0;

	public static native int stepFrame4();

	public static native double duration4();

	public static native int currentTime4();

	public static native void seekTime4(int time);

	public static native int decodeClose4();

	public static native void stopStepFrame4();

	public static native int decodeinit4(String filePath, int gop);

	public static native int getWidth4();

	public static native int getHeigth4();

	static {
		try {
			System.loadLibrary("Player");
		} catch (UnsatisfiedLinkError ule) {
			System.out.println("loadLibrary(Player)," + ule.getMessage());
		}
	}

	/**
	 * The Decoder is initialised only when a chunk carrying the marker checked below arrives, and
	 * earlier chunks are discarded. After that, every chunk is decoded unless a seek is pending.
	 */
	public static void onReceiveVideoData4(byte[] video) {
		Log.d("Allen", "onReceiveVideoData video length =" + video.length);
		// With no decoder (no surface yet, or it was destroyed) the chunk is dropped.
		if (mPlayer == null)
			return;
		if (isFirst) {
			// A chunk must hold more than 4 bytes to be checked, and at least 15 on this branch,
			// or the index and the arraycopy throw.
			if (video[4] != 0x67)// not an SPS
				return;
			byte[] tmp = new byte[15];
			System.arraycopy(video, 0, tmp, 0, 15);
			boolean tmpFlag = mPlayer.initial();
			Log.d("Allen", "tmp flag =" + tmpFlag);

		}
		// Cleared by every chunk that gets this far, so initial() runs once until onCreate or
		// onPause sets isFirst again.
		isFirst = false;

		if (gl_isSeek) {
			if (video[4] != 0x67)// not an SPS
				return;
			gl_isSeek = false;
		}

		if (mPlayer != null) {
			Log.d("Allen", "decode video data");
			mPlayer.decode(video);

		}
	}

	/**
	 * Returns the bytes from start to the end: a 100-byte array with start 7 gives 93 bytes. A
	 * start past the length gives a negative array size and throws.
	 */
	private static byte[] RemoveByteBefore(byte[] text, int start) {
		byte[] remove = new byte[text.length - start];
		System.arraycopy(text, start, remove, 0, text.length - start);
		return remove;
	}

	/**
	 * Initialises audio on the first chunk after onCreate or onPause, then decodes each chunk
	 * without its first 7 bytes.
	 */
	public static void onReceiveAudioData4(byte[] audio)

	{
		Log.d("Allen", "onReceiveAudioData");
		if (mPlayer == null)
			return;
		if (isFirstAudio == true) {
			mPlayer.initialAudio();
		}
		isFirstAudio = false;
		if (mPlayer != null) {
			mPlayer.decodeAudio(RemoveByteBefore(audio, 7));
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The flags are static, so they are reset here to make a new activity wait for a fresh
		// first chunk even if an earlier run left them cleared.
		isFirst = true;
		isFirstAudio = true;
		gl_isSeek = false;
		// 取得螢幕參數
		DisplayMetrics dm = new DisplayMetrics();// 建立DisplayMetrics物件
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDisplayWidth = dm.widthPixels;
		mDisplayHeight = dm.heightPixels;

		setContentView(R.layout.activity_player1);

		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		hideTitle();
	}

	@Override
	protected void initUI() {
		bot_layout = (RelativeLayout) findViewById(R.id.bot_layout);
		total_time = (TextView) findViewById(R.id.total_time);
		now_time = (TextView) findViewById(R.id.now_time);
		play_btn = (ImageView) findViewById(R.id.play_btn);
		play_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isplay) {
					closeVideoTimer();
				} else {
					// A finished file, where the last step returned 0 and the time reached the
					// duration, is rewound to second 0 before playing again. Otherwise play
					// resumes from the current position.
					if((gl_getFrameresult == 0) && (gl_currTime == gl_videoSizeInSecond))
					{
						seekTime4(0);
					}
					getVideoTimer();
					
				}
			}
		});
		findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		try {
			// If the extra is missing, path is null, the split throws, the catch swallows it and
			// the title is not set.
			path = getIntent().getStringExtra("playFile");
			Log.d("Allen", "paht = " + path);
			String[] name = path.split("/");
			// The title is the last path segment without .avi; for example, /sdcard/a/clip.avi
			// gives clip.
			setTitle(name[name.length-1].replace(".avi", ""));
		} catch (Exception e) {

		}

		int result = decodeinit4(path, gl_GOP);
		Log.d("Allen", "decode init =" + result);

		// On -1 no surface is added, so no Decoder is created and playback never starts.
		if (result != -1) {
			mMainLayout = (RelativeLayout) findViewById(R.id.layout);
			sv = new SurfaceView(this);
			sv.getHolder().addCallback(this);
			// A 16:9 box as wide as the screen: a width of 1080 gives 1080*9/16 = 607 pixels high
			// after integer division.
			RelativeLayout.LayoutParams para2 = new RelativeLayout.LayoutParams(
					mDisplayWidth, mDisplayWidth * 9 / 16);
			para2.addRule(RelativeLayout.CENTER_IN_PARENT);
			sv.setLayoutParams(para2);
			mMainLayout.addView(sv);
			seekBar = (SeekBar) findViewById(R.id.seek);
			// The duration, cut to whole seconds, becomes the seek bar range, so progress values
			// are seconds.
			gl_videoSizeInSecond = (int) duration4();
			total_time.setText(intToDate(gl_videoSizeInSecond));

			// For example, a 120-second file gives 120 * 30 = 3600.
			gl_videoSizeInFrame = gl_videoSizeInSecond * gl_GOP;

			seekBar.setMax(gl_videoSizeInSecond);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				// Seeks to the last reported progress and sets gl_isSeek so that video decoding
				// resumes only at a marker chunk.
				public void onStopTrackingTouch(SeekBar seekBar) {
					isRunning = false;
					seekTime4(sbProgress);
					System.gc();
					isRunning = true;
					gl_isSeek = true; 
				}

				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {

					sbProgress = progress;
				}
			});
			// Posting waits until layout has run, so getY and getHeight return measured values
			// rather than zero.
			bot_layout.post(new Runnable() {

				@Override
				public void run() {
					final float y = bot_layout.getY();
					// center the seek bar on the top edge of the bottom bar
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

	public void openOrClose(View v) {

	}

	@Override
	protected void onPause() {
		super.onPause();
		// The flags are reset so the decoder is initialised again when data next arrives, and the
		// timer stops so no frames are stepped while paused.
		isFirst = true;
		isFirstAudio = true;
		isRunning = false;
		closeVideoTimer();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		closeVideoTimer();
		finish();
	}

	public synchronized void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		Log.d("Allen", "activity ondestroy11111");
		Log.d("Allen", "activity ondestroy2222222222222");
		System.gc();
		Log.d("Allen", "activity ondestroy3333333333");
		super.onDestroy();

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Releases the native file; onRestart reopens it with the same path and GOP.
		decodeClose4();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onStop closed the decoder: the file is opened again for the surface that comes back.
		decodeinit4(path, gl_GOP);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);// 當螢幕轉向改變時會call
		RelativeLayout.LayoutParams para;
		// Portrait re-reads the display metrics and restores the 16:9 box; any other orientation
		// makes the surface fill its parent (-1 is MATCH_PARENT).
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			DisplayMetrics dm = new DisplayMetrics();// 建立DisplayMetrics物件
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			mDisplayWidth = dm.widthPixels;
			mDisplayHeight = dm.heightPixels;
			para = new RelativeLayout.LayoutParams(mDisplayWidth, mDisplayWidth
					* 9 / 16);
		} else {
			para = new RelativeLayout.LayoutParams(-1, -1);
		}
		para.addRule(RelativeLayout.CENTER_IN_PARENT);
		if (sv != null) {
			sv.setLayoutParams(para);
		}
	}

	/**
	 * Polls every 50 ms whether the thread has ended and returns true once it has. After 201
	 * polls, about ten seconds, it stops the thread and returns false.
	 */
	private boolean WaitForThreadStop(Thread mThread) {
		boolean mReturn = false;
		int WaitCount = 0;
		while (true) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (!mThread.isAlive()) {
				mReturn = true;
				break;
			}
			if (WaitCount++ >= 200) {
				mThread.stop();
				mReturn = false;
				break;
			}
		}
		return mReturn;
	}

	/**
	 * Timer ticks run on the timer's own thread, so view updates are posted to the UI thread.
	 */
	private void renewCurrentTime(final int currTime) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (seekBar != null) {
					seekBar.setProgress(currTime);
				}
				if (now_time != null) {
					now_time.setText(intToDate(currTime) + "/");
				}

			}
		});
	}

	/**
	 * Formats seconds as HH:MM:SS: 3725 gives hours 01 with 125 left, then minutes 02 with 5 left,
	 * so 01:02:05. Hours are not capped at two digits.
	 */
	private String intToDate(int second) {
		String hours = "00", minute = "00";
		if (second >= 3600) {
			hours = String.format("%02d", (second / 3600));
			second = second % 3600;
		}
		if (second >= 60) {
			minute = String.format("%02d", (second / 60));
			second = second % 60;
		}

		return hours + ":" + minute + ":" + String.format("%02d", (second));
	}

	private void setPlayPic() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (play_btn != null) {
					play_btn.setBackgroundResource(R.drawable.play);
				}
			}
		});
	}

	private void setStopPic() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (play_btn != null) {
					play_btn.setBackgroundResource(R.drawable.stop);
				}
			}
		});
	}

	/**
	 * Last position from currentTime4, in seconds; the timer thread writes it and the play button
	 * reads it.
	 */
	private int gl_currTime;

	/**
	 * Creates a Timer if the last one was cancelled, then schedules a tick every 33 ms after a 10
	 * ms delay. Each tick steps one frame, reads the time and stops the timer once stepFrame4
	 * returns 0.
	 */
	private void getVideoTimer() {
		if (t == null)
			t = new Timer();
		isRunning = true;
		TimerTask tTask = new TimerTask() {
			@Override
			public void run() {
				if (isRunning) {
					
					gl_getFrameresult = stepFrame4();
					gl_currTime = currentTime4();
					renewCurrentTime(gl_currTime);
					if (gl_getFrameresult == 0) // 0(to last video)
					{
						// Cancelling a Timer from inside its own task is allowed and ends the
						// schedule after this tick.
						closeVideoTimer();
					}

				}

			}

		};
		setStopPic();
		t.schedule(tTask, 10, 33);
		isplay = true;
	}

	private void closeVideoTimer() {
		if (t != null) {
			// A cancelled Timer cannot take new tasks, so it is nulled and getVideoTimer builds a
			// fresh one.
			t.cancel();
			t = null;
		}
		isRunning = false;
		isplay = false;
		stopStepFrame4();
		setPlayPic();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("Allen", "surface create");
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.d("Allen", "surface change");
		// Only the first change after the Decoder was cleared creates one, and playback then
		// starts at once; later size changes reuse it.
		if (mPlayer == null) {
			mPlayer = new Decoder(holder.getSurface(), 0);
			getVideoTimer();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("Allen", "surface destroy");
		// Nulling the shared Decoder makes both receive methods drop chunks until a new surface
		// arrives.
		if (mPlayer != null) {
			mPlayer.stopRunning();
			mPlayer = null;
		}
	}

}
