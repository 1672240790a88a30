package com.syvalio.tls.session;

import com.syvalio.roomunitapplication.widget.Logger;

/**
 * Default behavior for a 'write' task. If there is an exception with the write task, the exception is cached in the
 * session.
 */
class WriteTask implements Runnable {

	final TlsSession session;

	WriteTask(TlsSession session) {
		this.session = session;
	}

	@Override
	public void run() {
		try {
			session.processOutgoing();
		} catch (Exception ex) {
			Logger.error("Could not write data to: " + session.sessionId);
			// The exception is cached, not rethrown. The next receive, send, doHandshake or close
			// on the session throws it.
			session.cacheException(ex);
		}
	}

}
