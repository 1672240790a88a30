package com.syvalio.canip.payload;

/**
 * Single raw byte with no type-specific decoding.
 */
public class SingleBytePayload extends BasePayload {

    /** Value. */
    private final byte value;

    /**
     * Constructor.
     *
     * @param b byte array
     */
    public SingleBytePayload(byte[] b) {
        // Empty input is rejected before reading byte 0.
        if (b.length < 1) {
            throw new IllegalArgumentException("CanIpPayload is too short, expected length: " + 1);
        }

        value = b[0x00];
    }

    /**
     * True if this payload can be used for the given canip and subtype.
     *
     * @param canip canip
     * @param subtype subtype
     * @return true if can be used
     */
    public static boolean matchesType(short canip, byte subtype) {
        return 0x3458 == canip;
    }

    /**
     * Returns the byte-length of this payload.
     *
     * @return length
     */
    @Override
    public int getLength() {
        return 1;
    }

    /**
     * Creates a byte array representation of this payload.
     *
     * @return byte array
     */
    @Override
    public byte[] toBytes() {
        final byte[] buf = new byte[getLength()];
        buf[0x00] = value;
        return buf;
    }

    /**
     * Returns value.
     *
     * @return value
     */
    public Object getValue() {
        // Returned boxed as a Byte.
        return value;
    }
}
