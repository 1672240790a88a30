package com.syvalio.canip.payload;

/**
 * AP status payload
 *
 */
public class ApStatusPayload extends DecimalPayload {

    /**
     * @param payloadData
     *            data
     */
    public ApStatusPayload(final byte[] payloadData) {
        super(payloadData);
    }

    /**
     * @param code
     *            command code
     * @param option
     *            command option
     * @return true if code and operation matches: ApStatusPayload
     */
    public static boolean matches(final short code, final byte option) {
        // Any option matches as long as the code is 21508.
        return 21508 == code;
    }
}
