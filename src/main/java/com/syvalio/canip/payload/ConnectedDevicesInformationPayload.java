/*
 * Decodes a record made of a device name in a 21-byte field, a rights byte at offset 21 and a
 * terminated user account name from offset 22, and re-encodes the same layout. The constructor and
 * toBytes share these fixed offsets, so a change to one must be mirrored in the other.
 */
package com.syvalio.canip.payload;

import com.syvalio.canip.protocol.codec.ByteCodec;
import com.syvalio.canip.protocol.codec.ByteOrder;

/**
 * Connected devices information payload
 *
 */
public class ConnectedDevicesInformationPayload extends BasePayload {

    private final String deviceName;
    private final byte deviceRights;
    private final String userAccountName;

    /**
     * @param payloadData
     *            data
     */
    public ConnectedDevicesInformationPayload(final byte[] payloadData) {
        super();

        // decode
        final int len1 = ByteCodec.findStringEnd(payloadData, 0);
        // The bound passed to readString is capped at 21 so that the name never reads into the
        // rights byte.
        deviceName = ByteCodec.readString(payloadData, 0, (len1 > 21) ? 21 : len1, ByteOrder.LITTLE_ENDIAN);
        deviceRights = payloadData[21];
        final int len2 = ByteCodec.findStringEnd(payloadData, 22);
        userAccountName = ByteCodec.readString(payloadData, 22, len2, ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * @param code
     *            command code
     * @param option
     *            command option
     * @return true if code and operation matches ConnectedDevicesInformationPayload
     */
    public static boolean matches(final short code, final byte option) {
        return 12351 == code && option != 0;
    }

    @Override
    public int getLength() {
        // The 21 name bytes, the rights byte and the closing zero make 23; a user name that
        // encodes to 3 bytes gives 26.
        return 23 + ByteCodec.encodeString(userAccountName).length;
    }

    @Override
    public byte[] toBytes() {
        final byte[] byteValues = new byte[getLength()];

        // The name is written with a bound of 21 so that it stays inside its field ahead of offset
        // 21.
        ByteCodec.writeBoundedString(getDeviceName(), byteValues, 0, 21, ByteOrder.LITTLE_ENDIAN);
        byteValues[21] = deviceRights;
        final int index = ByteCodec.writeString(getUserAccountName(), byteValues, 22, ByteOrder.LITTLE_ENDIAN);
        byteValues[index] = 0;

        return byteValues;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getUserAccountName() {
        return userAccountName;
    }

    @Override
    public String toString() {
        return "ConnectedDevicesInformationPayload [deviceName=" + deviceName + ", deviceRights=" + deviceRights
                + ", userAccountName=" + userAccountName + "]";
    }

}
