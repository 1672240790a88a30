/*
 * Long message reporting type 0x05, the same code EmptyMessage uses; all parsing is inherited.
 */
package com.syvalio.canip.message;

import com.syvalio.canip.factory.PayloadFactory;

public class NackMessage extends CanIpLongMessage implements CanIpReadRequest {

  public NackMessage(byte[] bytes, PayloadFactory factory) {
    super(bytes, factory);
  }

  @Override
  public byte getType() {
    return 0x05;
  }

}
