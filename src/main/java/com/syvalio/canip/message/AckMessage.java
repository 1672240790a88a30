/*
 * Long message that only changes the type code to 0x06; parsing and encoding are inherited.
 */
package com.syvalio.canip.message;

import com.syvalio.canip.factory.PayloadFactory;

public class AckMessage extends CanIpLongMessage implements CanIpStatusMessage {

  public AckMessage(byte[] bytes, PayloadFactory factory) {
    super(bytes, factory);
  }

  @Override
  public byte getType() {
    return 0x06;
  }

}
