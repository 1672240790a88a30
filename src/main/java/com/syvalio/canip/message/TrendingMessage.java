/*
 * Short message carrying trend data: a value at byte 5, a count at byte 6, flags at byte 7, a name
 * in bytes 8 to 24, a trend index at byte 25 and raw items from byte 26 on. It encodes with code
 * 0x07 at byte 4, which the constructor never reads. The length is 26 plus the number of items.
 */
package com.syvalio.canip.message;

import com.syvalio.canip.protocol.codec.ByteCodec;
import com.syvalio.canip.factory.PayloadFactory;

import java.util.Arrays;

public class TrendingMessage extends BaseCanIpMessage implements CanIpMarker {

  private final int value;
  private final int count;
  private final byte flags;

  private final String name;

  private final int trendIndex;

  private final byte[] items;

  public TrendingMessage(byte[] bytes, PayloadFactory factory) {
    super(bytes);

    // 26 bytes cover the fixed fields, so the item array may be empty.
    if (bytes.length < 26) {
      throw new IllegalArgumentException("CanIpMessage is too short, expected length: 26");
    }

    value = ByteCodec.readByte(bytes, 5);
    count = ByteCodec.readByte(bytes, 6);
    flags = bytes[7];
    // The 17-byte name field is cut first, and ByteCodec.stringLength decides how much of it forms
    // the string.
    byte[] nameBytes = Arrays.copyOfRange(bytes, 8, 25);
    name = ByteCodec.readString(nameBytes, 0, ByteCodec.stringLength(nameBytes, 0), null);
    trendIndex = ByteCodec.readByte(bytes, 25);
    // Example: a 30-byte frame gives 4 items and a getLength of 30.
    items = Arrays.copyOfRange(bytes, 26, bytes.length);
  }

  @Override
  public byte[] toBytes() {
    byte[] result = new byte[getLength()];

    // The base encoding fills bytes 0 to 3 before the fixed fields are written.
    byte[] intermediateResult = super.toBytes();
    for (int i = 0; i < intermediateResult.length; i++) {
      result[i] = intermediateResult[i];
    }

    result[4] = getCode();
    result[5] = (byte) getValue();
    result[6] = (byte) getCount();
    result[7] = getFlags();

    // The name is written back into the same 17-byte field at offset 8.
    ByteCodec.writeString(name, result, 8, 17, null);
    result[25] = (byte) getTrendIndex();
    ByteCodec.writeBytes(items, result, 26, null);
    return result;
  }

  public byte getCode() {
    return 0x07;
  }

  public int getValue() {
    return value;
  }

  public int getCount() {
    return count;
  }

  public byte getFlags() {
    return flags;
  }

  public int getTrendIndex() {
    return trendIndex;
  }

  public int getLength() {
    return 26 + items.length;
  }

  @Override
  public String toString() {
    return "TrendingMessage [items=" + Arrays.toString(items) + "]";
  }


}
