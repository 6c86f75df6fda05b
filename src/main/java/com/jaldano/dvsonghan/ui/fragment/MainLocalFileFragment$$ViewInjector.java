/*
 * Binds MainLocalFileFragment's tab strip and pager by id through ButterKnife's finder, so a
 * layout missing either id fails with the quoted field name in the error. reset clears both
 * references once the view is gone.
 */
package com.jaldano.dvsonghan.ui.fragment;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.jaldano.dvsonghan.R;

public class MainLocalFileFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.jaldano.dvsonghan.ui.fragment.MainLocalFileFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tlTab, "field 'mTabLayout'");
    target.mTabLayout = (TabLayout) view;
    view = finder.findRequiredView(source, R.id.mMainViewPager, "field 'mViewPager'");
    target.mViewPager = (ViewPager) view;
  }

  public static void reset(com.jaldano.dvsonghan.ui.fragment.MainLocalFileFragment target) {
    target.mTabLayout = null;
    target.mViewPager = null;
  }
}
