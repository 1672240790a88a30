/*
 * Base for short messages holding a one-byte type and subtype, which are either given directly or
 * read from bytes 2 and 3 of a raw frame. The encoding is a fixed four-byte array starting 0x02
 * 0x00, and equality and hashing are both computed from toBytes.
 */
package com.syvalio.canip.message;

import java.util.Arrays;

public abstract class BaseCanIpMessage implements Message {

  private final byte messageType;
  private final byte messageSubtype;

  public BaseCanIpMessage(byte messageType, byte messageSubtype) {
    this.messageType = messageType;
    this.messageSubtype = messageSubtype;
  }

  public BaseCanIpMessage(byte[] bytes) {

    // Bytes 0 and 1 are never read, but the array must reach index 3.
    if (bytes.length < 4) {
      throw new IllegalArgumentException("CanIpMessage is too short, expected length: 4");
    }

    // skip the first 2 bytes
    messageType = bytes[2];
    messageSubtype = bytes[3];

  }

  @Override
  public byte[] toBytes() {
    return new byte[] {0x02, 0x00, messageType, messageSubtype};
  }

  @Override
  public boolean equals(Object obj) {
    boolean result = false;

    if (obj instanceof Message) {
      Message message = (Message) obj;
      // Compares encodings only, so different Message classes with identical bytes are equal, and
      // subclass toBytes overrides decide the result.
      result = Arrays.equals(message.toBytes(), this.toBytes());
    }

    return result;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(toBytes());
  }

}
