/*
 * Handles the websocket plugin calls on newer devices by handing the connection to a separate
 * service. execute queues a ServiceActionTask that sends intents to that service. The
 * DataBroadcastReceiver registered in initialise turns the service's local broadcasts into
 * callback results. The two callbacks kept here are set by those tasks and read by the receiver.
 */
package com.syvalio.roomunitapplication.websocket;

import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.syvalio.roomunitapplication.widget.Logger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceWebsocketHandler {
    /**
     * Receives connection status results; set by each connect.
     */
    CallbackContext connectCallback;
    /**
     * Receives incoming messages; replaced by each sendData.
     */
    CallbackContext dataCallback;
    private CordovaInterface cordova;
    Context context;

    final JSONArray buildConnectionEstablished() {
        final JSONArray jsonArray = new JSONArray();
        try {
            final JSONObject jsonObj = new JSONObject();
            jsonObj.put("message-type", "connection-established");
            jsonArray.put(jsonObj);
        } catch (JSONException e) {
            Logger.error("----------------------- JSONException -----------------------", e);
        }
        return jsonArray;
    }

    /**
     * Unlike the legacy version, data goes out as signed byte values rather than base64, with the
     * first two bytes dropped. For example, [1,2,10,-1] becomes [10,-1], and a payload of two
     * bytes or fewer gives an empty array.
     */
    JSONArray buildMessageReceived(final byte[] data) {
        final JSONArray jsonArray = new JSONArray();
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("message-type", "message-received");

            JSONArray bodyJsonArray = new JSONArray();
            // skip the two leading header bytes
            for (int i = 2; i < data.length; i++) {
                bodyJsonArray.put(data[i]);
            }
            jsonObject.put("data", bodyJsonArray);
            jsonArray.put(jsonObject);
        } catch (Exception e) {
            Logger.error("----------------------- JSONException -----------------------", e);
        }

        return jsonArray;
    }

    /**
     * Sends a bare error while keeping the callback open, so later status broadcasts can still use
     * it.
     */
    void sendError(final CallbackContext callbackContext) {
        final PluginResult result = new PluginResult(PluginResult.Status.ERROR);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    public void initialise(final CordovaInterface cordova, final CordovaWebView webView) {
        Logger.info("----------------------- Initialising -----------------------");

        // Must run before execute, because the queued tasks use cordova and context.
        this.cordova = cordova;
        context = webView.getContext();
        IntentFilter filter = new IntentFilter("Broadcast_Action");
        // The receiver hears only Broadcast_Action intents sent through this app's local broadcast
        // manager.
        LocalBroadcastManager.getInstance(context).registerReceiver(new DataBroadcastReceiver(this), filter);
    }

    public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) {
        Logger.error("----------------------- Received action: " + action + " -----------------------");

        cordova.getThreadPool().execute(new ServiceActionTask(this, action, callbackContext, data));
        return true;
    }
}
