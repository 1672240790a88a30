package com.syvalio.canip.payload;

public class SettingPayload extends Unsigned32Payload {

    /**
     * Constructor.
     *
     * @param b byte array
     */
    public SettingPayload(byte[] b) {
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
        // The subtype is ignored, so every subtype of this canip maps here.
        return 0x5727 == canip;
    }
}
