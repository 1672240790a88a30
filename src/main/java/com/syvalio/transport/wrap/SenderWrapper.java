/*
 * Implements Sender by passing data to a SessionRegistry; flush adds the wrapped sender to that
 * registry as a session.
 */
package com.syvalio.transport.wrap;

import com.syvalio.canip.listener.TlsSessionException;
import com.syvalio.canip.session.Sender;
import com.syvalio.tls.session.SessionRegistry;

import java.util.UUID;

public class SenderWrapper implements Sender {

    private volatile Sender          sender;
    private volatile SessionRegistry channel;

    public SenderWrapper(Sender sender, SessionRegistry channel) {
        this.sender = sender;
        this.channel = channel;
    }

    public void flush() {
        this.channel.addSession(this.sender);
    }

    /**
     * Delegates to channel.sendData rather than calling the wrapped sender directly.
     */
    @Override
    public void send(UUID sessionId, byte[] data) throws TlsSessionException {
        this.channel.sendData(sessionId, data);
    }

}
