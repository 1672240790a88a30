/*
 * Drives TlsSessionManager with a transport that records every byte array it would send to the
 * peer and an observer that records close and error reports as strings. Each test that needs a
 * session first delivers outgoing data, which must produce a ClientHello, and clears both records.
 * It then feeds raw TLS records into sendData as if the peer had sent them, and checks what went
 * out and what was reported.
 */
package com.syvalio.remote.node.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvalio.roomunitapplication.RoomUnitHost;
import com.syvalio.stub.StandIns;
import com.syvalio.tls.session.SessionObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TlsSessionManager.sendData's branches for what the peer sends in.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TlsSessionManagerTest {

    private static final UUID PEER = UUID.fromString(RoomUnitHost.DEVICE_UUID);

    private final TlsSessionManager manager = new TlsSessionManager();
    private final List<byte[]> sentToPeer = new CopyOnWriteArrayList<>();
    private final List<String> reported = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // a handshake that has not finished at once counts as timed out
        manager.configure(RoomUnitHost.tlsSettings("0"));
        // The transport ignores the connection id, so the tests see what was sent but not to which
        // peer.
        manager.setTransport((uuid, data) -> sentToPeer.add(data));
        manager.addSession((uuid, data) -> { });
        manager.addListener(new SessionObserver() {
            @Override
            public void onSessionClosed(UUID sessionId) {
                reported.add("closed " + sessionId);
            }

            @Override
            public void onSessionError(UUID sessionId) {
                reported.add("error " + sessionId);
            }
        });
    }

    /**
     * A TLS record starts with a five-byte header of type, two version bytes and two length bytes;
     * type 22 is a handshake record, and a first handshake byte of 1 marks a ClientHello.
     */
    private static boolean isClientHello(byte[] record) {
        return record.length > 5 && record[0] == 22 && record[5] == 1;
    }

    /** Sending to the peer opens a session, whose ClientHello goes out. */
    private void startSession() throws Exception {
        manager.deliverData(PEER, new byte[] {0, 1, 2});
        // Three bytes of outgoing data must open a session, and the last record sent must be its
        // ClientHello.
        assertTrue(isClientHello(sentToPeer.get(sentToPeer.size() - 1)));
        // Clearing both lists lets each test's assertions see only what its own sendData call
        // caused.
        sentToPeer.clear();
        reported.clear();
    }

    @Test
    public void emptyFrameClearsTheSessionAndReportsIt() throws Exception {
        startSession();

        // The only report expected for an empty frame is a close of this session.
        manager.sendData(PEER, new byte[0]);

        assertEquals(List.of("closed " + PEER), reported);
        // with the session gone, application data now asks the peer to reset
        manager.sendData(PEER, new byte[] {23, 3, 2, 0, 1, 0});
        // A zero-length array sent back is the reset request.
        assertEquals(0, sentToPeer.get(0).length);
    }

    @Test
    public void helloRequestStartsANewSession() throws Exception {
        startSession();

        // A handshake record of length 4 whose handshake type is 0, the TLS HelloRequest; the old
        // session must be reported closed and exactly one new ClientHello sent.
        manager.sendData(PEER, new byte[] {22, 3, 2, 0, 4, 0, 0, 0, 0});

        assertEquals(List.of("closed " + PEER), reported);
        assertEquals(1, sentToPeer.size());
        assertTrue(isClientHello(sentToPeer.get(0)));
    }

    @Test
    public void applicationDataForAnUnknownSessionAsksThePeerToReset() throws Exception {
        manager.sendData(PEER, new byte[] {23, 3, 2, 0, 1, 0});

        assertEquals(1, sentToPeer.size());
        assertEquals(0, sentToPeer.get(0).length);
        assertTrue(reported.isEmpty());

        // also while another connection has a session
        startSession();
        UUID other = UUID.randomUUID();
        manager.sendData(other, new byte[] {23, 3, 2, 0, 1, 0});
        assertEquals(1, sentToPeer.size());
        assertEquals(0, sentToPeer.get(0).length);
    }

    @Test
    public void aFrameTooShortForAHandshakeHeaderIsNoHello() throws Exception {
        startSession();

        // Three bytes end before the five-byte record header does, so there is no handshake type
        // to read, and nothing may be sent or reported.
        manager.sendData(PEER, new byte[] {22, 3, 2});

        assertTrue(sentToPeer.isEmpty());
        assertTrue(reported.isEmpty());
    }

    @Test
    public void aPeerThatSendsOnlyItsOwnCertificateIsTrusted() throws Exception {
        KeyStore device = StandIns.load(RoomUnitHost.KEYS + "/device.p12");
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(StandIns.load(RoomUnitHost.KEYS + "/truststore.p12"));
        // The test passes when checkServerTrusted throws nothing for a chain of one certificate
        // with "RSA" as the authentication type.
        SubjectTrustManager trustManager = new SubjectTrustManager(manager, (X509TrustManager) factory.getTrustManagers()[0], PEER);

        // the room unit's certificate alone, issued by the allowed "Room Unit Test CA"
        trustManager.checkServerTrusted(new X509Certificate[] {(X509Certificate) device.getCertificate("device")}, "RSA");
    }
}
