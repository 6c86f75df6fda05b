package com.jaldano.dvsonghan.ui.dialog;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;

import com.selletor.library.app.utils.DebugLog;
import com.selletor.library.app.utils.TipsUtils;
import com.jaldano.dvsonghan.R;

import java.util.List;

public class ShareDialog extends Activity implements View.OnClickListener {
	/**
	 * Shared by every instance; each call to show overwrites it, and onCreate and onClick read the
	 * latest value.
	 */
	private static String filePath;
	private static int orientation;
	private ImageView mIvShareQQ;
	private ImageView mIvWeChat;
	private ImageView mIvWeChatCircleOfFriends;
	private ImageView mIvSMS;
	private Button mBtnCancel;



	private void bindViews() {
		mIvShareQQ = (ImageView) findViewById(R.id.ivShareQQ);
		mIvWeChat = (ImageView) findViewById(R.id.ivWeChat);
		mIvWeChatCircleOfFriends = (ImageView) findViewById(R.id.ivWeChatCircleOfFriends);
		mIvSMS = (ImageView) findViewById(R.id.ivSMS);
		mBtnCancel = (Button) findViewById(R.id.btnCancel);
	}

	public static void show(Activity activity,String filePath){
		ShareDialog.filePath = filePath;
		 // Copied from the calling activity and reapplied in onCreate, so the panel keeps the
		 // caller's orientation.
		 orientation = activity.getRequestedOrientation();
		activity.startActivity(new Intent(activity,ShareDialog.class));
	}

	public static void dismiss(){

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent share_intent = new Intent(Intent.ACTION_SEND);
		share_intent.setType("image/*");
		Uri imageUri = Uri.parse("file://" + filePath);
		share_intent.putExtra(Intent.EXTRA_STREAM, imageUri);
		share_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(share_intent, "分享"));

		finish();
		setContentView(R.layout.dialog_share);
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		getWindow().setGravity(Gravity.BOTTOM);
		setRequestedOrientation(orientation);
		bindViews();
		bindData();
	}

	private void bindData() {
		mIvShareQQ.setOnClickListener(this);
		mIvWeChat.setOnClickListener(this);
		mIvSMS.setOnClickListener(this);
		mIvWeChatCircleOfFriends.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);

	}

	/**
	 * getPackageInfo throws NameNotFoundException for an absent package, which becomes false.
	 */
	private boolean isAppInstalled(String pkg) {
		boolean installed = false;
		PackageManager pm = getPackageManager();
		try {
			pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	/**
	 * Builds an explicit intent for clientPkg and clientCls. The loop scans the installed
	 * ACTION_SEND image handlers, but it only swaps in the messaging package's real activity name;
	 * any other package uses clientCls as given.
	 */
	private void shareParser(String filePath,String clientPkg,String clientCls){

		final Intent intent = new Intent(
				android.content.Intent.ACTION_SEND);
		intent.setType("image/*");
		final List<ResolveInfo> apps = queryShareApps(intent, this);

		for(int i=0;i<apps.size();i++){
			ResolveInfo info = apps.get(i);
			DebugLog.e("info="+info.activityInfo.packageName+"       ,         "+info.activityInfo.name);
			// the messaging app's compose activity differs between devices, so use the one actually installed
		    if(clientPkg.equalsIgnoreCase("com.android.mms")
		    		&& info.activityInfo.packageName.equalsIgnoreCase("com.android.mms")){
		    	// When several activities from that package match, the last one in the list wins.
		    	clientCls = info.activityInfo.name;
		    }

		}

		Uri imageUri = Uri.parse("file://" + filePath);
		ComponentName componentName = new ComponentName(
				clientPkg, clientCls);
		intent.setComponent(componentName);
		intent.putExtra(Intent.EXTRA_STREAM, imageUri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(intent, "分享"));
	}

	/**
	 * MATCH_DEFAULT_ONLY keeps only activities that accept the DEFAULT category, the ones an
	 * implicit startActivity could resolve to.
	 */
	public List<ResolveInfo> queryShareApps(Intent intent,
			Context context) {
		return getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	}

	@Override
	public void onClick(View v) {
		// Each known target first checks that its package is installed and shows a toast if it is
		// not. The timeline and SMS targets also refuse paths ending in "avi". Cancel has no case
		// and goes straight to finish.
		switch (v.getId()) {
			case R.id.ivShareQQ:
				if (isAppInstalled("com.tencent.mobileqq")) {
					shareParser(filePath, "com.tencent.mobileqq","com.tencent.mobileqq.activity.JumpActivity");
				} else {
					TipsUtils.toast(ShareDialog.this, "本机未安装该应用");
				}
				break;
			case R.id.ivWeChat:
				if (isAppInstalled("com.tencent.mm")) {
					shareParser(filePath, "com.tencent.mm","com.tencent.mm.ui.tools.ShareImgUI");
				} else {
					TipsUtils.toast(ShareDialog.this, "本机未安装该应用");
				}
				break;
			case R.id.ivWeChatCircleOfFriends:
				if (isAppInstalled("com.tencent.mm")) {
					if(filePath.endsWith("avi")){
						TipsUtils.toast(ShareDialog.this, "微信朋友圈不支持视频分享!");
					}else {
						shareParser(filePath, "com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
					}
				} else {
					TipsUtils.toast(ShareDialog.this, "本机未安装该应用");
				}
				break;
			case R.id.ivSMS:

				if(isAppInstalled("com.android.mms")) {
					if(filePath.endsWith("avi")){
						TipsUtils.toast(ShareDialog.this, "短信不支持视频分享!");
					}else {
						shareParser(filePath, "com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
					}
				}else{
					TipsUtils.toast(ShareDialog.this, "本机未安装该应用");
				}
				break;
		}
		// Runs after every click, so the panel closes whether a share started, a toast showed or
		// cancel was pressed.
		finish();
	}
}
