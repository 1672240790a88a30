/*
 * Forwards the websocket library's events to the legacy handler. Open and close become
 * connection-established and connection-closed results, each message becomes a message-received
 * result, and errors end the connect callback. It also drives the keep-alive: a PingTask is
 * scheduled ten seconds after opening and ten seconds after each pong, so pings continue only
 * while pongs keep coming.
 */
package com.syvalio.roomunitapplication.websocket;

import android.util.Log;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.PluginResult;
import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;

class ProxyWebSocketClient extends org.java_websocket.client.WebSocketClient {
    private static final String TAG = "WebsocketProxy-Plugin";

    final LegacyWebsocketHandler owner;

    public ProxyWebSocketClient(LegacyWebsocketHandler owner, URI serverURI, org.java_websocket.drafts.Draft draft, Map headers, int connectTimeout) {
        super(serverURI, draft, headers, connectTimeout);
        this.owner = owner;
    }

    @Override
    public void onWebsocketPong(WebSocket conn, Framedata f) {
        Log.i(TAG, "----------------------- Received a pong message -----------------------");

        // Null after disconnect, in which case no further ping is scheduled.
        if (owner.pingExecutor != null) {
            owner.pingExecutor.schedule(new PingTask(owner), 10, TimeUnit.SECONDS);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // Cleared first, so a PingTask already scheduled skips its ping.
        owner.connected = false;
        Log.i(TAG, "Connection closed" + " with code: " + code + ", reason: " + reason + " remote: " + remote);

        if (owner.connectCallback != null) {
            final PluginResult result = new PluginResult(PluginResult.Status.ERROR, owner.buildConnectionClosed());
            // keepCallback false ends the JavaScript callback, and clearing connectCallback
            // afterwards stops later events from reaching it.
            result.setKeepCallback(false);
            owner.connectCallback.sendPluginResult(result);
        } else {
            Log.d(TAG, "----------------------- Callbackcontext is null -----------------------");
        }
        owner.connectCallback = null;
    }

    @Override
    public void onError(Exception e) {
        Log.e(TAG, "ERROR on WebSocketClient: ", e);
        // sendError sends nothing when connectCallback is already null, so an error after a close
        // adds no second result.
        owner.sendError(owner.connectCallback);
    }

    @Override
    public void onMessage(String message) {
        Log.i(TAG, message);
        // Text frames are turned into bytes with the platform default charset and sent down the
        // binary path, so JavaScript receives base64 in both cases.
        onMessage(ByteBuffer.wrap(message.getBytes()));
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        Log.i(TAG, bytes.toString());
        Log.d(TAG, "Received message");
        if (owner.connectCallback != null) {
            final PluginResult result = new PluginResult(PluginResult.Status.OK, owner.buildMessageReceived(bytes.array()));
            result.setKeepCallback(true);
            owner.connectCallback.sendPluginResult(result);
        } else {
            Log.d(TAG, "----------------------- Callbackcontext is null -----------------------");
        }
    }

    @Override
    public void onOpen(org.java_websocket.handshake.ServerHandshake h) {
        owner.connected = true;
        Log.i(TAG, "WebsocketProxy connected");

        if (owner.connectCallback != null) {
            final PluginResult result = new PluginResult(PluginResult.Status.OK, owner.buildConnectionEstablished());
            // Kept open because the same callback later receives messages and the final close.
            result.setKeepCallback(true);
            owner.connectCallback.sendPluginResult(result);
        } else {
            Log.d(TAG, "----------------------- Callbackcontext is null -----------------------");
        }

        if (owner.pingExecutor != null) {
            owner.pingExecutor.schedule(new PingTask(owner), 10, TimeUnit.SECONDS);
        }
    }
}
