/*
 * Runs the websocket inside the app over TLS with a client certificate, for devices that take the
 * legacy path. execute hands each call to the Cordova thread pool as an ActionTask, which calls
 * connect, sendData or disconnect. connect parses the payload, builds a ProxyWebSocketClient
 * through createClient and starts it. That client's callbacks then report open, message and close
 * events through connectCallback and keep pings going on pingExecutor. The fields client,
 * connectCallback, pingExecutor and connected are shared by pool threads, the websocket's threads,
 * the ping scheduler and the destroy thread.
 */
package com.syvalio.roomunitapplication.websocket;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.channels.NotYetConnectedException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LegacyWebsocketHandler {
    private static final String TAG = "WebsocketProxy-Plugin";

    private static final String[] legacyCipherSuites = new String[]{
            "TLS_RSA_WITH_AES_128_CBC_SHA",         //0x002F
            "TLS_RSA_WITH_AES_256_CBC_SHA",         //0x0035
            "TLS_DHE_RSA_WITH_AES_256_CBC_SHA"      //0x0039
    };
    private static final String[] cipherSuites = new String[]{
            "TLS_RSA_WITH_AES_128_CBC_SHA",         //0x002F
            "TLS_RSA_WITH_AES_256_CBC_SHA",         //0x0035
            "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",     //0x0039
            "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA"    //0xC014
    };
    private static final String[] tls1Protocols = new String[]{"TLSv1"};
    private static final String[] tls1AndTls11Protocols = new String[]{"TLSv1", "TLSv1.1"};
    private static final String[] tls11Protocols = new String[]{"TLSv1.1"};

    /**
     * Set by connect and cleared by disconnect or DisconnectTask; null means no socket exists,
     * which sendData reports as an error.
     */
    org.java_websocket.client.WebSocketClient client;
    /**
     * JavaScript callback for connection events and received messages; it stays open across many
     * results until a close or error result clears it.
     */
    CallbackContext connectCallback;
    /**
     * Created anew by each connect; the client's open and pong handlers schedule pings on it.
     */
    ScheduledExecutorService pingExecutor;
    /**
     * Set true in onOpen and false in onClose; PingTask sends only while it is true.
     */
    boolean connected;
    private CordovaInterface cordova;

    /**
     * Builds the client without connecting it. It loads the base64 PKCS12 identity as key
     * material, builds a trust store from only the listed base64 X.509 server certificates, and
     * attaches an unconnected TLS socket limited to the chosen protocols and suites. Any decoding,
     * keystore or certificate failure propagates to connect as an exception.
     */
    private org.java_websocket.client.WebSocketClient createClient(final URI uri, final Map headers, final String identity, final String[] serverCertificates, final boolean runInTestMode) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        Log.i(TAG, "=============================================================================");
        Log.i(TAG, "SDK level: " + Build.VERSION.SDK_INT);

        String[] enabledTlsProtocols;
        String[] enabledCipherSuites;

        // API 20 and 21 get TLSv1 and TLSv1.1 with four suites. API 22 and up get TLSv1.1 only.
        // Anything older gets TLSv1 with the three legacy suites. Websocket routes here only when
        // SDK_INT is at most 19, so through the plugin the last branch is the one taken.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            enabledTlsProtocols = tls1AndTls11Protocols;
            enabledCipherSuites = cipherSuites;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            enabledTlsProtocols = tls11Protocols;
            enabledCipherSuites = cipherSuites;
        } else {
            enabledTlsProtocols = tls1Protocols;
            enabledCipherSuites = legacyCipherSuites;
        }

        Log.i(TAG, "Android version: " + Build.VERSION.RELEASE);
        Log.d(TAG, "Run in test mode: " + runInTestMode);
        Log.d(TAG, "Identity: <redacted>");
        Log.d(TAG, "Server certificates: " + Arrays.toString(serverCertificates));

        // Invalid base64 makes Base64.decode throw IllegalArgumentException, which connect's catch
        // also reports as an error.
        final byte[] base64Identity = Base64.decode(identity, Base64.DEFAULT);
        final InputStream identityInputStream = new ByteArrayInputStream(base64Identity);

        final KeyStore keyStore = java.security.KeyStore.getInstance("PKCS12");
        keyStore.load(identityInputStream, "password".toCharArray());
        final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, null);

        Log.d(TAG, "KeyStore size: " + keyStore.size());

        // Loading with a null stream creates an empty store, so the trust managers see only the
        // certificates added below.
        final KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, "password".toCharArray());

        final CertificateFactory cf = CertificateFactory.getInstance("X.509");
        for (final String serverCertificate : serverCertificates) {
            final byte[] buffer = Base64.decode(serverCertificate, Base64.DEFAULT);
            final InputStream certificateInputStream = new ByteArrayInputStream(buffer);
            final X509Certificate x509Certificate = (X509Certificate) cf.generateCertificate(certificateInputStream);

            // The alias is the subject name plus the start date, so two certificates sharing both
            // overwrite one another and only the last is kept.
            trustStore.setCertificateEntry(x509Certificate.getSubjectX500Principal().getName() + " " + x509Certificate.getNotBefore().toString(),
                    x509Certificate);

        }

        final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);

        Log.d(TAG, "TrustStore size: " + trustStore.size());

        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);

        final ProxyWebSocketClient client = new ProxyWebSocketClient(this, uri, new org.java_websocket.drafts.Draft_6455(), headers, 0);
        // The socket is left unconnected so protocols and suites can be set before the library
        // connects through it.
        final Socket unconnectedSocket = sslContext.getSocketFactory().createSocket();
        // If the factory returns anything other than an SSLSocket, no socket is set and the client
        // keeps its own default socket.
        if (unconnectedSocket instanceof SSLSocket) {
            final SSLSocket sslSocket = (SSLSocket) unconnectedSocket;
            // On API 26 and later the socket's own defaults replace the SDK-based choice above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                enabledTlsProtocols = sslSocket.getEnabledProtocols();
                enabledCipherSuites = sslSocket.getEnabledCipherSuites();
            }

            Log.d(TAG, "enabled TLS Protocols: " + Arrays.toString(enabledTlsProtocols));
            Log.d(TAG, "enabled CipherSuites: " + Arrays.toString(enabledCipherSuites));

            sslSocket.setEnabledCipherSuites(enabledCipherSuites);
            sslSocket.setEnabledProtocols(enabledTlsProtocols);

            client.setSocket(sslSocket);
        }

        return client;
    }

    /**
     * Wraps the whole payload, base64 without line breaks, in a one-element message-received
     * array; on failure the array comes back empty.
     */
    JSONArray buildMessageReceived(final byte[] data) {
        final JSONArray jsonArray = new JSONArray();
        try {
            final JSONObject jsonObj = new JSONObject();
            jsonObj.put("message-type", "message-received");
            jsonObj.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
            jsonArray.put(jsonObj);
        } catch (Exception e) {
            Log.e(TAG, "----------------------- JSONException -----------------------", e);
        }
        return jsonArray;
    }

    /**
     * Copies only string-valued entries of the optional headers object; for {"A":"x","B":5} only A
     * is added. A missing or null headers entry adds nothing.
     */
    private void addHeaders(final Map headers, final JSONObject jsonObject) throws JSONException {
        if (!jsonObject.isNull("headers")) {
            final JSONObject jsonHeaders = jsonObject.getJSONObject("headers");
            final Iterator<String> iterator = jsonHeaders.keys();
            while (iterator.hasNext()) {
                final String key = iterator.next();
                if (jsonHeaders.get(key) instanceof String) {
                    final String value = (String) jsonHeaders.get(key);
                    headers.put(key, value);
                    Log.d(TAG, "Add header: " + key + " " + value);
                }
            }
        } else {
            Log.d(TAG, "No headers found in payload: headers");
        }
    }

    /**
     * Sends one final connection-closed error and ends the JavaScript callback. connectCallback is
     * cleared first, so a second call, or a later onError, finds it null and sends nothing. The
     * result goes to the argument, which connect and onError pass as the current connect callback.
     */
    void sendError(final CallbackContext callbackContext) {
        Log.d(TAG, "sendError");
        if (connectCallback != null) {
            connectCallback = null;
            final PluginResult result = new PluginResult(PluginResult.Status.ERROR, buildConnectionClosed());
            result.setKeepCallback(false);
            callbackContext.sendPluginResult(result);
        } else {
            Log.d(TAG, "----------------------- Callbackcontext is null -----------------------");
        }
    }

    /**
     * Records the callback, creates the ping scheduler and reads url, client-identity,
     * comma-separated server-certificates, optional headers and runInTestMode from the first array
     * element. It then builds and starts the client. It returns true only when starting did not
     * throw; the connection outcome arrives later through onOpen or onError.
     */
    boolean connect(final JSONArray data, final CallbackContext callbackContext) {
        Log.i(TAG, "----------------------- Got connect msg -----------------------");

        pingExecutor = Executors.newScheduledThreadPool(1);
        connectCallback = callbackContext;

        final Map headers = new HashMap();
        String identity;
        String serverCertificatesString;
        String[] serverCertificates;
        String url;
        boolean runInTestMode;

        try {
            final JSONObject jsonObject = data.getJSONObject(0);
            serverCertificatesString = jsonObject.getString("server-certificates");
            // "a,b" gives two certificate strings; each must be base64 on its own, since
            // createClient decodes them one by one.
            serverCertificates = serverCertificatesString != null ? serverCertificatesString.split(",") : new String[0];
            runInTestMode = jsonObject.has("runInTestMode") ? jsonObject.getBoolean("runInTestMode") : false;
            identity = jsonObject.getString("client-identity");
            url = jsonObject.getString("url");

            addHeaders(headers, jsonObject);
        } catch (JSONException e) {
            Log.e(TAG, "Failed parsing payload", e);
            // getString throws when a key is missing, so a payload without url, client-identity or
            // server-certificates ends here with an error result and false.
            sendError(callbackContext);
            return false;
        }

        Log.i(TAG, "----------------------- Opening websocket -----------------------");

        boolean connectSuccess = true;
        try {
            final URI uri = URI.create(url);
            Log.i(TAG, "Connecting to " + url);
            client = createClient(uri, headers, identity, serverCertificates, runInTestMode);
            // connect starts the library's connection thread and returns without waiting for the
            // handshake.
            client.connect();
        } catch (Exception e) {
            connectSuccess = false;
            Log.e(TAG, "Opening websocket failed", e);
            sendError(callbackContext);
        }

        return connectSuccess;
    }

    final JSONArray buildConnectionEstablished() {
        final JSONArray jsonArray = new JSONArray();
        try {
            final JSONObject jsonObj = new JSONObject();
            jsonObj.put("message-type", "connection-established");
            jsonArray.put(jsonObj);
        } catch (JSONException e) {
            Log.e(TAG, "----------------------- JSONException -----------------------", e);
        }
        return jsonArray;
    }

    /**
     * Stops pinging, closes the socket if one exists and sends a final result without a payload.
     * The result is OK when there was a client to close and ERROR otherwise, for example after a
     * failed connect.
     */
    final boolean disconnect(final CallbackContext callbackContext) {

        Log.i(TAG, "----------------------- Disconnecting! -----------------------");

        boolean isSuccess = false;
        if (pingExecutor != null) {
            Log.i(TAG, "----------------------- Shutting down ping executor -----------------------");
            pingExecutor.shutdownNow();
            pingExecutor = null;
        }

        if (client != null) {
            client.close();
            isSuccess = true;
        }
        client = null;
        callbackContext.sendPluginResult(new PluginResult(isSuccess ? PluginResult.Status.OK : PluginResult.Status.ERROR));
        return isSuccess;
    }

    /**
     * Decodes the base64 data field of the first array element and sends it as one binary frame.
     * Every result, OK or ERROR, keeps the callback open, so one JavaScript callback can serve
     * repeated sends.
     */
    final boolean sendData(final JSONArray data, final CallbackContext callbackContext) {

        Log.i(TAG, "----------------------- Send data -----------------------");

        boolean isSuccess = false;

        // With no client, for example before connect or after disconnect, the send is reported as
        // an error straight away.
        if (client == null) {
            PluginResult result = new PluginResult(PluginResult.Status.ERROR);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        } else {
            final String base64Data;
            try {
                base64Data = data.getJSONObject(0).getString("data");
            } catch (JSONException e) {
                PluginResult result = new PluginResult(PluginResult.Status.ERROR);
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
                return isSuccess;
            }

            final byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);

            try {
                client.send(bytes);
                PluginResult result = new PluginResult(PluginResult.Status.OK);
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
                isSuccess = true;
            } catch (NotYetConnectedException e) {
                Log.e(TAG, "Error sending data", e);
                PluginResult result = new PluginResult(PluginResult.Status.ERROR);
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            } catch (org.java_websocket.exceptions.WebsocketNotConnectedException e) {
                Log.e(TAG, "Error sending data", e);
                PluginResult result = new PluginResult(PluginResult.Status.ERROR);
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }
        }

        return isSuccess;
    }

    final JSONArray buildConnectionClosed() {
        final JSONArray jsonArray = new JSONArray();
        try {
            final JSONObject jsonObj = new JSONObject();
            jsonObj.put("message-type", "connection-closed");
            jsonArray.put(jsonObj);
        } catch (JSONException e) {
            Log.e(TAG, "----------------------- JSONException -----------------------", e);
        }
        return jsonArray;
    }

    /**
     * Runs DisconnectTask on a new thread, so the caller returns without waiting for the teardown;
     * no result is sent.
     */
    public void destroy() {
        Log.d(TAG, "----------------------- Destroying -----------------------");
        Thread thread = new Thread(new DisconnectTask(this));
        thread.start();
    }

    public void initialise(final CordovaInterface cordova, final CordovaWebView webView) {
        Log.i(TAG, "----------------------- Initialising -----------------------");
        this.cordova = cordova;
    }

    /**
     * Always returns true at once, telling Cordova the action was accepted; any results arrive
     * later from ActionTask on a pool thread. initialise must have run first, because cordova is
     * null until then.
     */
    public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) {
        Log.i(TAG, "----------------------- Received action: " + action + " -----------------------");

        cordova.getThreadPool().execute(new ActionTask(this, action, data, callbackContext));

        return true;
    }
}
