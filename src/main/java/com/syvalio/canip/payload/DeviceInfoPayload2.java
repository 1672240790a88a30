/*
 * Decodes three consecutive terminated strings, a name, a model and a serial, optionally followed
 * by one extra byte, and rebuilds that layout in toBytes. The constructor walks the data using the
 * position returned by each findStringEnd call. getLength checks all three strings and sums their
 * encoded sizes, and toBytes writes them in the same order with a zero after each.
 */
package com.syvalio.canip.payload;

import com.syvalio.canip.protocol.codec.ByteCodec;
import com.syvalio.canip.protocol.codec.ByteOrder;

/**
 * Device info payload
 *
 */
public class DeviceInfoPayload2 extends BasePayload {

    private final String name;
    private final String model;
    private final String serial;
    private final Integer extra;

    /**
     * @param payloadData
     *            data
     */
    public DeviceInfoPayload2(final byte[] payloadData) {
        super();

        // decode: each string ends at a terminator, the next one starts right after it
        final int end1 = ByteCodec.findStringEnd(payloadData, 0);
        name = ByteCodec.readString(payloadData, 0, end1, ByteOrder.LITTLE_ENDIAN);
        final int start2 = end1 + 1;
        final int end2 = ByteCodec.findStringEnd(payloadData, start2);
        model = ByteCodec.readString(payloadData, start2, end2, ByteOrder.LITTLE_ENDIAN);
        final int start3 = end2 + 1;
        final int end3 = ByteCodec.findStringEnd(payloadData, start3);
        serial = ByteCodec.readString(payloadData, start3, end3, ByteOrder.LITTLE_ENDIAN);
        final int extraIndex = end3 + 1;
        // The extra byte is optional: when nothing follows the serial's terminator, extra stays
        // null and getLength adds no byte for it.
        if (payloadData.length <= extraIndex) {
            extra = null;
        } else {
            // The cast sign-extends, so a stored 0xFF reads as -1; toBytes casts it back to byte,
            // which restores 0xFF.
            extra = (int) payloadData[extraIndex];
        }
    }

    /**
     * @param code
     *            command code
     * @param option
     *            command option
     * @return true if code and operation matches DeviceInfoPayload2
     */
    public static boolean matches(final short code, final byte option) {
        // Code 8227 matches under any option.
        return 8227 == code;
    }

    @Override
    public int getLength() {
        // All three strings must be non-null; otherwise getLength, and toBytes through it, throws
        // IllegalArgumentException.
        if (getName() == null) {
            throw new IllegalArgumentException("Not enough data to create message");
        }
        if (getModel() == null) {
            throw new IllegalArgumentException("Not enough data to create message");
        }
        if (getSerial() == null) {
            throw new IllegalArgumentException("Not enough data to create message");
        }

        // Three terminators plus the encoded strings plus an optional extra byte: the one-byte
        // strings a, b and c with an extra value give 1+1+1+1+1+1+1 = 7.
        return 1 + ByteCodec.encodeString(getName()).length + 1 + ByteCodec.encodeString(getModel()).length + 1
                + ByteCodec.encodeString(getSerial()).length + (extra != null ? 1 : 0);
    }

    @Override
    public byte[] toBytes() {
        final byte[] byteValues = new byte[getLength()];

        int index = ByteCodec.writeString(getName(), byteValues, 0, ByteOrder.LITTLE_ENDIAN);
        byteValues[index++] = 0;
        index = ByteCodec.writeString(getModel(), byteValues, index, ByteOrder.LITTLE_ENDIAN);
        byteValues[index++] = 0;
        index = ByteCodec.writeString(getSerial(), byteValues, index, ByteOrder.LITTLE_ENDIAN);
        byteValues[index++] = 0;
        if (extra != null) {
            byteValues[index++] = (byte) (int) extra;
        }

        return byteValues;
    }

    public String getName() {
        return name;
    }

    public String getModel() {
        return model;
    }

    public String getSerial() {
        return serial;
    }
}
