/*
 * Decodes a node id byte followed by a device name in a 17-byte field, 18 bytes in all, and
 * re-encodes it with the name zero-padded to fill its field.
 */
package com.syvalio.canip.payload;

import com.syvalio.canip.protocol.codec.ByteCodec;

public class FixedStringPayload extends ApInternetTrendingConfigPayload {

    private final String deviceName;

    public FixedStringPayload(byte[] payloadData) {
        super(payloadData);

        int nrBytes = ByteCodec.findStringEnd(payloadData, 1);
        if (nrBytes > 18) {
            nrBytes = 18;
        }
        deviceName = ByteCodec.readString(payloadData, 1, nrBytes, null);
    }

    /**
     * @param code
     *            command code
     * @param operation
     *            command operation
     * @param payload
     *            raw payload data
     * @return true if code and operation matches FixedStringPayload
     */
    public static boolean matches(final short code, final byte operation, byte[] payload) {
        return 12324 == code && operation != 0 && payload.length == 18;
    }

    @Override
    public int getLength() {
        return 1 + 17;
    }

    @Override
    public byte[] toBytes() {
        // The parent allocates getLength() bytes through dynamic dispatch and sets offset 0, so a
        // subclass with a longer getLength gets a larger array here.
        byte[] byteValues = super.toBytes();

        int index = ByteCodec.writeBoundedString(deviceName, byteValues, 1, 17, null);
        // Padding stops at 18, so bytes past the fixed part, such as those of
        // ExtendedStringPayload, are left for the subclass to write.
        while (index < 1 + 17) {
            byteValues[index++] = 0;
        }
        return byteValues;
    }
}
