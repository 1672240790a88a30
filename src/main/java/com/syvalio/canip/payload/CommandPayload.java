/*
 * Decodes a four-byte command made of a little-endian 16-bit code followed by two option bytes,
 * and writes them back at the same positions.
 */
package com.syvalio.canip.payload;

import com.syvalio.canip.protocol.codec.ByteCodec;
import com.syvalio.canip.protocol.codec.ByteOrder;

/**
 * Command payload
 *
 */
public class CommandPayload extends BasePayload {

    private final short code;
    private final byte option1;
    private final byte option2;

    /**
     * @param payloadData
     *            data
     */
    public CommandPayload(final byte[] payloadData) {
        super();

        // decode
        code = ByteCodec.readInt16(payloadData, 0, ByteOrder.LITTLE_ENDIAN);
        option1 = payloadData[2];
        option2 = payloadData[3];
    }

    /**
     * @param code
     *            command code
     * @param option
     *            command option
     * @return true if code and operation matches CommandPayload
     */
    public static boolean matches(final short code, final byte option) {
        // Code 22566 with option 0 is taken by LevelPayload.matches instead, so the option decides
        // between the two classes for this code.
        return 22566 == code && option != 0;
    }

    @Override
    public int getLength() {
        return 4;
    }

    @Override
    public byte[] toBytes() {
        final byte[] byteValues = new byte[getLength()];

        // Little-endian order puts the low byte first, so code 22566 (0x5826) is written as 0x26,
        // 0x58.
        ByteCodec.writeInt16(code, byteValues, 0, ByteOrder.LITTLE_ENDIAN);
        byteValues[2] = option1;
        byteValues[3] = option2;

        return byteValues;
    }
}
