/*
 * A 32-bit unsigned payload selected by code 20550 under any option.
 */
package com.syvalio.canip.payload;

public class Unsigned32WritePayload extends Unsigned32Payload {

    public Unsigned32WritePayload(byte[] payloadData) {
        super(payloadData);
    }

    public static boolean matches(short code, byte option) {
        return 20550 == code;
    }
}
