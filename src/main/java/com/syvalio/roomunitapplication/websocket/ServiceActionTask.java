/*
 * Carries one queued plugin call to the connection service by starting it with intents. Replies
 * come back later as broadcasts that DataBroadcastReceiver handles with the callbacks stored here.
 */
package com.syvalio.roomunitapplication.websocket;

import android.content.Intent;

import com.syvalio.roomunitapplication.e2e.ConnectionService;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

class ServiceActionTask implements Runnable {
    final ServiceWebsocketHandler owner;
    final CallbackContext callback;
    final JSONArray data;
    final String action;

    ServiceActionTask(final ServiceWebsocketHandler owner, final String action, final CallbackContext callback, final JSONArray data) {
        this.owner = owner;
        this.action = action;
        this.callback = callback;
        this.data = data;
    }

    @Override
    public void run() {
        if ("connect".equals(action)) {
            // Stored before the service starts, so the connection broadcast can find it.
            owner.connectCallback = callback;
            Intent connectIntent = new Intent(owner.context, ConnectionService.class);
            connectIntent.putExtra("Broadcast_Connection", true);
            owner.context.startService(connectIntent);
        } else if ("sendData".equals(action)) {
            // Each send replaces the stored data callback, so incoming messages go to the callback
            // of the latest sendData.
            owner.dataCallback = callback;
            try {
                JSONArray arrayRaw = data.getJSONObject(0).getJSONArray("data");
                byte[] raw = new byte[arrayRaw.length()];

                for (int i = 0; i < arrayRaw.length(); i++) {
                    // Only the low eight bits of each number are kept: 200 becomes -56 and 300
                    // becomes 44. An element that is not an Integer fails the cast.
                    int value = (int) arrayRaw.get(i);
                    byte signedByte = (byte) value;
                    raw[i] = signedByte;
                }

                int msgId = data.getJSONObject(0).getInt("id");
                String destination = data.getJSONObject(0).getString("destination");

                Intent dataIntent = new Intent(owner.context, ConnectionService.class);
                dataIntent.putExtra("raw", raw);
                dataIntent.putExtra("id", msgId);
                dataIntent.putExtra("destination", destination);

                owner.context.startService(dataIntent);
            } catch (Exception e) {
                e.printStackTrace();
                callback.error(e.getMessage());
            }
        }
    }
}
