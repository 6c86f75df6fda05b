package com.bravador;

import android.view.View;

class RTSPClient2$7 implements Runnable {
    final RTSPClient2 activity;

    RTSPClient2$7(RTSPClient2 activity) {
        this.activity = activity;

    }

    public void run() {
        // Shows the top and bottom bars together.
        activity.top_layout.setVisibility(View.VISIBLE);
        activity.bot_layout.setVisibility(View.VISIBLE);
    }
}
