/*
 * Sends bytes for a session identified by UUID; may throw TlsSessionException.
 */
package com.syvalio.canip.session;

import com.syvalio.canip.listener.TlsSessionException;

import java.util.UUID;

public interface Sender {

    public void send(UUID sessionId, byte[] data) throws TlsSessionException;

}
