package com.syvalio.canip.payload;

/**
 * AP settings payload
 *
 */
public class ApSettingsPayload extends DecimalPayload {

    /**
     * @param payloadData
     *            data
     */
    public ApSettingsPayload(final byte[] payloadData) {
        super(payloadData);
    }

    /**
     * @param code
     *            command code
     * @param option
     *            command option
     * @return true if code and operation matches ApSettingsPayload
     */
    public static boolean matches(final short code, final byte option) {
        // Any option matches as long as the code is 21529.
        return 21529 == code;
    }
}
