package com.syvalio.payload.codec;

/**
 * Mutable time of day that MeasurementPayload packs into one byte as hour * 6 + minutes / 10.
 */
public class CodeAddress {

    public int hour;
    public int minutes;

    public CodeAddress(int hour, int minutes) {
        this.hour    = hour;
        this.minutes = minutes;
    }

}
