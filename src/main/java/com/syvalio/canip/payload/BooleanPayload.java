package com.syvalio.canip.payload;

/**
 * Single-byte flag payload.
 */
public class BooleanPayload extends BasePayload {

    /** Flag. */
    private final boolean flag;

    /**
     * Constructor.
     *
     * @param b byte array
     */
    public BooleanPayload(byte[] b) {
        // Any non-zero byte reads as true. Encoding always writes 1 or 0.
        flag = b[0x00] != 0;
    }

    /**
     * True if this payload can be used for the given canip and subtype.
     *
     * @param canip canip
     * @param subtype subtype
     * @return true if can be used
     */
    public static boolean matchesType(short canip, byte subtype) {
        return 0x371b == canip;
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
        buf[0x00] = (byte) (flag ? 1 : 0);
        return buf;
    }

    /**
     * {@inheritDoc}
     *
     * @param o  object
     * @return true if considered equal
     */
    @Override
    public boolean equals(Object o) {
        // Equal only for the exact same class with the same flag.
        boolean result = true;
        // The same instance keeps result true.
        if (this == o) {
        } else if (o == null) {
            result = false;
        } else if (getClass() != o.getClass()) {
            result = false;
        } else {
            final BooleanPayload other = (BooleanPayload) o;
            if (flag != other.flag) {
                result = false;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        return flag ? 1 : 0;
    }
}
