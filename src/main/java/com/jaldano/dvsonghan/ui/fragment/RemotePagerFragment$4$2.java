package com.jaldano.dvsonghan.ui.fragment;

class RemotePagerFragment$4$2 implements Runnable {
  final RemotePagerFragment$4 owner;
  RemotePagerFragment$4$2(RemotePagerFragment$4 owner) { this.owner = owner; }

  @Override
  public void run() {
    owner.fragment.pWaitThumDialog.dismiss();
  }
}
