package com.bravador;

import java.util.TimerTask;

final class RTSPClient$41 extends TimerTask {
    RTSPClient$41() {}

    /**
     * Feeding pauses at two or fewer queued frames and resumes only once more than 90 have built
     * up. At most one frame is passed per tick.
     */
    public void run() {
        if ((!RTSPClient.video_Queue.isEmpty()) && (RTSPClient.mPlayer != null)) {
            if (RTSPClient.video_Queue.size() <= 2) {
                RTSPClient.isVideoNeedSleep = true;
            } else if (RTSPClient.video_Queue.size() > 90) {
                RTSPClient.isVideoNeedSleep = false;
            }
            if (!RTSPClient.isVideoNeedSleep) {
                try {
                    RTSPClient.mPlayer.setVideoData(RTSPClient.video_Queue.take());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
