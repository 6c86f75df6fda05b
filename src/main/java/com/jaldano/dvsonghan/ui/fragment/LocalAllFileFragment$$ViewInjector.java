/*
 * Binds and clears the two view fields of LocalAllFileFragment. inject looks up the no-data image
 * and the list view by id in source and casts them, and reset sets both fields back to null.
 */
package com.jaldano.dvsonghan.ui.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.jaldano.dvsonghan.R;

public class LocalAllFileFragment$$ViewInjector {
  /**
   * findRequiredView fails instead of returning null when the id is absent from source.
   */
  public static void inject(ButterKnife.Finder finder, final LocalAllFileFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.image_no_data, "field 'imageNoData'");
    target.imageNoData = (ImageView) view;
    view = finder.findRequiredView(source, R.id.listView, "field 'listView'");
    target.listView = (ListView) view;
  }

  public static void reset(LocalAllFileFragment target) {
    target.imageNoData = null;
    target.listView = null;
  }
}
