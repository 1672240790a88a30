package com.syvalio.canip.payload;

import com.syvalio.canip.protocol.codec.ByteCodec;
import com.syvalio.canip.protocol.codec.ByteOrder;

/**
 * Unsigned 16 payload
 *
 */
public class Unsigned16Payload extends BasePayload {

    /**
     * 0 to 65535, read little-endian from bytes 0 and 1.
     */
    private final int value;

    /**
     * @param payloadData
     *            data
     */
    public Unsigned16Payload(final byte[] payloadData) {
        super();

        // decode
        value = ByteCodec.readUInt16(payloadData, 0, ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * @param code
     *            command code
     * @param option
     *            command option
     * @return true if code and operation matches Unsigned16Payload
     */
    public static boolean matches(final short code, final byte option) {
        // Any option matches code 8206.
        return 8206 == code;
    }

    @Override
    public int getLength() {
        return 2;
    }

    @Override
    public byte[] toBytes() {
        final byte[] byteValues = new byte[getLength()];

        // The short cast keeps the low 16 bits, so 65535 is written as FF FF.
        ByteCodec.writeInt16((short) getValue(), byteValues, 0, ByteOrder.LITTLE_ENDIAN);

        return byteValues;
    }

    public int getValue() {
        return value;
    }
}
