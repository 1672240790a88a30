/*
 * Long message of type 0x04 built either from explicit fields or from raw bytes. Both constructors
 * reject a null payload and an EmptyPayload, so every instance carries real payload data.
 */
package com.syvalio.canip.message;

import com.syvalio.canip.factory.PayloadFactory;
import com.syvalio.canip.payload.BasePayload;
import com.syvalio.canip.payload.EmptyPayload;

public class WriteMessage extends CanIpLongMessage implements CanIpWriteWithPayload {

  public WriteMessage(int version, byte channel, short dataId, byte subIndex,
      BasePayload payload) {
    super(version, channel, dataId, subIndex, payload);

    // Checked after the parent has stored the given payload, so the rejection happens through
    // getPayload.
    if (getPayload() == null || getPayload() instanceof EmptyPayload) {
      throw new IllegalArgumentException(
          "CanIpMessage write cannot be instantiated with a null payload");
    }

  }

  public WriteMessage(byte[] bytes, PayloadFactory factory) {
    super(bytes, factory);

    // The same rule applies to the payload the parent decoded from the bytes.
    if (getPayload() == null || getPayload() instanceof EmptyPayload) {
      throw new IllegalArgumentException(
          "CanIpMessage write is too short, write messages should at least have a 1 byte payload");
    }

  }

  @Override
  public byte getType() {
    return 0x04;
  }

}
