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
import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;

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

    @Before
    public void setUp() throws Exception {
        manager.configure(RoomUnitHost.tlsSettings("60"));
        manager.setTransport((uuid, data) -> sentToPeer.add(data));
        manager.addSession((uuid, data) -> {
            // Empty deliveries are dropped, so the counts include only real data.
            if (data.length > 0) {
                delivered.add(data);
            }
        });
        manager.start();

        // the room unit stand-in's own keys
        server = StandIns.sslContext(RoomUnitHost.KEYS, "device.p12").createSSLEngine();
        server.setUseClientMode(false);
        // The server asks for a client certificate, so the handshake needs the app's key from its
        // settings.
        server.setNeedClientAuth(true);
        // One protocol and one suite are pinned on the server, so the app must accept them for the
        // handshake to finish.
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
        // Cleared so that the next call returns only newer output.
        sentToPeer.clear();
        return all.toByteArray();
    }

    /** The server engine reads the app's bytes and gives the records it writes back, in one frame. */
    private byte[] serve(byte[] fromApp) throws Exception {
        // compact leaves serverIn in write mode, so bytes of a partial record from an earlier call
        // stay in front of the new ones.
        serverIn.put(fromApp).flip();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer record = ByteBuffer.allocate(server.getSession().getPacketBufferSize());
        ByteBuffer plain = ByteBuffer.allocate(server.getSession().getApplicationBufferSize());
        while (true) {
            // Runs delegated tasks, wraps handshake records into out, and unwraps input while the
            // engine consumes some; it stops when none of these makes progress. Decrypted
            // application data in plain is not looked at.
            HandshakeStatus status = server.getHandshakeStatus();
            if (status == HandshakeStatus.NEED_TASK) {
                server.getDelegatedTask().run();
            } else if (status == HandshakeStatus.NEED_WRAP) {
                record.clear();
                // An empty source makes wrap produce only handshake records.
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
        // Needs the server side of the handshake finished, so the result is an encrypted
        // application record.
        server.wrap(ByteBuffer.wrap(plain), record);
        byte[] bytes = new byte[record.position()];
        record.flip().get(bytes);
        return bytes;
    }

    /** Runs the handshake up to the server's last flight, which it gives without sending it. */
    private byte[] handshakeUntilTheServersLastFlight() throws Exception {
        // Plain data for the peer from the app side makes the manager start the handshake as
        // client; the server's reply is then fed back with sendData.
        manager.deliverData(PEER, new byte[] {1, 2, 3});
        byte[] flight = serve(takeSent());
        manager.sendData(PEER, flight);
        // The server's final flight is returned, not sent, so each test decides what shares its
        // frame.
        return serve(takeSent());
    }

    private void awaitDelivered(int count) throws Exception {
        // Polls for up to 10 s, since delivery may come after sendData returns; on timeout it just
        // returns and the assertion fails.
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
        // The {1,2,3} from the app side goes to the server, so the only delivery is the record
        // that shared the frame with the final flight.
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
        // The records are delivered in frame order, so the third holds {3}.
        assertArrayEquals(new byte[] {3}, delivered.get(2));
    }
}
