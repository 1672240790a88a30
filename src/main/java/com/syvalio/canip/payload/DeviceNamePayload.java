package com.syvalio.canip.payload;

import static com.syvalio.canip.protocol.codec.ByteOrder.LITTLE_ENDIAN;

import com.syvalio.canip.protocol.codec.ByteCodec;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fixed-width 8-byte name field. Names are written through writePaddedString, so the output is
 * always the full field.
 */
public class DeviceNamePayload extends BasePayload {

    /** Field length. */
    private static final int DEVICE_NAME_LEN = 8;

    /** Device name. */
    private final String deviceName;

    /**
     * Constructor for de-serialization.
     *
     * @param b byte array
     */
    public DeviceNamePayload(byte[] b) {
        // Input shorter than the 8-byte field is rejected before any read.
        if (b.length < DEVICE_NAME_LEN) {
            throw new IllegalArgumentException("CanIpPayload is too short, expected length: " + DEVICE_NAME_LEN);
        }

        final AtomicInteger offset = new AtomicInteger(0);
        final int len = ByteCodec.findNullTerminator(b, offset.get());

        // The terminator index is capped at 8, so a name with no zero byte inside the field is cut
        // at the field width. Bytes past the field never become part of the name.
        deviceName = ByteCodec.readString(b, offset.get(), len <= DEVICE_NAME_LEN ? len : DEVICE_NAME_LEN,
                LITTLE_ENDIAN);
    }

    /**
     * True if this payload can be used for the given canip and subtype.
     *
     * @param canip canip
     * @param subtype subtype
     * @return true if can be used
     */
    public static boolean matchesType(short canip, byte subtype) {
        return 0x2323 == canip;
    }

    /**
     * Returns the byte-length of this payload.
     *
     * @return length
     */
    @Override
    public int getLength() {
        // Always the full field width, whatever the name's length.
        return DEVICE_NAME_LEN;
    }

    /**
     * Creates a byte array representation of this payload.
     *
     * @return byte array
     */
    @Override
    public byte[] toBytes() {
        final byte[] buf = new byte[getLength()];
        final AtomicInteger offset = new AtomicInteger(0);

        ByteCodec.writePaddedString(getDeviceName(), buf, offset.get(), DEVICE_NAME_LEN, LITTLE_ENDIAN);

        return buf;
    }

    /**
     * Returns the device name.
     *
     * @return device name
     */
    public String getDeviceName() {
        return deviceName;
    }
}
