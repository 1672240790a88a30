/*
 * A 32-bit unsigned payload selected by code 20548 under any option.
 */
package com.syvalio.canip.payload;

public class Unsigned32ReadPayload extends Unsigned32Payload {

    public Unsigned32ReadPayload(byte[] payloadData) {
        super(payloadData);
    }

    public static boolean matches(short code, byte option) {
        return 20548 == code;
    }
}
