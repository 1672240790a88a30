/*
 * Type 0x00 long message that can be built from its fields with an EmptyPayload or parsed from
 * bytes.
 */
package com.syvalio.canip.message;

import com.syvalio.canip.factory.PayloadFactory;
import com.syvalio.canip.payload.EmptyPayload;

public class ResetMessage extends CanIpLongMessage implements WriteAckMessage {

  public ResetMessage(int version, byte channel, short dataId, byte subIndex) {
    super(version, channel, dataId, subIndex, new EmptyPayload());

  }

  public ResetMessage(byte[] bytes, PayloadFactory factory) {
    super(bytes, factory);
  }

  @Override
  public byte getType() {
    return 0x00;
  }

}
