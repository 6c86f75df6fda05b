package com.jaldano.dvsonghan.ui.fragment;

import android.app.ProgressDialog;

import com.jaldano.dvsonghan.R;

class RemotePagerFragment$4$1 implements Runnable {
  final RemotePagerFragment$4 owner;
  RemotePagerFragment$4$1(RemotePagerFragment$4 owner) { this.owner = owner; }

  @Override
  public void run() {
    owner.fragment.pWaitThumDialog = new ProgressDialog(owner.fragment.getActivity());
    owner.fragment.pWaitThumDialog.setMessage(owner.fragment.getString(R.string.please_wait));

  }
}
