package com.syvalio.tls.session;

import com.syvalio.roomunitapplication.widget.Logger;

/**
 * Default behavior for a 'read' task. If there is an exception with the read task (bad data etc.) the sender is
 * informed and the session is reported as failed.
 * 
 */
class ReadTask implements Runnable {

	final TlsSession session;

	ReadTask(TlsSession session) {
		this.session = session;
	}

	@Override
	public void run() {
		try {
			session.processIncoming();
		} catch (Exception ex) {
			Logger.info("Could not read data from: " + session.sessionId, ex);
			try {
				// TODO: Handle properly
				session.cachedException = null;
				Logger.info("Informing sender of failed handling");
				session.transport.send(session.sessionId, new byte[0]);
				session.dispatcher.onSessionFailed(session.sessionId); // We don't try to send close-notify
			} catch (Exception e) {
				Logger.info("Could not close session", e);
			}
		}
	}

}
