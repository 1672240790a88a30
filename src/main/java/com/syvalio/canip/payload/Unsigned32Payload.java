/*
 * Abstract base for payloads holding a little-endian unsigned 32-bit value in the first four
 * bytes. Its subclasses here differ only in their static matches methods, where they have one.
 */
package com.syvalio.canip.payload;

import com.syvalio.canip.protocol.codec.ByteCodec;
import com.syvalio.canip.protocol.codec.ByteOrder;

public abstract class Unsigned32Payload extends BasePayload {

    /**
     * The value is kept as a long so that values above 2147483647, up to 4294967295, stay
     * positive.
     */
    private final long value;

    /**
     * @param payloadData
     *            data
     */
    public Unsigned32Payload(final byte[] payloadData) {
        // check length
        if (payloadData.length < 4) {
            // Fewer than four bytes are rejected, and any bytes after the fourth are ignored.
            throw new IllegalArgumentException("Unsigned32Payload is too short, expected length: 4");
        }

        // decode
        value = ByteCodec.readUInt32(payloadData, 0, ByteOrder.LITTLE_ENDIAN);
    }

    @Override
    public int getLength() {
        return 4;
    }

    @Override
    public byte[] toBytes() {
        final byte[] byteValues = new byte[getLength()];

        // The int cast keeps all 32 bits, so 4294967295 becomes -1 and is written as four 0xFF
        // bytes.
        ByteCodec.writeInt32((int) getValue(), byteValues, 0, ByteOrder.LITTLE_ENDIAN);

        return byteValues;
    }

    public long getValue() {
        return value;
    }
}
