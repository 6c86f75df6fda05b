/*
 * Shows a six-row settings menu and sends each tap to its own sub-screen. It holds a screen-on
 * wake lock while the activity is visible, and it stays bound to MessageService while the activity
 * is alive. onCreate builds the list from two parallel resource arrays and starts an asynchronous
 * bind. The connection callback stores the service, and the first three rows need that service and
 * a live socket before they open. A hidden run of rapid taps on the title opens
 * EngineDialogActivity.
 */
package com.ui;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.service.MessageService;
import com.jaldano.dvsonghan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设置界面
 * 内存管理，录像设置，图像设置，摄像机识别，应用设置，关于
 */
public class SettingActivity extends Activity{

    ListView setting_list;
    TextView title_text;
    ImageView title_icon;
    SimpleAdapter adapter;
    /**
     * Reused as a scratch map for each row built in initView, so after the loop it refers to the
     * last row only.
     */
    Map<String, Object> filesMap;
    //菜单图标与名称
    int[] gl_icArr = {R.drawable.setting_sdcard, R.drawable.setting_record, R.drawable.setting_video, R.drawable.setting_device, R.drawable.setting_icon, R.drawable.setting_about};
    /**
     * Sets how many rows there are and in what order; the loop indexes gl_icArr with the same i,
     * and the click switch numbers its cases by this order.
     */
    int[] gl_nameArr = {R.string.memory_card, R.string.record, R.string.image, R.string.device, R.string.Application, R.string.about};
    /**
     * Backs the adapter and is only appended to, once per initView call from onCreate.
     */
    private List<Map<String, Object>> filesList = new ArrayList<Map<String, Object>>();

    /**
     * service服务相关
     */
    private boolean isBinded = false;
    /**
     * Stays null until onServiceConnected runs, which happens after onCreate returns, so early
     * taps on the first three rows show the not-ready toast.
     */
    private Service service;
    private PowerManager.WakeLock mWakeLock;
    /**
     * The null check means a second onStart without a matching onStop reuses the lock instead of
     * acquiring another.
     */
    private void acquireWakeLock() {

        if (null == mWakeLock) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            // FULL_WAKE_LOCK keeps the screen on at full brightness; the tag is this class's
            // canonical name.
            mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, this.getClass().getCanonicalName());
            mWakeLock.acquire();
        }

    }
    private void releaseWakeLock() {

        // Setting the field to null after release lets the next acquireWakeLock build a new lock.
        if (null != mWakeLock && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }

    }
    /**
     * Pairing acquire in onStart with release in onStop limits the lock to the time the screen is
     * visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        acquireWakeLock();
    }
    @Override
    protected void onStop() {
        super.onStop();
        releaseWakeLock();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be called before setContentView, because Android rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setting);

        initView();

        //service
        doBind();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the bind made in onCreate, so the binding lasts exactly as long as this activity
        // instance.
        doUnbind();

    }
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            isBinded = true;
            // The binder is cast to MessageService.ServiceBinder, so this relies on MessageService
            // returning that binder type from onBind.
            service = ((MessageService.ServiceBinder)binder).getService();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * service绑定
     */
    private void doBind() {
        Intent intent = new Intent();
        intent.setClass(this, MessageService.class);
        // The return value only says whether the bind request was accepted; the service object
        // arrives later through conn.
        isBinded = bindService(intent, conn, Context.BIND_AUTO_CREATE);		//Context.BIND_AUTO_CREATE表示绑定服务的时候，Service会自动创建
    }

    /**
     * service取消绑定
     */
    private void doUnbind() {
        //当Activity对Service绑定了之后Service会与Activity绑定 并非终止 要销毁或者终止Service则通过Ubind来销毁或取消绑定服务
        if (isBinded == true) {
            unbindService(conn);		//取消绑定
            // Clearing the flag makes a second doUnbind call do nothing.
            isBinded = false;
        }
    }

    /**
     * Time of the previous title tap and the length of the current run of quick taps.
     */
    long gl_engineer_time_start = 0;
    int gl_engineer_count = 0;
    private void initView() {
        setting_list = (ListView)findViewById(R.id.setting_list);
        title_text = (TextView)findViewById(R.id.title_text);
        title_text.setText(getString(R.string.setting_title));
        title_text.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 标题连续快速点击打开工程模式
                long now = System.currentTimeMillis();
                // The count only grows when taps are under one second apart. For example, the
                // first tap resets it to 0, and five more quick taps raise it to 1, 2, 3, 4 and 5.
                if (now - gl_engineer_time_start < 1000)
                    gl_engineer_count++;
                else
                    gl_engineer_count = 0;

                gl_engineer_time_start = now;
                // The check is equality, so a sixth quick tap opens the screen once; a seventh tap
                // makes the count 6 and does not open it again.
                if (gl_engineer_count == 5) {
                    Intent i = new Intent(SettingActivity.this, EngineDialogActivity.class);
                    startActivity(i);
                }
            }
        });
        title_icon = (ImageView)findViewById(R.id.title_icon);
        title_icon.setVisibility(View.VISIBLE);
        title_icon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The title icon works as a back button and closes this screen.
                finish();
            }
        });

        // The keys "image" and "text" in each row map are bound to R.id.setting_icon and
        // R.id.setting_text in the row layout.
        adapter = new SimpleAdapter(this, filesList, R.layout.item_setting_list, new String[] {"image","text"}, 
                new int[] {R.id.setting_icon,R.id.setting_text});
        for (int i = 0; i < gl_nameArr.length; i++){
            filesMap = new HashMap<String, Object>();
            filesMap.put("image", gl_icArr[i]);
            filesMap.put("text", getString(gl_nameArr[i]));
            filesList.add(filesMap);
        }
        setting_list.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        setting_list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The position is the row index in filesList, so the cases follow the order of
                // gl_nameArr.
                switch(position){
                    case 0:
                        // APMemory
                    {
                        // Rows 0 to 2 need the bound service and a live socket from it; if either
                        // is missing, they show the same not-ready toast.
                        if (service == null) {
                            Toast.makeText(SettingActivity.this, getString(R.string.connect_not_ready), Toast.LENGTH_SHORT).show();
                        } else {
                            if (!((MessageService)service).isSocketAlive())
                                Toast.makeText(SettingActivity.this, getString(R.string.connect_not_ready), Toast.LENGTH_SHORT).show();
                            else{
                                Intent intent_memory = new Intent(SettingActivity.this, MemoryActivity.class);
                                startActivity(intent_memory);
                            }
                        }
                    }break;
                    case 1:
                        //APRecord
                    {
                        if (service == null) {
                            Toast.makeText(SettingActivity.this, getString(R.string.connect_not_ready), Toast.LENGTH_SHORT).show();
                        } else {
                            if (!((MessageService)service).isSocketAlive())
                                Toast.makeText(SettingActivity.this, getString(R.string.connect_not_ready), Toast.LENGTH_SHORT).show();
                            else{
                                Intent intent_record = new Intent(SettingActivity.this, RecordActivity.class);
                                startActivity(intent_record);
                            }
                        }
                    }break;
                    case 2:
                        //APImage
                    {
                        if (service == null) {
                            Toast.makeText(SettingActivity.this, getString(R.string.connect_not_ready), Toast.LENGTH_SHORT).show();
                        } else {
                            if (!((MessageService)service).isSocketAlive())
                                Toast.makeText(SettingActivity.this, getString(R.string.connect_not_ready), Toast.LENGTH_SHORT).show();
                            else{
                                Intent intent_image = new Intent(SettingActivity.this, ImageActivity.class);
                                startActivity(intent_image);
                            }
                        }
                    }break;
                    case 3:
                        //APDevice
                    {
                        // Rows 3 to 5 open their screens directly, without checking the service or
                        // the socket.
                        Intent intent_device = new Intent(SettingActivity.this, DeviceActivity.class);
                        startActivity(intent_device);
                    }break;
                    case 4:
                        //APApplication
                    {
                        Intent intent_app = new Intent(SettingActivity.this, AppSettingActivity.class);
                        startActivity(intent_app);
                    }break;
                    case 5:
                        //APAbout
                    {
                        Intent intent_about = new Intent(SettingActivity.this, AboutActivity.class);
                        startActivity(intent_about);
                    }break;
                }
            }

        });
    }

}
