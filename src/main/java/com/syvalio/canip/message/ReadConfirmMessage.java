/*
 * Long message of type 0x02 whose payload is decoded locally rather than through the factory.
 */
package com.syvalio.canip.message;

import com.syvalio.canip.factory.PayloadFactory;
import com.syvalio.canip.payload.BasePayload;
import com.syvalio.canip.payload.EmptyPayload;
import com.syvalio.canip.payload.PlainUnsigned32Payload;

import java.util.Arrays;

public class ReadConfirmMessage extends CanIpLongMessage implements ExtendedConfirmMessage {

  public ReadConfirmMessage(byte[] bytes, PayloadFactory factory) {
    super(bytes, factory);
  }

  @Override
  protected BasePayload parsePayload(byte[] bytes, PayloadFactory factory) {
    // Uses the 4 bytes right after the header as an unsigned 32-bit payload and ignores any bytes
    // beyond them. A frame too short for those 4 bytes gets an EmptyPayload, and the factory
    // argument is unused.
    return (bytes.length >= getHeaderSize() + 4)
                                                ? (new PlainUnsigned32Payload(Arrays.copyOfRange(bytes,
                                                    getHeaderSize(), getHeaderSize() + 4)))
                                                : (new EmptyPayload());
  }

  @Override
  public byte getType() {
    return 0x02;
  }

}
