/*
 * Wires MainVideoCameraFragment's views. ivFab and ivRemoteFile are stored in fields, and all
 * three of ivFab, ivRemoteFile and rlInto forward their clicks to target.onClick, which tells them
 * apart by view id. rlInto gets only a listener and no field, so reset clears just the two image
 * fields.
 */
package com.jaldano.dvsonghan.ui.fragment;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.jaldano.dvsonghan.R;

public class MainVideoCameraFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.jaldano.dvsonghan.ui.fragment.MainVideoCameraFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ivFab, "field 'ivFab' and method 'onClick'");
    target.ivFab = (ImageView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.ivRemoteFile, "field 'ivRemoteFile' and method 'onClick'");
    target.ivRemoteFile = (ImageView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    // rlInto is looked up only to attach the click listener; a layout without it still fails as a
    // required view.
    view = finder.findRequiredView(source, R.id.rlInto, "method 'onClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
  }

  public static void reset(com.jaldano.dvsonghan.ui.fragment.MainVideoCameraFragment target) {
    target.ivFab = null;
    target.ivRemoteFile = null;
  }
}
