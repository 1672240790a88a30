package com.syvalio.canip.payload;

/**
 * Mode payload
 *
 */
public class ModePayload extends BasePayload {

    private final int mode;

    /**
     * @param payloadData
     *            data
     */
    public ModePayload(final byte[] payloadData) {
        super();

        // Signed byte, -128 to 127; the cast in toBytes restores the same byte.
        mode = payloadData[0];
    }

    /**
     * @param code
     *            command code
     * @param operation
     *            command operation
     * @return true if code and operation matches ModePayload
     */
    public static boolean matches(final short code, final byte operation) {
        // Operation zero only. Positive operations with code 21554 go to ZoneDiscoveryPayload.
        return 21554 == code && operation == 0;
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
