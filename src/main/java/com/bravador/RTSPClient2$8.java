package com.bravador;

import android.view.View;

class RTSPClient2$8 implements Runnable {
    final RTSPClient2 activity;

    RTSPClient2$8(RTSPClient2 activity) {
        this.activity = activity;
    }

    public void run() {
        // INVISIBLE hides both bars but keeps their layout space.
        activity.top_layout.setVisibility(View.INVISIBLE);
        activity.bot_layout.setVisibility(View.INVISIBLE);
    }
}
