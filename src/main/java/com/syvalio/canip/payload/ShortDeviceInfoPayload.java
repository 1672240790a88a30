/*
 * Parses and rebuilds a fixed 22-byte device summary: a uuid string in bytes 0 to 19, a model code
 * at byte 20 and a brand code at byte 21. toBytes writes the same layout, zero-padding the uuid
 * field and storing UNDEFINED for a null model or brand.
 */
package com.syvalio.canip.payload;

import com.syvalio.canip.protocol.codec.ByteCodec;
import com.syvalio.canip.protocol.codec.ByteOrder;

public class ShortDeviceInfoPayload extends BasePayload {

    private final String  uuid;
    private final DeviceModel deviceModel;
    private final Brand   brand;

    public ShortDeviceInfoPayload(byte[] payload) {
        if (payload.length < 22) {
            throw new IllegalArgumentException("CanIpPayload is too short, expected length: 22");
        }

        int length = ByteCodec.readLength(payload, 0);
        // The end index is capped at 20 so the uuid never reads into the model byte.
        uuid = ByteCodec.readString(payload, 0, length > 20 ? 20 : length, ByteOrder.LITTLE_ENDIAN);

        deviceModel = DeviceModel.fromCode(Byte.valueOf(payload[20]));
        brand = Brand.fromCode(Byte.valueOf(payload[21]));
    }

    @Override
    public int getLength() {
        return 22;
    }

    @Override
    public byte[] toBytes() {
        byte[] payload = new byte[getLength()];

        // The loop zero-fills from the returned position p up to 20.
        int p = ByteCodec.writeString(this.getUuid(), payload, 0, 20, ByteOrder.LITTLE_ENDIAN);
        for ( ; p < 20; p++) {
            payload[p] = 0;
        }

        if (this.getDeviceModel() == null) {
            payload[20] = (byte) DeviceModel.UNDEFINED.getCode();
        } else {
            payload[20] = (byte) this.getDeviceModel().getCode();
        }

        if (this.getBrand() == null) {
            payload[21] = (byte) Brand.UNDEFINED.getCode();
        } else {
            payload[21] = (byte) this.getBrand().getCode();
        }

        return payload;
    }

    public String getUuid() {
        return this.uuid;
    }

    public DeviceModel getDeviceModel() {
        return this.deviceModel;
    }

    public Brand getBrand() {
        return this.brand;
    }

}
