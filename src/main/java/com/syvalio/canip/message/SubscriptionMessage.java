/*
 * Long message of type 0x0A describing a subscription. Byte 10 holds the report mode and bytes 11
 * and 12 a big-endian subscription id. The rest of the layout depends on the mode. A PERIODIC
 * subscription adds a start and an end as big-endian ints plus a flag at byte 21, for 22 bytes in
 * total. A CHANGE subscription has only a flag at byte 13, for 14 bytes. getPayload always returns
 * a new EmptyPayload, so the payload the parent parsed is not exposed.
 */
package com.syvalio.canip.message;

import com.syvalio.canip.protocol.codec.ByteCodec;
import com.syvalio.canip.protocol.codec.ByteOrder;
import com.syvalio.canip.factory.PayloadFactory;
import com.syvalio.canip.payload.BasePayload;
import com.syvalio.canip.payload.EmptyPayload;

public class SubscriptionMessage extends CanIpLongMessage implements CanIpPeriodicMessage {

  private final CanIpReportMode subscriptionType;
  private final short subscriptionId;
  private final int periodStart;
  private final int periodEnd;
  private final byte periodFlag;

  public SubscriptionMessage(byte[] bytes, PayloadFactory factory) {
    super(bytes, factory);

    // 14 bytes are needed for every mode, since CHANGE reads its flag at byte 13.
    if (bytes.length < 14) {
      throw new IllegalArgumentException("CanIpMessage is too short, expected length: 14");
    }

    subscriptionType = CanIpReportMode.fromCode(bytes[10]);
    subscriptionId = ByteCodec.readShort(bytes, 11, ByteOrder.BIG_ENDIAN);

    if (CanIpReportMode.PERIODIC.equals(subscriptionType)) {
      if (bytes.length < 22) {
        throw new IllegalArgumentException("CanIpMessage is too short, expected length: 22");
      }
      // Example: bytes 13 to 16 equal to 00 00 00 3C give a periodStart of 60.
      periodStart = ByteCodec.readInt(bytes, 13, ByteOrder.BIG_ENDIAN);
      periodEnd = ByteCodec.readInt(bytes, 17, ByteOrder.BIG_ENDIAN);
      periodFlag = bytes[21];
    } else if (CanIpReportMode.CHANGE.equals(subscriptionType)) {
      // CHANGE carries no period, so both bounds are 0.
      periodStart = 0x00;
      periodEnd = 0x00;
      periodFlag = bytes[13];
    } else {
      // other report modes
      periodStart = -1;
      periodEnd = -1;
      periodFlag = -1;
    }

  }

  @Override
  public byte[] toBytes() {
    byte[] result = new byte[getLength()];

    byte[] parentBytes = super.toBytes();
    for (int i = 0; i < parentBytes.length; i++) {
      result[i] = parentBytes[i];
    }

    // The mode code goes back to byte 10, mirroring the constructor.
    result[10] = getSubscriptionType().getCode();
    ByteCodec.writeShort(getSubscriptionId(), result, 11, ByteOrder.BIG_ENDIAN);

    if (getSubscriptionType().equals(CanIpReportMode.PERIODIC)) {
      ByteCodec.writeInt(getPeriodStart(), result, 13, ByteOrder.BIG_ENDIAN);
      ByteCodec.writeInt(getPeriodEnd(), result, 17, ByteOrder.BIG_ENDIAN);
      result[21] = getPeriodFlag();
    } else {
      // Every non-PERIODIC mode writes its flag at byte 13.
      result[13] = getPeriodFlag();
    }

    return result;
  }

  @Override
  public int getLength() {

    // PERIODIC gives a base of 22 and CHANGE a base of 14; any other mode keeps a base of 0.
    int length = 0;

    if (getSubscriptionType().equals(CanIpReportMode.PERIODIC)) {
      length = 22;
    } else if (getSubscriptionType().equals(CanIpReportMode.CHANGE)) {
      length = 14;
    }

    return getPayload() != null ? length + getPayload().getLength() : length;
  }

  @Override
  public BasePayload getPayload() {
    // A new instance is returned on every call.
    return new EmptyPayload();
  }

  public CanIpReportMode getSubscriptionType() {
    return subscriptionType;
  }

  @Override
  public byte getType() {
    return 0x0A;
  }

  public short getSubscriptionId() {
    return subscriptionId;
  }

  public int getPeriodStart() {
    return periodStart;
  }

  public int getPeriodEnd() {
    return periodEnd;
  }

  public byte getPeriodFlag() {
    return periodFlag;
  }

}
