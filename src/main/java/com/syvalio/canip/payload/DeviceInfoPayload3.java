/*
 * Parses and rebuilds a fixed 65-byte device description: a uuid, device name, host name and
 * password as length-capped string fields, then one-byte model and brand codes and a little-endian
 * short of flags. The constructor decodes each field from its fixed offset through ByteCodec, and
 * toBytes writes them back to the same offsets, padding each string field with zeros and turning a
 * null model or brand into its UNDEFINED code.
 */
package com.syvalio.canip.payload;

import com.syvalio.canip.protocol.codec.ByteCodec;
import com.syvalio.canip.protocol.codec.ByteOrder;

public class DeviceInfoPayload3 extends BasePayload {

    private final String  uuid;
    private final String  deviceName;
    private final String  hostName;
    private final String  password;
    private final DeviceModel deviceModel;
    private final Brand   brand;
    private final Short   extraFlags;

    public DeviceInfoPayload3(byte[] payload) {
        // Longer arrays are accepted; bytes past offset 64 are ignored.
        if (payload.length < 65) {
            throw new IllegalArgumentException("CanIpPayload is too short, expected length: 65");
        }

        int length = ByteCodec.readLength(payload, 0);
        // The uuid field spans bytes 0 to 16, so the end index is capped at 17; for example a read
        // length of 30 still ends the string at 17.
        uuid = ByteCodec.readString(payload, 0, length > 17 ? 17 : length, null);

        // read lengths are capped at the size of each field
        length = ByteCodec.readLength(payload, 17);
        deviceName = ByteCodec.readString(payload, 17, 17 + (length > 16 ? 16 : length), ByteOrder.LITTLE_ENDIAN);

        length = ByteCodec.readLength(payload, 33);
        hostName = ByteCodec.readString(payload, 33, 33 + (length > 8 ? 8 : length), ByteOrder.LITTLE_ENDIAN);

        length = ByteCodec.readLength(payload, 41);
        password = ByteCodec.readString(payload, 41, 41 + (length > 20 ? 20 : length), ByteOrder.LITTLE_ENDIAN);

        // Unknown model or brand codes leave null here, which toBytes writes back as UNDEFINED.
        deviceModel = DeviceModel.fromCode(Byte.valueOf(payload[61]));
        brand = Brand.fromCode(Byte.valueOf(payload[62]));
        extraFlags = ByteCodec.readShort(payload, 63, ByteOrder.LITTLE_ENDIAN);
    }

    @Override
    public int getLength() {
        return 65;
    }

    @Override
    public byte[] toBytes() {
        byte[] payload = new byte[getLength()];

        // p is taken as the position after the written string, and the loop zero-fills from there
        // up to the field's end at 17.
        int p = ByteCodec.writeString(this.getUuid(), payload, 0, 17, ByteOrder.LITTLE_ENDIAN);
        for ( ; p < 17; p++) {
            payload[p] = 0;
        }

        p = ByteCodec.writeString(this.getDeviceName(), payload, 17, 16, ByteOrder.LITTLE_ENDIAN);
        for ( ; p < 33; p++) {
            payload[p] = 0;
        }

        p = ByteCodec.writeString(this.getHostName(), payload, 33, 8, ByteOrder.LITTLE_ENDIAN);
        for ( ; p < 41; p++) {
            payload[p] = 0;
        }

        p = ByteCodec.writeString(this.getPassword(), payload, 41, 20, ByteOrder.LITTLE_ENDIAN);
        for ( ; p < 61; p++) {
            payload[p] = 0;
        }

        if (this.getDeviceModel() == null) {
            payload[61] = (byte) DeviceModel.UNDEFINED.getCode();
        } else {
            payload[61] = (byte) this.getDeviceModel().getCode();
        }

        if (this.getBrand() == null) {
            payload[62] = (byte) Brand.UNDEFINED.getCode();
        } else {
            payload[62] = (byte) this.getBrand().getCode();
        }

        // Bytes 63 and 64, low byte first.
        ByteCodec.writeShort(this.getExtraFlags(), payload, 63, ByteOrder.LITTLE_ENDIAN);

        return payload;
    }

    public String getUuid() {
        return this.uuid;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public String getHostName() {
        return this.hostName;
    }

    public String getPassword() {
        return this.password;
    }

    public DeviceModel getDeviceModel() {
        return this.deviceModel;
    }

    public Brand getBrand() {
        return this.brand;
    }

    public short getExtraFlags() {
        return this.extraFlags;
    }

}
