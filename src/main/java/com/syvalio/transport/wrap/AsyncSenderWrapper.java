/*
 * Implements AsyncSender by handing data to a session registry, with flush registering the wrapped
 * client as the registry's transport.
 */
package com.syvalio.transport.wrap;

import com.syvalio.canip.listener.TlsSessionException;
import com.syvalio.canip.session.AsyncSender;
import com.syvalio.websocket.client.RemoteNodeClient;
import com.syvalio.tls.session.SessionRegistry;
import com.syvalio.remote.node.tls.TlsSessionManager;

import java.util.UUID;

public class AsyncSenderWrapper implements AsyncSender {

    private volatile AsyncSender     sender;
    private volatile SessionRegistry channel;

    public AsyncSenderWrapper(RemoteNodeClient sender, TlsSessionManager channel) {
        this.sender = sender;
        this.channel = channel;
    }

    public void flush() {
        this.channel.setTransport(this.sender);
    }

    /**
     * Goes to channel.deliverData, not to the wrapped sender, and declares no IOException even
     * though the interface allows it.
     */
    @Override
    public void send(UUID sessionId, byte[] data) throws TlsSessionException {
        this.channel.deliverData(sessionId, data);
    }

}
