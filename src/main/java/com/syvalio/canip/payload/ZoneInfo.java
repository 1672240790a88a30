/*
 * Decodes one 53-byte zone entry at fixed offsets: header bytes 0 to 4, an offset byte at 26, a
 * four-byte firmware version at 48 and a status byte at 52.
 */
package com.syvalio.canip.payload;

import com.syvalio.canip.protocol.codec.ByteCodec;
import com.syvalio.canip.protocol.codec.ByteOrder;

public class ZoneInfo {

    private int zoneNumber;
    private byte zoneType;
    private boolean enabled;
    private byte zoneFlags;
    private int zoneMode;
    private int zoneOffset;
    private String firmwareVersion;
    private int zoneStatus;

    ZoneInfo(byte[] payloadData) {
        zoneNumber = payloadData[0];
        zoneType = payloadData[1];
        // Only a byte of exactly 1 counts as enabled.
        enabled = payloadData[2] == 1;
        zoneFlags = payloadData[3];
        zoneMode = payloadData[4];

        zoneOffset = payloadData[26];

        firmwareVersion = decodeVersion(payloadData, 48, ByteOrder.LITTLE_ENDIAN);
        zoneStatus = payloadData[52];
    }

    private static String decodeVersion(byte[] data, int index, ByteOrder order) {
        // If the copied bytes are 1, 2, 0xAB and 0xCD, the result is 0102CDAB. The & 0xff masks
        // keep the decimal parts unsigned, while %X already prints a byte as unsigned.
        final byte[] s = ByteCodec.copyBytes(data, index, index + 4, order);
        // first two bytes as decimal, then the last two bytes as hex with the fourth byte first
        return String.format("%02d", s[0] & 0xff) + String.format("%02d", s[1] & 0xff)
                + String.format("%02X", s[3]) + String.format("%02X", s[2]);
    }
}
