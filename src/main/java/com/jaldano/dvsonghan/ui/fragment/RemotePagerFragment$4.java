package com.jaldano.dvsonghan.ui.fragment;

class RemotePagerFragment$4 implements Runnable {
  final RemotePagerFragment fragment;
  RemotePagerFragment$4(RemotePagerFragment fragment) { this.fragment = fragment; }

  @Override
  public void run() {
    if (fragment.downloadFileUtil != null) {
      fragment.downloadFileUtil.setForceStopFlag(true);
    }
    fragment.getActivity().runOnUiThread(new RemotePagerFragment$4$1(this));
    boolean isCheckThumbnail = true;
    int whileCount = 0;
    while (isCheckThumbnail) {
      if (fragment.downloadFileUtil.getDownloadState() == 4 ||
        fragment.downloadFileUtil.getDownloadState() == 0) {
        fragment.getActivity().runOnUiThread(new RemotePagerFragment$4$2(this));
        break;
      } else {
        if (whileCount == 100) {
          break;
        }
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        whileCount++;
      }
    }
  }
}
