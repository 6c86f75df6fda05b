/*
 * Shows three remote file pages (pictures, videos, protected files) in a tabbed pager, and runs
 * the index download that fills them. When the message service binds, the fragment requests the
 * first index file and gives the service and a shared DownloadFileUtil to each page. A broadcast
 * receiver then walks the index chain (tag 101, then 100, then the video list as 102), answering
 * each broadcast with the next command. After the 102 finish, gl_isGetAllIndexFile is true, later
 * broadcasts are ignored, and selecting a page may start the file download.
 */
package com.jaldano.dvsonghan.ui.fragment;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.component.gridviewlist.FileActivity;
import com.component.gridviewlist.FilePicActivity;
import com.component.gridviewlist.FileProtectActivity;
import com.drasatix.Const;
import com.drasatix.DownloadFileUtil;
import com.device.DeviceCommand;
import com.service.MessageService;
import com.selletor.library.app.adapter.MyFrageStatePagerAdapter;
import com.selletor.library.app.ui.fragmet.base.BaseFragment;
import com.selletor.library.app.utils.UIUtil;
import com.jaldano.dvsonghan.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RemotePagerFragment extends BaseFragment implements TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener {
    /**
     * getInstance returns this one object on every call after the first, so field values carry
     * over between uses.
     */
    private static RemotePagerFragment instance = null;
    /**
     * Activity classes listed in the same order as the pages.
     */
    private List<Class> activities;
    @InjectView(R.id.tlTab)
    TabLayout mTabLayout;
    @InjectView(R.id.mMainViewPager)
    ViewPager mViewPager;
    @InjectView(R.id.ll_progress)
    RelativeLayout ll_progress;
    @InjectView(R.id.wait_progress)
    ProgressBar wait_progress;
    /**
     * Each row belongs to the tab with the same index: [0] is the selected icon and [1] the
     * unselected one. There must be as many rows as tabs.
     */
    private int[][] tabImg = new int[][]{
            {R.drawable.ic_tab_img_a, R.drawable.ic_tab_img_b},
            {R.drawable.ic_tab_video_a, R.drawable.ic_tab_video_b},
            {R.drawable.ic_tab_lock_a, R.drawable.ic_tab_lock_b},
    };

    private List<Fragment> fragments;

    /**
     * Page last passed to onPageSelected. The 102 finish uses it to flag the picture page.
     */
    Fragment gl_currentFragment;

    private MyFrageStatePagerAdapter mAdapter;

    private DeviceCommand cmd = new DeviceCommand();

    /**
     * onServiceConnected replaces this with a helper built on the bound service. The
     * page-selection download check dereferences it once gl_isGetAllIndexFile is true.
     */
    public DownloadFileUtil downloadFileUtil;
    SharedPreferences prefs;
    /**
     * Becomes true only when the 102 finish arrives. From then on the receiver drops every
     * broadcast and page selection may start downloads; initViewPager sets it back to false.
     */
    public boolean gl_isGetAllIndexFile = false;
    ProgressDialog pWaitThumDialog;
    /**
     * Index of the last page passed to onPageSelected.
     */
    int gl_position = 0;
    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static RemotePagerFragment getInstance() {
        if (instance == null) {
            instance = new RemotePagerFragment();
        }
        return instance;
    }


    public void setDownloadFileUtil(DownloadFileUtil downloadFileUtil) {
        this.downloadFileUtil = downloadFileUtil;
    }

    public void setOnStart() {


    }

    private void initTabLayout() {
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mTabLayout.setSelectedTabIndicatorHeight(UIUtil.getTranslateHeight(6));
        mTabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.colorPrimary));
        // Asks parent views not to intercept touch events on the tab strip.
        mTabLayout.requestDisallowInterceptTouchEvent(true);
    }

    /**
     * 初始化ViewPager
     */
    private void initViewPager() {
        // Pages are added in picture, video, protected order. onServiceConnected and the receiver
        // cast fragments.get(0..2) by these positions, so reordering breaks those casts.
        fragments = new ArrayList<>();

        fragments.add(new RemotePicFragment());
        // Reopens the receiver's gate so broadcasts are handled again for this view.
        gl_isGetAllIndexFile = false;
        // One receiver is registered for five actions, and the single unregisterReceiver in
        // onDestroyView removes all five.
        getActivity().registerReceiver(downloadFileReceiver, new IntentFilter("BROADCAST_GET_INDEX_FILE"));
        getActivity().registerReceiver(downloadFileReceiver, new IntentFilter("BROADCAST_GET_VIDEO_LIST"));
        getActivity().registerReceiver(downloadFileReceiver, new IntentFilter("BROADCAST_DOWNLOAD_FILE_FINISH"));
        getActivity().registerReceiver(downloadFileReceiver, new IntentFilter("BROADCAST_SEED"));
        getActivity().registerReceiver(downloadFileReceiver, new IntentFilter("BROADCAST_GET_INDEX_FILE_FILE_FAIL"));


        fragments.add(new RemoteVideoFragment());
        fragments.add(new RemoteProtectFragment());




        activities = new ArrayList<>();
        activities.add(FilePicActivity.class);
        activities.add(FileActivity.class);
        activities.add(FileProtectActivity.class);


        // context is not declared here, so it comes from the base class; its support fragment
        // manager owns the pages.
        mAdapter = new MyFrageStatePagerAdapter(context.getSupportFragmentManager(), fragments);
        mViewPager.setAdapter(mAdapter);
        // A limit of 3 keeps all three pages alive off screen, so each keeps the service and
        // helper set on it.
        mViewPager.setOffscreenPageLimit(3);//最多缓存个数
        //TabLayout与ViewPager关联
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setOnTabSelectedListener(this);
        //TabLayout设置Icon
        for (int i = 0; i < tabImg.length; i++) {
            // Tab 0 starts with its selected icon because the pager opens on page 0; the rest
            // start unselected. The tag stores the index that onTabSelected reads back.
            if (i == 0) {
                mTabLayout.getTabAt(i).setIcon(tabImg[i][0]).setTag(i);
            } else {
                mTabLayout.getTabAt(i).setIcon(tabImg[i][1]).setTag(i);
            }
        }
        // Page changes reach onPageSelected, which wires the shown page and may start a download.
        mViewPager.addOnPageChangeListener(this);
        mViewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    protected void initUI(View rootView) {
        // initData uses these views, so they must be bound first.
        ButterKnife.inject(this, rootView);
    }

    @Override
    protected void parserBundle(Bundle savedInstanceState) {

    }

    @Override
    protected void initData() {
        // Pager setup creates the tabs and registers the receiver; initTabLayout only styles the
        // strip afterwards.
        initViewPager();
        initTabLayout();

        // The overlay starts visible while the index chain runs. Its listener returns true, so it
        // consumes every touch and views beneath it get none.
        ll_progress.setVisibility(View.VISIBLE);
        ll_progress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });


        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Last device seed stored, 0 if none was ever saved; BROADCAST_SEED compares against it.
        seed = prefs.getInt("seed", 0);
    }
    @Override
    protected void initEvent() {

    }

    @Override
    protected int initFragmentLayout() {
        return R.layout.fragment_file;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinds only if doBind's bindService call succeeded.
        doUnbind();
        if (downloadFileUtil != null) {
            downloadFileUtil.unRegisterReceiver();
        }
        if (downloadFileReceiver != null) {
            getActivity().unregisterReceiver(downloadFileReceiver);

        }
        // Clears the per-view flags; gl_isGetAllIndexFile is reset in initViewPager instead.
        isGetedImage = false;
        isGetedVideo = false;
        isGetedProtect = false;
        // Must come before ButterKnife.reset, which sets mViewPager to null.
        mViewPager.removeOnPageChangeListener(this);
        ButterKnife.reset(this);
        mViewPager = null;
        // With fragments null, a late onServiceConnected returns early.
        fragments = null;
        mAdapter = null;
        mTabLayout = null;
        System.gc();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The tag holds the tab index set in initViewPager, so it maps straight to the page.
        mViewPager.setCurrentItem((int) tab.getTag());
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            TabLayout.Tab tabAt = mTabLayout.getTabAt(i);
            if (tabAt == null) {
                continue;
            }
            // The chosen tab gets icon [0] and every other tab gets [1].
            if (i == (int) tab.getTag()) {
                tab.setIcon(tabImg[i][0]);
            } else {
                tabAt.setIcon(tabImg[i][1]);
            }
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Binding starts here; the service arrives later through conn on the main thread.
        doBind();
    }

    private Service service;

    /**
     * isBinded keeps bindService's result, so doUnbind unbinds only a binding that was accepted.
     */
    private void doBind() {
        Intent intent = new Intent();
        intent.setClass(context, MessageService.class);
        isBinded = context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    private void doUnbind() {
        if (isBinded) {
            context.unbindService(conn);
            isBinded = false;
        }
    }

    private boolean isBinded = false;
    private boolean isGetedImage;
    private boolean isGetedProtect;
    private boolean isGetedVideo;
    private ServiceConnection conn = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            isBinded = true;
            // The binder must be a MessageService.ServiceBinder, or this cast throws
            // ClassCastException.
            service = ((MessageService.ServiceBinder) rawBinder).getService();
            // A view destroyed before the connection came has no pages to fill.
            if (fragments == null) {
                return;
            }
            // Starts the index chain. Tag 101 is stored on the service before GetIndexFile(1) is
            // sent, so the GET_INDEX_FILE broadcast knows which finish reply to send. The send
            // runs on a new thread rather than in this main-thread callback.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d("Allen","downloadindex 00000000000000000000");
                    ((MessageService) service).setIndexFileTag(101);
                    ((MessageService) service).send(cmd.GetIndexFile(1).toString());
                }
            });
            t.start();

            // A new helper built on this service replaces any earlier one, including one passed to
            // setDownloadFileUtil.
            downloadFileUtil = new DownloadFileUtil((MessageService) service, getActivity());

            Fragment f;

            // Every page gets the service now: the index chain hands each its list, and a page
            // asks again for one the card was still reading, before it is shown.
            for (int i = 0; i <= 2; i++) {
                // The casts rely on the page order from initViewPager. The picture page gets its
                // service later, in onPageSelected.
                f = fragments.get(i);
                if (i == 0) {
                    ((RemotePicFragment) f).setDownloadFileUtil(downloadFileUtil);
                } else if (i == 1) {
                    ((RemoteVideoFragment) f).setDownloadFileUtil(downloadFileUtil);
                    ((RemoteVideoFragment) f).setService(service);
                } else if (i == 2) {
                    ((RemoteProtectFragment) f).setDownloadFileUtil(downloadFileUtil);
                    ((RemoteProtectFragment) f).setService(service);

                }
            }
            // Wires page 0 now that the service exists, because the pager opened on it before
            // binding finished.
            onPageSelected(0);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }

    };

    private Handler mHandler = new Handler();


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }


    @Override
    public void onPageSelected(int position) {

        // position indexes fragments directly. Each branch gives the page the service, the shared
        // overlay and the helper, then calls setOnStart.
        Fragment f = fragments.get(position);
        gl_currentFragment = f;
        if (f instanceof RemotePicFragment) {
            ((RemotePicFragment) f).setService(service);
            ((RemotePicFragment) f).setLayout(ll_progress);
            ((RemotePicFragment) f).setDownloadFileUtil(downloadFileUtil);
            ((RemotePicFragment) f).setOnStart();

        } else if (f instanceof RemoteVideoFragment) {
            ((RemoteVideoFragment) f).setService(service);
            ((RemoteVideoFragment) f).setLayout(ll_progress);
            ((RemoteVideoFragment) f).setDownloadFileUtil(downloadFileUtil);
            ((RemoteVideoFragment) f).setOnStart();
        } else if (f instanceof RemoteProtectFragment) {
            ((RemoteProtectFragment) f).setService(service);
            ((RemoteProtectFragment) f).setLayout(ll_progress);
            ((RemoteProtectFragment) f).setDownloadFileUtil(downloadFileUtil);
            ((RemoteProtectFragment) f).setOnStart();
        }
        gl_position = position;
        // All three cases do the same thing. They clear mHandler's queue, then, once every index
        // file is in, start a download only if the helper is idle or its last finish was received
        // and no download is running. Example: after the 102 finish, selecting page 1 with state
        // STATE_OF_NONE and isDownload() false calls setDownloadState(true) and then
        // StartDownload().
        switch (position) {

            case 0:
                mHandler.removeCallbacksAndMessages(null);
                if (gl_isGetAllIndexFile) {
                    if (downloadFileUtil.getDownloadState() == DownloadFileUtil.STATE_OF_DOWNLOAD_FINISH_CMD_RECEIVED
                            || downloadFileUtil.getDownloadState() == DownloadFileUtil.STATE_OF_NONE) {
                        if (!downloadFileUtil.isDownload()) {
                            downloadFileUtil.setDownloadState(true);
                            downloadFileUtil.StartDownload();
                        }
                    }
                }
                break;
            case 1:
                mHandler.removeCallbacksAndMessages(null);
                if (gl_isGetAllIndexFile) {
                    if (downloadFileUtil.getDownloadState() == DownloadFileUtil.STATE_OF_DOWNLOAD_FINISH_CMD_RECEIVED
                            || downloadFileUtil.getDownloadState() == DownloadFileUtil.STATE_OF_NONE) {
                        if (!downloadFileUtil.isDownload()) {
                            downloadFileUtil.setDownloadState(true);
                            downloadFileUtil.StartDownload();
                        }
                    }
                }
                break;
            case 2:
                mHandler.removeCallbacksAndMessages(null);
                if (gl_isGetAllIndexFile) {
                    if (downloadFileUtil.getDownloadState() == DownloadFileUtil.STATE_OF_DOWNLOAD_FINISH_CMD_RECEIVED
                            || downloadFileUtil.getDownloadState() == DownloadFileUtil.STATE_OF_NONE) {
                        if (!downloadFileUtil.isDownload()) {
                            downloadFileUtil.setDownloadState(true);
                            downloadFileUtil.StartDownload();
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Seed last written to preferences; initData loads it.
     */
    int seed = 0;

    private void closeDownloadFileUtil() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (downloadFileUtil != null) {
                    downloadFileUtil.setForceStopFlag(true);
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pWaitThumDialog = new ProgressDialog(getActivity());
                        pWaitThumDialog.setMessage(getString(R.string.please_wait));

                    }
                });
                boolean isCheckThumbnail = true;
                int whileCount = 0;
                while (isCheckThumbnail) {
                    if (downloadFileUtil.getDownloadState() == DownloadFileUtil.STATE_OF_DOWNLOAD_FINISH_CMD_RECEIVED ||
                            downloadFileUtil.getDownloadState() == DownloadFileUtil.STATE_OF_NONE) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pWaitThumDialog.dismiss();
                            }
                        });
                        break;
                    } else {
                        if (whileCount == 100) {
                            break;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        whileCount++;
                    }
                }
            }
        }).start();
    }

    /**
     * Drives the index chain by answering each broadcast with the next command. onReceive runs on
     * the main thread, and most sends are moved to new threads.
     */
    BroadcastReceiver downloadFileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            Log.d("Allen","downloadindex receive 000000000");
            // Once all index files are in, every action is ignored, including the seed check.
            if (gl_isGetAllIndexFile) {
                Log.d("Allen","downloadindex stop");
                return;
            }

            String action = intent.getAction();
            if (action.equals("BROADCAST_GET_INDEX_FILE")) {
                // The tag stored before the last GetIndexFile picks the finish reply. A tag other
                // than 100 or 101 sends nothing and the chain stops.
                final int indexTag = ((MessageService) service).getIndexFileTag();
                Thread cmdThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        switch (indexTag) {
                            case 100:
                                ((MessageService) service).send(cmd.DownloadFileFinish("filelist.txt", 7, 100).toString());
                                break;
                            case 101:
                                ((MessageService) service).send(cmd.DownloadFileFinish("filelist.txt", 7, 101).toString());
                                Log.d("Allen","downloadindex 22222222222222222");
                                break;
                        }
                    }
                });
                cmdThread.start();

            } else if(action.equals("BROADCAST_GET_INDEX_FILE_FILE_FAIL")){
                // Only status 69121 restarts the chain from tag 101. Other statuses, or a missing
                // extra read as 0, are ignored.
                int status = intent.getIntExtra("status", 0);
                if(status == 69121){
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("Allen","downloadindex fail retry==========================");
                            ((MessageService) service).setIndexFileTag(101);
                            ((MessageService) service).send(cmd.GetIndexFile(1).toString());
                        }
                    });
                    t.start();
                }
            }else if (action.equals("BROADCAST_GET_VIDEO_LIST")) {
                Log.d("Allen","downloadindex 1111111111111111111111");
                // Answers the video list with finish tag 102; its DOWNLOAD_FILE_FINISH reply ends
                // the chain.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ((MessageService) service).send(cmd.DownloadFileFinish("filelist.txt", 7, 102).toString());
                    }
                });
                t.start();

            } else if (action.equals("BROADCAST_DOWNLOAD_FILE_FINISH")) {

                // A finished 101 leads to GetIndexFile(0) under tag 100, a finished 100 asks for
                // the video list, and a finished 102 ends the chain. A missing tag reads as 0 and
                // matches no case.
                int tag = intent.getIntExtra("tag", 0);
                switch (tag) {
                    case 101:
                        Log.d("Allen","downloadindex 33333333333333333");
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ((MessageService) service).setIndexFileTag(100);
                                ((MessageService) service).send(cmd.GetIndexFile(0).toString());
                            }
                        });
                        t.start();
                    break;
                    case 100:
                        Log.d("Allen","downloadindex 44444444444444444");
                        ((MessageService) service).getList();
                        ((MessageService) service).send(cmd.GetVideoList().toString());
                        Log.d("Allen","MessageService.PROTECT_INDEX_FILE xxxxxxxx");
                        break;
                    case 102:
                        Log.d("Allen","downloadindex aaaaaa");
                        // The picture page is flagged only if it was the last page selected, while
                        // the video and protected pages are always flagged by position.
                        if (gl_currentFragment instanceof RemotePicFragment) {
                            ((RemotePicFragment) gl_currentFragment).setDownloadIndexTag(true);
                        }

                        Fragment f;
                        for (int i = 1; i <= 2; i++) {
                            f = fragments.get(i);
                            if (i == 1) {
                                Log.d("Allen","video setDownloadIndexTag aaaaaaaa");
                                ((RemoteVideoFragment) f).setDownloadIndexTag(true);
                            } else if (i == 2) {
                                ((RemoteProtectFragment) f).setDownloadIndexTag(true);
                            }
                        }
                        // Shows the overlay and opens the gate that lets page selection start
                        // downloads.
                        ll_progress.setVisibility(View.VISIBLE);
                        gl_isGetAllIndexFile = true;
                        break;
                }
            }else if(action.equals("BROADCAST_SEED")){
                int devSeed = intent.getIntExtra("seed", 0);
                Log.d("ming", "BROADCAST_SEED: " + devSeed);
                // A changed seed is saved and the tmp folder under the download path is deleted;
                // an equal seed changes nothing. Example: stored 0 and device 5 makes seed 5,
                // saves it and clears tmp. commit writes synchronously.
                if (seed != devSeed){
                    Log.d("ming", seed + " - " + devSeed);
                    seed = devSeed;
                    prefs.edit().putInt("seed", devSeed).commit();
                    deleteAll(new File(Const.download_path+"/tmp/"));
                }
            }

        }
    };

    /**
     * 删除所有文件
     */
    private void deleteAll(File path){
        // A missing path is ignored and a file is deleted. A directory has its children deleted
        // depth first, then itself. If listFiles returns null the directory is kept, and failed
        // deletes are not reported.
        if(path.exists()) {
            if (path.isFile()) {
                path.delete();
                return;
            }
            File[] files = path.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    deleteAll(files[i]);
                }
                path.delete();
            }
        }
    }


}
