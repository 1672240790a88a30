/*
 * A 32-bit unsigned payload selected by code 22333, and only when the option is zero.
 */
package com.syvalio.canip.payload;

public class FlagUnsigned32Payload extends Unsigned32Payload {

    public FlagUnsigned32Payload(byte[] payloadData) {
        super(payloadData);
    }

    public static boolean matches(short code, byte option) {
        return 22333 == code && option == 0;
    }
}
