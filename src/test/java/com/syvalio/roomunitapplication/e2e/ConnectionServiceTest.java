package com.syvalio.roomunitapplication.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.syvalio.canip.library.core.protocol.ProtocolVersion;
import com.syvalio.canip.library.core.protocol.builder.MessageBuilder;
import com.syvalio.canip.message.Message;
import com.syvalio.canip.message.WriteConfirmMessage;
import com.syvalio.canip.payload.ApSettingsPayload;
import com.syvalio.canip.payload.ApStatusPayload;
import com.syvalio.canip.payload.BasePayload;
import com.syvalio.canip.payload.CodePayload;
import com.syvalio.roomunitapplication.RoomUnitHost;
import com.syvalio.stub.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ConnectionServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final MessageBuilder builder = new MessageBuilder();
    private StandIns standIns;
    private RoomUnitHost host;

    @Before
    public void setUp() throws Exception {
        host = new RoomUnitHost(context);
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
        if (standIns != null) {
            standIns.stop();
        }
    }

    /**
     * The service receives the room unit id and the message as extras; the host's serve later runs
     * these starts in the order they were made.
     */
    private void send(Message message) {
        Intent intent = new Intent(context, ConnectionService.class)
                .putExtra("uuid", RoomUnitHost.DEVICE_UUID).putExtra("canIpMessage", message);
        context.startService(intent);
    }

    /** The payload of the first read reply of the given type, once it has come back. */
    private <T extends BasePayload> T awaitReply(Class<T> type, int count) throws Exception {
        // count is one-based: with count 2 this waits for two matching replies and returns the
        // second.
        host.serveUntil(type.getSimpleName(), () -> replies(type).size() >= count);
        return replies(type).get(count - 1);
    }

    private <T extends BasePayload> java.util.List<T> replies(Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<>();
        for (Message message : host.replies()) {
            // Only WriteConfirmMessage replies are searched, and a reply counts when its payload
            // is an instance of the requested class.
            if (message instanceof WriteConfirmMessage && type.isInstance(((WriteConfirmMessage) message).getPayload())) {
                found.add(type.cast(((WriteConfirmMessage) message).getPayload()));
            }
        }
        return found;
    }

    @Test
    public void connectsAndReadsAndWritesTheRoomUnit() throws Exception {
        standIns = RoomUnitHost.startStandIns();
        host.storeSettings(standIns.uri(), true);

        // The test then waits until a broadcast with Broadcast_Connection true has been seen.
        context.startService(new Intent(context, ConnectionService.class).putExtra("Broadcast_Connection", true));
        host.serveUntil("connection", () -> host.connectionReported(true));

        send(builder.createMessage(ProtocolVersion.VERSION_20, (byte) 1, (short) 0x5404, (byte) 1));
        assertTrue(19.5 == awaitReply(ApStatusPayload.class, 1).getValue());

        send(builder.createMessageWithPayload(ProtocolVersion.VERSION_20, (byte) 1, (short) 0x3413, (byte) 1,
                new CodePayload((short) 225)));
        // The read is started after the write, and its reply must be 22.5, which is the 225
        // written, divided by ten.
        send(builder.createMessage(ProtocolVersion.VERSION_20, (byte) 1, (short) 0x5419, (byte) 1));
        assertTrue(Math.abs(22.5 - awaitReply(ApSettingsPayload.class, 1).getValue()) < 1e-9);
    }

    @Test
    public void aPayloadQueuedWhileDownGoesToItsOwnDestinationOnceUp() throws Exception {
        int port;
        // Opening and closing a socket on port 0 gives a port that was free a moment ago and on
        // which nothing listens now.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Settings without a destination; the next statement names a random other room unit, so a
        // queued payload must keep DEVICE_UUID, the one passed to send.
        host.storeSettings("wss://127.0.0.1:" + port + "/", false);
        // the room unit the settings name is another one
        context.getSharedPreferences("room_unit_widget", 0).edit()
                .putString("connection.event.destinationUuid", UUID.randomUUID().toString()).commit();
        byte[] read = builder.createMessage(ProtocolVersion.VERSION_20, (byte) 1, (short) 0x5404, (byte) 1).toBytes();
        // The frame is a two-byte length, high byte first as ByteBuffer writes by default,
        // followed by the message bytes.
        byte[] frame = ByteBuffer.allocate(2 + read.length).putShort((short) read.length).put(read).array();
        // nothing listens yet, so the payload is queued
        assertFalse(WebSocketManager.getInstance(context).send(7, RoomUnitHost.DEVICE_UUID, frame));

        standIns = StandIns.start(port, RoomUnitHost.KEYS, UUID.fromString(RoomUnitHost.DEVICE_UUID));
        context.startService(new Intent(context, ConnectionService.class).putExtra("Broadcast_Connection", true));

        host.serveUntil("the reply", () -> !replies(ApStatusPayload.class).isEmpty());
        assertTrue(19.5 == replies(ApStatusPayload.class).get(0).getValue());
        // Every data broadcast must carry message id 7, the id passed to send above.
        for (Intent intent : host.broadcasts) {
            if (intent.hasExtra("Broadcast_Data")) {
                assertEquals(7, intent.getIntExtra("Broadcast_Message_Id", 0));
            }
        }
    }

    @Test
    public void reportsTheConnectionDownWhenNothingListens() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        host.storeSettings("wss://127.0.0.1:" + port + "/", true);

        // With nothing on the port, the test expects a down broadcast and never an up one.
        context.startService(new Intent(context, ConnectionService.class).putExtra("Broadcast_Connection", true));

        host.serveUntil("connection down", () -> host.connectionReported(false));
        assertFalse(host.connectionReported(true));
    }
}
