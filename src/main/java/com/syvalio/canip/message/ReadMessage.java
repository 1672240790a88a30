/*
 * Version frame whose bytes after offset 5 become a DeviceInfoPayload3. It reports type 1, so
 * VersionMessage.toBytes writes 1 into byte 2.
 */
package com.syvalio.canip.message;

import com.syvalio.canip.payload.BasePayload;
import com.syvalio.canip.payload.DeviceInfoPayload3;
import com.syvalio.canip.payload.EmptyPayload;

import java.util.Arrays;

public class ReadMessage extends VersionMessage {

  private final BasePayload payload;

  public ReadMessage(byte[] bytes) {
    super(bytes);

    // A frame of exactly 5 bytes carries no payload and gets an EmptyPayload.
    if (bytes.length > 5) {
      payload = new DeviceInfoPayload3(Arrays.copyOfRange(bytes, 5, bytes.length));
    } else {
      payload = new EmptyPayload();
    }
  }

  @Override
  public byte[] toBytes() {
    // Five header bytes plus the payload length, or just 5 when the payload is null.
    byte[] result = new byte[getPayload() != null ? getPayload().getLength() + 5 : 5];

    byte[] parentBytes = super.toBytes();
    System.arraycopy(parentBytes, 0, result, 0, parentBytes.length);

    if (getPayload() != null) {
      byte[] payloadBytes = getPayload().toBytes();
      // The payload encoding starts right after the 5-byte header.
      System.arraycopy(payloadBytes, 0, result, 5, payloadBytes.length);
    }

    return result;
  }

  @Override
  public byte getType() {
    return 1;
  }

  public BasePayload getPayload() {
    return payload;
  }

}
