/*
 * Binds MainSettingFragment's settings ListView by id, failing with the field name if the layout
 * lacks it. reset nulls that field once the view is destroyed.
 */
package com.jaldano.dvsonghan.ui.fragment;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.jaldano.dvsonghan.R;

public class MainSettingFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.jaldano.dvsonghan.ui.fragment.MainSettingFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.setting_list, "field 'setting_list'");
    target.setting_list = (ListView) view;
  }

  public static void reset(com.jaldano.dvsonghan.ui.fragment.MainSettingFragment target) {
    target.setting_list = null;
  }
}
