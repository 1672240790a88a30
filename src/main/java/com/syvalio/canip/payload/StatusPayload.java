package com.syvalio.canip.payload;

/**
 * Decoding and encoding are inherited from BytePayload.
 */
public class StatusPayload extends BytePayload {

    /**
     * Constructor.
     *
     * @param b byte array
     */
    public StatusPayload(byte[] b) {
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
        // The subtype is ignored.
        return 0x572f == canip;
    }
}
