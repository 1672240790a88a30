/*
 * List response item with type code 0x02 whose payload is decoded locally.
 */
package com.syvalio.canip.message;

import com.syvalio.canip.factory.PayloadFactory;
import com.syvalio.canip.payload.BasePayload;
import com.syvalio.canip.payload.EmptyPayload;
import com.syvalio.canip.payload.PlainUnsigned32Payload;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class ReadResponseMessage extends GetListResponseItem {

  public ReadResponseMessage(byte[] bytes, PayloadFactory factory) {
    super(bytes, factory);
  }

  @Override
  protected BasePayload parsePayload(byte[] bytes, PayloadFactory factory) {
    ByteBuffer buffer = ByteBuffer.wrap(bytes);
    // Absolute big-endian read of bytes 6 and 7; a frame shorter than 8 bytes makes ByteBuffer
    // throw.
    short payloadType = buffer.getShort(6);

    // Only a type of 4 with at least 12 bytes yields a payload. Example: bytes 6 and 7 equal to 00
    // 04 in a 12-byte frame give the 4 bytes after the header; any other type gives EmptyPayload.
    return (4 != payloadType) ? (new EmptyPayload()) : (bytes.length < 8 + payloadType)
        ? (new EmptyPayload()) : (new PlainUnsigned32Payload(Arrays.copyOfRange(bytes,
            getHeaderLength(), getHeaderLength() + 4)));
  }

  @Override
  public byte getTypeCode() {
    return 0x02;
  }

}
