package com.syvalio.canip.payload;

import static com.syvalio.canip.protocol.codec.ByteOrder.BIG_ENDIAN;
import static com.syvalio.canip.protocol.codec.ByteOrder.LITTLE_ENDIAN;

import com.syvalio.canip.protocol.codec.ByteCodec;

/**
 * Layout: three little-endian 32-bit words (start address, end address, step) at 0, 4 and 8, then
 * the data from offset 12.
 */
public class DataBlockPayload extends BasePayload {
    /** CanIP Specific Payload Settings */
    // First Address
    private static short OFFSET_FIRST = 0;
    // Last Address
    private static short OFFSET_LAST = 4;
    // Step Size
    private static short OFFSET_STEP = 8;
    // Data Before Section
    private static short OFFSET_DATA = 12;

    // Buffer of this Message
    private byte[] buffer;
    // Start Layout
    private long startAddress;
    // End Layout
    private long endAddress;
    // Blocks
    private long blockCount;
    // Only Data (without Layout Information)
    private byte[] blockData;

    /**
     * Constructor with Byte array as Input.
     *
     * @param buf
     */
    public DataBlockPayload(byte[] buf) {
        // The three header words must be present before any of them is read.
        if (buf.length < OFFSET_DATA) {
            throw new IllegalArgumentException("CanIpPayload is too short, expected length: " + OFFSET_DATA);
        }

        // The same array is kept and is returned unchanged by toBytes.
        buffer = buf;

        // Read Addresses out
        startAddress = ByteCodec.readUInt32(buf, OFFSET_FIRST, LITTLE_ENDIAN);
        endAddress = ByteCodec.readUInt32(buf, OFFSET_LAST, LITTLE_ENDIAN);
        blockCount = ByteCodec.readUInt32(buf, OFFSET_STEP, LITTLE_ENDIAN);

        // The address range is inclusive. For start 0x100 and end 0x10F the data is 16 bytes, so
        // dataEnd is 12 + 16 = 28.
        final long dataEnd = endAddress - startAddress + OFFSET_DATA + 1;
        // Rejecting end below start keeps dataEnd from falling under the header size.
        if (endAddress < startAddress || dataEnd > buf.length) {
            throw new IllegalArgumentException("CanIpPayload is too short, expected length: " + dataEnd);
        }

        int actualPayloadLength = (int) dataEnd;
        blockData = ByteCodec.readBytes(buf, OFFSET_DATA, actualPayloadLength, BIG_ENDIAN);
    }

    /**
     * True if this payload can be used for the given canip and subtype.
     *
     * @param canip canip
     * @param subtype subtype
     * @return true if can be used
     */
    public static boolean matchesType(short canip, byte subtype) {
        return 0x5725 == canip;
    }

    /**
     * Returns the byte-length of this payload.
     *
     * @return length
     */
    @Override
    public int getLength() {
        return (int) (endAddress - startAddress + OFFSET_DATA + 1);
    }

    /**
     * Creates a byte array representation of this payload.
     *
     * @return byte array
     */
    @Override
    public byte[] toBytes() {
        // Returns the array given to the constructor, so header, data and any trailing bytes go
        // out as received.
        return buffer;
    }

}
