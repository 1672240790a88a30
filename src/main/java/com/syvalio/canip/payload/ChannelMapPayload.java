package com.syvalio.canip.payload;

import com.syvalio.payload.codec.MeasurementPayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Layout: one count byte, then six 3-byte measurement entries, always 19 bytes on output.
 */
public class ChannelMapPayload extends BasePayload {

    /** First group of measurements. */
    public static final short[] GROUP_ONE = {
        0x3431, 0x3432, 0x3433, 0x3434, 0x3435, 0x3436, 0x3437
    };
    /** Second group of measurements. */
    public static final short[] GROUP_TWO = {
        0x3438, 0x3439, 0x343a, 0x343b, 0x343c, 0x343d, 0x343e
    };
    /** Third and last group of measurements. */
    public static final short[] GROUP_THREE = {
        0x343f, 0x3440, 0x3441, 0x3442, 0x3443, 0x3444, 0x3445
    };

    /** All groups. */
    public static final short[][] ALL_GROUPS = {GROUP_ONE, GROUP_TWO, GROUP_THREE};

    /** CAN IP type. */
    private final short type;
    /** Measurements. */
    private final List entries;

    /**
     * Constructor.
     *
     * @param b byte array
     * @param type ip type
     */
    public ChannelMapPayload(byte[] b, short type) {
        this.type = type;

        final List channelList = new ArrayList();
        final int len = 0x03;

        // Byte 0 carries the entry count on output and is skipped on input.
        int offset = 0x01;
        for (int i = 0; i < 0x06; i++) {
            // Always six entries. copyOfRange zero-fills past the end of a short input, but throws
            // once offset exceeds its length.
            channelList.add(new MeasurementPayload(Arrays.copyOfRange(b, offset, offset + len)));
            offset += len;
        }

        entries = channelList;
    }

    /**
     * Returns type at the given group and index.
     *
     * @param group group
     * @param index index within group
     * @return type
     */
    public static short valueAt(int group, int index) {
        // An out-of-range group or index throws ArrayIndexOutOfBoundsException.
        return ALL_GROUPS[group][index];
    }

    /**
     * True if this payload can be used for the given canip and subtype.
     *
     * @param canip canip
     * @param subtype subtype
     * @return true if can be used
     */
    public static boolean matchesType(short canip, byte subtype) {
        boolean matches = false;

        // The labelled break stops both loops at the first match.
        outer:
        for (int i = 0; i < ALL_GROUPS.length; i++) {
            final short[] group = ALL_GROUPS[i];
            for (int j = 0; j < group.length; j++) {
                final short entry = group[j];
                if (canip == entry) {
                    matches = true;
                    break outer;
                }
            }
        }

        return matches;
    }

    /**
     * Returns the byte-length of this payload.
     *
     * @return length
     */
    @Override
    public int getLength() {
        // 1 count byte + 6 entries x 3 bytes = 19 (0x13).
        return 0x13;
    }

    /**
     * Creates a byte array representation of this payload.
     *
     * @return byte array
     */
    @Override
    public byte[] toBytes() {
        final byte[] buf = new byte[getLength()];

        // The count is written as a single byte.
        buf[0x00] = (byte) entries.size();

        int offset = 0x01;
        for (int i = 0; i < entries.size(); i++) {
            final MeasurementPayload payload = (MeasurementPayload) entries.get(i);

            final byte[] packed = payload.toBytes();
            // Exactly 3 bytes are taken from each entry's encoding.
            System.arraycopy(packed, 0, buf, offset, 0x03);
            offset += 0x03;
        }
        // Missing entries are zero-filled so the output always fills all six slots.
        if (entries.size() < 0x06) {
            for (int i = 0; i < 0x06 - entries.size(); i++) {
                final byte[] packed = new byte[] {0, 0, 0};
                System.arraycopy(packed, 0, buf, offset, packed.length);
                offset += packed.length;
            }
        }

        return buf;
    }

    /**
     * Returns entries.
     *
     * @return entries
     */
    public List getEntries() {
        return entries;
    }
}
