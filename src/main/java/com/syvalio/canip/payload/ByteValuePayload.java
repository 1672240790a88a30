package com.syvalio.canip.payload;

/**
 * Byte value payload
 *
 */
public class ByteValuePayload extends BasePayload {

    /**
     * Only the first byte is kept; the constructor rejects an empty array.
     */
    private final byte value;

    /**
     * @param payloadData
     *            data
     */
    public ByteValuePayload(final byte[] payloadData) {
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
     * @return true if code and operation matches ByteValuePayload
     */
    public static boolean matches(final short code, final byte option) {
        // Selected by code alone; the option is not checked.
        return 21520 == code;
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

    public byte getValue() {
        return value;
    }
}
