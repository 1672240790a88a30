/*
 * Registry contract: set an asynchronous transport, add senders, and deliver or send payloads by
 * session UUID, each transfer able to throw TlsSessionException.
 */
package com.syvalio.tls.session;

import com.syvalio.canip.listener.TlsSessionException;
import com.syvalio.canip.session.AsyncSender;
import com.syvalio.canip.session.Sender;

import java.util.UUID;

public interface SessionRegistry {
	void setTransport(AsyncSender tlsSocket);
	void addSession(Sender sender);
	void deliverData(UUID sessionId, byte[] payload) throws TlsSessionException;
	void sendData(UUID sessionId, byte[] payload) throws TlsSessionException;
}
