/*
 * Maps each brand to a one-byte wire code used by the device-info payloads; fromCode looks a code
 * up and getCode gives it back.
 */
package com.syvalio.canip.payload;

public enum Brand {
    UNDEFINED(0, "undefined"),
    REMEHA(1, "remeha"),
    BAXI(2, "baxi"),
    DEDIETRICH(3, "dedietrich"),
    BROTJE(4, "brotje"),
    CHAPPEE(5, "chappee"),
    OERTLI(6, "oertli"),
    ECR(7, "ecr");

    private final int    code;
    private final String label;

    private Brand(int code, String label) {
        this.code = code;
        this.label = label;
    }

    /**
     * Linear search over values(); an unknown code returns null, and a null argument throws
     * NullPointerException when byteValue is called.
     */
    public static Brand fromCode(Byte code) {
        for (Brand brand : Brand.values()) {
            if (brand.getCode() == code.byteValue()) {
                return brand;
            }
        }

        return null;
    }

    public int getCode() {
        return this.code;
    }

}
