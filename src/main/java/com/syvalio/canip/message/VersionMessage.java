/*
 * Header frame that adds a big-endian version in bytes 3 and 4 and encodes to exactly 5 bytes,
 * with getType written into byte 2. Subclasses change byte 2 by overriding getType.
 */
package com.syvalio.canip.message;

import java.nio.ByteBuffer;

public class VersionMessage extends CanIpHeader {

  private final short version;

  public VersionMessage(byte[] bytes) {
    super(bytes);

    if (bytes.length < 5) {
      throw new IllegalArgumentException("CanIpMessage is too short, expected length: 5");
    }
    // Absolute read that uses ByteBuffer's default big-endian order.
    version = ByteBuffer.wrap(bytes).getShort(3);
  }

  @Override
  public byte[] toBytes() {
    byte[] result = new byte[5];

    byte[] parentBytes = super.toBytes();
    for (int i = 0; i < parentBytes.length; i++) {
      result[i] = parentBytes[i];
    }

    result[2] = getType();
    byte[] versionArray = new byte[2];
    // Example: version 0x0102 becomes bytes 01 02 at offsets 3 and 4.
    versionArray = ByteBuffer.wrap(versionArray).putShort(getVersion()).array();
    result[3] = versionArray[0];
    result[4] = versionArray[1];
    return result;
  }

  public byte getType() {
    return 0x00;
  }

  public short getVersion() {
    return version;
  }

}
