/*
 * Decodes a name and an account name, each ended by a terminator, followed by a single rights
 * byte, and rebuilds the same layout. The constructor finds the rights byte one past the account's
 * terminator position. toBytes writes the name, a zero, the account, a zero and the rights, in
 * that order, into an array sized by getLength.
 */
package com.syvalio.canip.payload;

import com.syvalio.canip.protocol.codec.ByteCodec;
import com.syvalio.canip.protocol.codec.ByteOrder;

/**
 * Named account payload
 *
 */
public class NamedAccountPayload extends BasePayload {

    private final String name;
    private final String account;
    private final byte rights;

    /**
     * @param payloadData
     *            data
     */
    public NamedAccountPayload(final byte[] payloadData) {
        super();

        // decode: each string ends at a terminator, the next field starts right after it
        final int end1 = ByteCodec.findStringEnd(payloadData, 0);
        name = ByteCodec.readString(payloadData, 0, end1, ByteOrder.LITTLE_ENDIAN);
        final int start2 = end1 + 1;
        final int end2 = ByteCodec.findStringEnd(payloadData, start2);
        account = ByteCodec.readString(payloadData, start2, end2, ByteOrder.LITTLE_ENDIAN);
        // The position of the rights byte depends on both string lengths, so it is found only
        // after both strings are decoded.
        rights = payloadData[end2 + 1];
    }

    /**
     * @param code
     *            command code
     * @param option
     *            command option
     * @return true if code and operation matches NamedAccountPayload
     */
    public static boolean matches(final short code, final byte option) {
        // Code 8226 matches under any option.
        return 8226 == code;
    }

    @Override
    public int getLength() {
        // Both strings must be non-null; otherwise getLength, and toBytes through it, throws
        // IllegalArgumentException.
        if (getName() == null) {
            throw new IllegalArgumentException("Not enough data to create message");
        }
        if (getAccount() == null) {
            throw new IllegalArgumentException("Not enough data to create message");
        }
        // The two terminators and the rights byte add 3: the name ab and the account c, with
        // one-byte characters, give 1+2+1+1+1 = 6.
        return 1 + ByteCodec.encodeString(getName()).length + 1 + ByteCodec.encodeString(getAccount()).length + 1;
    }

    @Override
    public byte[] toBytes() {
        final byte[] byteValues = new byte[getLength()];

        int index = ByteCodec.writeString(getName(), byteValues, 0, ByteOrder.LITTLE_ENDIAN);
        byteValues[index++] = 0;
        index = ByteCodec.writeString(getAccount(), byteValues, index, ByteOrder.LITTLE_ENDIAN);
        byteValues[index++] = 0;
        byteValues[index++] = getRights();

        return byteValues;
    }

    public String getName() {
        return name;
    }

    public String getAccount() {
        return account;
    }

    public byte getRights() {
        return rights;
    }

}
