package com.syvalio.canip.message;

import java.io.Serializable;

/**
 * Serializable, so every non-transient field of an implementation must also be serializable.
 */
public interface Message extends Serializable {

  /**
   * @return byte-array of the corresponding type of Message with all correct values
   */
  public byte[] toBytes();

}
