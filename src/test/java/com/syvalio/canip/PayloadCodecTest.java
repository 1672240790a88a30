/*
 * Checks the byte codec by decoding hand-built byte arrays through the payload classes and the two
 * factories, reading the typed getters, and encoding again. Most tests end the same way: toBytes
 * must rebuild the input byte for byte. Inputs enter through a payload constructor,
 * DefaultMessageFactory.parse or DefaultPayloadFactory.create, and the factory results are cast to
 * the expected class. Two helpers build inputs: one joins zero-terminated UTF-8 strings, the other
 * copies text to a fixed offset in a prepared array.
 */
package com.syvalio.canip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syvalio.canip.factory.impl.DefaultMessageFactory;
import com.syvalio.canip.factory.impl.DefaultPayloadFactory;
import com.syvalio.canip.message.CanIpListMessage;
import com.syvalio.canip.message.CanIpPeriodicRequest;
import com.syvalio.canip.message.ExtendedWriteMessage;
import com.syvalio.canip.message.GetListResponseMessage;
import com.syvalio.canip.message.SubscriptionMessage;
import com.syvalio.canip.payload.ApStatusPayload;
import com.syvalio.canip.payload.ChannelMapPayload;
import com.syvalio.canip.payload.DataBlockPayload;
import com.syvalio.canip.payload.DeviceInfoPayload;
import com.syvalio.canip.payload.DeviceInfoPayload2;
import com.syvalio.canip.payload.DeviceInfoPayload3;
import com.syvalio.canip.payload.TimestampPayload;
import com.syvalio.payload.codec.MeasurementPayload;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The byte codec's rules, through the payloads and messages that call it.
 */
public class PayloadCodecTest {

    /**
     * Appends a zero byte after every field, so zeroTerminated("ab", "c") gives the five bytes a,
     * b, 0, c, 0; with no fields the result is empty.
     */
    private static byte[] zeroTerminated(String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            text.append(field).append('\0');
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Copies the UTF-8 bytes of the text into target from offset on and leaves the bytes after it
     * as they were; text that does not fit makes arraycopy throw.
     */
    private static void put(byte[] target, int offset, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, target, offset, bytes.length);
    }

    @Test
    public void zeroTerminatedStringsReadBackWhatToBytesWrote() {
        byte[] info = zeroTerminated("ACME", "RU-1", "SN42", "h1", "s2", "hall");
        // Only the round trip is checked here: toBytes must rebuild all six terminated fields,
        // terminators included.
        assertArrayEquals(info, new DeviceInfoPayload(info).toBytes());

        byte[] info2 = zeroTerminated("name", "model", "serial");
        DeviceInfoPayload2 payload2 = new DeviceInfoPayload2(info2);
        assertEquals("name", payload2.getName());
        assertEquals("model", payload2.getModel());
        assertEquals("serial", payload2.getSerial());
        assertArrayEquals(info2, payload2.toBytes());
    }

    @Test
    public void fixedFieldsReadTheirOwnText() {
        // As this test lays the array out, the text fields start at 0, 17, 33 and 41, and two flag
        // bytes sit at 63 and 64, 65 bytes in all.
        byte[] bytes = new byte[65];
        // The 17 characters fill the first field to its last byte with no zero after them, so the
        // getter must stop at the field's end and not read on into "Living room".
        put(bytes, 0, "0123456789abcdefX");
        put(bytes, 17, "Living room");
        put(bytes, 33, "ru-host1");
        put(bytes, 41, "secret");
        // Low byte first, so 0x34 then 0x12 reads as 0x1234.
        bytes[63] = 0x34;
        bytes[64] = 0x12;

        DeviceInfoPayload3 payload = new DeviceInfoPayload3(bytes);

        assertEquals("0123456789abcdefX", payload.getUuid());
        assertEquals("Living room", payload.getDeviceName());
        assertEquals("ru-host1", payload.getHostName());
        assertEquals("secret", payload.getPassword());
        assertEquals(0x1234, payload.getExtraFlags());
    }

    @Test
    public void numbersHonourTheirByteOrder() {
        // little-endian tenths: 0xFF38 is -200, so -20.0 degrees
        assertEquals(-20.0, new ApStatusPayload(new byte[] {0x38, (byte) 0xFF}).getValue(), 1e-9);

        // little-endian milliseconds within the day, then day 1 after the epoch offset
        byte[] time = {0x10, 0x27, 0, 0, 1, 0};
        // Trace: 10000 ms is 0x2710, written low byte first as 0x10, 0x27, 0, 0, and the one day
        // of 86400000 ms sets the day field to 1, so the first constant counts as day zero.
        assertArrayEquals(time, new TimestampPayload(441763200000L + 86400000L + 10000L).toBytes());
        // Decoding and encoding a second time must not drift from the array.
        assertArrayEquals(time, new TimestampPayload(new TimestampPayload(time).toBytes()).toBytes());

        // big-endian device id in an extended write
        byte[] write = {2, 0, 0, 0, 0x0D, 20, 1, 0x34, 0x51, 1, 0x12, 0x34, 7, (byte) 0xD7, 0};
        // The factory picks the message class from the header bytes, so the cast fails if it chose
        // another; the device id is read high byte first from offsets 10 and 11, 0x12 then 0x34.
        ExtendedWriteMessage message = (ExtendedWriteMessage) new DefaultMessageFactory().parse(write);
        assertEquals(0x1234, message.getDeviceId());
        assertArrayEquals(write, message.toBytes());
    }

    @Test
    public void channelMapReadsSixMeasurementTimes() {
        // One count byte, then six entries of three bytes each: 1 + 6 × 3 = 19.
        byte[] bytes = new byte[19];
        bytes[0] = 6;
        for (int i = 0; i < 6; i++) {
            // Only the third byte of each entry is set, to i * 7 + 1, giving 1, 8, 15, 22, 29 and
            // 36.
            bytes[1 + i * 3 + 2] = (byte) (i * 7 + 1);
        }

        ChannelMapPayload payload = (ChannelMapPayload) new DefaultPayloadFactory().create((short) 0x3431, (byte) 1, bytes);
        List entries = payload.getEntries();

        assertEquals(6, entries.size());
        // index 22 is 22 / 6 = 3 hours and 22 % 6 = 4 tens of minutes
        assertEquals(3, ((MeasurementPayload) entries.get(3)).getTime().hour);
        assertEquals(40, ((MeasurementPayload) entries.get(3)).getTime().minutes);
        // The bytes left at zero must come back as zeros too.
        assertArrayEquals(bytes, payload.toBytes());
    }

    @Test
    public void aTimeWithoutADateEncodesBackUnchanged() {
        // 10 s into a day, day zero
        byte[] time = {0x10, 0x27, 0, 0, 0, 0};
        assertArrayEquals(time, new TimestampPayload(time).toBytes());
    }

    @Test
    public void aDataBlockIsAsLongAsItsRangeAndHeader() {
        // addresses 0x100 to 0x10F, step 1, then the 16 bytes
        byte[] block = new byte[28];
        // The 28 bytes are the 16 data bytes of the range after a 12-byte header.
        block[1] = 0x01;
        block[4] = 0x0F;
        block[5] = 0x01;
        block[8] = 1;

        DataBlockPayload payload = (DataBlockPayload) new DefaultPayloadFactory().create((short) 0x5725, (byte) 1, block);

        // getLength must count the header and the data implied by the range, and agree with the
        // length toBytes writes.
        assertEquals(28, payload.getLength());
        assertEquals(payload.toBytes().length, payload.getLength());
    }

    @Test
    public void listsOf128ItemsOrMoreKeepThem() {
        DefaultMessageFactory factory = new DefaultMessageFactory();
        // a list request of 200 five-byte items
        byte[] request = Arrays.copyOf(new byte[] {2, 0, 0, 0, 8, 0, (byte) 200}, 7 + 200 * 5);
        // The count byte is (byte) 200, which is -56 as a signed Java byte, so 200 items come back
        // only if the parser reads it unsigned; the items themselves are all zeros.
        CanIpListMessage list = (CanIpListMessage) factory.parse(request);
        assertEquals(200, list.getItems().size());
        assertArrayEquals(request, list.toBytes());

        // a list response of 128 items, each the room temperature 19.5
        byte[] response = Arrays.copyOf(new byte[] {2, 0, 0, 0, 9, 0, (byte) 128}, 7 + 128 * 10);
        // (byte) 128 is -128 signed, the smallest count a signed read gets wrong; each item is
        // copied into its ten-byte slot at 7 + i * 10.
        for (int i = 0; i < 128; i++) {
            System.arraycopy(new byte[] {1, 0, 0x54, 0x04, 1, 0, 0, 2, (byte) 195, 0}, 0, response, 7 + i * 10, 10);
        }
        GetListResponseMessage reply = (GetListResponseMessage) factory.parse(response);
        assertEquals(128, reply.getItems().size());
        assertArrayEquals(response, reply.toBytes());
    }

    @Test
    public void anUnknownReportModeTakesTheOtherModesBranch() {
        DefaultMessageFactory factory = new DefaultMessageFactory();
        // report mode 5 in a periodic request and in a subscription
        CanIpPeriodicRequest request = (CanIpPeriodicRequest) factory.parse(new byte[] {0, 0, 0x0A, 0, 0, 1, 1, 5, 0, 0, 3});
        // Mode byte 5 has no branch of its own, so the getter returns null and the trigger falls
        // back to -1; the subscription below expects the same pair from its type and period flag.
        assertNull(request.getReportMode());
        assertEquals(-1, request.getTrigger());

        SubscriptionMessage subscription = (SubscriptionMessage) factory.parse(new byte[] {2, 0, 0, 0, 0x0A, 0, 1, 0, 0, 0, 5, 0, 1, 3});
        assertNull(subscription.getSubscriptionType());
        assertEquals(-1, subscription.getPeriodFlag());
    }
}
