package com.syvalio.canip.payload;

import static com.syvalio.canip.protocol.codec.ByteOrder.LITTLE_ENDIAN;

import com.syvalio.canip.protocol.codec.ByteCodec;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Payload holding one zero-terminated string that starts at offset zero.
 */
public class SoftwareUrlPayload extends BasePayload {

    /** Software url. */
    private final String softwareUrl;

    /**
     * Constructor for de-serialization.
     *
     * @param buf
     */
    public SoftwareUrlPayload(byte[] buf) {
        final AtomicInteger offset = new AtomicInteger(0);
        // The string runs from offset zero up to the index of the first zero byte found there.
        softwareUrl = ByteCodec.readString(buf, offset.get(),
                ByteCodec.findNullTerminator(buf, offset.get()), LITTLE_ENDIAN);

        if (null == getSoftwareUrl()) {
            throw new IllegalArgumentException("Software url should not be null");
        }
    }

    /**
     * True if this payload can be used for the given canip and subtype.
     *
     * @param canip canip
     * @param subtype subtype
     * @return true if can be used
     */
    public static boolean matchesType(short canip, byte subtype) {
        return 0x5033 == canip;
    }

    /**
     * Returns the byte-length of this payload.
     *
     * @return length
     */
    @Override
    public int getLength() {
        if (null == getSoftwareUrl()) {
            throw new IllegalArgumentException("Not enough data to create message");
        }
        // Encoded string bytes plus one terminator byte (Byte.SIZE / Byte.SIZE is 1), so a 10-byte
        // url gives 11.
        return ByteCodec.encodeString(getSoftwareUrl()).length + (Byte.SIZE / Byte.SIZE);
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

        offset.set(ByteCodec.writeString(softwareUrl, buf, offset.get(), LITTLE_ENDIAN));
        // The terminator fills the last byte that getLength reserved for it.
        buf[offset.getAndIncrement()] = 0;

        return buf;
    }

    /**
     * Returns the software url.
     *
     * @return software url
     */
    public String getSoftwareUrl() {
        return softwareUrl;
    }
}
