/*
 * Tears down the legacy connection on its own thread when the plugin is destroyed: it stops the
 * ping scheduler, closes the socket and drops the client reference.
 */
package com.syvalio.roomunitapplication.websocket;

import android.util.Log;

class DisconnectTask implements Runnable {
    private static final String TAG = "WebsocketProxy-Plugin";

    final LegacyWebsocketHandler owner;

    DisconnectTask(LegacyWebsocketHandler owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Log.i(TAG, "----------------------- Running disconnect thread -----------------------");
        if (owner.pingExecutor != null) {
            Log.i(TAG, "----------------------- Shutting down ping executor -----------------------");
            owner.pingExecutor.shutdownNow();
        }
        if (owner.client != null) {
            owner.client.close();
        }
        // Unlike disconnect, no plugin result is sent here.
        owner.client = null;
    }
}
