/*
 * Entry point of the websocket Cordova plugin. Each call goes to the in-app TLS handler on API 19
 * and below, and to the service-based handler on newer devices.
 */
package com.syvalio.roomunitapplication.websocket;

import android.os.Build;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

/**
 * Cordova plugin for websocket communication
 */
public class Websocket extends CordovaPlugin
{
    /**
     * Both handlers are created, but only the one chosen by isLegacyDevice is initialised and
     * used.
     */
    ServiceWebsocketHandler modernHandler = new ServiceWebsocketHandler();
    LegacyWebsocketHandler legacyHandler = new LegacyWebsocketHandler();

    private boolean isLegacyDevice()
    {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
    {
        return isLegacyDevice() ? legacyHandler.execute(action, args, callbackContext) : modernHandler.execute(action, args, callbackContext);
    }

    @Override
    public void initialize(final CordovaInterface cordova, final CordovaWebView webView)
    {
        super.initialize(cordova, webView);

        if (isLegacyDevice()) {
            legacyHandler.initialise(cordova, webView);
        } else {
            modernHandler.initialise(cordova, webView);
        }
    }

    @Override
    public void onDestroy()
    {
        // Only the legacy handler has teardown to run here.
        if (isLegacyDevice()) {
            legacyHandler.destroy();
        }
        super.onDestroy();
    }
}
