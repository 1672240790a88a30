/*
 * Extends the 18-byte FixedStringPayload layout with 4 more bytes at offsets 18 to 21. These are
 * kept as raw bytes and appended after the fixed part when re-encoding.
 */
package com.syvalio.canip.payload;

import com.syvalio.canip.protocol.codec.ByteCodec;
import com.syvalio.canip.protocol.codec.ByteOrder;

public class ExtendedStringPayload extends FixedStringPayload {

    private final byte[] extraBytes;

    public ExtendedStringPayload(byte[] byteValues) {
        super(byteValues);
        extraBytes = ByteCodec.copyBytes(byteValues, 18, 18 + 4, ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * @param code
     *            command code
     * @param operation
     *            command operation
     * @param payload
     *            raw payload data
     * @return true if code and operation matches ExtendedStringPayload
     */
    public static boolean matches2(final short code, final byte operation, byte[] payload) {
        // A 22-byte payload under code 12324 with a nonzero operation selects this class, whereas
        // FixedStringPayload.matches needs exactly 18 bytes and TrendingTwoPartPayload.matches
        // exactly 5.
        return 12324 == code && operation != 0
                && payload.length == 18 + 4;
    }

    @Override
    public int getLength() {
        return super.getLength() + 4;
    }

    @Override
    public byte[] toBytes() {
        // super.toBytes allocates through the overridden getLength, so the array already has 22
        // bytes, with room for the extra four at offset 18.
        final byte[] byteValues = super.toBytes();
        int index = super.getLength();
        ByteCodec.writeBytes(extraBytes, byteValues, index, null);
        return byteValues;
    }
}
