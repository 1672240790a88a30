/*
 * Callbacks reporting, by session UUID, that a session closed or failed.
 */
package com.syvalio.tls.session;

import java.util.UUID;

public interface SessionObserver {
	void onSessionClosed(UUID sessionId);
	void onSessionError(UUID sessionId);
}
