/*
 * Payload with no body: its length is 0 and toBytes returns a new empty array.
 */
package com.syvalio.canip.payload;

public class EmptyPayload extends BasePayload {

    public static final short[] EMPTY = new short[0];

    @Override
    public int getLength() {
        return 0;
    }

    @Override
    public byte[] toBytes() {
        return new byte[0];
    }

}
