package com.syvalio.canip.payload;

import static com.syvalio.canip.protocol.codec.ByteOrder.LITTLE_ENDIAN;

import com.syvalio.canip.protocol.codec.ByteCodec;

/**
 * Layout: little-endian 32-bit milliseconds within the day, then a little-endian 16-bit day count
 * counted from EPOCH_OFFSET.
 */
public class TimestampPayload extends BasePayload {

    /** Millis per day. */
    private static final Long MILLIS_PER_DAY = 0x05265c00L;
    /** Epoch offset. */
    private static final Long EPOCH_OFFSET = 441763200000L;

    /** Timestamp value. */
    private final long timestamp;

    /**
     * Constructor.
     *
     * @param timestamp timestamp in milliseconds
     */
    public TimestampPayload(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Constructor.
     *
     * @param b byte array
     */
    public TimestampPayload(byte[] b) {
        final int uptimeOffset = 0x00;
        final int dateOffset = uptimeOffset + (Integer.SIZE / Byte.SIZE);

        final int uptime = ByteCodec.readInt(b, uptimeOffset, LITTLE_ENDIAN);
        final long date = ByteCodec.readShort(b, dateOffset, LITTLE_ENDIAN);
        long dateValue = 0;

        // Day zero means no date is set. Only the time part is kept and no offset is added.
        if (date != 0) {
            // Days since the epoch offset, converted to milliseconds
            dateValue = (date * MILLIS_PER_DAY) + EPOCH_OFFSET;
        }

        // The time-of-day part is added whether or not a date is present.
        timestamp = uptime + dateValue;
    }

    /**
     * True if this payload can be used for the given canip and subtype.
     *
     * @param canip canip
     * @param subtype subtype
     * @return true if can be used
     */
    public static boolean matchesType(short canip, byte subtype) {
        return 0x3423 == canip;
    }

    /**
     * Returns the byte-length of this payload.
     *
     * @return length
     */
    @Override
    public int getLength() {
        return 0x06;
    }

    /**
     * Creates a byte array representation of this payload.
     *
     * @return byte array
     */
    @Override
    public byte[] toBytes() {
        final byte[] buf;

        // A zero timestamp encodes as six zero bytes, which mirrors day zero on decoding.
        if (timestamp != 0) {
            buf = new byte[0x06];

            // A time without a date (day zero on decoding) carries no epoch offset
            final long sinceOffset = timestamp < EPOCH_OFFSET ? timestamp : timestamp - EPOCH_OFFSET;
            // Milliseconds within the day
            final int time = (int) (sinceOffset % MILLIS_PER_DAY);
            // Days since epoch offset
            final int day = (int) (sinceOffset / MILLIS_PER_DAY);

            ByteCodec.writeInt(time, buf, 0, LITTLE_ENDIAN);
            // The day count is narrowed to a short, so counts above 32767 wrap.
            ByteCodec.writeShort((short) day, buf, 0x04, LITTLE_ENDIAN);
        } else {
            // Return all zeros when no time is set.
            buf = new byte[] {0, 0, 0, 0, 0, 0};
        }

        return buf;
    }
}
