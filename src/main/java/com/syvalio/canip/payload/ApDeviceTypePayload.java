/*
 * Decodes and re-encodes a payload made of a brand code byte, a status byte and a terminated name
 * string starting at offset 2. The constructor maps the first byte through DeviceBrand.fromCode,
 * and toBytes rebuilds the same layout from the getters into an array sized by getLength.
 */
package com.syvalio.canip.payload;

import com.syvalio.canip.protocol.codec.ByteCodec;
import com.syvalio.canip.protocol.codec.ByteOrder;

/**
 * AP device type payload
 *
 */
public class ApDeviceTypePayload extends BasePayload {

    private final DeviceBrand type;
    private final byte status;
    private final String name;

    /**
     * @param payloadData
     *            data
     */
    public ApDeviceTypePayload(final byte[] payloadData) {
        super();

        // decode
        type = DeviceBrand.fromCode(payloadData[0]);
        status = payloadData[1];
        final int nrBytes = ByteCodec.findStringEnd(payloadData, 2);
        name = ByteCodec.readString(payloadData, 2, nrBytes, ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * @param code
     *            command code
     * @param operation
     *            command operation
     * @return true if code and operation matches ApDeviceTypePayload
     */
    public static boolean matches(final short code, final byte operation) {
        // Only code 12300 with a nonzero operation selects this payload.
        return 12300 == code && operation != 0;
    }

    @Override
    public int getLength() {
        // One byte each for the brand code, the status and the closing zero, plus the encoded
        // name.
        return 1 + 1 + 1 + ByteCodec.encodeString(getName()).length;
    }

    @Override
    public byte[] toBytes() {
        final byte[] byteValues = new byte[getLength()];

        // A brand byte that fromCode could not map leaves type null, and it is written back as the
        // UNDEFINED code 0, so a received code such as 9 comes out as 0.
        if (getType() == null) {
            byteValues[0] = (byte) DeviceBrand.UNDEFINED.getCode();
        } else {
            byteValues[0] = (byte) getType().getCode();
        }
        byteValues[1] = getStatus();
        final int index = ByteCodec.writeString(getName(), byteValues, 2, ByteOrder.LITTLE_ENDIAN);
        // The terminator goes at the index writeString returns, which the extra byte counted in
        // getLength reserves.
        byteValues[index] = 0;

        return byteValues;
    }

    public DeviceBrand getType() {
        return type;
    }

    public byte getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }
}
