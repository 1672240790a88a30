package com.syvalio.canip.payload;

import static com.syvalio.canip.protocol.codec.ByteOrder.LITTLE_ENDIAN;

import com.syvalio.canip.protocol.codec.ByteCodec;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Two-byte little-endian value.
 */
public class ShortValuePayload extends BasePayload {

    /** Value. */
    private short value;

    /**
     * Returns the byte-length of this payload.
     *
     * @return length
     */
    @Override
    public int getLength() {
        // Short.SIZE / Byte.SIZE is 16 / 8 = 2 bytes.
        return Short.SIZE / Byte.SIZE;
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

        // Written low byte first: 0x1234 becomes 34 12.
        ByteCodec.writeShort(getValue(), buf, offset.get(), LITTLE_ENDIAN);

        return buf;
    }

    /**
     * Returns value.
     *
     * @return value
     */
    public short getValue() {
        return value;
    }
}
