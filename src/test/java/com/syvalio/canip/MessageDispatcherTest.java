/*
 * Feeds raw bytes to a MessageDispatcher that parses with DefaultMessageFactory and passes each
 * message to a listener that records it. The tests check that the dispatcher splits frames by
 * their two-byte length prefix, whether several frames arrive in one call or one frame arrives
 * over two calls. They also check that a frame of unknown type still reaches the listener, as
 * null.
 */
package com.syvalio.canip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvalio.canip.factory.impl.DefaultMessageFactory;
import com.syvalio.canip.listener.impl.MessageDispatcher;
import com.syvalio.canip.message.Message;
import com.syvalio.canip.message.WriteConfirmMessage;
import com.syvalio.canip.payload.ApSettingsPayload;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The frame's bytes 0 and 12 are the length prefix: 12 more bytes follow, 14 in all. Byte 6 is the
 * message type, and the last two bytes hold 215 low byte first, which parses as 21.5.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageDispatcherTest {

    /** A read reply (type 0x01) of the setpoint 0x5419 holding 21.5, with its length prefix. */
    private static final byte[] SETPOINT_REPLY = {0, 12, 2, 0, 0, 0, 1, 20, 1, 0x54, 0x19, 1, (byte) 0xD7, 0};

    private final List<Message> received = new ArrayList<>();
    private MessageDispatcher dispatcher;

    @Before
    public void setUp() throws Exception {
        // Both listeners and parsing run on the calling thread, since received is checked right
        // after send returns.
        dispatcher = new MessageDispatcher(null, new DefaultMessageFactory());
        dispatcher.addListener("test", (uuid, message) -> received.add(message));
    }

    /**
     * This read reply parses as a WriteConfirmMessage whose ApSettingsPayload holds the setpoint.
     */
    private static double setpointOf(Message message) {
        assertTrue(message instanceof WriteConfirmMessage);
        return ((ApSettingsPayload) ((WriteConfirmMessage) message).getPayload()).getValue();
    }

    @Test
    public void replyFrameReachesTheListener() throws Exception {
        dispatcher.send(null, SETPOINT_REPLY);

        assertEquals(1, received.size());
        assertEquals(21.5, setpointOf(received.get(0)), 1e-9);
    }

    @Test
    public void twoFramesInOneCallBothArrive() throws Exception {
        // Two copies of the frame back to back, 28 bytes in all.
        byte[] two = Arrays.copyOf(SETPOINT_REPLY, SETPOINT_REPLY.length * 2);
        System.arraycopy(SETPOINT_REPLY, 0, two, SETPOINT_REPLY.length, SETPOINT_REPLY.length);

        dispatcher.send(null, two);

        assertEquals(2, received.size());
        assertEquals(21.5, setpointOf(received.get(1)), 1e-9);
    }

    @Test
    public void frameSplitOverTwoCallsIsJoined() throws Exception {
        // Five bytes are less than one whole frame, so nothing may be delivered yet.
        dispatcher.send(null, Arrays.copyOfRange(SETPOINT_REPLY, 0, 5));
        assertEquals(0, received.size());

        // The other nine bytes complete the frame, so it must arrive once, joined with the bytes
        // held back before.
        dispatcher.send(null, Arrays.copyOfRange(SETPOINT_REPLY, 5, SETPOINT_REPLY.length));

        assertEquals(1, received.size());
        assertEquals(21.5, setpointOf(received.get(0)), 1e-9);
    }

    @Test
    public void unknownTypeArrivesAsNull() throws Exception {
        byte[] unknown = SETPOINT_REPLY.clone();
        // Byte 6 holds the message type; 0x11 is one that the factory does not parse.
        unknown[6] = 0x11;

        dispatcher.send(null, unknown);

        assertEquals(1, received.size());
        // The unparsed frame is still delivered, as null, instead of being dropped.
        assertNull(received.get(0));
    }
}
