/*
 * Payload read through Unsigned32Payload; matchesType checks only the type word 0x504d.
 */
package com.syvalio.canip.payload;

public class NakPayload extends Unsigned32Payload {

    public NakPayload(byte[] payload) {
        super(payload);
    }

    public static boolean matchesType(short type, byte tableIndexAndEncodingType) {
        return 0x504d == type;
    }

}
