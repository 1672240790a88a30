package com.syvalio.canip.payload;

/**
 * Payload for canip 0x573c, decoded as a 32-bit value by Unsigned32Payload.
 */
public class ConfigPayload extends Unsigned32Payload {

    /**
     * Constructor.
     *
     * @param b byte array
     */
    public ConfigPayload(byte[] b) {
        super(b);
    }

    /**
     * True if this payload can be used for the given canip and subtype.
     *
     * @param canip canip
     * @param subtype subtype
     * @return true if can be used
     */
    public static boolean matchesType(short canip, byte subtype) {
        // Unlike most types here, the subtype must also be zero.
        return 0x573c == canip && subtype == 0;
    }
}
