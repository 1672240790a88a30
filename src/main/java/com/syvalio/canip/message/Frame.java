package com.syvalio.canip.message;

/**
 * Pairs a byte encoding with the length of its header.
 */
public interface Frame {

  /**
   * @return byte-array of the corresponding type of Message with all correct values
   */
  public byte[] toBytes();

  /**
   * @return the size of the header of the CanIp-package
   */
  public abstract int getLength();
}
