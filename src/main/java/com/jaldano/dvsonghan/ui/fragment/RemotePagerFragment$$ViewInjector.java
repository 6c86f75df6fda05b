/*
 * Copies the four views that RemotePagerFragment marks with @InjectView out of a root view into
 * its fields, and nulls them again on reset. inject must run before the fragment uses those
 * fields.
 */
package com.jaldano.dvsonghan.ui.fragment;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.jaldano.dvsonghan.R;

public class RemotePagerFragment$$ViewInjector {
  /**
   * Each lookup fails if the id is absent from source, and the quoted field name appears in the
   * error. The result is then cast to the field's type.
   */
  public static void inject(ButterKnife.Finder finder, final com.jaldano.dvsonghan.ui.fragment.RemotePagerFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tlTab, "field 'mTabLayout'");
    target.mTabLayout = (TabLayout) view;
    view = finder.findRequiredView(source, R.id.mMainViewPager, "field 'mViewPager'");
    target.mViewPager = (ViewPager) view;
    view = finder.findRequiredView(source, R.id.ll_progress, "field 'll_progress'");
    target.ll_progress = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.wait_progress, "field 'wait_progress'");
    target.wait_progress = (ProgressBar) view;
  }

  /**
   * Clears all four view references so the fragment holds no views after its view is destroyed.
   */
  public static void reset(com.jaldano.dvsonghan.ui.fragment.RemotePagerFragment target) {
    target.mTabLayout = null;
    target.mViewPager = null;
    target.ll_progress = null;
    target.wait_progress = null;
  }
}
