package com.bravador;

class RTSPClient$35$2 implements Runnable {
    final RTSPClient$35 owner;

    RTSPClient$35$2(RTSPClient$35 owner) {
        this.owner = owner;
    }

    public void run() {
        // Resumes decoding and lets the timer feed video frames again.
        RTSPClient.bGoDecode = true;
        RTSPClient.isVideoNeedSleep = false;
    }
}
