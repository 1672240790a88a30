package com.syvalio.canip.payload;

public class TrendingNodeIdPayload extends ApInternetTrendingConfigPayload {

    public TrendingNodeIdPayload(byte[] byteValues) {
        super(byteValues);
    }

    /**
     * @param code
     *            command code
     * @param operation
     *            command operation
     * @return true if code and operation matches TrendingNodeIdPayload
     */
    public static boolean matches(final short code, final byte operation) {
        // Operation zero only. Non-zero operations with code 12324 go to the string and two-part
        // payloads, which differ by length.
        return 12324 == code && operation == 0;
    }

    @Override
    public int getLength() {
        return 1;
    }
}
