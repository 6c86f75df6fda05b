/*
 * Binds the fragment's no-data image and grid view out of an inflated layout, then clears them
 * again. inject looks up each view by id as a required view and casts it into the target field,
 * and reset sets both fields back to null.
 */
package com.jaldano.dvsonghan.ui.fragment;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.jaldano.dvsonghan.R;

public class RemoteVideoFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.jaldano.dvsonghan.ui.fragment.RemoteVideoFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.image_no_data, "field 'mImageNoData'");
    target.mImageNoData = (ImageView) view;
    view = finder.findRequiredView(source, R.id.gridView, "field 'mGridView'");
    target.mGridView = (GridView) view;
  }

  public static void reset(com.jaldano.dvsonghan.ui.fragment.RemoteVideoFragment target) {
    target.mImageNoData = null;
    target.mGridView = null;
  }
}
