/*
 * Holds an unsigned 48-bit value read from the first six bytes and writes it back as six
 * little-endian bytes; it has no matches method.
 */
package com.syvalio.canip.payload;

import com.syvalio.canip.protocol.codec.ByteCodec;
import com.syvalio.canip.protocol.codec.ByteOrder;

/**
 * Unsigned 48 payload
 *
 */
public class Unsigned48Payload extends BasePayload {

    /**
     * A long holds the full 48-bit range, up to 281474976710655.
     */
    private long value;

    /**
     * @param payloadData
     *            data
     */
    public Unsigned48Payload(final byte[] payloadData) {
        super();

        // decode
        value = ByteCodec.readUInt48(payloadData, 0);
    }

    @Override
    public int getLength() {
        return 6;
    }

    @Override
    public byte[] toBytes() {
        final byte[] byteValues = new byte[getLength()];

        ByteCodec.writeUInt48(value, byteValues, 0, ByteOrder.LITTLE_ENDIAN);

        return byteValues;
    }
}
