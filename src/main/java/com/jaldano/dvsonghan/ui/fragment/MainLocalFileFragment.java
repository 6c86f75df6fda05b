/*
 * Shows a three-page local file browser: a fixed TabLayout over a ViewPager of
 * LocalAllFileFragment pages typed picture, record and protect. BaseFragment drives initUI, which
 * injects the views, and then initData, which builds the pages before styling the tabs. Tab icons
 * come from tabImg, where column 0 is the selected image and column 1 the idle one. Each tab's tag
 * holds its index, so the selection listener can map a tab back to its page and its icon row.
 */
package com.jaldano.dvsonghan.ui.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.selletor.library.app.adapter.MyFrageStatePagerAdapter;
import com.selletor.library.app.ui.fragmet.base.BaseFragment;
import com.selletor.library.app.utils.UIUtil;
import com.jaldano.dvsonghan.R;

import java.util.ArrayList;
import java.util.List;

public class MainLocalFileFragment extends BaseFragment implements
		TabLayout.OnTabSelectedListener {

	private static MainLocalFileFragment instance = null;

	@InjectView(R.id.tlTab)
	TabLayout mTabLayout;
	@InjectView(R.id.mMainViewPager)
	ViewPager mViewPager;

	private MyFrageStatePagerAdapter mAdapter;
	private List<Fragment> fragments;

	private int[][] tabImg = new int[][] {
			{ R.drawable.ic_tab_img_a, R.drawable.ic_tab_img_b },
			{ R.drawable.ic_tab_video_a, R.drawable.ic_tab_video_b },
			{ R.drawable.ic_tab_lock_a, R.drawable.ic_tab_lock_b } };

	public static MainLocalFileFragment getInstance() {
		if (instance == null) {
			instance = new MainLocalFileFragment();
		}
		return instance;
	}

	private void initTabLayout() {
		mTabLayout.setTabMode(TabLayout.MODE_FIXED);
		mTabLayout.setSelectedTabIndicatorHeight(UIUtil.getTranslateHeight(6));
		mTabLayout.setSelectedTabIndicatorColor(getResources().getColor(
				R.color.colorPrimary));
	}

	private void initViewPager() {
		fragments = new ArrayList<Fragment>();

		fragments.add(new LocalAllFileFragment().setType("picture"));
		fragments.add(new LocalAllFileFragment().setType("record"));
		fragments.add(new LocalAllFileFragment().setType("protect"));

		mAdapter = new MyFrageStatePagerAdapter(getChildFragmentManager(),
				fragments);

		mViewPager.setAdapter(mAdapter);
		// A limit of 3 keeps every other page alive, so with three pages none is destroyed while
		// swiping.
		mViewPager.setOffscreenPageLimit(3);
		// 使tabLayout和ViewPager关联
		mTabLayout.setupWithViewPager(mViewPager);
		// setupWithViewPager builds the tabs from the adapter, so this listener and the icon loop
		// must come after it; onTabSelected then switches the page itself.
		mTabLayout.setOnTabSelectedListener(this);

		// Starts with tab 0 drawn as selected and the others idle, and tags each tab with its
		// index; the adapter must yield at least tabImg.length (3) tabs or getTabAt returns null.
		for (int i = 0; i < tabImg.length; i++) {
			if (i == 0) {
				mTabLayout.getTabAt(i).setIcon(tabImg[i][0]).setTag(i);
			} else {
				mTabLayout.getTabAt(i).setIcon(tabImg[i][1]).setTag(i);
			}
		}

	}

	@Override
	protected void initUI(View rootView) {
		ButterKnife.inject(this, rootView);
	}

	@Override
	protected void parserBundle(Bundle savedInstanceState) {

	}

	@Override
	protected void initData() {
		initViewPager();
		initTabLayout();
	}

	@Override
	protected void initEvent() {

	}

	@Override
	protected int initFragmentLayout() {
		return R.layout.fragment_file;
	}

	/**
	 * Fragment 视图销毁时调用。
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Nulls the injected views after the view is destroyed, so the retained instance keeps no
		// reference to them.
		ButterKnife.reset(this);
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {

		// The tag is the index set in initViewPager, so tapping a tab tagged 1 shows page 1.
		mViewPager.setCurrentItem((Integer) tab.getTag());
		TabLayout.Tab mTab = null;
		// Repaints every tab: selecting tag 2 gives tab 2 tabImg[2][0] and gives tabs 0 and 1
		// their idle images.
		for (int i = 0; i < mTabLayout.getTabCount(); i++) {
			mTab = mTabLayout.getTabAt(i);
			if (mTab != null) {
				if (i == (Integer) tab.getTag()) {
					tab.setIcon(tabImg[i][0]);
				} else {
					mTab.setIcon(tabImg[i][1]);
				}
			}
		}
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {

	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {

	}
}
