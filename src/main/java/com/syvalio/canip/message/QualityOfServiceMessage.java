/*
 * Short message of type 0x14 that adds a quality-of-service level at byte 5 and a node id at byte
 * 6 to the base type and subtype. It encodes to exactly 7 bytes.
 */
package com.syvalio.canip.message;

import com.syvalio.canip.protocol.codec.ByteCodec;
import com.syvalio.canip.protocol.codec.ByteOrder;

public class QualityOfServiceMessage extends BaseCanIpMessage implements CanIpQueryMessage {

  private final int qualityOfService;
  private final byte nodeId;

  private final boolean serverGenerated;

  public QualityOfServiceMessage(byte[] bytes) {
    super(bytes);

    if (bytes.length < 7) {
      throw new IllegalArgumentException("CanIpMessage is too short, expected length: 7");
    }
    
    // Masking reads the level as unsigned 0 to 255. Example: byte 0xC8 becomes 200.
    qualityOfService = (bytes[5] & 0xFF);
    nodeId = bytes[6];
    // Parsed messages always report serverGenerated as false, and this constructor is the only one
    // shown.
    serverGenerated = false;
  }

  @Override
  public byte[] toBytes() {
    // Fixed 7-byte layout: the base bytes come first from offset 0, then the type at byte 4. Byte
    // 4 is never read when parsing.
    byte[] out = new byte[7];
    ByteCodec.writeBytes(super.toBytes(), out, 0, ByteOrder.BIG_ENDIAN);

    out[4] = getType();

    // Casting back to a byte turns 200 into 0xC8 again.
    out[5] = (byte) getQualityOfService();
    out[6] = getNodeId();

    return out;
  }

  public int getQualityOfService() {
    return qualityOfService;
  }

  public byte getNodeId() {
    return nodeId;
  }

  @Override
  public byte getType() {
    return 0x14;
  }

  @Override
  public String toString() {
    return String.format("CanIp20QualityOfServiceMessage: QoS-level=%s NodeId:%s Server-generated=%s", qualityOfService, nodeId, serverGenerated);
  }


}
