package com.syvalio.canip.payload;

import static com.syvalio.canip.protocol.codec.ByteOrder.LITTLE_ENDIAN;

import com.syvalio.canip.protocol.codec.ByteCodec;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Layout: one code byte, then a zero-terminated string starting at index 1.
 */
public class NamedBytePayload extends BasePayload {

    /** Enum code. */
    private final byte code;
    /** Text. */
    private final String text;

    /**
     * Constructor.
     *
     * @param b byte array
     */
    public NamedBytePayload(byte[] b) {
        final AtomicInteger offset = new AtomicInteger(0);

        code = b[0x00];
        // incrementAndGet moves the offset to 1, just past the code byte. The terminator search
        // also starts at 1.
        text = ByteCodec.readString(b, offset.incrementAndGet(), ByteCodec.findNullTerminator(b, 1), LITTLE_ENDIAN);
    }

    /**
     * True if this payload can be used for the given canip and subtype.
     *
     * @param canip canip
     * @param subtype subtype
     * @return true if can be used
     */
    public static boolean matchesType(short canip, byte subtype) {
        return 0x2021 == canip;
    }

    /**
     * Returns the byte-length of this payload.
     *
     * @return length
     */
    @Override
    public int getLength() {
        if (null == getText()) {
            throw new IllegalArgumentException("Not enough data to create message");
        }
        // One code byte plus one terminator byte plus the encoded text, so a 4-byte text gives 6.
        return 0x02 + ByteCodec.encodeString(getText()).length;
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

        buf[0x00] = getCode();

        // The text starts at index 1. writeString returns the index after the text, which is where
        // the terminator goes.
        offset.set(ByteCodec.writeString(getText(), buf, offset.incrementAndGet(), LITTLE_ENDIAN));
        buf[offset.get()] = 0;

        return buf;
    }

    /**
     * Returns code.
     *
     * @return code
     */
    public byte getCode() {
        return code;
    }

    /**
     * Returns text.
     *
     * @return text
     */
    public String getText() {
        return text;
    }
}
