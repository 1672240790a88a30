package com.syvalio.canip.payload;

/**
 * Version payload
 *
 */
public class VersionPayload extends BasePayload {

    /**
     * Minor comes first on the wire and major second, so bytes 3, 2 give "2.3".
     */
    private final int minor;
    private final int major;
    private final String version;

    /**
     * @param payloadData
     *            data
     */
    public VersionPayload(final byte[] payloadData) {
        super();

        // decode
        minor = payloadData[0];
        major = payloadData[1];
        // The bytes are signed, so 0xFF shows as -1.
        version = major + "." + minor;
    }

    /**
     * @param code
     *            command code
     * @param option
     *            command option
     * @return true if code and operation matches VersionPayload
     */
    public static boolean matches(final short code, final byte option) {
        // Needs both code 8193 and option 4.
        return 8193 == code && 4 == option;
    }

    @Override
    public int getLength() {
        return 2;
    }

    @Override
    public byte[] toBytes() {
        final byte[] byteValues = new byte[getLength()];

        byteValues[0] = (byte) minor;
        byteValues[1] = (byte) major;

        return byteValues;
    }
}
