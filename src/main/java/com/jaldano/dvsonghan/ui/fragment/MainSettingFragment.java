/*
 * Shows the settings menu as a ListView of six icon-and-label rows and opens an activity for the
 * tapped row. initData builds one map per row from the parallel gl_icArr and gl_nameArr arrays,
 * and initEvent then routes clicks by position. The first four rows need the device connection
 * reported by the hosting MainActivity; without it they only show a toast. While the fragment is
 * started it holds a full wake lock, taken in onStart and given back in onStop. The static
 * mMainactivity, set through setMainActivity, is used only by the image row.
 */
package com.jaldano.dvsonghan.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.selletor.library.app.ui.fragmet.base.BaseFragment;
import com.selletor.library.app.utils.TipsUtils;
import com.ui.AboutActivity;
import com.ui.AppSettingActivity;
import com.ui.DeviceActivity;
import com.ui.ImageActivity;
import com.ui.MemoryActivity;
import com.ui.RecordActivity;
import com.jaldano.dvsonghan.R;
import com.jaldano.dvsonghan.ui.activity.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainSettingFragment extends BaseFragment{
	private static MainSettingFragment instance = null;
	
	/**
	 * Null whenever this fragment holds no lock; acquireWakeLock relies on that to avoid taking a
	 * second one.
	 */
	private PowerManager.WakeLock mWakeLock ;
	
	static MainActivity mMainactivity ;
	
	@InjectView(R.id.setting_list)
	ListView setting_list ;
	
	private SimpleAdapter adapter ;
	
	public static void setMainActivity(MainActivity mainActivity){
		mMainactivity = mainActivity;
	}

	/**
	 * gl_icArr and gl_nameArr are parallel, so entry i of each forms list row i, and the click
	 * positions 0 to 5 follow this order.
	 */
	private int[] gl_icArr = {
			R.drawable.setting_sdcard ,	R.drawable.setting_record , R.drawable.setting_video,
			R.drawable.setting_device , R.drawable.setting_icon , R.drawable.setting_about 
		} ;
	private int[] gl_nameArr = {
			R.string.memory_card , R.string.record , R.string.image,
			R.string.device , R.string.Application , R.string.about
		} ;
	
	private List<Map<String, Object>> filesList = new ArrayList<>() ;
	private Map<String, Object> filesMap ;
	
	public MainSettingFragment(){
		
	}
	
	/**
	 * Creates the lock on first use, tagged with the class name, and acquires it; if one already
	 * exists nothing happens, so the lock is taken only once.
	 */
	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager mPowerManager = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			mWakeLock = mPowerManager
					.newWakeLock(
							PowerManager.FULL_WAKE_LOCK,
							this.getClass().getCanonicalName());
			mWakeLock.acquire();
		}
	}

	/**
	 * Releases only a held lock and then drops it, so the next onStart creates a fresh one.
	 */
	private void releaseWakeLock() {
		if (mWakeLock != null) {
			if (mWakeLock.isHeld()) {
				mWakeLock.release();
				mWakeLock = null;
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		acquireWakeLock();
	}

	@Override
	public void onStop() {
		super.onStop();
		releaseWakeLock();
	}
	
	public static MainSettingFragment getInstance(){
		if(instance == null){
			instance = new MainSettingFragment();
		}
		return instance;
	}

	@Override
	protected void initUI(View view) {
		ButterKnife.inject(this,view);
	}
	
	@Override
	protected void parserBundle(Bundle savedInstanceState) {
		
	}
	
	@Override
	protected void initData() {
		// Maps key "image" to setting_icon and "text" to setting_text. The adapter reads filesList
		// by reference, which is why the list can be filled after construction and then notified.
		adapter = new SimpleAdapter(context, filesList, R.layout.item_setting_list,
			     new String[] { "image", "text"}, new int[] {R.id.setting_icon, R.id.setting_text});
		
		// Clearing first keeps the menu at six rows if initData runs again on the same instance,
		// instead of appending a duplicate set.
		filesList.clear();
		for(int i = 0 ; i < gl_nameArr.length ; i++){
			filesMap = new HashMap<String, Object>();
			filesMap.put("image", gl_icArr[i]);
			// Labels are resolved to strings here, while icons stay as resource ids for the
			// adapter to load.
			filesMap.put("text", getString(gl_nameArr[i]));
			filesList.add(filesMap);
		}
		
		setting_list.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void initEvent() {
		setting_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions follow gl_nameArr: 0 memory card, 1 record, 2 image, 3 device, 4
				// application, 5 about.
				switch(position){
				case 0 :
					if(!isConnected()){
						TipsUtils.toast(context, getString(R.string.connect_not_ready));
						break;
					}
					Intent intent_memory = new Intent(context , MemoryActivity.class);
					startActivity(intent_memory);
					break ;
					
				case 1 :
					if(!isConnected()){
						TipsUtils.toast(context, getString(R.string.connect_not_ready));
						break;
					}
					Intent intent_record = new Intent(context , RecordActivity.class);
					startActivity(intent_record);
					break ;
					
				case 2 :
					if(!isConnected()){
						TipsUtils.toast(context, getString(R.string.connect_not_ready));
						break;
					}
					// Clears the activity's gl_isInRtspClient flag before opening the image
					// screen.
					mMainactivity.gl_isInRtspClient = false ;
					Intent intent_image = new Intent(context , ImageActivity.class);
					startActivity(intent_image);
					break ;
					
				case 3 :
					if(!isConnected()){
						TipsUtils.toast(context, getString(R.string.connect_not_ready));
						break;
					}
					Intent intent_device = new Intent(context ,  DeviceActivity.class);
					startActivity(intent_device);
					break ;
					
				// The last two rows open without any connection check.
				case 4 :
					Intent i = new Intent(context , AppSettingActivity.class);
					startActivity(i);
					break ;
					
				case 5 :
					Intent intent_about = new Intent(context , AboutActivity.class);
					startActivity(intent_about);
					break ;
				}
			}
		});
	}
	
	@Override
	protected int initFragmentLayout() {
		return R.layout.fragment_setting;
	}
	
	/**
	 * Fragment 视图销毁时调用。
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ButterKnife.reset(this);
	}
	
	public boolean isConnected(){
		// Casts context, so the fragment must be attached to a MainActivity.
		return ((MainActivity) context).isConnected();
	}
	
	
}
