/*
 * Long message of type 0x01 that requires a non-empty payload after the parent has parsed the
 * bytes.
 */
package com.syvalio.canip.message;

import com.syvalio.canip.factory.PayloadFactory;
import com.syvalio.canip.payload.EmptyPayload;

public class WriteConfirmMessage extends CanIpLongMessage implements ConfirmMessage {

  public WriteConfirmMessage(byte[] bytes, PayloadFactory factory) {
    super(bytes, factory);

    // A missing payload or an EmptyPayload makes construction fail.
    if (getPayload() == null || getPayload() instanceof EmptyPayload) {
      throw new IllegalArgumentException("CanIpMessage read confirmed is too short, write messages should at least have a 1 byte payload");
    }
  }

  @Override
  public byte getType() {
    return 0x01;
  }

}
