package com.syvalio.canip.message;

/**
 * Pairs a byte encoding with its length.
 */
public interface Frame {

  /**
   * @return byte-array of the corresponding type of Message with all correct values
   */
  public byte[] toBytes();

  /**
   * @return the number of bytes that toBytes() gives: the length of the whole encoded item
   */
  public abstract int getLength();
}
