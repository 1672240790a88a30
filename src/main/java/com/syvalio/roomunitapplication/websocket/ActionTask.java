/*
 * Carries one queued plugin call from the Cordova thread pool to the legacy handler, choosing
 * connect, sendData or disconnect by the action name.
 */
package com.syvalio.roomunitapplication.websocket;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

class ActionTask implements Runnable {
    final LegacyWebsocketHandler owner;
    final CallbackContext callback;
    final JSONArray data;
    final String action;

    ActionTask(final LegacyWebsocketHandler owner, final String action, final JSONArray data, final CallbackContext callback) {
        this.owner = owner;
        this.action = action;
        this.data = data;
        this.callback = callback;
    }

    @Override
    public void run() {
        // An action name matching none of the three does nothing, so its callback never gets a
        // result.
        if ("connect".equals(action)) {
            owner.connect(data, callback);
        } else if ("sendData".equals(action)) {
            owner.sendData(data, callback);
        } else if ("disconnect".equals(action)) {
            owner.disconnect(callback);
        }
    }
}
