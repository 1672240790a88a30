package com.syvalio.canip.payload;

import static com.syvalio.canip.protocol.codec.ByteOrder.BIG_ENDIAN;
import static com.syvalio.canip.protocol.codec.ByteOrder.LITTLE_ENDIAN;

import com.syvalio.canip.protocol.codec.ByteCodec;

/**
 * Layout: byte 0, byte 1, a little-endian sequence at 2-3, flags at 4, then up to 20 data bytes
 * from offset 5.
 */
public class ExtendedInfoPayload extends BasePayload {

    /** First header byte. */
    private final byte first;
    /** Second header byte. */
    private final byte second;
    /** Sequence. */
    private final short sequence;
    /** Flags. */
    private final byte flags;
    /** Data. */
    private final byte[] data;

    /**
     * Constructor.
     *
     * @param b byte array
     */
    public ExtendedInfoPayload(byte[] b) {
        // There is no length check, so input shorter than five bytes fails here with an index
        // error.
        first = b[0x00];
        second = b[0x01];
        // The sequence occupies bytes 2 and 3, low byte first.
        sequence = ByteCodec.readShort(b, 0x02, LITTLE_ENDIAN);
        flags = b[0x04];

        final int len = b.length;
        final int maxLen = 0x19;
        // The end index is capped at 0x19 = 25, which is the 5-byte header plus 20 data bytes.
        // This matches the 0x14 limit used when encoding.
        data = ByteCodec.readBytes(b, 0x05, len <= maxLen ? len : maxLen, BIG_ENDIAN);
    }

    /**
     * True if this payload can be used for the given canip and subtype.
     *
     * @param canip canip
     * @param subtype subtype
     * @return true if can be used
     */
    public static boolean matchesType(short canip, byte subtype) {
        return 0x400a == canip;
    }

    /**
     * Returns the byte-length of this payload.
     *
     * @return length
     */
    @Override
    public int getLength() {
        // The header is always 5 bytes and data beyond 20 bytes is dropped, so the result ranges
        // from 5 to 25.
        final int len;
        if (getData() != null) {
            final int maxLen = 0x14;
            final int dataLen = getData().length;
            final int dataOffset = 0x05;
            len = (dataLen <= maxLen ? dataLen : maxLen) + dataOffset;
        } else {
            // Without data only the header is encoded.
            len = 0x05;
        }

        return len;
    }

    /**
     * Creates a byte array representation of this payload.
     *
     * @return byte array
     */
    @Override
    public byte[] toBytes() {
        final byte[] buf = new byte[getLength()];

        buf[0x00] = getFirst();
        buf[0x01] = getSecond();

        ByteCodec.writeShort(getSequence(), buf, 0x02, LITTLE_ENDIAN);

        buf[0x04] = getFlags();

        if (getData() != null) {
            final int len = getData().length;
            final int maxLen = 0x14;

            // Copies at most 20 bytes, so the write stays inside the buffer sized by getLength.
            ByteCodec.copyBytes(getData(), buf, 0x05, len <= maxLen ? len : maxLen, null);
        }

        return buf;
    }

    /**
     * Returns first.
     *
     * @return first
     */
    public byte getFirst() {
        return first;
    }

    /**
     * Returns second.
     *
     * @return second
     */
    public byte getSecond() {
        return second;
    }

    /**
     * Returns sequence.
     *
     * @return sequence
     */
    public short getSequence() {
        return sequence;
    }

    /**
     * Returns flags.
     *
     * @return flags
     */
    public byte getFlags() {
        return flags;
    }

    /**
     * Returns data.
     *
     * @return data
     */
    public byte[] getData() {
        return data;
    }
}
