package com.syvalio.payload.codec;

/**
 * Mutable pair that MeasurementPayload packs into one byte as high * 6 + low / 10.
 */
public class CodeAddress {

    public int high;
    public int low;

    public CodeAddress(int high, int low) {
        this.high = high;
        this.low  = low;
    }

}
