/*
 * Stand-in for the remote node: a websocket relay over TLS on loopback. Each binary frame is
 * [receiver uuid][sender uuid][data]; it goes, unchanged, to the connection or device registered
 * under the receiver uuid. A connection is registered under the sender uuid of the frames it sends.
 */
package com.syvalio.stub;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.CustomSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

public class RemoteNodeStub extends WebSocketServer {

    /** A device behind the node; it gets the data of each frame addressed to it. */
    public interface Device {
        void receive(UUID sender, byte[] data);
    }

    private final Map<UUID, WebSocket> connections = new ConcurrentHashMap<>();
    private final Map<UUID, Device> devices = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    /**
     * Port 0 takes a free port; getPort() tells which after start().
     */
    public RemoteNodeStub(int port, SSLContext sslContext) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
        // this websocket server's TLS layer predates TLSv1.3; TLSv1 is what clients of SDK 19 and
        // below speak
        setWebSocketFactory(new CustomSSLWebSocketServerFactory(sslContext,
                new String[] {"TLSv1.2", "TLSv1.1", "TLSv1"}, null));
    }

    public void register(UUID uuid, Device device) {
        devices.put(uuid, device);
    }

    /**
     * Starts the server and waits until it listens.
     */
    public void startAndWait() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("remote node did not start");
        }
    }

    static UUID uuidAt(byte[] frame, int offset) {
        ByteBuffer buffer = ByteBuffer.wrap(frame, offset, 16);
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    static byte[] frame(UUID receiver, UUID sender, byte[] data) {
        return ByteBuffer.allocate(32 + data.length)
                .putLong(receiver.getMostSignificantBits()).putLong(receiver.getLeastSignificantBits())
                .putLong(sender.getMostSignificantBits()).putLong(sender.getLeastSignificantBits())
                .put(data).array();
    }

    /**
     * Hands a frame to the device or connection registered under its receiver uuid; a frame for an
     * unknown receiver is dropped.
     */
    public void forward(byte[] frame) {
        UUID receiver = uuidAt(frame, 0);
        Device device = devices.get(receiver);
        WebSocket connection = connections.get(receiver);
        if (device != null) {
            device.receive(uuidAt(frame, 16), Arrays.copyOfRange(frame, 32, frame.length));
        } else if (connection != null && connection.isOpen()) {
            connection.send(frame);
        }
    }

    @Override
    public void onMessage(WebSocket connection, ByteBuffer message) {
        byte[] frame = new byte[message.remaining()];
        message.get(frame);
        if (frame.length >= 32) {
            connections.put(uuidAt(frame, 16), connection);
            forward(frame);
        }
    }

    @Override
    public void onMessage(WebSocket connection, String message) {
        // heartbeats
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        connections.values().remove(connection);
    }

    @Override
    public void onError(WebSocket connection, Exception ex) {
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
