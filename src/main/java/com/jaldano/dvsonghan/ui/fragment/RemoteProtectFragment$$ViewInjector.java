/*
 * Binds the fragment's no-data image and grid views by resource id, and nulls both fields again on
 * reset.
 */
package com.jaldano.dvsonghan.ui.fragment;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.jaldano.dvsonghan.R;

public class RemoteProtectFragment$$ViewInjector {
  /**
   * findRequiredView fails when an id is missing, and its last argument names the field in that
   * error.
   */
  public static void inject(ButterKnife.Finder finder, final com.jaldano.dvsonghan.ui.fragment.RemoteProtectFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.image_no_data, "field 'mImageNoData'");
    target.mImageNoData = (ImageView) view;
    view = finder.findRequiredView(source, R.id.gridView, "field 'mGridView'");
    target.mGridView = (GridView) view;
  }

  public static void reset(com.jaldano.dvsonghan.ui.fragment.RemoteProtectFragment target) {
    target.mImageNoData = null;
    target.mGridView = null;
  }
}
