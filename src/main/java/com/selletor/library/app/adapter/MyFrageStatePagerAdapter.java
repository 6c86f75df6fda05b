/*
 * Serves a list of fragments to a ViewPager, with page i being element i. The list is kept by
 * reference, not copied, so it must not change without the adapter being told.
 */
package com.selletor.library.app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Pages of a ViewPager, one fragment each, in list order.
 */
public class MyFrageStatePagerAdapter extends FragmentStatePagerAdapter {

	private final List<Fragment> fragments;

	public MyFrageStatePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
