/*
 * Long message of type 0x0C whose extra status byte at offset 10 gives an 11-byte header. The
 * length is 11 plus the payload length.
 */
package com.syvalio.canip.message;

import com.syvalio.canip.factory.PayloadFactory;

public class ExtendedStatusMessage extends CanIpLongMessage implements CanIpFlagMessage {

  private final byte status;

  public ExtendedStatusMessage(byte[] bytes, PayloadFactory factory) {
    super(bytes, factory);

    // Runs after the parent constructor, so the parent's own checks come first.
    if (bytes.length < 11) {
      throw new IllegalArgumentException("CanIpMessage is too short, expected length: 11");
    }

    status = bytes[10];

  }

  @Override
  public byte[] toBytes() {
    // Built from the parent's encoding with byte 10 then set to the status. Example: a 2-byte
    // payload gives 13 bytes.
    byte[] result = new byte[getLength()];

    byte[] parentBytes = super.toBytes();
    for (int i = 0; i < parentBytes.length; i++) {
      result[i] = parentBytes[i];
    }

    result[10] = getStatus();
    return result;
  }

  @Override
  public int getLength() {
    return getPayload() != null ? 11 + getPayload().getLength() : 11;
  }

  @Override
  public int getHeaderSize() {
    return 11;
  }

  public byte getStatus() {
    return status;
  }

  @Override
  public byte getType() {
    return 0x0C;
  }

}
