/*
 * Holds the first byte of the data and writes it back as a one-byte array; it has no matches
 * method of its own.
 */
package com.syvalio.canip.payload;

/**
 * Byte payload
 *
 */
public class BytePayload extends BasePayload {

    private byte value;

    /**
     * @param payloadData
     *            data
     */
    public BytePayload(final byte[] payloadData) {
        super();
        // check length
        if (payloadData.length < 1) {
            throw new IllegalArgumentException("CanIpPayload is too short, expected length: 1");
        }
        value = payloadData[0];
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
