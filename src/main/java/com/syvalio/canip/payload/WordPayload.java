package com.syvalio.canip.payload;

import static com.syvalio.canip.protocol.codec.ByteOrder.LITTLE_ENDIAN;

import com.syvalio.canip.protocol.codec.ByteCodec;

/**
 * Two-byte little-endian word. It is stored in a signed short, so values above 0x7FFF come back
 * negative from getValue.
 */
public class WordPayload extends BasePayload {

    /** Unsigned Word (16 bits) value. */
    private final short value;

    /**
     * Constructor.
     *
     * @param value word
     */
    public WordPayload(short value) {
        this.value = value;
    }
    
    /**
     * Constructor.
     *
     * @param b byte array
     */
    public WordPayload(byte[] b) {
        final int offset = 0x00;
        // Reads bytes 0 and 1, low byte first.
        value = ByteCodec.readShort(b, offset, LITTLE_ENDIAN);
    }
    
    /**
     * True if this payload can be used for the given canip and subtype.
     *
     * @param canip canip
     * @param subtype subtype
     * @return true if can be used
     */
    public static boolean matchesType(short canip, byte subtype) {
        // The subtype is ignored.
        return 0x3451 == canip;
    }
    
    /**
     * Returns the byte-length of this payload.
     *
     * @return length
     */
    @Override
    public int getLength() {
        return 0x02;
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
        // Written in the same byte order it was read, so decoding and re-encoding round-trips.
        ByteCodec.writeShort(getValue(), buf, offset, LITTLE_ENDIAN);
        return buf;
    }

    /**
     * Returns the value of this payload.
     *
     * @return value
     */
    public short getValue() {
        return value;
    }
}
