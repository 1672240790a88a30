/*
 * Decodes and encodes a device information record made of six zero-terminated strings in a fixed
 * order: manufacturer, model, serial number, hardware version, software version and location. The
 * constructor walks the array with one shared offset, finding each terminator and resuming one
 * byte after it. toBytes writes the fields back in the same order, each followed by a zero byte.
 * toBytes sizes its buffer through getLength, which adds one terminator per field to the encoded
 * string lengths and throws when model is null. matchesType accepts two type codes and ignores the
 * subtype.
 */
package com.syvalio.canip.payload;

import static com.syvalio.canip.protocol.codec.ByteOrder.LITTLE_ENDIAN;

import com.syvalio.canip.protocol.codec.ByteCodec;
import com.syvalio.roomunitapplication.e2e.ByteArrayUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class DeviceInfoPayload extends BasePayload {

    /** Types supported by this payload. */
    private static final short[] SUPPORTED_TYPES = new short[] {0x2025, 0x3031};

    /** Manufacturer. */
    private final String manufacturer;
    /** Model. */
    private final String model;
    /** Serial. */
    private final String serialNumber;
    /** Hardware version. */
    private final String hardwareVersion;
    /** Software version. */
    private final String softwareVersion;
    /** Location. */
    private final String location;

    /**
     * Constructor.
     *
     * @param b byte array
     */
    public DeviceInfoPayload(byte[] b) {
        final AtomicInteger offset = new AtomicInteger(0);
        int len;

        // len is the index of the terminating zero byte
        len = ByteCodec.findNullTerminator(b, offset.get());
        manufacturer = ByteCodec.readString(b, offset.get(), len, LITTLE_ENDIAN);
        // Moving to len + 1 steps past the zero byte, so the next search starts at the next
        // field's first byte; with a terminator at index 4, the model field is read from index 5.
        offset.set(len + 1);

        len = ByteCodec.findNullTerminator(b, offset.get());
        model = ByteCodec.readString(b, offset.get(), len, LITTLE_ENDIAN);
        offset.set(len + 1);

        len = ByteCodec.findNullTerminator(b, offset.get());
        serialNumber = ByteCodec.readString(b, offset.get(), len, LITTLE_ENDIAN);
        offset.set(len + 1);

        len = ByteCodec.findNullTerminator(b, offset.get());
        hardwareVersion = ByteCodec.readString(b, offset.get(), len, LITTLE_ENDIAN);
        offset.set(len + 1);

        len = ByteCodec.findNullTerminator(b, offset.get());
        softwareVersion = ByteCodec.readString(b, offset.get(), len, LITTLE_ENDIAN);
        offset.set(len + 1);

        // The last field is read the same way, but the offset is not advanced because nothing
        // follows it.
        location = ByteCodec.readString(b, offset.get(),
                ByteCodec.findNullTerminator(b, offset.get()), LITTLE_ENDIAN);
    }

    /**
     * True if this payload can be used for the given canip and subtype.
     *
     * @param canip canip
     * @param subtype subtype
     * @return true if can be used
     */
    public static boolean matchesType(short canip, byte subtype) {
        // Only the two codes in SUPPORTED_TYPES match; the subtype argument plays no part.
        return ByteArrayUtils.containsShort(SUPPORTED_TYPES, canip);
    }

    /**
     * Returns the byte-length of this payload.
     *
     * @return length
     */
    @Override
    public int getLength() {
        // model is the one field whose absence aborts the length computation, and toBytes fails
        // with it because it sizes its buffer here.
        if (null == model) {
            throw new IllegalArgumentException("Not enough data to create message");
        }

        // Starts at 6 to count one zero terminator per field; if the six strings encode to 3, 5,
        // 4, 2, 2 and 0 bytes, the result is 6 + 16 = 22.
        int length = 6;

        if (null != manufacturer) {
            length += ByteCodec.encodeString(manufacturer).length;
        }
        length += ByteCodec.encodeString(model).length;
        if (null != serialNumber) {
            length += ByteCodec.encodeString(serialNumber).length;
        }
        if (null != hardwareVersion) {
            length += ByteCodec.encodeString(hardwareVersion).length;
        }
        if (null != softwareVersion) {
            length += ByteCodec.encodeString(softwareVersion).length;
        }
        if (null != location) {
            length += ByteCodec.encodeString(location).length;
        }

        return length;
    }

    /**
     * Creates a byte array representation of this payload.
     *
     * @return byte array
     */
    @Override
    public byte[] toBytes() {
        final byte[] buf = new byte[getLength()];

        final AtomicInteger offset = new AtomicInteger(0);

        offset.set(ByteCodec.writeString(manufacturer, buf, offset.get(), LITTLE_ENDIAN));
        // getAndIncrement stores the terminator at the position writeString returned and moves the
        // offset past it, so the next field starts right after.
        buf[offset.getAndIncrement()] = 0;

        offset.set(ByteCodec.writeString(model, buf, offset.get(), LITTLE_ENDIAN));
        buf[offset.getAndIncrement()] = 0;

        offset.set(ByteCodec.writeString(serialNumber, buf, offset.get(), LITTLE_ENDIAN));
        buf[offset.getAndIncrement()] = 0;

        offset.set(ByteCodec.writeString(hardwareVersion, buf, offset.get(), LITTLE_ENDIAN));
        buf[offset.getAndIncrement()] = 0;

        offset.set(ByteCodec.writeString(softwareVersion, buf, offset.get(), LITTLE_ENDIAN));
        buf[offset.getAndIncrement()] = 0;

        offset.set(ByteCodec.writeString(location, buf, offset.get(), LITTLE_ENDIAN));
        buf[offset.getAndIncrement()] = 0;

        return buf;
    }
}
