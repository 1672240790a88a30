/*
 * ExtendedMessage variant reporting type 0x10; the header, status byte and encoding are inherited.
 */
package com.syvalio.canip.message;

import com.syvalio.canip.factory.PayloadFactory;

public class DeviceStatusMessage extends ExtendedMessage implements CanIpExtendedResponse {

  public DeviceStatusMessage(byte[] bytes, PayloadFactory factory) {
    super(bytes, factory);
  }

  @Override
  public byte getType() {
    return 0x10;
  }

}
