/*
 * Turns local broadcasts from the connection service into results for the JavaScript callbacks
 * held by the service-based handler. A broadcast carrying the connection flag goes to the connect
 * callback. Any other broadcast is treated as an incoming message and goes to the data callback,
 * with its message id and destination attached.
 */
package com.syvalio.roomunitapplication.websocket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvalio.roomunitapplication.widget.Logger;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

class DataBroadcastReceiver extends BroadcastReceiver {
    final ServiceWebsocketHandler owner;

    DataBroadcastReceiver(final ServiceWebsocketHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("Broadcast");
        if (intent.hasExtra("Broadcast_Connection")) {
            // When no matching callback has been stored yet by a connect or sendData call, the
            // result is dropped and only a log line is written.
            if ((owner.connectCallback == null)) {
                Logger.debug("Broadcast, connectCallbackContext == null");
            } else {
                if (intent.getBooleanExtra("Broadcast_Connection", false)) {
                    Logger.debug("connection ok");
                    PluginResult result = new PluginResult(PluginResult.Status.OK, owner.buildConnectionEstablished());
                    result.setKeepCallback(true);
                    owner.connectCallback.sendPluginResult(result);
                } else {
                    // A false flag reports an error but keeps the callback open, so a later
                    // successful broadcast can still reach it.
                    owner.sendError(owner.connectCallback);
                }
            }
        } else {
            if ((owner.dataCallback == null)) {
                Logger.debug("Broadcast, dataCallbackContext == null");
            } else {
                byte[] data = intent.getByteArrayExtra("Broadcast_Data");
                JSONArray jsonArray = owner.buildMessageReceived(data);
                try {
                    final int id = intent.getIntExtra("Broadcast_Message_Id", -1);
                    final String destination = intent.getStringExtra("Broadcast_Destination_Id");

                    // If building the message failed, the array is empty and this lookup throws;
                    // the empty array is then still sent below.
                    jsonArray.getJSONObject(0).put("id", id);

                    // The destination id is sent as its string bytes, each a signed number; for
                    // example "AB" becomes [65,66].
                    final byte[] destinationBytes = destination.getBytes();
                    JSONArray destinationArray = new JSONArray();
                    for (int i = 0; i < destinationBytes.length; i++) {
                        destinationArray.put(destinationBytes[i]);
                    }

                    jsonArray.getJSONObject(0).put("uuid", destinationArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                PluginResult result = new PluginResult(PluginResult.Status.OK, jsonArray);
                result.setKeepCallback(true);
                owner.dataCallback.sendPluginResult(result);
            }
        }
    }
}
