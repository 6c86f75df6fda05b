package com.bravador;

import android.os.Message;
import android.util.Log;

final class RTSPClient$42 extends Thread {
    RTSPClient$42() {}

    /**
     * Posts message 102 once a second. Stops when mPlayer becomes null.
     */
    public void run() {
        while (RTSPClient.mPlayer != null) {
            Message msg = RTSPClient.messageHandler.obtainMessage(102);
            RTSPClient.messageHandler.sendMessage(msg);
            Log.d("Preview", "renew fps");
            try {
                sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
