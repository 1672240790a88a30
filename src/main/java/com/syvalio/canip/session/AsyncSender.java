/*
 * Sends bytes for a session identified by UUID; may throw TlsSessionException or IOException.
 */
package com.syvalio.canip.session;

import com.syvalio.canip.listener.TlsSessionException;

import java.io.IOException;
import java.util.UUID;

public interface AsyncSender {

    public void send(UUID sessionId, byte[] data) throws TlsSessionException, IOException;

}
