package com.syvalio.canip.payload;

import static com.syvalio.canip.protocol.codec.ByteOrder.BIG_ENDIAN;
import static com.syvalio.canip.protocol.codec.ByteOrder.LITTLE_ENDIAN;

import com.syvalio.canip.protocol.codec.ByteCodec;
import com.syvalio.roomunitapplication.e2e.ByteArrayUtils;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Layout: 16-byte big-endian UUID (most significant half first), then zero-terminated name, label
 * and extra bytes.
 */
public class DeviceIdentityPayload extends BasePayload {

    /** Types supported by this payload. */
    private static final short[] SUPPORTED_TYPES = new short[] {0x2024, 0x3030};

    /** UUID. */
    private final UUID uuid;
    /** Name. */
    private final String name;
    /** Description. */
    private final String label;
    /** Extra information. */
    private final byte[] extra;

    /**
     * Constructor.
     *
     * @param b byte array
     */
    public DeviceIdentityPayload(byte[] b) {
        final long msb = ByteCodec.readLong(b, 0x00, BIG_ENDIAN);
        // The least significant half starts at byte 8.
        final long lsb = ByteCodec.readLong(b, (Long.SIZE / Byte.SIZE), BIG_ENDIAN);
        uuid = new UUID(msb, lsb);

        // Strings start right after the 16 UUID bytes.
        final AtomicInteger offset = new AtomicInteger(0x10);

        // len is the index of the terminating zero byte
        int len = ByteCodec.findNullTerminator(b, offset.get());
        name = ByteCodec.readString(b, offset.get(), len, LITTLE_ENDIAN);
        // Skip the terminator so the next field starts right after it.
        offset.set(len + 1);

        len = ByteCodec.findNullTerminator(b, offset.get());
        label = ByteCodec.readString(b, offset.get(), len, LITTLE_ENDIAN);
        offset.set(len + 1);

        len = ByteCodec.findNullTerminator(b, offset.get());
        // Extra is read up to its own terminator, which is not included.
        extra = ByteCodec.readBytes(b, offset.get(), len, null);
    }

    /**
     * True if this payload can be used for the given canip and subtype.
     *
     * @param canip canip
     * @param subtype subtype
     * @return true if can be used
     */
    public static boolean matchesType(short canip, byte subtype) {
        // Matches either of the two supported canips. The subtype is ignored.
        return ByteArrayUtils.containsShort(SUPPORTED_TYPES, canip);
    }

    /**
     * Returns the byte-length of this payload.
     *
     * @return length
     */
    @Override
    public int getLength() {
        // All four fields must be present, because each one is written unconditionally.
        if (null == uuid) {
            throw new IllegalArgumentException("Not enough data to create message");
        }
        if (null == name) {
            throw new IllegalArgumentException("Not enough data to create message");
        }
        if (null == label) {
            throw new IllegalArgumentException("Not enough data to create message");
        }
        if (null == extra) {
            throw new IllegalArgumentException("Not enough data to create message");
        }

        // NOTE: uuid is 2*64 bits, name and label are zero-terminated strings,
        //       extra is a zero-terminated byte array
        return 3 * (Byte.SIZE / Byte.SIZE) + 2 * (Long.SIZE / Byte.SIZE)
                + ByteCodec.encodeString(name).length + ByteCodec.encodeString(label).length + extra.length;
    }

    /**
     * Creates a byte array representation of this payload.
     *
     * @return byte array
     */
    @Override
    public byte[] toBytes() {
        final byte[] buf = new byte[getLength()];

        // The UUID goes out big-endian, in the same order the constructor reads it.
        ByteCodec.writeLong(getUuid().getMostSignificantBits(), buf, 0x00, BIG_ENDIAN);
        ByteCodec.writeLong(getUuid().getLeastSignificantBits(), buf, (Long.SIZE / Byte.SIZE), BIG_ENDIAN);

        final AtomicInteger offset = new AtomicInteger(0x10);

        offset.set(ByteCodec.writeString(name, buf, offset.get(), LITTLE_ENDIAN));
        buf[offset.getAndIncrement()] = 0;

        offset.set(ByteCodec.writeString(label, buf, offset.get(), LITTLE_ENDIAN));
        buf[offset.getAndIncrement()] = 0;

        offset.set(ByteCodec.writeBytes(extra, buf, offset.get(), null));
        // Terminator after extra, matching the one the constructor stops at.
        buf[offset.getAndIncrement()] = 0;

        return buf;
    }

    /**
     * Returns UUID.
     *
     * @return UUID
     */
    public UUID getUuid() {
        return uuid;
    }
}
