/*
 * Maps the numeric brand codes 0 to 7 to enum constants; fromCode finds a constant by a linear
 * search on its code.
 */
package com.syvalio.canip.payload;

public enum DeviceBrand {

    UNDEFINED(0, "undefined"),
    BAXI(1, "brand-one"),
    BROTJE(2, "brand-two"),
    DEDIETRICH(3, "brand-three"),
    REMEHA(4, "brand-four"),
    CHAPPEE(5, "brand-five"),
    OERTLI(6, "brand-six"),
    ECR(7, "brand-seven");

    private int code;
    private String label;

    private DeviceBrand(final int code, final String label) {
        this.code = code;
        this.label = label;
    }

    /**
     * @param code
     *            code
     * @return the corresponding {@link DeviceBrand}, or null if none matches
     */
    public static DeviceBrand fromCode(Byte code) {
        // Stays null when no constant has the code, for example for a negative byte or for 8;
        // ApDeviceTypePayload.toBytes writes UNDEFINED in that case. A null argument fails when it
        // is unboxed for the comparison.
        DeviceBrand d = null;
        for (DeviceBrand b : values()) {
            if (b.getCode() == code) {
                d = b;
                break;
            }
        }
        return d;
    }

    public int getCode() {
        return code;
    }
}
