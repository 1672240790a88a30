package com.syvalio.canip.payload;

import com.syvalio.canip.protocol.codec.ByteCodec;

/**
 * Level payload
 *
 */
public class LevelPayload extends BasePayload {

    /**
     * Unsigned, 0 to 255. The cast in toBytes writes it back unchanged, e.g. 200 as 0xC8.
     */
    private final int mode;

    /**
     * @param payloadData
     *            data
     */
    public LevelPayload(final byte[] payloadData) {
        super();

        mode = ByteCodec.readUnsignedByte(payloadData, 0);
    }

    /**
     * @param code
     *            command code
     * @param operation
     *            command operation
     * @return true if code and operation matches LevelPayload
     */
    public static boolean matches(final short code, final byte operation) {
        // Operation zero only. Non-zero operations with code 22566 go to CommandPayload.
        return 22566 == code && operation == 0;
    }

    @Override
    public int getLength() {
        return 1;
    }

    @Override
    public byte[] toBytes() {
        final byte[] byteValues = new byte[getLength()];

        byteValues[0] = (byte) mode;

        return byteValues;
    }

}
