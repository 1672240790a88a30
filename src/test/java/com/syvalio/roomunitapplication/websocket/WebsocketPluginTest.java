/*
 * Drives the Websocket Cordova plug-in through execute calls, the way the JS bridge does, against
 * servers started by RoomUnitHost.startStandIns. Each test stores connection settings in the host,
 * gets the plug-in from a freshly set-up MainActivity, and records plug-in results in
 * RecordingCallback objects. host.serveUntil then pumps the host until a named condition on those
 * results holds. The connect callback is kept open and later carries events. On the default path,
 * replies to sendData arrive on that call's own callback; on the SDK 19 path they arrive on the
 * connect callback. Tests that lower SDK_INT or swap the BouncyCastle provider rely on tearDown to
 * put both back.
 */
package com.syvalio.roomunitapplication.websocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.syvalio.canip.factory.impl.DefaultMessageFactory;
import com.syvalio.canip.library.core.protocol.ProtocolVersion;
import com.syvalio.canip.library.core.protocol.builder.MessageBuilder;
import com.syvalio.canip.message.WriteConfirmMessage;
import com.syvalio.canip.payload.ApStatusPayload;
import com.syvalio.roomunitapplication.RoomUnitHost;
import com.syvalio.roomunitapplication.remeha.MainActivity;
import com.syvalio.stub.RoomUnitStub;
import com.syvalio.stub.StandIns;

import org.apache.cordova.CordovaAccess;
import org.apache.cordova.CordovaAccess.RecordingCallback;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.UUID;

/**
 * The Websocket plug-in as the JS bridge reaches it, against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WebsocketPluginTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read when JUnit builds the instance for a test, before the test changes anything, so
     * tearDown can write back the real level after a test forces 19.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    /**
     * null when no BouncyCastle provider was registered at construction; in that case tearDown
     * leaves it removed.
     */
    private final Provider bouncyCastle = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
    private RoomUnitHost host;
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        host = new RoomUnitHost(context);
    }

    @After
    public void tearDown() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        // Removing first and then adding makes the registered provider the one captured in the
        // field, whatever the test inserted at position 1; addProvider appends it at the end of
        // the list.
        Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
        if (bouncyCastle != null) {
            Security.addProvider(bouncyCastle);
        }
        host.stop();
        if (standIns != null) {
            standIns.stop();
        }
    }

    private CordovaPlugin websocket() {
        // Each call builds and sets up a new MainActivity, so a test that needs one plug-in across
        // several actions keeps the returned reference.
        return CordovaAccess.plugin(Robolectric.buildActivity(MainActivity.class).setup().get(), "Websocket");
    }

    /**
     * Plug-in actions take their single argument object as the first element of the JSON array.
     */
    private static JSONArray args(JSONObject argument) {
        return new JSONArray().put(argument);
    }

    /**
     * An empty argument array makes the plug-in connect with what storeSettings saved, unlike the
     * SDK 19 path, which passes an argument object.
     */
    private RecordingCallback connect(CordovaPlugin plugin) throws Exception {
        RecordingCallback callback = new RecordingCallback();
        plugin.execute("connect", new JSONArray(), callback);
        return callback;
    }

    @Test
    public void connectReportsTheConnectionEstablished() throws Exception {
        standIns = RoomUnitHost.startStandIns();
        host.storeSettings(standIns.uri(), true);

        RecordingCallback callback = connect(websocket());

        host.serveUntil("connection-established", () -> callback.has(PluginResult.Status.OK, "connection-established"));
        // The connect result keeps its callback, so later events can still be sent to it.
        assertTrue(callback.results.get(0).getKeepCallback());
    }

    @Test
    public void connectWithTheRemoteNodeDownGivesAnError() throws Exception {
        // Binding port 0 takes a free port, and closing it at once leaves nothing listening there,
        // so the connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            host.storeSettings("wss://127.0.0.1:" + socket.getLocalPort() + "/", true);
        }

        RecordingCallback callback = connect(websocket());

        host.serveUntil("an error", () -> callback.has(PluginResult.Status.ERROR, ""));
    }

    /**
     * Waits until some result mentions "id":id, then scans every result in order and returns the
     * first whose message is a JSON array starting with an object of that id. Every recorded
     * message must parse that way, or the parse or getInt throws before a match is found.
     */
    private JSONObject messageReceived(RecordingCallback callback, int id) throws Exception {
        host.serveUntil("message-received " + id, () -> callback.has(PluginResult.Status.OK, "\"id\":" + id));
        for (PluginResult result : callback.results) {
            JSONObject message = new JSONArray(result.getMessage()).getJSONObject(0);
            if (message.getInt("id") == id) {
                return message;
            }
        }
        throw new AssertionError("no message " + id);
    }

    /**
     * Bytes go in as signed Java values, so 0xC8 is stored as -56; the reading side casts getInt
     * back with (byte), giving 0xC8 again.
     */
    private static JSONArray bytes(byte[] data) {
        JSONArray array = new JSONArray();
        for (byte b : data) {
            array.put(b);
        }
        return array;
    }

    @Test
    public void sendDataReachesTheRoomUnitAndTheReplyComesBack() throws Exception {
        standIns = RoomUnitHost.startStandIns();
        host.storeSettings(standIns.uri(), true);
        CordovaPlugin plugin = websocket();
        RecordingCallback connected = connect(plugin);
        // The plug-in must have reported the connection before sendData is called.
        host.serveUntil("connection-established", () -> connected.has(PluginResult.Status.OK, "connection-established"));

        byte[] read = new MessageBuilder().createMessage(ProtocolVersion.VERSION_20, (byte) 1, (short) 0x5404, (byte) 1).toBytes();
        RecordingCallback callback = new RecordingCallback();
        plugin.execute("sendData", args(new JSONObject().put("data", bytes(read)).put("id", 7)
                .put("destination", RoomUnitHost.DEVICE_UUID)), callback);

        JSONObject message = messageReceived(callback, 7);
        assertEquals("message-received", message.getString("message-type"));
        JSONArray data = message.getJSONArray("data");
        byte[] reply = new byte[data.length()];
        for (int i = 0; i < reply.length; i++) {
            reply[i] = (byte) data.getInt(i);
        }
        // The reply, turned back from signed JSON numbers into bytes, must parse as a write
        // confirmation whose payload value is 19.5.
        WriteConfirmMessage parsed = (WriteConfirmMessage) new DefaultMessageFactory().parse(reply);
        assertEquals(19.5, ((ApStatusPayload) parsed.getPayload()).getValue(), 1e-9);
        // The uuid field holds the destination UUID string as an array of its character bytes.
        assertEquals(bytes(RoomUnitHost.DEVICE_UUID.getBytes()).toString(), message.getJSONArray("uuid").toString());

        // a write of 290 bytes: its frame is longer than 255 bytes
        byte[] write = Arrays.copyOf(new byte[] {2, 0, 0, 0, 4, 20, 1, 0x12, 0x34, 1}, 300);
        // The same callback is reused; messageReceived skips the id 7 result because it matches on
        // id.
        plugin.execute("sendData", args(new JSONObject().put("data", bytes(write)).put("id", 8)
                .put("destination", RoomUnitHost.DEVICE_UUID)), callback);
        messageReceived(callback, 8);
        assertEquals(290, standIns.roomUnit.getRegister((short) 0x1234).length);
    }

    private static String base64(byte[] data) {
        // NO_WRAP keeps the encoding on one line inside the JSON string; decoding with
        // Base64.DEFAULT accepts it.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** The connect argument of the path for SDK 19 and below. */
    private JSONObject legacyConnect() throws Exception {
        // standIns must be started before this is called, because the url comes from it.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(RoomUnitHost.KEYS + "/truststore.p12")) {
            trust.load(in, StandIns.PASSWORD.toCharArray());
        }
        // client-identity is the raw app.p12 file and server-certificates is the DER encoding of
        // the certificate under alias ca, both in Base64.
        return new JSONObject()
                .put("client-identity", base64(Files.readAllBytes(Paths.get(RoomUnitHost.KEYS, "app.p12"))))
                .put("server-certificates", base64(trust.getCertificate("ca").getEncoded()))
                .put("url", standIns.uri())
                .put("headers", new JSONObject().put("X-Client", "legacy"));
    }

    @Test
    public void legacyPathConnectsSendsReceivesAndDisconnects() throws Exception {
        standIns = RoomUnitHost.startStandIns();
        // on SDK 19 the PKCS12 provider gives keys without a key password, as the plug-in asks
        Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
        // Position 1 puts BouncyCastle ahead of the other providers, so it serves the PKCS12
        // lookups.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        // Set before websocket() builds the activity, so the plug-in takes the SDK 19 path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        CordovaPlugin plugin = websocket();

        RecordingCallback connection = new RecordingCallback();
        plugin.execute("connect", args(legacyConnect()), connection);
        host.serveUntil("connection-established", () -> connection.has(PluginResult.Status.OK, "connection-established"));

        // application data for a session the room unit does not know: it answers with a reset
        UUID me = UUID.randomUUID();
        UUID roomUnit = UUID.fromString(RoomUnitHost.DEVICE_UUID);
        // 16 bytes of the room unit UUID, then 16 of a random sender UUID, then 6 more bytes: 38
        // in all.
        byte[] frame = ByteBuffer.allocate(38).putLong(roomUnit.getMostSignificantBits())
                .putLong(roomUnit.getLeastSignificantBits()).putLong(me.getMostSignificantBits())
                .putLong(me.getLeastSignificantBits()).put(new byte[] {23, 3, 1, 0, 1, 0}).array();
        RecordingCallback sent = new RecordingCallback();
        // On this path data goes as a Base64 string with no id or destination, and the reply
        // arrives on the connect callback, not on this one.
        plugin.execute("sendData", args(new JSONObject().put("data", base64(frame))), sent);
        host.serveUntil("sent", () -> sent.has(PluginResult.Status.OK, ""));
        host.serveUntil("message-received", () -> connection.has(PluginResult.Status.OK, "message-received"));
        String received = null;
        // If several results match, the data of the last one is kept.
        for (PluginResult result : connection.results) {
            if (result.getMessage().contains("message-received")) {
                received = new JSONArray(result.getMessage()).getJSONObject(0).getString("data");
            }
        }
        byte[] reset = Base64.decode(received, Base64.DEFAULT);
        // The reset swaps the two UUIDs and carries nothing else: 32 bytes, with the sender first
        // and the room unit second.
        assertArrayEquals(Arrays.copyOfRange(frame, 16, 32), Arrays.copyOfRange(reset, 0, 16));
        assertArrayEquals(Arrays.copyOfRange(frame, 0, 16), Arrays.copyOfRange(reset, 16, 32));
        assertEquals(32, reset.length);

        plugin.execute("disconnect", new JSONArray(), new RecordingCallback());
        // The close arrives as an ERROR on the still-kept connect callback.
        host.serveUntil("connection-closed", () -> connection.has(PluginResult.Status.ERROR, "connection-closed"));

        RecordingCallback noUrl = new RecordingCallback();
        JSONObject withoutUrl = legacyConnect();
        withoutUrl.remove("url");
        plugin.execute("connect", args(withoutUrl), noUrl);
        // A connect argument without url fails on its own callback with the same connection-closed
        // text.
        host.serveUntil("an error", () -> noUrl.has(PluginResult.Status.ERROR, "connection-closed"));
    }
}
