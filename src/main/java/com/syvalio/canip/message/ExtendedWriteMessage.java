/*
 * Long message of type 0x0D with a 13-byte header. Bytes 10 and 11 hold a big-endian device id and
 * byte 12 a sub code. Bytes after the header are decoded by the factory from the frame's data id
 * and sub index, and that payload replaces the inherited one in getPayload and getLength.
 */
package com.syvalio.canip.message;

import com.syvalio.canip.protocol.codec.ByteCodec;
import com.syvalio.canip.protocol.codec.ByteOrder;
import com.syvalio.canip.factory.PayloadFactory;
import com.syvalio.canip.payload.BasePayload;
import com.syvalio.canip.payload.EmptyPayload;

import java.util.Arrays;

public class ExtendedWriteMessage extends CanIpLongMessage implements CanIpValueWriteMessage {

  private final short deviceId;
  private final byte subCode;
  private final BasePayload extraPayload;

  public ExtendedWriteMessage(byte[] bytes, PayloadFactory factory) {
    super(bytes, factory);

    if (bytes.length < 13) {
      throw new IllegalArgumentException("CanIpMessage is too short, expected length: 13");
    }

    // The device id comes before the sub code here, which is the reverse of the read variant's
    // order.
    deviceId = ByteCodec.readShort(bytes, 10, ByteOrder.BIG_ENDIAN);
    subCode = bytes[12];

    // Bytes after offset 13 are decoded by the factory using this frame's data id and sub index.
    // Otherwise the payload is an EmptyPayload.
    if (bytes.length > 13) {
      byte[] payloadBytes = Arrays.copyOfRange(bytes, 13, bytes.length);
      // Example: a 15-byte frame passes its last 2 bytes to the factory.
      extraPayload = factory.create(getDataId(), getSubIndex(), payloadBytes);
    } else {
      extraPayload = new EmptyPayload();
    }
  }

  @Override
  public byte[] toBytes() {
    // Sized by getLength and filled with the parent's encoding, then offsets 10 to 12 are
    // overwritten with the device id and sub code.
    byte[] result = new byte[getLength()];

    byte[] parentBytes = super.toBytes();
    for (int i = 0; i < parentBytes.length; i++) {
      result[i] = parentBytes[i];
    }

    ByteCodec.writeShort(getDeviceId(), result, 10, ByteOrder.BIG_ENDIAN);
    result[12] = getSubCode();

    return result;
  }

  @Override
  public int getLength() {
    // Header size plus the factory payload length, or 13 if the factory returned null.
    return getPayload() != null ? 13 + getPayload().getLength() : 13;
  }

  @Override
  public int getHeaderSize() {
    return 13;
  }

  @Override
  public BasePayload getPayload() {
    return extraPayload;
  }

  public short getDeviceId() {
    return deviceId;
  }

  @Override
  public byte getType() {
    return 0x0D;
  }

  public byte getSubCode() {
    return subCode;
  }

}
