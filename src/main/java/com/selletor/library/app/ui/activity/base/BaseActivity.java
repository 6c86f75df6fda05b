/*
 * Gives every screen a shared title bar with a centre title and optional left and right text
 * views, and wraps the subclass layout beneath it. It then calls four setup hooks in a fixed
 * order. It also records the screen size in UIUtil on creation. Every receiver registration goes
 * through a helper that registers the receiver as not exported from API 33 on.
 */
package com.selletor.library.app.ui.activity.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selletor.library.app.R;
import com.selletor.library.app.utils.UIUtil;

/**
 * Base for activities that show their layout under a title bar and run a fixed set of setup hooks
 * when the layout is set.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected Context context;
    private View titleBar;
    private TextView titleLeft;
    private TextView titleText;
    private TextView titleRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // UIUtil.init must run before any layout is sized with UIUtil.getTranslateHeight, which
        // returns the design value unchanged while height is 0.
        context = this;
        UIUtil.init(this);
    }

    /**
     * Puts the layout under the title bar, then runs initUI, parserIntent, initData and initEvent.
     */
    @Override
    public void setContentView(int layoutResID) {
        View root = LayoutInflater.from(this).inflate(R.layout.base_title_activity, null);
        titleBar = root.findViewById(R.id.base_title_bar);
        titleLeft = (TextView) root.findViewById(R.id.base_title_left);
        titleText = (TextView) root.findViewById(R.id.base_title_text);
        titleRight = (TextView) root.findViewById(R.id.base_title_right);
        titleText.setText(getTitle());
        // The subclass layout is inflated straight into base_content with attachToRoot true, so
        // its root layout parameters apply inside the title layout.
        LayoutInflater.from(this).inflate(layoutResID, (ViewGroup) root.findViewById(R.id.base_content), true);
        super.setContentView(root);
        // The hooks run inside setContentView, so a subclass must call it in onCreate. Views can
        // then be found in initUI, and they are already set when parserIntent, initData and
        // initEvent run.
        initUI();
        parserIntent(getIntent());
        initData();
        initEvent();
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // getBaseContext is used instead of this so the call does not come back into this override
        // and loop.
        return registerAppReceiver(getBaseContext(), receiver, filter);
    }

    /**
     * Registers a receiver that takes only this app's broadcasts (and the system's): from API 33,
     * RECEIVER_NOT_EXPORTED keeps other apps from sending the screens replies.
     */
    public static Intent registerAppReceiver(Context base, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            return base.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        return base.registerReceiver(receiver, filter);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // onTitleChanged can run before setContentView, for example when setTitle is called first.
        // titleText is still null then, and the title is picked up from getTitle when the layout
        // is set.
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * 标题栏左侧显示为返回按钮，点击关闭界面
     */
    protected void setLeftViewWillBack() {
        // titleLeft, titleRight and titleBar are set only in setContentView, so calling these
        // helpers before it throws NullPointerException.
        titleLeft.setVisibility(View.VISIBLE);
        titleLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 标题栏右侧显示文字和图标（iconRes 为 -1 时不显示图标）
     */
    protected View getRightView(String text, int iconRes, View.OnClickListener listener) {
        titleRight.setVisibility(View.VISIBLE);
        titleRight.setText(text);
        if (iconRes != -1) {
            titleRight.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        }
        titleRight.setOnClickListener(listener);
        return titleRight;
    }

    protected void hideTitle() {
        titleBar.setVisibility(View.GONE);
    }

    protected abstract void initUI();

    protected abstract void parserIntent(Intent intent);

    protected abstract void initData();

    protected abstract void initEvent();
}
