package com.syvalio.roomunitapplication.websocket;

import android.util.Log;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.PluginResult;

class ProxyWebSocketClient extends org.b.a.a_2 {
    private static final String TAG = "WebsocketProxy-Plugin";

    final LegacyWebsocketHandler owner;

    public ProxyWebSocketClient(LegacyWebsocketHandler owner, URI serverURI, org.b.b.a_2 draft, Map headers, int connectTimeout) {
        super(serverURI, draft, headers, connectTimeout);
        this.owner = owner;
    }

    @Override
    public void a() {
        Log.i(TAG, "----------------------- Received a pong message -----------------------");

        if (owner.pingExecutor != null) {
            owner.pingExecutor.schedule(new PingTask(owner), 10, TimeUnit.SECONDS);
        }
    }

    @Override
    public void a(int code, String reason, boolean remote) {
        owner.connected = false;
        Log.i(TAG, "Connection closed" + " with code: " + code + ", reason: " + reason + " remote: " + remote);

        if (owner.connectCallback != null) {
            final PluginResult result = new PluginResult(PluginResult.Status.ERROR, owner.buildConnectionClosed());
            result.setKeepCallback(false);
            owner.connectCallback.sendPluginResult(result);
        } else {
            Log.d(TAG, "----------------------- Callbackcontext is null -----------------------");
        }
        owner.connectCallback = null;
    }

    @Override
    public void a(Exception e) {
        Log.e(TAG, "ERROR on WebSocketClient: ", e);
        owner.sendError(owner.connectCallback);
    }

    @Override
    public void a(String message) {
        Log.i(TAG, message);
        a(ByteBuffer.wrap(message.getBytes()));
    }

    @Override
    public void a(ByteBuffer bytes) {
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
    public void a(org.b.e.h h) {
        owner.connected = true;
        Log.i(TAG, "WebsocketProxy connected");

        if (owner.connectCallback != null) {
            final PluginResult result = new PluginResult(PluginResult.Status.OK, owner.buildConnectionEstablished());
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
