/*
 * Checked exception that wraps another exception under a fixed message about the TLS session.
 */
package com.syvalio.canip.listener;

public class TlsSessionException extends Exception {

  public TlsSessionException(Exception e) {
    super("Exception in the TLS Session", e);
  }

}
