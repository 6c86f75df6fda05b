package com.selletor.library.app.ui.fragmet.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base for fragments that inflate their layout and run a fixed set of setup hooks when the view is
 * created.
 */
public abstract class BaseFragment extends Fragment {

    protected AppCompatActivity context;
    protected View fragmentView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflated with a null parent, so layout params declared on the layout's root element are
        // not applied.
        fragmentView = inflater.inflate(initFragmentLayout(), null, false);
        // The hosting activity must be an AppCompatActivity or this cast fails; the field stays
        // null until this view is created.
        context = (AppCompatActivity) getActivity();
        // Views are bound before parserBundle and initData, so both can write to them, and
        // listeners in initEvent see the loaded data.
        initUI(fragmentView);
        // getArguments() is null when no arguments were set, so parserBundle must accept null.
        parserBundle(getArguments());
        initData();
        initEvent();

        return fragmentView;
    }

    /**
     * 初始化相关界面
     */
    protected abstract void initUI(View root);

    /**
     * 该界面初始Layout
     *
     * @return 界面ID
     */
    protected abstract int initFragmentLayout();

    /**
     * 初始化数据
     */
    protected abstract void initData();

    /**
     * 初始化界面监听器
     */
    protected abstract void initEvent();

    /**
     * 解析上一界面的参数
     *
     * @param data 上一界面携带的数据
     */
    protected abstract void parserBundle(Bundle data);

    /**
     * 获取界面所有控件
     */
    public View getMainView() {
        return fragmentView;
    }

    /**
     * start to activity
     *
     * @param toActivity target activity
     */
    protected void startToActivity(Class<?> toActivity) {
        startActivity(new Intent(getActivity(), toActivity));
    }

    /**
     * start to activity with a shared element transition
     *
     * @param toActivity       target activity
     * @param mExtraName       extra name
     * @param mExtra           extra
     * @param sharedElement    share element
     * @param sharedElementName share element name
     */
    protected void startToActivityTransitionAnimation(Class<?> toActivity, String mExtraName, Parcelable mExtra, View sharedElement, String sharedElementName) {
        // Starts the activity with a scene transition; sharedElementName must match the transition
        // name used in the target activity.
        ActivityCompat.startActivity(getActivity(),
                new Intent(getActivity(), toActivity).putExtra(mExtraName, mExtra),
                ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), sharedElement, sharedElementName).toBundle());
    }


    /**
     * 得到Application上下文
     */
    protected Context getApplicationContext() {
        // Only valid after onCreateView has assigned the context field.
        return this.context.getApplicationContext();
    }


    /**
     * 设置Id对应View的监听事件
     *
     * @param viewId 控件的Id
     * @param onClick      监听事件
     * @return 根据控件的Id返回View, 可以另做他用
     */
    protected View OnClickByViewId(int viewId, View.OnClickListener onClick) {
        // Searches only this fragment's inflated view; the id must exist there or setting the
        // listener fails.
        View view = fragmentView.findViewById(viewId);
        view.setOnClickListener(onClick);
        return view;
    }

}
