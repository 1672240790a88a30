package com.syvalio.canip.payload;

import static com.syvalio.canip.protocol.codec.ByteOrder.LITTLE_ENDIAN;

import com.syvalio.canip.protocol.codec.ByteCodec;

/**
 * Layout: major version at byte 0, minor version at byte 1, a little-endian reserved short at
 * bytes 2-3.
 */
public class HeaderPayload extends BasePayload {

    /** Major protocol version. */
    private final byte majorVersion;
    /** Minor protocol version. */
    private final byte minorVersion;
    /** Reserved field. */
    private final short reserved;

    /**
     * Constructor for de-serialization.
     *
     * @param b byte array
     */
    public HeaderPayload(byte[] b) {
        // At least 4 bytes are needed. Any bytes past the fourth are ignored.
        if (b.length < 4) {
            throw new IllegalArgumentException("CanIpPayload is too short, expected length: " + 4);
        }

        majorVersion = b[0x00];
        minorVersion = b[0x01];
        // The reserved field is kept so it can be written back unchanged.
        reserved = ByteCodec.readShort(b, 0x02, LITTLE_ENDIAN);
    }

    /**
     * True if this payload can be used for the given canip and subtype.
     *
     * @param canip canip
     * @param subtype subtype
     * @return true if can be used
     */
    public static boolean matchesType(short canip, byte subtype) {
        // The subtype is ignored.
        return 0x2020 == canip;
    }

    /**
     * Returns the byte-length of this payload.
     *
     * @return length
     */
    @Override
    public int getLength() {
        return 4;
    }

    /**
     * Creates a byte array representation of this payload.
     *
     * @return byte array
     */
    @Override
    public byte[] toBytes() {
        final byte[] buf = new byte[getLength()];

        buf[0x00] = getMajorVersion();
        buf[0x01] = getMinorVersion();

        // Reserved is written back as read, so decoding and re-encoding round-trips.
        ByteCodec.writeShort(getReserved(), buf, 0x02, LITTLE_ENDIAN);

        return buf;
    }

    /**
     * Returns the major protocol version.
     *
     * @return major version
     */
    public byte getMajorVersion() {
        return majorVersion;
    }

    /**
     * Returns the minor protocol version.
     *
     * @return minor version
     */
    public byte getMinorVersion() {
        return minorVersion;
    }

    /**
     * Returns the reserved field value.
     *
     * @return reserved
     */
    public short getReserved() {
        return reserved;
    }
}
