/*
 * Decodes a zone count byte followed by fixed 53-byte zone entries starting at offset 2, building
 * one ZoneInfo per entry. The count drives both the expected length and the decoding loop.
 */
package com.syvalio.canip.payload;

import java.util.Arrays;

public class ZoneDiscoveryPayload extends BasePayload {

    private int zoneCount = 0;
    private ZoneInfo[] zones;

    public ZoneDiscoveryPayload(byte[] payloadData) {
        // The count must be set before the length check, because getLength derives the required
        // size from it; the byte at offset 1 is not read.
        zoneCount = payloadData[0];

        // With 3 zones, at least 2 + 3*53 = 161 bytes are needed, with the entries starting at
        // offsets 2, 55 and 108.
        if (payloadData.length < getLength()) {
            throw new IllegalArgumentException("CanIpPayload is too short, expected length: " + getLength());
        }

        // zone entries of 53 bytes each start at offset 2
        zones = new ZoneInfo[zoneCount];
        int start = 2;
        for (int i = 0; i < zoneCount; i++) {
            final byte[] zoneData = Arrays.copyOfRange(payloadData, start, start + 53);
            zones[i] = new ZoneInfo(zoneData);
            start += 53;
        }
    }

    /**
     * @param code
     *            command code
     * @param operation
     *            command operation
     * @return true if code and operation matches ZoneDiscoveryPayload
     */
    public static boolean matches(short code, byte operation) {
        // Code 21554 with a zero operation goes to ModePayload.matches instead.
        return 21554 == code && operation > 0;
    }

    @Override
    public int getLength() {
        return 2 + (zoneCount * 53);
    }

    @Override
    public byte[] toBytes() {
        // The array has the length getLength computes, but no fields are written, so every byte is
        // zero.
        return new byte[getLength()];
    }

    public int getZoneCount() {
        return zoneCount;
    }

    @Override
    public String toString() {
        return "ZoneDiscoveryPayload [payloadLength=" + getLength() + ", numberOfZones=" + getZoneCount() + "]";
    }

}
