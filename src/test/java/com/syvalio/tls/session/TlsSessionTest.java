package com.syvalio.tls.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.syvalio.remote.node.tls.TlsSessionManager;
import com.syvalio.roomunitapplication.RoomUnitHost;
import com.syvalio.stub.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.TrustManagerFactory;

/**
 * The app's TLS session, through its session manager, against a room unit's server engine whose
 * records the test groups into frames.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TlsSessionTest {

    private static final UUID PEER = UUID.fromString(RoomUnitHost.DEVICE_UUID);

    private final TlsSessionManager manager = new TlsSessionManager();
    private final List<byte[]> sentToPeer = new CopyOnWriteArrayList<>();
    private final List<byte[]> delivered = new CopyOnWriteArrayList<>();
    private SSLEngine server;
    private ByteBuffer serverIn;

    private static KeyStore load(String name) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(RoomUnitHost.KEYS + "/" + name)) {
            store.load(in, StandIns.PASSWORD.toCharArray());
        }
        return store;
    }

    @Before
    public void setUp() throws Exception {
        Hashtable<String, String> config = new Hashtable<>();
        config.put("com.syvalio.remote.node.keystore", RoomUnitHost.KEYS + "/app.p12");
        config.put("com.syvalio.remote.node.keystore.password", StandIns.PASSWORD);
        config.put("com.syvalio.remote.node.keystore.key.password", StandIns.PASSWORD);
        config.put("com.syvalio.remote.node.truststore", RoomUnitHost.KEYS + "/truststore.p12");
        config.put("com.syvalio.remote.node.truststore.password", StandIns.PASSWORD);
        config.put("com.syvalio.remote.node.allowed.issuer", "Room Unit Test CA");
        config.put("com.syvalio.remote.node.handshake.timeout.seconds", "60");
        manager.configure(config);
        manager.setTransport((uuid, data) -> sentToPeer.add(data));
        manager.addSession((uuid, data) -> {
            if (data.length > 0) {
                delivered.add(data);
            }
        });
        manager.start();

        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(load("device.p12"), StandIns.PASSWORD.toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(load("truststore.p12"));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        server = context.createSSLEngine();
        server.setUseClientMode(false);
        server.setNeedClientAuth(true);
        server.setEnabledProtocols(new String[] {"TLSv1.1"});
        server.setEnabledCipherSuites(new String[] {"TLS_RSA_WITH_AES_128_CBC_SHA"});
        serverIn = ByteBuffer.allocate(1 << 16);
        server.beginHandshake();
    }

    /** What the app sent so far, in one piece. */
    private byte[] takeSent() throws Exception {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] data : sentToPeer) {
            all.write(data);
        }
        sentToPeer.clear();
        return all.toByteArray();
    }

    /** The server engine reads the app's bytes and gives the records it writes back, in one frame. */
    private byte[] serve(byte[] fromApp) throws Exception {
        serverIn.put(fromApp).flip();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer record = ByteBuffer.allocate(server.getSession().getPacketBufferSize());
        ByteBuffer plain = ByteBuffer.allocate(server.getSession().getApplicationBufferSize());
        while (true) {
            HandshakeStatus status = server.getHandshakeStatus();
            if (status == HandshakeStatus.NEED_TASK) {
                server.getDelegatedTask().run();
            } else if (status == HandshakeStatus.NEED_WRAP) {
                record.clear();
                server.wrap(ByteBuffer.allocate(0), record);
                out.write(record.array(), 0, record.position());
            } else if (serverIn.hasRemaining() && server.unwrap(serverIn, plain).bytesConsumed() > 0) {
                continue;
            } else {
                break;
            }
        }
        serverIn.compact();
        return out.toByteArray();
    }

    private byte[] record(byte[] plain) throws Exception {
        ByteBuffer record = ByteBuffer.allocate(server.getSession().getPacketBufferSize());
        server.wrap(ByteBuffer.wrap(plain), record);
        byte[] bytes = new byte[record.position()];
        record.flip().get(bytes);
        return bytes;
    }

    /** Runs the handshake up to the server's last flight, which it gives without sending it. */
    private byte[] handshakeUntilTheServersLastFlight() throws Exception {
        manager.deliverData(PEER, new byte[] {1, 2, 3});
        byte[] flight = serve(takeSent());
        manager.sendData(PEER, flight);
        return serve(takeSent());
    }

    private void awaitDelivered(int count) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (delivered.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    @Test
    public void dataInTheFrameOfTheLastHandshakeRecordIsDelivered() throws Exception {
        byte[] last = handshakeUntilTheServersLastFlight();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(last);
        frame.write(record(new byte[] {7, 8, 9}));

        manager.sendData(PEER, frame.toByteArray());

        awaitDelivered(1);
        assertTrue(delivered.size() == 1);
        assertArrayEquals(new byte[] {7, 8, 9}, delivered.get(0));
    }

    @Test
    public void everyRecordOfOneFrameIsDelivered() throws Exception {
        manager.sendData(PEER, handshakeUntilTheServersLastFlight());
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(record(new byte[] {1}));
        frame.write(record(new byte[] {2}));
        frame.write(record(new byte[] {3}));

        manager.sendData(PEER, frame.toByteArray());

        awaitDelivered(3);
        assertTrue(delivered.size() == 3);
        assertArrayEquals(new byte[] {3}, delivered.get(2));
    }
}
