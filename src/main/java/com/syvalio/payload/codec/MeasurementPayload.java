package com.syvalio.payload.codec;

import com.syvalio.canip.protocol.codec.ByteCodec;
import com.syvalio.canip.protocol.codec.ByteOrder;
import com.syvalio.canip.payload.BasePayload;

public class MeasurementPayload extends BasePayload {

    private Integer     type;
    private Double      value;
    private CodeAddress time;

    public MeasurementPayload(byte[] payload) {
        short param = ByteCodec.readShort(payload, 0, ByteOrder.LITTLE_ENDIAN);
        // upper nibble holds the type minus one; type 6 carries a value in tenths in the lower 12 bits
        this.type = (param & 0xf000) >> 12;
        this.type += 1;
        if (this.type == 6) {
            this.value = ((double) ((param & 0x0fff))) / 10.0d;
        }
        // The & 0xff mask keeps the index in 0 to 255, so hour is 0 to 42 and minutes is 0 to 50
        // in steps of 10.
        this.time = decodeTime(payload[2] & 0xff);
    }

    /**
     * Six slots per hour, for example index 23 gives hour 3 and minutes 50.
     */
    private CodeAddress decodeTime(int payloadIndex) {
        int hour = payloadIndex / 6;
        int minutes = (payloadIndex % 6) * 10;

        return new CodeAddress(hour, minutes);
    }

    @Override
    public int getLength() {
        return 3;
    }

    @Override
    public byte[] toBytes() {
        byte[] payload = new byte[3];

        if (this.type == 6) {
            // Adding 0x5000 puts type 6 minus one in the upper nibble, for example 21.5 encodes as
            // 215 + 0x5000 = 0x50D7.
            ByteCodec.writeShort((short) ((int) (this.value * 10) + 0x5000), payload, 0, ByteOrder.LITTLE_ENDIAN);
        } else {
            ByteCodec.writeShort((short) ((this.type - 1) << 12), payload, 0, ByteOrder.LITTLE_ENDIAN);
        }

        // Inverse of decodeTime: hour 3 and minutes 50 give 23.
        payload[2] = (byte) ((this.time.hour * 6) + (this.time.minutes / 10));

        return payload;
    }

    public CodeAddress getTime() {
        return this.time;
    }

}
