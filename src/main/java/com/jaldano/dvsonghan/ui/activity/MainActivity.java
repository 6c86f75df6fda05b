/*
 * Main screen built on RTSPClient, with a three-tab bar that fills the content area with a
 * local-file fragment, no fragment for the camera tab, or a settings fragment. A tab click
 * recolours the old and new tabs at once. It then posts the switch to a handler 100 ms later, so
 * fast repeated clicks end in one switch. The handler sets the title and calls switchFragment,
 * which keeps the shown fragment in lastFragment. The tab bar hides in landscape, and a full wake
 * lock is held from onStart to onStop.
 */
package com.jaldano.dvsonghan.ui.activity;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravador.RTSPClient;
import com.jaldano.dvsonghan.R;
import com.jaldano.dvsonghan.ui.fragment.MainLocalFileFragment;
import com.jaldano.dvsonghan.ui.fragment.MainSettingFragment;
import com.jaldano.dvsonghan.utils.NativeImageLoader;

public class MainActivity extends RTSPClient implements OnClickListener {
	private static final int REQUESTCODE_CONNECT_WIFI = 1;
	private View llVideoCamera, llImage, llSetting;
	private int lastFragmentPosition;
	private Fragment lastFragment;
	private LinearLayout lastTab = null;
	/**
	 * Rows are indexed by the tag a tab gets in onClick (0 image, 1 video, 2 setting); column 0 is
	 * drawn while the tab is selected and column 1 while it is not.
	 */
	private int[][] tabImgs = {
			{ R.drawable.ic_img_a, R.drawable.ic_img_b },
			{ R.drawable.ic_video_a, R.drawable.ic_video_b },
			{ R.drawable.ic_setting_a, R.drawable.ic_setting_b }
	};

	private Handler h = new Handler();
	private WakeLock mWakeLock;

	@Override
	protected void initDone() {
		llVideoCamera = findViewById(R.id.llVideoCamera);
		llImage = findViewById(R.id.llImage);
		llSetting = findViewById(R.id.llSetting);
		// The tab bar of RTSPClient's layout shows only here.
		onOrientationCallBack(getResources().getConfiguration().orientation);
		// The camera tab is selected first; lastTab is still null, so nothing is deselected, and
		// its handler case leaves the content area without a fragment.
		onClick(llVideoCamera);
		bindData();
		bindEvent();
	}

	/**
	 * newConfig is an orientation constant; the camera tab's parent is the tab bar, hidden in
	 * landscape and shown otherwise.
	 */
	@Override
	protected void onOrientationCallBack(int newConfig) {
		if (newConfig == Configuration.ORIENTATION_LANDSCAPE)
			((View) llVideoCamera.getParent()).setVisibility(View.GONE);
		else
			((View) llVideoCamera.getParent()).setVisibility(View.VISIBLE);
	}

	private void bindEvent() {
		llVideoCamera.setOnClickListener(this);
		llImage.setOnClickListener(this);
		llSetting.setOnClickListener(this);
	}

	protected void bindData() {
		setTitle(getString(R.string.app_name));
	}

	@Override
	public void onClick(View v) {
		if (lastTab != null)
			setTabSelectColorChange(lastTab, false);
		// The tag is set before the colour change because setTabSelectColorChange reads it to pick
		// the tabImgs row, and it stays on the view so a later deselect of lastTab finds the same
		// row.
		switch (v.getId()) {
		case R.id.llImage:
			setTabSelected(0);
			v.setTag(0);
			setTabSelectColorChange(((LinearLayout) v), true);
			break;
		case R.id.llVideoCamera:
			setTabSelected(1);
			v.setTag(1);
			setTabSelectColorChange(((LinearLayout) v), true);
			break;
		case R.id.llSetting:
			setTabSelected(2);
			v.setTag(2);
			setTabSelectColorChange(((LinearLayout) v), true);
			break;
		}
		lastTab = (LinearLayout) v;
	}

	public void setTabSelectColorChange(LinearLayout root, boolean isSelected) {
		((ImageView) root.getChildAt(0))
				.setImageResource(isSelected ? tabImgs[(int) root.getTag()][0] : tabImgs[(int) root.getTag()][1]);
		((TextView) root.getChildAt(1))
				.setTextColor(isSelected ? getResources().getColor(R.color.colorPrimary) : 0xffafafaf);
	}

	private void setTabSelected(int position) {
		mHandler.removeMessages(0);// 移除之前可能存在的msg，实现连续点击响应最后一次点击，并推迟100ms后执行
		mHandler.sendMessageDelayed(mHandler.obtainMessage(0, position, position), 100);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Fragment f = null;
			// arg1 carries the tab position. Case 1 leaves f null, so switchFragment removes the
			// current fragment. Case 0 builds a new fragment on every visit, while case 2 reuses
			// one shared instance and hands it this activity.
			switch (msg.arg1) {
			case 0:
				f = new MainLocalFileFragment();
				setTitle(getString(R.string.fragment_title_local_file));
				NativeImageLoader.getInstance().evictAll();
				break;
			case 1:
				setTitle(getString(R.string.fragment_title_camera));
				break;
			case 2:
				setTitle(getString(R.string.fragment_title_setting));
				f = MainSettingFragment.getInstance();
				MainSettingFragment.setMainActivity(MainActivity.this);
				break;
			}
			switchFragment(lastFragment, f, msg.arg1);
			lastFragmentPosition = msg.arg1;
			System.gc();
		}
	};

	/**
	 * With no target, the shown fragment is removed; if none is shown, nothing is committed (the
	 * first camera switch at startup finds lastFragment null and returns). Otherwise flContent is
	 * replaced, and lastFragment then records the target, null included.
	 */
	public void switchFragment(Fragment from, Fragment to, int position) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (to == null) {
			if (lastFragment == null)
				return;
			transaction.remove(lastFragment);
		} else {
			transaction.replace(R.id.flContent, to);
		}
		transaction.commit();
		lastFragment = to;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		acquireWakeLock();
	}

	@Override
	protected void onStop() {
		Log.d("allen","streamvideocmd mainactivity onstop");
		super.onStop();
		releaseWakeLock();
	}

	/**
	 * A lock is created only while the field is null; FULL_WAKE_LOCK keeps the screen on until
	 * releaseWakeLock.
	 */
	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
			mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getCanonicalName());
			mWakeLock.acquire();
		}
	}

	/**
	 * The field is cleared only after a release, so the next onStart builds a fresh lock.
	 */
	private void releaseWakeLock() {
		if (mWakeLock != null) {
			if (mWakeLock.isHeld()) {
				mWakeLock.release();
				mWakeLock = null;
			}
		}
	}
}
