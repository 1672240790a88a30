package com.syvalio.canip.payload;

/**
 * Byte code payload
 *
 */
public class ByteCodePayload extends BasePayload {

    /**
     * First byte only; the constructor rejects an empty array.
     */
    private final byte value;

    /**
     * @param payloadData
     *            data
     */
    public ByteCodePayload(final byte[] payloadData) {
        super();

        // check length
        if (payloadData.length < 1) {
            throw new IllegalArgumentException("CanIpPayload is too short, expected length: 1");
        }

        value = payloadData[0];
    }

    /**
     * @param code
     *            command code
     * @param option
     *            command option
     * @return true if code and operation matches ByteCodePayload
     */
    public static boolean matches(final short code, final byte option) {
        // Matches code 13343 with any option.
        return 13343 == code;
    }

    @Override
    public int getLength() {
        return 1;
    }

    @Override
    public byte[] toBytes() {
        final byte[] byteValues = new byte[getLength()];
        byteValues[0] = value;
        return byteValues;
    }
}
