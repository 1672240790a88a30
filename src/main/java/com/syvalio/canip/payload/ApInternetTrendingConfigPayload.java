/*
 * Base for payloads whose first byte is a trending message node id. The constructor keeps that
 * byte, and toBytes allocates getLength() bytes, whose count each subclass defines, writing the id
 * at offset 0 and leaving the rest for the subclass to fill.
 */
package com.syvalio.canip.payload;

/**
 * AP Internet trending config payload
 *
 */
public abstract class ApInternetTrendingConfigPayload extends BasePayload {

    private final byte trendingMessageNodeId;

    /**
     * @param payloadData
     *            data
     */
    public ApInternetTrendingConfigPayload(final byte[] payloadData) {
        super();

        // decode
        trendingMessageNodeId = payloadData[0];
    }

    @Override
    public abstract int getLength();

    @Override
    public byte[] toBytes() {
        final byte[] byteValues = new byte[getLength()];
        byteValues[0] = trendingMessageNodeId;
        return byteValues;
    }

    @Override
    public String toString() {
        return "ApInternetTrendingConfigPayload [trendingMessageNodeId=" + trendingMessageNodeId + "]";
    }
}
