package com.syvalio.canip.payload;

import static com.syvalio.canip.protocol.codec.ByteOrder.LITTLE_ENDIAN;

import com.syvalio.canip.protocol.codec.ByteCodec;

/**
 * Two-byte little-endian code, built only from a value.
 */
public class CodePayload extends BasePayload {

    /** Code. */
    private final short code;

    /**
     * Constructor.
     *
     * @param code code
     */
    public CodePayload(short code) {
        this.code = code;
    }

    /**
     * Returns the byte-length of this payload.
     *
     * @return length
     */
    @Override
    public int getLength() {
        // Short.SIZE / Byte.SIZE is 2 bytes.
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

        final int offset = 0x00;
        // Written low byte first: 0x0102 becomes 02 01.
        ByteCodec.writeShort(getCode(), buf, offset, LITTLE_ENDIAN);

        return buf;
    }

    /**
     * Returns code.
     *
     * @return code
     */
    public short getCode() {
        return code;
    }
}
