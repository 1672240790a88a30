/*
 * Stand-in for a room unit behind the remote node: the TLS server side of the app's session
 * (client certificates required, TLSv1.1 with TLS_RSA_WITH_AES_128_CBC_SHA) and a register map
 * that answers the app's CAN-IP frames. A read (type 0x00) gets a type 0x01 reply with the value
 * held for its data id; a write (type 0x04) is stored and gets a type 0x05 reply. A written manual
 * (0x3413) or override (0x3451) temperature becomes the setpoint (0x5419).
 */
package com.syvalio.stub;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;

public class RoomUnitStub implements RemoteNodeStub.Device {

    public static final short SETPOINT = 0x5419;
    public static final short ROOM_TEMPERATURE = 0x5404;
    public static final short CONTROL_MODE = 0x5410;
    public static final short ACTIVE_SCHEDULE = 0x3458;
    public static final short MANUAL_TEMPERATURE = 0x3413;
    public static final short OVERRIDE_TEMPERATURE = 0x3451;

    private final UUID uuid;
    private final RemoteNodeStub node;
    private final SSLContext sslContext;
    private final Map<Short, byte[]> registers = new ConcurrentHashMap<>();
    private final Map<UUID, Session> sessions = new HashMap<>();

    public RoomUnitStub(UUID uuid, RemoteNodeStub node, SSLContext sslContext) {
        this.uuid = uuid;
        this.node = node;
        this.sslContext = sslContext;
        setTemperature(SETPOINT, 20.0);
        setTemperature(ROOM_TEMPERATURE, 19.5);
        registers.put(CONTROL_MODE, new byte[] {1}); // manual
        registers.put(ACTIVE_SCHEDULE, new byte[] {0});
        // every day of the three schedules: 06:00, 08:00, 12:00, 17:00, 22:00 and 23:50
        byte[] day = {6, (byte) 0xC8, 0x50, 36, (byte) 0xD2, 0x50, 48, (byte) 0xC8, 0x50, 72,
                (byte) 0xD2, 0x50, 102, (byte) 0xBE, 0x50, (byte) 132, (byte) 0xB4, 0x50, (byte) 143};
        for (short id = 0x3431; id <= 0x3445; id++) {
            registers.put(id, day.clone());
        }
        node.register(uuid, this);
    }

    /** Stores a temperature as the room unit does: little-endian tenths. */
    public void setTemperature(short dataId, double temperature) {
        short tenths = (short) Math.round(temperature * 10);
        registers.put(dataId, new byte[] {(byte) tenths, (byte) (tenths >> 8)});
    }

    public double getTemperature(short dataId) {
        byte[] value = registers.get(dataId);
        return (short) ((value[0] & 0xFF) | (value[1] << 8)) / 10.0;
    }

    public void setRegister(short dataId, byte[] value) {
        registers.put(dataId, value);
    }

    public byte[] getRegister(short dataId) {
        return registers.get(dataId);
    }

    /**
     * Answers one CAN-IP frame (without its length prefix), or gives null for a type it ignores.
     */
    byte[] answer(byte[] request) {
        short dataId = (short) (((request[7] & 0xFF) << 8) | (request[8] & 0xFF));
        byte[] reply;
        if (request[4] == 0x00) {
            byte[] value = registers.getOrDefault(dataId, new byte[0]);
            reply = Arrays.copyOf(request, 10 + value.length);
            System.arraycopy(value, 0, reply, 10, value.length);
            reply[4] = 0x01;
        } else if (request[4] == 0x04) {
            byte[] value = Arrays.copyOfRange(request, 10, request.length);
            registers.put(dataId, value);
            if (dataId == MANUAL_TEMPERATURE || dataId == OVERRIDE_TEMPERATURE) {
                registers.put(SETPOINT, value);
            }
            reply = Arrays.copyOf(request, 10);
            reply[4] = 0x05;
        } else {
            return null;
        }
        return ByteBuffer.allocate(2 + reply.length).putShort((short) reply.length).put(reply).array();
    }

    @Override
    public synchronized void receive(UUID sender, byte[] data) {
        if (data.length == 0) {
            // the app asks to drop its session
            sessions.remove(sender);
            return;
        }
        Session session = sessions.get(sender);
        // a plain ClientHello fills its record; an encrypted Finished may only start like one
        boolean clientHello = data[0] == 22 && data.length > 8 && data[5] == 1
                && ((data[3] & 0xFF) << 8 | (data[4] & 0xFF))
                        == 4 + ((data[6] & 0xFF) << 16 | (data[7] & 0xFF) << 8 | (data[8] & 0xFF));
        try {
            if (session == null || clientHello) {
                if (!clientHello) {
                    // data for a session this unit does not know: ask the app to reset it
                    send(sender, new byte[0]);
                    return;
                }
                session = new Session(sender);
                sessions.put(sender, session);
            }
            session.receive(data);
        } catch (SSLException e) {
            sessions.remove(sender);
            send(sender, new byte[0]);
        }
    }

    private void send(UUID receiver, byte[] data) {
        node.forward(RemoteNodeStub.frame(receiver, uuid, data));
    }

    /** One TLS session with one app. */
    private class Session {
        private final UUID peer;
        private final SSLEngine engine;
        private ByteBuffer inbound;
        private final ByteBuffer application;
        private final ByteBuffer outbound;
        private final ByteArrayOutputStream flight = new ByteArrayOutputStream();
        private ByteBuffer plain = ByteBuffer.allocate(0);

        Session(UUID peer) throws SSLException {
            this.peer = peer;
            engine = sslContext.createSSLEngine();
            engine.setUseClientMode(false);
            engine.setNeedClientAuth(true);
            engine.setEnabledProtocols(new String[] {"TLSv1.1"});
            engine.setEnabledCipherSuites(new String[] {"TLS_RSA_WITH_AES_128_CBC_SHA"});
            inbound = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
            application = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
            outbound = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
            engine.beginHandshake();
        }

        void receive(byte[] data) throws SSLException {
            if (inbound.remaining() < data.length) {
                inbound.flip();
                inbound = ByteBuffer.allocate(inbound.remaining() + data.length).put(inbound);
            }
            inbound.put(data);
            inbound.flip();
            while (true) {
                HandshakeStatus status = engine.getHandshakeStatus();
                if (status == HandshakeStatus.NEED_TASK) {
                    Runnable task;
                    while ((task = engine.getDelegatedTask()) != null) {
                        task.run();
                    }
                } else if (status == HandshakeStatus.NEED_WRAP) {
                    wrap(ByteBuffer.allocate(0));
                } else if (!inbound.hasRemaining()) {
                    break;
                } else {
                    application.clear();
                    SSLEngineResult result = engine.unwrap(inbound, application);
                    if (result.getStatus() != SSLEngineResult.Status.OK) {
                        break;
                    }
                    application.flip();
                    if (application.hasRemaining()) {
                        onPlaintext();
                    }
                }
            }
            inbound.compact();
        }

        /** The records of one flight (ChangeCipherSpec and Finished) leave in one frame. */
        private void wrap(ByteBuffer source) throws SSLException {
            outbound.clear();
            SSLEngineResult result = engine.wrap(source, outbound);
            flight.write(outbound.array(), 0, outbound.position());
            if (result.getHandshakeStatus() != HandshakeStatus.NEED_WRAP && flight.size() > 0) {
                send(peer, flight.toByteArray());
                flight.reset();
            }
        }

        /** Reads the 2-byte length-prefixed frames and answers each in one record. */
        private void onPlaintext() throws SSLException {
            plain = ByteBuffer.allocate(plain.remaining() + application.remaining()).put(plain).put(application);
            plain.flip();
            while (plain.remaining() >= 2) {
                int length = plain.getShort(plain.position()) & 0xFFFF;
                if (plain.remaining() < 2 + length) {
                    break;
                }
                plain.getShort();
                byte[] request = new byte[length];
                plain.get(request);
                byte[] reply = request.length >= 10 ? answer(request) : null;
                if (reply != null) {
                    wrap(ByteBuffer.wrap(reply));
                }
            }
        }
    }
}
