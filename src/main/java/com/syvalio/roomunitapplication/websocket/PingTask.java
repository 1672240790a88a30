/*
 * Sends one ping when the legacy connection is marked open. The next ping is scheduled only when
 * the pong arrives, so a skipped ping ends the cycle.
 */
package com.syvalio.roomunitapplication.websocket;

import android.util.Log;

class PingTask implements Runnable {
    private static final String TAG = "WebsocketProxy-Plugin";

    final LegacyWebsocketHandler owner;

    PingTask(LegacyWebsocketHandler owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.connected) {
            Log.i(TAG, "----------------------- Sending a ping message -----------------------");
            owner.client.sendPing();
        } else {
            Log.i(TAG, "----------------------- WebsocketProxy not connected, not sending a ping message -----------------------");
        }
    }
}
