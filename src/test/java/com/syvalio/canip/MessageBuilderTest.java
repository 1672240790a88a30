/*
 * Builds read and write requests with MessageBuilder, turns them into bytes, and parses them back
 * with DefaultMessageFactory. The tests check where the data id, sub index and payload sit in the
 * frame, and that the parsed message keeps the same type and fields. They also check that a write
 * with an empty payload is refused.
 */
package com.syvalio.canip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvalio.canip.factory.impl.DefaultMessageFactory;
import com.syvalio.canip.library.core.protocol.ProtocolVersion;
import com.syvalio.canip.library.core.protocol.builder.MessageBuilder;
import com.syvalio.canip.message.CanIpLongMessage;
import com.syvalio.canip.message.Message;
import com.syvalio.canip.message.ResetMessage;
import com.syvalio.canip.message.WriteMessage;
import com.syvalio.canip.payload.EmptyPayload;
import com.syvalio.canip.payload.WordPayload;

import org.junit.Test;

public class MessageBuilderTest {

    private final MessageBuilder builder = new MessageBuilder();
    private final DefaultMessageFactory factory = new DefaultMessageFactory();

    @Test
    public void readRequestParsesBackToTheSameRead() {
        // A read request for data id 0x5404, sub index 1, on channel 1.
        Message read = builder.createMessage(ProtocolVersion.VERSION_20, (byte) 1, (short) 0x5404, (byte) 1);
        byte[] bytes = read.toBytes();

        // The data id goes high byte first: 0x5404 becomes 0x54 at byte 7 and 0x04 at byte 8.
        assertEquals(0x54, bytes[7] & 0xFF);
        assertEquals(0x04, bytes[8] & 0xFF);
        assertEquals(1, bytes[9]);
        CanIpLongMessage parsed = (CanIpLongMessage) factory.parse(bytes);
        assertTrue(parsed instanceof ResetMessage);
        assertEquals(0x5404, parsed.getDataId());
        assertEquals(1, parsed.getSubIndex());
        // The version number 20 that the builder passes comes back as the sequence.
        assertEquals(20, parsed.getSequence());
        // A read request carries no data, so it parses with an empty payload.
        assertTrue(parsed.getPayload() instanceof EmptyPayload);
    }

    @Test
    public void writeCarriesItsWordPayload() {
        // A write of the word 215 to data id 0x3451, sub index 1.
        Message write = builder.createMessageWithPayload(ProtocolVersion.VERSION_20, (byte) 1, (short) 0x3451, (byte) 1,
                new WordPayload((short) 215));
        byte[] bytes = write.toBytes();

        // The word goes low byte first: 215 is 0xD7 at byte 10 and 0x00 at byte 11.
        assertArrayEquals(new byte[] {(byte) 0xD7, 0x00}, new byte[] {bytes[10], bytes[11]});
        CanIpLongMessage parsed = (CanIpLongMessage) factory.parse(bytes);
        assertTrue(parsed instanceof WriteMessage);
        assertEquals(0x3451, parsed.getDataId());
        assertEquals(1, parsed.getSubIndex());
        assertEquals(215, ((WordPayload) parsed.getPayload()).getValue());
        // Serialising the parsed message again must give back the very same bytes.
        assertArrayEquals(bytes, parsed.toBytes());
    }

    /**
     * The builder call itself must throw here.
     */
    @Test(expected = IllegalArgumentException.class)
    public void writeWithoutPayloadIsRefused() {
        builder.createMessageWithPayload(ProtocolVersion.VERSION_20, (byte) 1, (short) 0x3451, (byte) 1, new EmptyPayload());
    }
}
