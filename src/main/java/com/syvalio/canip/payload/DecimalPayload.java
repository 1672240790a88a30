package com.syvalio.canip.payload;

import static com.syvalio.canip.protocol.codec.ByteOrder.LITTLE_ENDIAN;

import com.syvalio.canip.protocol.codec.ByteCodec;

/**
 * Signed little-endian short holding tenths.
 */
public abstract class DecimalPayload extends BasePayload {

    /** Value. */
    private final double value;

    /**
     * Constructor for de-serialization.
     *
     * @param b byte array
     */
    public DecimalPayload(byte[] b) {
        if (b.length < 2) {
            throw new IllegalArgumentException("CanIpPayload is too short, expected length: " + 2);
        }

        // A raw value of 215 gives 21.5, and -50 gives -5.0.
        value = (double) ByteCodec.readShort(b, 0, LITTLE_ENDIAN) * 0.1D;
    }

    /**
     * Returns the byte-length of this payload.
     *
     * @return length
     */
    @Override
    public int getLength() {
        return 2;
    }

    /**
     * Creates a byte array representation of this payload.
     *
     * @return byte array
     */
    @Override
    public byte[] toBytes() {
        final byte[] buf = new byte[getLength()];
        // Rounding absorbs floating-point error from the division, so 21.5 goes back to 215.
        // Results outside the short range wrap on the cast.
        ByteCodec.writeShort((short) Math.round(getValue() / 0.1D), buf, 0, LITTLE_ENDIAN);
        return buf;
    }

    /**
     * Returns the value.
     *
     * @return value
     */
    public double getValue() {
        return value;
    }
}
