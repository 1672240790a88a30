/*
 * Callbacks a transport client uses to report a connection opening, dropping or closing.
 */
package com.syvalio.roomunitapplication.e2e;

public interface ConnectionListener {
	void onConnected();
	void onDisconnected();
	void onClosed();
}
