package com.bravador;

import android.widget.Toast;

import com.jaldano.dvsonghan.R;

class RTSPClient2$33$1 implements Runnable {
    final RTSPClient2$33 owner;

    RTSPClient2$33$1(RTSPClient2$33 owner) {
        this.owner = owner;
    }

    public void run() {
        // Dismisses the progress dialog first, then shows the short failure toast.
        owner.activity.closeProgressDialog();
        Toast.makeText(owner.activity, this.owner.activity.getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
    }
}
