package com.syvalio.canip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.syvalio.canip.factory.impl.DefaultMessageFactory;
import com.syvalio.canip.factory.impl.DefaultPayloadFactory;
import com.syvalio.canip.message.ExtendedWriteMessage;
import com.syvalio.canip.payload.ApStatusPayload;
import com.syvalio.canip.payload.ChannelMapPayload;
import com.syvalio.canip.payload.DeviceInfoPayload;
import com.syvalio.canip.payload.DeviceInfoPayload2;
import com.syvalio.canip.payload.DeviceInfoPayload3;
import com.syvalio.canip.payload.TimestampPayload;
import com.syvalio.payload.codec.MeasurementPayload;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The byte codec's rules, through the payloads and messages that call it.
 */
public class PayloadCodecTest {

    private static byte[] zeroTerminated(String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            text.append(field).append('\0');
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void put(byte[] target, int offset, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, target, offset, bytes.length);
    }

    @Test
    public void zeroTerminatedStringsReadBackWhatToBytesWrote() {
        byte[] info = zeroTerminated("ACME", "RU-1", "SN42", "h1", "s2", "hall");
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
        byte[] bytes = new byte[65];
        put(bytes, 0, "0123456789abcdefX");
        put(bytes, 17, "Living room");
        put(bytes, 33, "ru-host1");
        put(bytes, 41, "secret");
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
        assertArrayEquals(time, new TimestampPayload(441763200000L + 86400000L + 10000L).toBytes());
        assertArrayEquals(time, new TimestampPayload(new TimestampPayload(time).toBytes()).toBytes());

        // big-endian device id in an extended write
        byte[] write = {2, 0, 0, 0, 0x0D, 20, 1, 0x34, 0x51, 1, 0x12, 0x34, 7, (byte) 0xD7, 0};
        ExtendedWriteMessage message = (ExtendedWriteMessage) new DefaultMessageFactory().parse(write);
        assertEquals(0x1234, message.getDeviceId());
        assertArrayEquals(write, message.toBytes());
    }

    @Test
    public void channelMapReadsSixMeasurementTimes() {
        byte[] bytes = new byte[19];
        bytes[0] = 6;
        for (int i = 0; i < 6; i++) {
            bytes[1 + i * 3 + 2] = (byte) (i * 7 + 1);
        }

        ChannelMapPayload payload = (ChannelMapPayload) new DefaultPayloadFactory().create((short) 0x3431, (byte) 1, bytes);
        List entries = payload.getEntries();

        assertEquals(6, entries.size());
        // index 22 is 22 / 6 = 3 hours and 22 % 6 = 4 tens of minutes
        assertEquals(3, ((MeasurementPayload) entries.get(3)).getCodeAddress().high);
        assertEquals(40, ((MeasurementPayload) entries.get(3)).getCodeAddress().low);
        assertArrayEquals(bytes, payload.toBytes());
    }
}
