/*
 * Lists device models with their one-byte wire codes for the device-info payloads.
 */
package com.syvalio.canip.payload;

public enum DeviceModel {
    UNDEFINED(0, "undefined"),
    RU2(1, "RU2"),
    MK3(2, "MK3"),
    WIRELESS_GATEWAY(3, "Wireless Gateway"),
    BDR_CONNECT(4, "BDR Connect");

    private final int    code;
    private final String label;

    private DeviceModel(int code, String label) {
        this.code = code;
        this.label = label;
    }

    /**
     * Returns the first model whose code equals the signed byte value, or null when none does; a
     * null argument throws NullPointerException.
     */
    public static DeviceModel fromCode(Byte code) {
        for (DeviceModel deviceModel : DeviceModel.values()) {
            if (deviceModel.getCode() == code.byteValue()) {
                return deviceModel;
            }
        }

        return null;
    }

    public int getCode() {
        return this.code;
    }
}
