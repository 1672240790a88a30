/*
 * Type 0x05 long message built with neither bytes nor a factory, through a protected constructor.
 */
package com.syvalio.canip.message;

public class EmptyMessage extends CanIpLongMessage {

  @Override
  public byte getType() {
    return 0x05;
  }

  protected EmptyMessage() {
    super(null, null);
  }

}
