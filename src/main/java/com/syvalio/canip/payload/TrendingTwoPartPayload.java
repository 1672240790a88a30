/*
 * Decodes a node id byte followed by two unsigned 16-bit values in big-endian order at offsets 1
 * and 3. Under code 12324 this 5-byte layout is told apart from the others by payload length.
 */
package com.syvalio.canip.payload;

import com.syvalio.canip.protocol.codec.ByteCodec;
import com.syvalio.canip.protocol.codec.ByteOrder;

public class TrendingTwoPartPayload extends ApInternetTrendingConfigPayload {

    private int firstValue;
    private int secondValue;

    public TrendingTwoPartPayload(byte[] byteValues) {
        super(byteValues);
        // This field is big-endian, unlike the little-endian fields elsewhere, so the bytes 0x01,
        // 0x02 at offset 1 read as 258.
        firstValue = ByteCodec.readUInt16(byteValues, 1, ByteOrder.BIG_ENDIAN);
        secondValue = ByteCodec.readUInt16(byteValues, 1 + 2, ByteOrder.BIG_ENDIAN);
    }

    /**
     * @param code
     *            command code
     * @param operation
     *            command operation
     * @param payload
     *            raw payload data
     * @return true if code and operation matches TrendingTwoPartPayload
     */
    public static boolean matches(final short code, final byte operation, byte[] payload) {
        return 12324 == code && operation != 0
                && payload.length == 1 + 2 + 2;
    }

    @Override
    public int getLength() {
        return 1 + 2 + 2;
    }

    @Override
    public byte[] toBytes() {
        final byte[] byteValues = super.toBytes();
        int index = 1;
        // The short cast keeps the low 16 bits, so a value of 65535 becomes -1 and is written as
        // 0xFF, 0xFF.
        ByteCodec.writeInt16((short) firstValue, byteValues, index, ByteOrder.BIG_ENDIAN);
        index += 2;
        ByteCodec.writeInt16((short) secondValue, byteValues, index, ByteOrder.BIG_ENDIAN);
        return byteValues;

    }

}
