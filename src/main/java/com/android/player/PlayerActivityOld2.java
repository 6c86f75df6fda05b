/*
 * Plays a local video file through the native methods declared here, on a background loop that
 * steps one frame about every 33 ms and updates the seek bar, time label and a GPS track drawn on
 * an AMap map. Decoded video and audio reach the static callbacks onReceiveVideoData and
 * onReceiveAudioData. These fill two bounded queues, and once enough data is buffered, timers
 * drain the queues into an RTSPPlayer bound to the surface. The queues, first-fill flags, timers,
 * player and surface holder are static, so they outlive an activity instance and are reset by hand
 * in onCreate, play, onDestroy and surfaceDestroyed. The decoder must be open (decodeinit4) before
 * the duration is read or the loop steps, and gl_holder must be set by surfaceChanged before the
 * video queue first passes 90 entries.
 */
package com.android.player;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.bravador.RTSPPlayer;
import com.selletor.library.app.ui.activity.base.BaseActivity;
import com.selletor.library.app.utils.DebugLog;
import com.selletor.library.app.utils.TipsUtils;
import com.jaldano.dvsonghan.R;
import com.jaldano.dvsonghan.entity.ListFile;
import com.jaldano.dvsonghan.ui.dialog.ShareDialog;
import com.jaldano.dvsonghan.utils.GPSData;
import com.jaldano.dvsonghan.utils.GpsParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * As the SurfaceHolder.Callback, the surface lifecycle starts the stepping loop when the surface
 * is created and tears down the player and queues when it goes away.
 */
public class PlayerActivityOld2 extends BaseActivity implements SurfaceHolder.Callback {
	/**
	 * Last seek bar position in seconds, because the bar's max is the duration in seconds; it is
	 * only applied to the decoder when the touch is released.
	 */
	private int sbProgress = 0;
	/**
	 * Natives from the "Player" library: stepFrame4 returning 0 is treated by the loop as end of
	 * stream, and decodeinit4 returning -1 is treated by play as a failed open.
	 */
	public native static int stepFrame4();
	public native static int currentTime4();
	public native static void seekTime4(int seektime);
	public native static double duration4();
	public native static int decodeClose4();
	public native static int decodeinit4(String filename,int Crop);
	public native static int getData(byte[] data, byte[] cropstr);
	public native static int getFrameRate();
	public native static int getWidth4();
	public native static int getHeigth4();
	public native static void stopStepFrame4();
	/**
	 * Assigned only in surfaceChanged and cleared in surfaceDestroyed; it is read when the player
	 * is first built.
	 */
	private static SurfaceHolder gl_holder;
	private static SurfaceView sv;
	/**
	 * Loop condition of the stepping thread; clearing it lets the thread finish its current step
	 * and exit.
	 */
	private static boolean isRunning = false;
	private static boolean gl_isSeek = false;
	/**
	 * Result of the latest stepFrame4; together with gl_currTime it lets the play button tell that
	 * playback ended at the last second.
	 */
	private int gl_getFrameresult=0;
	static boolean isFirst = true;
	static boolean isFirstAudio = true;
	static Timer t_video = null;
	static Timer t_audio = null;
	private int gl_currTime = 0;
	private RelativeLayout bot_layout,top_layout;
	private ImageView play_btn;
	private TextView now_time, total_time;
	private SeekBar seekBar;
	/**
	 * Duration in whole seconds; the frame count is that times gl_GOP, so 120 s gives 3600 frames.
	 */
	private int gl_videoSizeInSecond = 0;
	private int gl_videoSizeInFrame = 0;
	static boolean bVideoQueueFirst = true;
	static boolean bAudioQueueFirst = true;
	private String path = "";
	/**
	 * Passed as the second decodeinit4 argument and used as the frames-per-second factor for
	 * gl_videoSizeInFrame.
	 */
	private int gl_GOP = 30;
	/**
	 * Starts true to match the bars being visible; barDisplay flips it before acting.
	 */
	private boolean isShowClick = true;
	private RelativeLayout mMainLayout;
	private int mDisplayWidth;
	private int mDisplayHeight;
	Thread receiveDataThread = null;
	
	/**
	 * Built once the video queue passes 90 entries while the first-fill flag is set, and set back
	 * to null only in surfaceDestroyed.
	 */
	private static RTSPPlayer mPlayer1 = null;
	/**
	 * Hysteresis flags: a feeder pauses when its queue falls to 2 or fewer and resumes only after
	 * it refills past 90 (video) or 30 (audio).
	 */
	private static boolean isVideoNeedSleep = false;
	private static boolean isAudioNeedSleep = false;
	/**
	 * Capacity 10000; put blocks the calling thread when a queue is full.
	 */
	static BlockingQueue<byte[]> video_Queue = new ArrayBlockingQueue<byte[]>(10000);
	static BlockingQueue<byte[]> audio_Queue = new ArrayBlockingQueue<byte[]>(10000);
	private List<ListFile> listFile;
	private int position;
	private int size;

	static {
		// A load failure is only printed, so the class still loads and any later native call fails
		// at that point instead.
		try {
			System.loadLibrary("Player");
		} catch (UnsatisfiedLinkError ule) {
			System.out.println("loadLibrary(Player)," + ule.getMessage());
		}
	}

	private MapView mapView;	/* 地图控件*/
	private AMap aMap;	/* 地图对象*/

	private ImageView ivMap;	/* 打开地图按钮*/
	private ImageView ivMapExpands;	/* 地图展开按钮*/
	private ImageView ivMapClose;	/* 地图关闭按钮*/
	private RelativeLayout rlMapLayout;	/* 地图布局 */
	private int widthPixels;	/* 设备宽度*/
	/**
	 * The static flags are reset because they keep their values from an earlier instance; the
	 * display width read here later sizes the video surface.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isFirst = true;
		isFirstAudio = true;
		gl_isSeek = false;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDisplayWidth = dm.widthPixels;
		mDisplayHeight = dm.heightPixels;
		setContentView(R.layout.activity_player1);
		this.onCreateMap(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		hideTitle();
		getGpsData();
	}

	/**
	 * The SurfaceView is built in code instead of coming from the layout, and is added to the main
	 * layout in initData.
	 */
	@Override
	protected void initUI() {
		bot_layout = (RelativeLayout) findViewById(R.id.bot_layout);
		top_layout = (RelativeLayout) findViewById(R.id.top_layout);
		total_time = (TextView) findViewById(R.id.total_time);
		now_time = (TextView) findViewById(R.id.now_time);
		play_btn = (ImageView) findViewById(R.id.play_btn);
		mMainLayout = (RelativeLayout) findViewById(R.id.layout);
		seekBar = (SeekBar) findViewById(R.id.seek);
		sv = new SurfaceView(this);
		// Nested posts wait until the bottom bar has its position and the seek bar its height,
		// then centre the seek bar on the bar's top edge: y 1000 with height 40 puts it at 980.
		bot_layout.post(new Runnable() {
			
			@Override
			public void run() {
				final float y=bot_layout.getY();
				seekBar.post(new Runnable() {
					
					@Override
					public void run() {
						seekBar.setY(y-seekBar.getHeight()/2f);
						seekBar.setX(bot_layout.getX());
					}
				});
			}
		});
	}

	/**
	 * Everything that reads the extras sits in a try that swallows any exception, so a missing
	 * extra leaves path or position at their earlier values and the decoder is still opened.
	 */
	@Override
	protected void parserIntent(Intent intent) {
		try {
			path = intent.getStringExtra("playFile");
			Log.d("Tracer","paht = " + path);
			String [] name = path.split("/");
			// The title is the last path segment without ".avi", so ".../clip.avi" becomes "clip".
			setTitle(name[name.length-1].replace(".avi", ""));
			listFile = (List<ListFile>) intent.getSerializableExtra("allListFile");
			if(listFile != null) {
				size = listFile.size();
				// The current index comes from a case-insensitive match on absolute paths; without
				// a match position keeps its value, 0 for a new instance.
				for(int i = 0 ; i < size ; i++) {
					ListFile lf = listFile.get(i);
					if(lf.getFile().getAbsolutePath().equalsIgnoreCase(path)) {
						position = i;
						break;
					}
				}
			}
		}catch(Exception e) {
			
		}
		// The decoder is opened here, and its result is only logged.
		int result = decodeinit4(path,gl_GOP);
		Log.d("Tracer","decode init =" + result + ",path=" + path + ",path exists=" + (new File(path)).exists());

	}

	/**
	 * The surface takes the full display width at a 16:9 height: 1080 px wide gives 1080*9/16 =
	 * 607 px with integer division.
	 */
	@Override
	protected void initData() {
		sv.getHolder().addCallback(this);
		RelativeLayout.LayoutParams para2 = new RelativeLayout.LayoutParams(
				mDisplayWidth, mDisplayWidth*9/16);
		para2.addRule(RelativeLayout.CENTER_IN_PARENT);
		sv.setLayoutParams(para2);
		mMainLayout.addView(sv);
		// The duration is truncated to whole seconds, so seek bar progress values are seconds and
		// can go straight to seekTime4.
		gl_videoSizeInSecond = (int)duration4();
		total_time.setText(intToDate(gl_videoSizeInSecond));
		gl_videoSizeInFrame = gl_videoSizeInSecond * gl_GOP;
		seekBar.setMax(gl_videoSizeInSecond);
	}

	@Override
	protected void initEvent() {
		findViewById(R.id.play_next).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Next wraps around: from index size-1 it goes back to 0.
				if(listFile != null) {
					position++;
					if(position >= size) {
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
				// Previous wraps around: from index 0 it goes to size-1.
				if(listFile != null) {
					position--;
					if(position < 0) {
						position = size-1;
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
				ShareDialog.show(PlayerActivityOld2.this, path);
			}
		});
		play_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Pressing while playing stops the loop; pressing while stopped starts a new loop
				// thread.
				if (isplay) {
					closeVideoTimer();
				} else {
					// The rewind happens only if the last step hit end of stream at the final
					// second, so resuming from a mid-file pause keeps its place.
					if(gl_getFrameresult == 0 &&  gl_currTime == gl_videoSizeInSecond) {
						seekTime4(0);
					}
					getVideoTimer();
				}
			}

		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The decode loop is stopped and waited for, so the seek never runs beside a
				// step; playing goes on from the new position.
				boolean playing = isplay;
				closeVideoTimer();
				if (receiveDataThread != null)
					WaitForThreadStop(receiveDataThread);
				PlayerActivityOld2.seekTime4(sbProgress);
				System.gc();
				if (playing)
					getVideoTimer();
				// The flag is set after the seek and the optional restart.
				gl_isSeek = true;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			// Only records the position; the seek itself waits for the touch to be released, so
			// dragging does not seek on every change.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				sbProgress = progress;
			}
		});
		sv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				barDisplay();
			}
		});
	}
	/**
	 * The feeding timers are created only while their slot is null and their first-fill flag is
	 * true, so cancelling them here and resetting the flags lets the next file schedule fresh
	 * timers.
	 */
	private void play(String path) {
		if (t_video != null) {
			t_video.cancel();
			t_video = null;
		}
		if (t_audio != null) {
			t_audio.cancel();
			t_audio= null;
		}
		this.path = path;
		closeVideoTimer();
		if (receiveDataThread != null)
			WaitForThreadStop(receiveDataThread);
		// Order matters: stop the timers and the decode loop (waiting for it), close the decoder,
		// and reset both queue-start flags before opening the next file. A result of -1 leaves the
		// old duration and controls in place.
		decodeClose4();
		System.gc();
		bVideoQueueFirst = true;
		bAudioQueueFirst = true;
		int result = decodeinit4(path,gl_GOP);
		Log.d("Tracer","decode init =" + result);
		if(result != -1) {
			gl_videoSizeInSecond = (int)duration4();
			total_time.setText(intToDate(gl_videoSizeInSecond));
			gl_videoSizeInFrame = gl_videoSizeInSecond * gl_GOP;
			seekBar.setMax(gl_videoSizeInSecond);
			getVideoTimer();
		}
	}
	/**
	 * Showing makes the bars visible first and then fades them in. Hiding fades them out and sets
	 * them invisible after 200 ms, matching the animation length, so they do not vanish mid-fade.
	 */
	private void barDisplay() {
		isShowClick = !isShowClick;
		if(isShowClick) {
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
			},200);
		}
	}
	/**
	 * Stops the stepping loop when the activity leaves the foreground; the decoder stays open
	 * until onStop.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		isFirst = true;
		isFirstAudio = true;
		isRunning = false;
		closeVideoTimer();
	}
	
	@Override
	public void onBackPressed() {
		closeVideoTimer();
		super.onBackPressed();
	}

	/**
	 * Only shows a toast when there is no connected network; playback and the map code go on
	 * either way.
	 */
	@Override
	public synchronized void onResume() {
		super.onResume();
		if(!isCanUserNetWork()) {
			TipsUtils.toast(this,getString(R.string.network_unavailable_not_display_map));
		}
	}
	
	/**
	 * False when there is no active network; otherwise the active network's connected state.
	 */
	protected boolean isCanUserNetWork() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        if(info == null) {
        	return false;
        } else {
        	return info.isConnected();
        }
	}
	/**
	 * The timers and first-fill flags are static, so they are cleared here or the next instance's
	 * buffering would not schedule new timers.
	 */
	@Override
	protected void onDestroy() {
		if (t_video != null) {
			t_video.cancel();
			t_video = null;
		}
		if (t_audio != null) {
			t_audio.cancel();
			t_audio= null;
		}
		bVideoQueueFirst = true;
		bAudioQueueFirst = true;
		super.onDestroy();
		DebugLog.e("onDestroy");
		System.gc();
	}
	/**
	 * Closes the decoder; onRestart reopens the same path.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		DebugLog.e("onStop");
		decodeClose4();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onStop closed the decoder: the file is opened again for the surface that comes back.
		decodeinit4(path, gl_GOP);
	}

	/**
	 * Called from the stepping thread, so all view and map work is posted to the UI thread.
	 * currTime is used as an index into the track: the previous blue polyline is removed and
	 * redrawn through points 0..currTime, so second 5 draws 6 points. Nothing is drawn once
	 * currTime reaches the track length.
	 */
	private void renewCurrentTime(final int currTime) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (seekBar != null)
					seekBar.setProgress(currTime);
				if (now_time != null)
					now_time.setText(intToDate(currTime) + "/");
				if(listLatLng != null && listLatLng.size() > 0 && currTime < listLatLng.size()) {
					drawCurrentLatLng(listLatLng.get(currTime));
				    if (lastPolyline != null) {
				        lastPolyline.remove();
				    }
			        List<LatLng> newList = new ArrayList<>();
			        for(int i = 0 ; i <= currTime ; i++) {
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
	 * Formats seconds as hh:mm:ss: 3725 gives 3725/3600 = 1 hour, remainder 125 gives 2 minutes, 5
	 * seconds, so "01:02:05".
	 */
	private String intToDate(int second) {
		String hours = "00";
		String minute = "00";
		if (second >= 3600) {
			hours = String.format("%02d", second / 3600);
			second = second % 3600;
		}
		if (second >= 60) {
			minute = String.format("%02d", second / 60);
			second = second % 60;
		}
		return hours + ":" + minute + ":"
				+ String.format("%02d", second);
	}

	/**
	 * Shows the play icon for the stopped state, posted to the UI thread because callers include
	 * the stepping thread.
	 */
	private void setPlayPic() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (play_btn != null)
					play_btn.setBackgroundResource(R.drawable.play);
			}
		});
	}

	/**
	 * Sets the stop icon; it runs when the stepping loop ends.
	 */
	private void setStopPic() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (play_btn != null)
					play_btn.setBackgroundResource(R.drawable.stop);
			}
		});
	}

	/**
	 * Timing fields written by the stepping thread to pace each iteration.
	 */
	long start_t = 0,stop_t = 0,diff_t = 0;
	/**
	 * Each call starts a new stepping thread. Each iteration steps one frame, reads the current
	 * time in seconds and publishes it to the UI.
	 */
	private void getVideoTimer() {
		isRunning = true;
		receiveDataThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// A step that returns 0 ends playback through closeVideoTimer and breaks out;
					// either way the stop icon is set when the loop exits.
					while(isRunning) {
						start_t = System.currentTimeMillis();
						gl_getFrameresult = stepFrame4();
						gl_currTime = currentTime4();
						renewCurrentTime(gl_currTime);
						if(gl_getFrameresult == 0) {
							closeVideoTimer();
							break;
						}
						stop_t = System.currentTimeMillis();
						diff_t = stop_t-start_t;
						// Pads each iteration to at least 33 ms, about 30 steps per second: a 10
						// ms step sleeps 23 ms, and a step of 33 ms or more does not sleep.
						if(diff_t < 33) {
							try {
								Thread.sleep(33-diff_t);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					setStopPic();
				}
			});
		receiveDataThread.start();

		isplay = true;

	}

	private boolean isplay = false;
	public void openOrClose(View v) {
	}
	
	/**
	 * Blocks the caller while polling every 50 ms whether the thread has exited.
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
			} else {
				// About 10 s pass before the count reaches 200 (201 checks of 50 ms); then stop is
				// called on the thread and false is returned.
				if (WaitCount++ >= 200) {
					mThread.stop();
					return false;
				}
			}
		}
	}
	
	/**
	 * Queues each video packet and blocks if 10000 are already waiting.
	 */
	public static void onReceiveVideoData(byte[] video) {
		try {
			PlayerActivityOld2.video_Queue.put(video);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Runs only once per fill, when the queue first passes 90 entries.
		if (video_Queue.size() > 90 && bVideoQueueFirst) {
			if(mPlayer1 == null ) {
				// The packet tested is the one just added, and it needs at least 15 bytes. If it
				// matches this fixed prefix the player is built in mode 4, otherwise in mode 1.
				// Both use gl_holder's surface and the decoder's frame rate.
				if (video[0] == 0x00 && video[1] == 0x00
						&& video[2] == 0x00 && video[3] == 0x01
						&& video[4] == 0x67 && video[5] == 0x64
						&& video[6] == 0x40 && video[7] == 0x29
						&& video[8] == (byte) 0xAC && video[9] == 0x2C
						&& video[10] == (byte) 0xA8 && video[11] == 0x05
						&& video[12] == 0x00 && video[13] == 0x5B
						&& video[14] == (byte) 0x90) {
					mPlayer1 = new RTSPPlayer(gl_holder.getSurface(), 4,true,getFrameRate());
				} else {
					mPlayer1 = new RTSPPlayer(gl_holder.getSurface(), 1,true,getFrameRate());					
				}
			}
			
			bVideoQueueFirst = false;
			if (t_video == null) {
				t_video = new Timer();
			}
			TimerTask tTask = new TimerTask() {
				@Override
				public void run() {
					// The feeder idles until a player exists. Through the hysteresis flag it hands
					// over one packet per tick only between refilling past 90 and draining to 2.
					if (video_Queue.isEmpty() || mPlayer1 == null ) {
						return;
					} else {
						if (video_Queue.size() <= 2) {
							isVideoNeedSleep = true;
						} else if (video_Queue.size() > 90) {
							isVideoNeedSleep = false;
						}
						if (isVideoNeedSleep) {
							return;
						} else {
							try {
								mPlayer1.setVideoData(video_Queue.take());
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			};
			// Ticks once per frame period from the decoder's rate: 25 fps gives 1000/25 = 40 ms.
			t_video.scheduleAtFixedRate(tTask, 0, 1000 / getFrameRate());
		}
	}
	
	/**
	 * Drops the first 7 bytes of each audio packet before queueing, so a 100-byte packet queues 93
	 * bytes.
	 */
	public static void onReceiveAudioData(byte[] audio) {
		try {
			PlayerActivityOld2.audio_Queue.put(RemoveByteBefore(audio,7));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The first fill past 30 packets schedules one audio feeder ticking every 10 ms; it sends
		// nothing until a player exists.
		if(audio_Queue.size() > 30 && bAudioQueueFirst) {
			bAudioQueueFirst = false;
			if (t_audio == null) {
				t_audio = new Timer();
			}
			TimerTask tTask = new TimerTask() {
				@Override
				public void run() {
					if (audio_Queue.isEmpty() || mPlayer1 == null) {
						return;
					} else {
						if (audio_Queue.size() <= 2) {
							isAudioNeedSleep = true;
						} else if (audio_Queue.size() > 30) {
							isAudioNeedSleep = false;
						}
						if (isAudioNeedSleep) {
							return;
						} else {
							try {
								mPlayer1.setAudioData(audio_Queue.take());
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			};
			t_audio.scheduleAtFixedRate(tTask,0,10);
		}		
	}
	
	/**
	 * Returns a new array holding the bytes from start to the end; a start past the array length
	 * gives a negative array size.
	 */
	private static byte[] RemoveByteBefore(byte[] text,int start)
	{
	    byte[] remove = new byte[text.length - start];
	    System.arraycopy(text, start, remove, 0, text.length - start);
	    return remove;
	}

	/**
	 * Does not wait for the stepping thread: the loop sees the cleared flag after its current
	 * step, and stopStepFrame4 is called as well.
	 */
	private void closeVideoTimer() {
		isRunning = false;
		isplay = false;
		stopStepFrame4();
		setPlayPic();
	}

	/**
	 * Starts stepping as soon as the surface exists; the holder is stored in surfaceChanged, which
	 * the framework calls after this.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("Tracer","surface create");
		getVideoTimer();
	}

	/**
	 * Saves the holder that is later used for the player's surface.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
								  int height) {
		Log.d("Tracer","surface change");
		gl_holder = holder;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("Tracer","surface destroy");
		// Dropping the player, its feeding timer and both queues means a new surface starts
		// buffering from empty and builds a new player.
		if(mPlayer1 != null)
		{
			mPlayer1.stopRunning();
			mPlayer1 = null;
		}
		if (t_video != null) {
			t_video.cancel();
			t_video = null;
		}
		bVideoQueueFirst = true;
		
		gl_holder = null;
		if(video_Queue != null)
		{
			video_Queue.clear();
		}
		if(audio_Queue != null)
		{
			audio_Queue.clear();
		}
	}

	/**
	 * The MapView needs onCreate with the saved state before getMap is called; zoomBy raises the
	 * zoom by 15 from the current level.
	 */
	private void onCreateMap(Bundle savedInstanceState) {
		mapView = (MapView) findViewById(R.id.mapView);
		ivMap = (ImageView) findViewById(R.id.ivMap);
		ivMapExpands = (ImageView) findViewById(R.id.ivMapExpands);
		ivMapClose = (ImageView) findViewById(R.id.ivMapClose);
		rlMapLayout = (RelativeLayout) findViewById(R.id.rlMapLayout);
		mapView.onCreate(savedInstanceState);
		aMap = mapView.getMap();
		aMap.setMapType(AMap.MAP_TYPE_NORMAL);
		UiSettings mapSetting = aMap.getUiSettings();
		aMap.moveCamera( CameraUpdateFactory.zoomBy(15) );
		mapSetting.setScaleControlsEnabled(true);
		widthPixels = getResources().getDisplayMetrics().widthPixels;
		ivMap.setOnClickListener(onClicks);
		ivMapClose.setOnClickListener(onClicks);
		ivMapExpands.setOnClickListener(onClicks);
	}

	/**
	 * The map button opens the panel at half the screen width, but only when a track is loaded;
	 * close shrinks the panel to width 0 and shows the button again.
	 */
	private View.OnClickListener onClicks = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.ivMap:
					if(listLatLng == null || listLatLng.size() == 0) {
						TipsUtils.toast(context,getString(R.string.no_track_map));
					} else {
						setLayoutWH(widthPixels/2);
						ivMapExpands.setImageResource(R.mipmap.ic_map_expands);
						rlMapLayout.setVisibility(View.VISIBLE);
						ivMap.setVisibility(View.INVISIBLE);
					}
					break;

				case R.id.ivMapClose:
					setLayoutWH(0);
					rlMapLayout.setVisibility(View.GONE);
					ivMap.setVisibility(View.VISIBLE);
					break;

				case R.id.ivMapExpands:
					// The expand state is kept in the view's tag, and a missing tag counts as
					// collapsed, so the first press widens the panel to full width.
					if(v.getTag() == null) {
						v.setTag(false);
					}
					boolean isExpands = (Boolean) v.getTag();
					
					if(isExpands) {
						// 缩小
						setLayoutWH(widthPixels/2);
						ivMapExpands.setImageResource(R.mipmap.ic_map_expands);
					} else {
						// 放大
						setLayoutWH(widthPixels);
						ivMapExpands.setImageResource(R.mipmap.ic_map_pullback);
					}
					v.setTag(!isExpands);
					
					break;
			}
		}
		
		// Keeps the panel right-aligned at the given width; the map is opaque only at full width
		// and half transparent otherwise, so 540 of 1080 gives alpha 0.5.
		private void setLayoutWH(int toWidth) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)rlMapLayout.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.width = toWidth;
			mapView.setAlpha((toWidth == widthPixels)?1f:0.5f);
			rlMapLayout.setLayoutParams(params);
		}
		
	};


	/**
	 * Filled on a background thread by getGpsData and read on the UI thread by renewCurrentTime
	 * and the map button.
	 */
	private List<LatLng> listLatLng = new ArrayList<LatLng>();
	public Polyline lastPolyline;
	private Marker lastMarker;

	/**
	 * Keeps one marker: the previous one is removed, and the camera moves to the point at its
	 * current zoom.
	 */
	private void drawCurrentLatLng(LatLng latLng) {
		if(lastMarker != null) {
			lastMarker.remove();
		}
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, aMap.getCameraPosition().zoom));
		lastMarker = aMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_location)).position(latLng));
	}
	/**
	 * Parses GPS data from the current video file. Each fix is converted from GPS coordinates with
	 * CoordinateConverter in the background, then the whole track is drawn once in gray, under the
	 * blue progress line.
	 */
	public void getGpsData() {
		GpsParser.getInstance().loadAsync(new File(path),new GpsParser.OnGPSDataCallBack() {
			
			@Override
			public void onPrepare() {
				
			}
			
			@Override
			public void onGPSData(final List<GPSData> dataList) {
				new AsyncTask<Void, Void, Void>(){

					@Override
					protected Void doInBackground(Void... params) {
						// A null list leaves the existing track untouched; a non-null one replaces
						// it completely.
						if(dataList != null) {
							listLatLng.clear();
							for(int i = 0 ; i < dataList.size() ; i++) {
								GPSData g = dataList.get(i);
								CoordinateConverter converter  = new CoordinateConverter();
								converter.from(CoordinateConverter.CoordType.GPS);
								converter.coord(new LatLng(g.getLatitude(), g.getLongitude()));
								LatLng desLatLng = converter.convert();
								listLatLng.add(desLatLng);
							}
						}
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						// A polyline needs at least two points, so a track with 0 or 1 fix draws
						// nothing here.
						if(listLatLng != null && listLatLng.size() >= 2) {
							PolylineOptions po = new PolylineOptions();
				        	po.addAll(listLatLng).color(Color.GRAY);
				        	po.width(po.getWidth());
				        	aMap.addPolyline(po);
						}
					}
				}.execute();
			}
		});
	}
}
